/*
 * Activity that hosts the podcast preferences fragment under a toolbar action bar titled with the
 * preferences string; the up button closes it. Its static getDefaultPlayMode reads the stored play
 * mode under the same "DEFAULT_PLAY_MODE" key that the fragment's list preference edits, and
 * returns STREAM when nothing is stored.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    public static PlayerType getDefaultPlayMode(Context ctx) {
        PlayerType mode = PlayerType.STREAM;

        SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(ctx);
        if (prefs != null) {
            // PlayerType.valueOf throws IllegalArgumentException for a stored string that is not a
            // constant name, so the list's entry values must match PlayerType names.
            mode = PlayerType.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
        }

        return mode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        PodcastPreferencesFragment preferencesFragment = new PodcastPreferencesFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, preferencesFragment).commit();

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        // The toolbar becomes the action bar only when the layout has one; otherwise the theme's
        // bar, if any, is configured below, hence the null check.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        {

            ActionBar bar = getSupportActionBar();
            if (bar != null) {
                bar.show();
                bar.setDisplayUseLogoEnabled(false);
                bar.showTitle();
                bar.setDisplayHomeAsUpEnabled(true);
                bar.setHomeButtonEnabled(true);
                bar.setTitle(R.string.options_menu_preferences);
            }

        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up finishes the activity, but the call still falls through to super and returns its
        // result.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Tells AdBanner this activity has stopped.
        AdBanner.onActivityStop(this);
    }

}
