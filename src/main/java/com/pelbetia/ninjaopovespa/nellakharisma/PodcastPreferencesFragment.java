package com.pelbetia.ninjaopovespa.nellakharisma;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a() {
        if (a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen screen = a_4.a(d_3, R.xml.podcast_preferences, a_4.c);
        android.support.v7.preference.d manager = a_4;

        boolean result = false;
        // The screen is swapped only when it differs, and the previous one gets l() first.
        if (screen != manager.c) {
            PreferenceScreen previousScreen = manager.c;
            if (previousScreen != null) {
                previousScreen.l();

            }
            manager.c = screen;
            result = true;
        }
        if (result && screen != null) {
            b = true;
            // The hasMessages check keeps repeated calls from queueing more than one message.
            if (c_3 && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // This key must match the one getDefaultPlayMode reads. The cast needs a ListPreference
        // under it.
        playModePreference = (ListPreference)manager.c.b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = android.support.v7.preference.d.a(getActivity());

        if (prefs != null) {
            // The listener is held only between onResume and onPause.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on each resume because changes made while paused reach no listener.
        playModePreference.a((CharSequence)playModePreference.f().toString());

        SharedPreferences prefs = android.support.v7.preference.d.a(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys with no preference give null, which fails instanceof and is ignored.
        Preference preference = a(key);

        if (preference instanceof ListPreference) {
            ListPreference etp = (ListPreference) preference;

            preference.a(etp.f());
        }
    }
}
