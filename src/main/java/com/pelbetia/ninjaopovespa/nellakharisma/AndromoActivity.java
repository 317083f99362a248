/*
 * Gives every screen the same start: onCreate has the subclass set its layout, takes the toolbar
 * from it as the action bar, and shows Up only when isParentReachable says so. Pressing Up starts
 * the first existing class from getParentClassNamesArray with FLAG_ACTIVITY_CLEAR_TOP and finishes
 * this screen, while the preferences item opens PodcastPreferences. Subclasses must supply
 * setContentView and the parent names, and may override the boolean and analytics hooks.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: it sets the content view and the toolbar, with Up to the parent
 * screen when the parent can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity's parent screen can be navigated to: one of its parent classes
     * must exist in the app.
     */
    static class ParentChecker {

        /**
         * True only for an AndromoActivity whose getParentClass finds a class; any other activity
         * gives false.
         */
        boolean isReachable(Activity activity, String theme) {
            return activity instanceof AndromoActivity && ((AndromoActivity) activity).getParentClass() != null;
        }
    }

    /**
     * The layout's R.id.toolbar, or null when isToolbarEnabled is false or the layout lacks that
     * view, so subclasses must check it before use.
     */
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The subclass's layout has to be in place before findViewById can find the toolbar in it.
        setContentView();

        toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        // Without a toolbar this may still be an action bar from the theme, or null, hence the
        // check.
        ActionBar bar = getSupportActionBar();
        // With the default isParentReachable of false, Up stays hidden unless a subclass overrides
        // it.
        if (bar != null && isParentReachable()) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeButtonEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The app has no palette swatch: the screens take their colours from the toolbar theme.
        onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(int titleRes) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(titleRes);
        }
        // Sets the activity title too, so getActivityTitleForAnalytics reports the same text.
        setTitle(titleRes);
    }

    /**
     * Adds the app's own menu items when showAppMenu is set.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAppMenu) {
        if (showAppMenu) {
            inflater.inflate(R.menu.app_options_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is handled here only when a parent is reachable; otherwise it falls
        // through to the superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // FLAG_ACTIVITY_CLEAR_TOP brings back an existing parent instance and drops the
            // screens above it instead of stacking a new one, and finish then removes this screen.
            startActivity(new Intent(this, getParentClass()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        if (item.getItemId() == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first parent class name that exists and is not this screen, or null.
     */
    Class<?> getParentClass() {
        // Example: with the names of this screen's own class and then an existing class P, the
        // first is skipped as itself and P is returned; a name with no class is passed over, and a
        // null or empty array gives null.
        String[] parents = getParentClassNamesArray();
        for (int i = 0; parents != null && i < parents.length; i++) {
            try {
                Class<?> parent = Class.forName(parents[i]);
                if (parent != getClass()) {
                    return parent;
                }
            } catch (ClassNotFoundException e) {
                // not part of this build
            }
        }
        return null;
    }

    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    /**
     * The defaults below are overridden per screen; this one keeps Up hidden and unhandled.
     */
    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected void onToolbarSwatchReady(int swatch, int toolbarSwatch) {
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }
}
