/*
 * Builds the home list from two parallel arrays. The first five titles open the playlist screens
 * named in SCREENS, and the sixth lies past the end of SCREENS and opens the store link.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's home screen: a list of the playlist screens and the store link.
 */
public class MainActivity extends ActionBarListDashboardActivity {

    private static final String[] SCREENS = {"Audio218401", "Audio218936", "Audio218940", "Audio218944", "Audio218946"};

    /**
     * Holds one more entry than SCREENS. The extra title must stay last, because onItemClick sends
     * any position past SCREENS to the store.
     */
    private static final int[] TITLES = {R.string.Audio218401_activity_title, R.string.Audio218936_activity_title,
            R.string.Audio218940_activity_title, R.string.Audio218944_activity_title,
            R.string.Audio218946_activity_title, R.string.Market150395_title};

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard);

        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position < SCREENS.length) {
            // The class name is joined to the package name, so position 2 starts
            // <package>.Audio218940; these screens must therefore live in the app's package.
            startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
        } else {
            new Market150395().runIntent(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, true);
    }
}
