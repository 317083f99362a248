/*
 * Helps open app store pages. MARKET selects the store and extractPackage pulls the package out of
 * a sublink. getAlternativeMarketUrl builds the alternative store's page from that package, and
 * openMarket starts a view intent with a web address to fall back on.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens store links for the store this build is published in.
 */
public final class MarketLinks {

    /** The store this build is published in: "google", "amazon" or "alternative". */
    static final String MARKET = "google";

    /** Web address of the alternative store's app pages, followed by the package. */
    static final String ALTERNATIVE_MARKET_URL = "";

    public static boolean isAmazon() {
        return "amazon".equals(MARKET);
    }

    public static boolean isAlternativeMarket() {
        return "alternative".equals(MARKET);
    }

    /**
     * The package named by a store sublink ("details?id=pkg", "android?p=pkg"), or "" when it
     * names none.
     */
    public static String extractPackage(String link) {
        int query = link.indexOf('?');
        // With no '?', indexOf gives -1, so the whole link is scanned. "details?id=com.a.b&hl=en"
        // yields "com.a.b", a link with only "hl=en" yields "", and the first id= or p= parameter
        // wins.
        for (String param : link.substring(query + 1).split("&")) {
            if (param.startsWith("id=") || param.startsWith("p=")) {
                return param.substring(param.indexOf('=') + 1);
            }
        }
        return "";
    }

    /**
     * Opens the store's address, or the web address when no installed app takes the store's.
     */
    public static void openMarket(Context context, String uri, String fallbackUrl) {
        try {
            context.startActivity(viewIntent(context, uri));
        } catch (ActivityNotFoundException e) {
            context.startActivity(viewIntent(context, fallbackUrl));
        }
    }

    /**
     * The alternative store's page for the link's package, or null when there is none.
     */
    public static String getAlternativeMarketUrl(Context context, String link) {
        String targetPackage = extractPackage(link);
        // Returns null, not "", when the base address or the package is empty, so callers can tell
        // there is no page to open.
        if (ALTERNATIVE_MARKET_URL.isEmpty() || targetPackage.isEmpty()) {
            return null;
        }
        return ALTERNATIVE_MARKET_URL + targetPackage;
    }

    private static Intent viewIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Starting an activity from a context that is not an activity needs a new task, so service
        // and application contexts get FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    private MarketLinks() {
    }
}
