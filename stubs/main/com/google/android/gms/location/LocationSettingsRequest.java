/*
 * Builds an empty request.
 */
package com.google.android.gms.location;

/** Stand-in for Google Play services location: a check of the location settings. */
public class LocationSettingsRequest {

    public static class Builder {
        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
