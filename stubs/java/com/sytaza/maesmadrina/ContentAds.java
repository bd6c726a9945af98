package com.sytaza.maesmadrina;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service's content ads. The app's ad network is "none", so there is no ad
 * to show: the content ad layout is left empty.
 */
final class ContentAds {
    private ContentAds() {
    }

    /**
     * Puts the screen's content ads into layout; with no ad network there are none, and whatever
     * the layout held is removed.
     */
    static void show(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
        }
    }

    /**
     * Called when a screen comes back to the front; with no ad network there is nothing to reload.
     */
    static void onActivityRestart() {
    }
}
