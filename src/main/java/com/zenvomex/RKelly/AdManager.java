// Stand-in for the ad network: shows no ads, only lets the code that calls it run.
package com.zenvomex.RKelly;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Every method is empty, so a call at any point of a screen's life has no effect.
 */
public class AdManager {

    public static void onActivityStopped(Activity activity) {
    }

    public static void onInterstitialDone() {
    }

    /** Shows nothing; the container may be null. */
    public static void loadAd(Activity activity, LinearLayout container) {
    }

    public static void resume() {
    }
}
