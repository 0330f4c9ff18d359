package com.dallavan.core;

import android.app.Activity;
import android.widget.FrameLayout;

/**
 * Stand-in for the ad service's banner loader. This build has no ad service: nothing is loaded and
 * the container is left as it is.
 */
public class AdBannerLoader {

    private AdBannerLoader() {
    }

    public static AdBannerLoader create(Activity activity, FrameLayout container) {
        return new AdBannerLoader();
    }

    public AdBannerLoader setAdUnitId(String adUnitId) {
        return this;
    }

    /** Loads nothing. */
    public void load() {
    }
}
