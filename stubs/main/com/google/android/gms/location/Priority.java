/*
 * Defines only high accuracy.
 */
package com.google.android.gms.location;

/** Stand-in for Google Play services location: the accuracy asked of a location request. */
public class Priority {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
}
