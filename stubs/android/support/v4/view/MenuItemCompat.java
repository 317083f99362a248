// Stand-in for the support library's MenuItemCompat: expands and collapses an item's action view
// (the refresh item's spinner).
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat {

    /** Collapses the item's action view. */
    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }

    /** Expands the item's action view. */
    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }

    private MenuItemCompat() {
    }
}
