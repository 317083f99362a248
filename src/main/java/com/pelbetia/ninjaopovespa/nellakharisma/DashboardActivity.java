/*
 * Base for top-level screens; an empty parent list leaves up navigation with nowhere to go.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

/**
 * A home screen: the top of the app, with no parent to go up to.
 */
public abstract class DashboardActivity extends AndromoActivity {

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }
}
