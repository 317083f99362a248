package com.pelbetia.ninjaopovespa.nellakharisma;

import android.widget.AdapterView;

/**
 * An activity that combines a Dashboard and Action Bar with a list view.
 *
 */
public abstract class ActionBarListDashboardActivity extends
		DashboardActivity implements AdapterView.OnItemClickListener {

	
}
