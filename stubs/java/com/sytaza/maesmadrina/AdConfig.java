package com.sytaza.maesmadrina;

import android.app.Activity;

/**
 * Stand-in for the ad service's configuration. The app's ad network is "none", so no activity has
 * an ad configuration.
 */
final class AdConfig {
    private AdConfig() {
    }

    /**
     * The ad configuration for activity, or null when it has none, as always here.
     */
    static AdConfig get(Activity activity) {
        return null;
    }
}
