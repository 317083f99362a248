/*
 * Checks the podcast preferences screen: opening it from the main menu and closing it with up, the
 * single play-mode preference and its summary, and the static reading of the stored mode. The
 * choice is kept in the default shared preferences under DEFAULT_PLAY_MODE. A summary change made
 * while paused must not show until resume, so the second test changes the stored value between
 * pause and resume.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.preference.Preference;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static ListView list(Activity activity) {
        // The preference list is the first child of the content container.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(R.id.podcast_pref_content)).getChildAt(0);
        // A ListView creates its rows only once laid out, so it is measured with an unspecified
        // size and laid out at 480 by 800 before rows are read.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static String summary(ListView list) {
        View summary = list.getChildAt(0).findViewById(android.R.id.text2);
        // A hidden summary reads as the empty string, so a blanked summary and a missing one
        // compare alike.
        return summary.getVisibility() == View.VISIBLE ? ((TextView) summary).getText().toString() : "";
    }

    @Test
    public void launcherMenuOpensTheScreenTitledPreferencesAndUpClosesIt() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertTrue(shadowOf(main).clickMenuItem(R.id.preferences));
        Intent started = shadowOf(main).getNextStartedActivity();

        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class, started).setup().get();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertEquals(screen.getString(R.string.options_menu_preferences), toolbar.getTitle().toString());

        // The up button is taken as an ImageButton child of the toolbar.
        ImageButton up = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                up = (ImageButton) toolbar.getChildAt(i);
            }
        }
        assertNotNull(up);
        up.performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void listShowsTheModeAndAChoiceIsStoredWhileTheListenerIsHeldOnlyWhenResumed() {
        ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
        ListView list = list(controller.get());
        assertEquals(1, list.getCount());
        assertEquals("Default play mode", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Stream", summary(list));
        // "Stream" shows while nothing is stored yet, matching getDefaultPlayMode's fallback.
        assertFalse(prefs().contains("DEFAULT_PLAY_MODE"));

        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                controller.get().getFragmentManager().findFragmentById(R.id.podcast_pref_content);
        Preference mode = fragment.findPreference("DEFAULT_PLAY_MODE");
        // Blanking the summary first shows that the choice made below rewrites it.
        mode.setSummary("");
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The first dialog entry stores "STREAM". Idling the main looper lets queued work finish
        // before the stored value and the laid-out list are read again.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("STREAM", prefs().getString("DEFAULT_PLAY_MODE", null));
        list = list(controller.get());
        assertEquals("Stream", summary(list));

        controller.pause();
        mode.setSummary("");
        // Removing and then putting the value makes two changes while paused. The summary stays
        // blank, so nothing acted on them.
        prefs().edit().remove("DEFAULT_PLAY_MODE").commit();
        prefs().edit().putString("DEFAULT_PLAY_MODE", "STREAM").commit();
        assertEquals("", summary(list(controller.get())));
        // After resume, the summary reads "Stream" again.
        controller.resume();
        assertEquals("Stream", summary(list(controller.get())));
    }

    @Test
    public void defaultPlayModeIsTheStoredModeOrStream() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(context));
        prefs().edit().putString("DEFAULT_PLAY_MODE", "STREAM").commit();
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(context));
        // A stored value that getDefaultPlayMode does not accept, such as "DOWNLOAD", makes it
        // throw IllegalArgumentException rather than fall back to STREAM.
        prefs().edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        try {
            PodcastPreferences.getDefaultPlayMode(context);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
