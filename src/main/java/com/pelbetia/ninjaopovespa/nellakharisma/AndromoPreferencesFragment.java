package com.pelbetia.ninjaopovespa.nellakharisma;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * A fragment that displays app preferences.
 *
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

	/**
	 * Empty final override, so subclasses cannot supply their own onCreatePreferences().
	 */
	@Override
	public final void onCreatePreferences() {
	}

}
