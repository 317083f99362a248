// Stand-in for the support library's PreferenceFragmentCompat, over the
// framework Fragment: it shows the current PreferenceScreen as a list of rows, and a tap on a row
// goes to its preference.
package android.support.v7.preference;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

public abstract class PreferenceFragmentCompat extends Fragment {

    /** The preference manager, made in onCreate before onCreatePreferences() runs. */
    protected PreferenceManager preferenceManager;
    /** Set when a screen is there to show. */
    protected boolean havePrefs;
    /** Set once the list is made. */
    protected boolean initDone;
    /** The context the preferences are made in. */
    protected Context styledContext;
    /** Message 1 shows the current screen. */
    protected Handler handler;

    private ListView list;

    /** Makes the preferences. */
    public abstract void onCreatePreferences();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity itself is used, where the library wraps it in the preferenceTheme style.
        styledContext = getActivity();
        preferenceManager = new PreferenceManager();
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    bindPreferences();
                }
            }
        };
        // Called with no arguments, where the library passes the saved state and a root key.
        onCreatePreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView(styledContext);
        list.setOnItemClickListener((parent, view, position, id) -> ((Preference) parent.getItemAtPosition(position)).onClick());
        return list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (havePrefs) {
            bindPreferences();
        }
        initDone = true;
    }

    @Override
    public void onDestroyView() {
        handler.removeMessages(1);
        list = null;
        initDone = false;
        super.onDestroyView();
    }

    /** The preference under key in the current screen, or null. */
    public Preference findPreference(String key) {
        return preferenceManager == null || preferenceManager.preferenceScreen == null ? null : preferenceManager.preferenceScreen.findPreference(key);
    }

    private void bindPreferences() {
        final PreferenceScreen screen = preferenceManager.preferenceScreen;
        if (list == null || screen == null) {
            return;
        }
        final BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return screen.children.size();
            }

            @Override
            public Object getItem(int position) {
                return screen.children.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return screen.children.get(position).getView(convertView, parent);
            }
        };
        for (Preference child : screen.children) {
            child.changeListener = adapter::notifyDataSetChanged;
        }
        list.setAdapter(adapter);
    }
}
