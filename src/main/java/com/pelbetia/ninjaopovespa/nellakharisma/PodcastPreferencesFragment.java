/*
 * Preference fragment that inflates the podcast preferences into its preference manager's screen
 * and keeps the "DEFAULT_PLAY_MODE" list preference. While resumed, it listens to the default
 * shared preferences and rewrites a list preference's summary to its chosen entry whenever its
 * value changes. The listener is registered in onResume and removed in onPause, so edits made
 * while paused do not update summaries until the next resume, where only the play mode summary is
 * refreshed.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences() {
        // The preference manager exists only after the fragment's own onCreate has run.
        if (preferenceManager == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen screen = preferenceManager.inflateFromResource(styledContext, R.xml.podcast_preferences, preferenceManager.preferenceScreen);

        boolean result = false;
        // The screen is swapped only when it differs, and the previous one gets onDetached() first.
        if (screen != preferenceManager.preferenceScreen) {
            PreferenceScreen previousScreen = preferenceManager.preferenceScreen;
            // The replaced screen is detached before the new one is installed.
            if (previousScreen != null) {
                previousScreen.onDetached();

            }
            preferenceManager.preferenceScreen = screen;
            result = true;
        }
        if (result && screen != null) {
            havePrefs = true;
            // Message 1 is posted only after init and only if none is queued, so repeated
            // inflation does not stack duplicate messages.
            if (initDone && !handler.hasMessages(1)) {
                handler.obtainMessage(1).sendToTarget();
            }
        }

        // onResume dereferences this field, so it depends on the XML defining this key.
        playModePreference = (ListPreference)preferenceManager.preferenceScreen.findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener reports only changes, so the current choice is shown on each resume.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = findPreference(key);

        // Keys without a matching preference give null and fail the instanceof test; only list
        // preferences get a summary update.
        if (preference instanceof ListPreference) {
            ListPreference etp = (ListPreference) preference;

            preference.setSummary(etp.getEntry());
        }
    }
}
