package com.pelbetia.ninjaopovespa.nellakharisma;

import android.widget.AdapterView;

/**
 * An activity that shows a list with the Action Bar.
 * 
 */
public abstract class ActionBarListActivity extends AndromoActivity implements
		AdapterView.OnItemClickListener {

	
}
