/*
 * Static shortcuts over the cache file. contains treats an expired entry as absent, remove drops a
 * key together with its expiry, and clear empties the whole file, expiries included.
 */
package com.zalvavik.android.helper;

import com.zalvavik.android.application.MainApplication;

/**
 * Acts on the same store that MainApplication.getFromCache reads.
 */
public class Prefs {

    public static boolean contains(String key) {
        return MainApplication.getFromCache(key) != null;
    }

    public static void remove(String key) {
        MainApplication.cache().edit().remove(key).remove(key + MainApplication.EXPIRES).apply();
    }

    public static void clear() {
        MainApplication.cache().edit().clear().apply();
    }
}
