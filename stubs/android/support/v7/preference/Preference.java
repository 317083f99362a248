// Stand-in for the support library's Preference: a row with a title and a summary, kept under a
// key in the default SharedPreferences.
package android.support.v7.preference;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Preference {

    final Context context;
    String key;
    CharSequence title;
    CharSequence summary;
    /** Redraws the row; set while the preference is shown. */
    Runnable changeListener;

    Preference(Context context) {
        this.context = context;
    }

    /** Sets the summary. */
    public void setSummary(CharSequence summary) {
        this.summary = summary;
        if (changeListener != null) {
            changeListener.run();
        }
    }

    View getView(View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        ((TextView) row.findViewById(android.R.id.text1)).setText(title);
        TextView summaryView = (TextView) row.findViewById(android.R.id.text2);
        summaryView.setText(summary);
        summaryView.setVisibility(summary == null || summary.length() == 0 ? View.GONE : View.VISIBLE);
        return row;
    }

    /**
     * Does nothing, where the library's click runs the preference's click listener, intent or
     * fragment.
     */
    void onClick() {
    }
}
