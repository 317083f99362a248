// Stand-in for the support library's PreferenceManager: the default
// SharedPreferences and the inflation of a preferences XML into a PreferenceScreen.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class PreferenceManager {

    /** Attributes read from the XML, in ascending id order. */
    private static final int[] ATTRS = {android.R.attr.entries, android.R.attr.title, android.R.attr.key,
            android.R.attr.summary, android.R.attr.defaultValue, android.R.attr.entryValues};

    /** The current screen. */
    public PreferenceScreen preferenceScreen;

    PreferenceManager() {
    }

    /** The framework's default SharedPreferences file of the app. */
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Inflates the preferences XML resId; its preferences go into root when root is given, else
     * into a new screen. Returns the screen.
     */
    public PreferenceScreen inflateFromResource(Context context, int resId, PreferenceScreen root) {
        XmlResourceParser parser = context.getResources().getXml(resId);
        try {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            boolean first = true;
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                name = name.substring(name.lastIndexOf('.') + 1);
                if (first) {
                    first = false;
                    if (root == null) {
                        root = new PreferenceScreen(context);
                    }
                    if ("PreferenceScreen".equals(name)) {
                        continue;
                    }
                }
                Preference preference;
                if ("ListPreference".equals(name)) {
                    preference = new ListPreference(context);
                } else if ("Preference".equals(name)) {
                    preference = new Preference(context);
                } else {
                    // Only Preference and ListPreference are known here, and nested tags go flat
                    // into the root, while the library inflates any preference class and keeps the
                    // nesting.
                    throw new IllegalArgumentException("Unknown preference " + parser.getName());
                }
                // Attributes outside ATTRS, such as enabled or persistent, are never read.
                TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
                preference.title = a.getText(1);
                preference.key = a.getString(2);
                preference.summary = a.getText(3);
                if (preference instanceof ListPreference) {
                    ListPreference list = (ListPreference) preference;
                    list.entries = a.getTextArray(0);
                    list.defaultValue = a.getString(4);
                    list.entryValues = a.getTextArray(5);
                }
                a.recycle();
                root.children.add(preference);
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Cannot read preferences " + resId, e);
        } finally {
            parser.close();
        }
        return root;
    }
}
