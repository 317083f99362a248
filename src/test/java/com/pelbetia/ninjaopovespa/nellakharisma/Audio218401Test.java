package com.pelbetia.ninjaopovespa.nellakharisma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio218401Test {

    private ScreenHost host;
    private ActivityController<Audio218401> controller;
    private Audio218401 screen;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        ListView entries = home.findViewById(R.id.list);
        entries.performItemClick(null, 0, 0);
        Intent open = shadowOf(home).getNextStartedActivity();
        controller = Robolectric.buildActivity(Audio218401.class, open).setup().visible();
        screen = controller.get();
        host.runServices();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private ListView rows() {
        ListView list = (ListView) ((android.view.ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        return list;
    }

    private String rowTitle(int position) {
        return ((TextView) rows().getChildAt(position).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void opensWithItsTitleAndTheExpandedTracks() {
        assertEquals(screen.getString(R.string.Audio218401_activity_title), screen.getTitle().toString());
        assertEquals(6, rows().getAdapter().getCount());
        assertEquals("Morning Song", rowTitle(0));
        assertEquals("Episode 2", rowTitle(5));
    }
}
