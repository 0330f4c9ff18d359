package com.dallavan.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ad service's cache of loaded native ads. This build has no ad service, so the
 * cache never holds an ad.
 */
public class AdCache {

    private static final AdCache INSTANCE = new AdCache();

    private AdCache() {
    }

    public static AdCache getInstance() {
        return INSTANCE;
    }

    /** The loaded ads: always none. */
    public List<Object> getAds() {
        return new ArrayList<>();
    }
}
