/*
 * Launches the home activity, lays its list out by hand and checks that its six entries are the
 * screen titles followed by the store link. Tapping a screen entry must start that screen's
 * activity by class name, and tapping the store entry must open a market link with ACTION_VIEW.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The array is an out parameter, so one call returns both the list and the activity that owns
     * it.
     */
    private ListView launch(MainActivity[] out) {
        out[0] = Robolectric.setupActivity(MainActivity.class);
        ListView list = out[0].findViewById(R.id.list);
        // An explicit measure and layout creates the row views, which getChildAt needs in the tap
        // test.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return list;
    }

    @Test
    public void applicationStartsAndHomeListsTheScreensAndTheStoreLink() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        MainActivity[] activity = new MainActivity[1];
        ListView list = launch(activity);
        assertEquals(6, list.getAdapter().getCount());
        assertEquals(activity[0].getString(R.string.Audio218401_activity_title), list.getAdapter().getItem(0));
        assertEquals(activity[0].getString(R.string.Market150395_title), list.getAdapter().getItem(5));
    }

    @Test
    public void tapOnAScreenEntryStartsThatScreen() {
        MainActivity[] activity = new MainActivity[1];
        ListView list = launch(activity);
        // Position 2 must start the Audio218940 screen, named by class under the app's package.
        list.performItemClick(list.getChildAt(2), 2, 2);
        Intent started = shadowOf(activity[0]).getNextStartedActivity();
        assertEquals(activity[0].getPackageName() + ".Audio218940", started.getComponent().getClassName());
    }

    @Test
    public void tapOnTheStoreEntryOpensTheStoreLink() {
        MainActivity[] activity = new MainActivity[1];
        ListView list = launch(activity);
        // No row view is passed; the expected intent shows the store entry is handled from its
        // position alone.
        list.performItemClick(null, 5, 5);
        Intent started = shadowOf(activity[0]).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.pelbetia.ninjaopovespa.nellakharisma", started.getDataString());
    }
}
