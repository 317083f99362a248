// Stand-in for the ad network's banner helper: no ad network is reached, so no ad is shown and
// there is nothing to stop or to take up again after an interstitial.
package com.pelbetia.ninjaopovespa.nellakharisma;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdBanner {

    private AdBanner() {
    }

    public static void onActivityStop(Activity activity) {
    }

    public static void onInterstitialDone() {
    }

    /** Would place a banner in the layout; the layout stays empty. */
    public static void show(Activity activity, LinearLayout layout) {
    }

    public static void resume() {
    }
}
