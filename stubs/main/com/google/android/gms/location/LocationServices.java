/*
 * Creates a new client on every call.
 */
package com.google.android.gms.location;

import android.content.Context;

/**
 * Stand-in for Google Play services location (it needs Google Play services on a device and can't
 * run here), backed by android.location.LocationManager.
 */
public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
