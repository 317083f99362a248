// Stand-in for the support library's PreferenceScreen: the root that holds the shown preferences.
package android.support.v7.preference;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public final class PreferenceScreen extends Preference {

    final List<Preference> children = new ArrayList<Preference>();

    PreferenceScreen(Context context) {
        super(context);
    }

    /** Taken off the fragment: its rows are no longer redrawn. */
    public void onDetached() {
        for (Preference child : children) {
            child.changeListener = null;
        }
    }

    /** The preference under key, or null. */
    public Preference findPreference(CharSequence key) {
        // Only direct children are searched, while the library's groups also search nested groups.
        for (Preference child : children) {
            if (TextUtils.equals(key, child.key)) {
                return child;
            }
        }
        return null;
    }
}
