/*
 * Checks where the store link sends its sublink. Each call swaps in resources whose sublink string
 * is the given link, runs the link through a wrapped context, and reads back the ACTION_VIEW
 * intent the application recorded as started. With only a browser for http and https installed,
 * every link kind must become a web address. Once an app claiming the market scheme is installed,
 * the same links must open as market addresses.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class Market150395Test {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the store link with the app's sublink set to link; returns the address it opened. */
    private String open(String link) {
        Resources base = app.getResources();
        // Only the sublink id is answered with the test's link. Every other string still comes
        // from the real resources, and this copy shares their assets, metrics and configuration.
        Resources res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Market150395_sublink ? link : super.getString(id);
            }
        };
        Context appContext = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return res;
            }
        };
        // The link sees the swapped resources only through getApplicationContext, so the sublink
        // must be read from the application context.
        new Market150395().runIntent(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return appContext;
            }
        });
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        return started.getDataString();
    }

    private void install(String pkg, String... schemes) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName viewer = new ComponentName(pkg, pkg + ".Viewer");
        pm.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        pm.addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void storeLinkOpensTheStoreAppOrElseTheWebAddressOfEachLinkKind() throws Exception {
        // With activity checking on, starting an intent that no installed activity handles fails,
        // so each web address must resolve to the browser registered next.
        shadowOf(app).checkActivities(true);
        install("org.example.browser", "http", "https");
        // Any other link goes under the store's web base; the app pages go under its apps/ folder.
        String web = open("search?q=songs");
        // The base is whatever precedes the sublink: cutting the 14 characters of "search?q=songs"
        // off the end leaves only the store's web base.
        String base = web.substring(0, web.length() - "search?q=songs".length());
        assertEquals("http://", base.substring(0, 7));
        assertEquals(base + "apps/details?id=org.example.app", open("details?id=org.example.app"));
        assertEquals(base + "apps/developer?id=Maker", open("developer?id=Maker"));
        // Dropping the first four characters of the http base keeps "://" and the host, so this
        // link kind expects the same base under https.
        assertEquals("https" + base.substring(4) + "apps/dev?id=42", open("dev?id=42"));

        install("org.example.store", "market");
        assertEquals("market://details?id=org.example.app", open("details?id=org.example.app"));
        assertEquals("market://developer?id=Maker", open("developer?id=Maker"));
        assertEquals("market://dev?id=42", open("dev?id=42"));
    }
}
