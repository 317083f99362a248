// Stand-in for the support library's ListPreference: a tap offers the entries in a single-choice
// dialog and stores the chosen entry value under the key.
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;

public class ListPreference extends Preference {

    CharSequence[] entries;
    CharSequence[] entryValues;
    String defaultValue;

    ListPreference(Context context) {
        super(context);
    }

    /** The entry of the current value, or null when the value is none of the entry values. */
    public CharSequence getEntry() {
        int index = indexOf(PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue));
        return index < 0 ? null : entries[index];
    }

    private int indexOf(String value) {
        for (int i = 0; value != null && entryValues != null && i < entryValues.length; i++) {
            if (TextUtils.equals(value, entryValues[i])) {
                return i;
            }
        }
        return -1;
    }

    @Override
    void onClick() {
        int checked = indexOf(PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue));
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(entries, checked, (dialog, which) -> {
                    // The choice is written straight to SharedPreferences, with no change listener
                    // and no redraw of the row, unlike the library.
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, entryValues[which].toString()).apply();
                    dialog.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
