/*
 * Answers last known and current location requests from the platform LocationManager with already
 * completed Tasks, except a current fix, which completes when LocationManagerCompat delivers it.
 */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.location.LocationManagerCompat;
import androidx.core.os.CancellationSignal;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

/** Stand-in for Google Play services location: fixes come from android.location.LocationManager. */
@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {

    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last known fix of the enabled providers, or null when there is none. */
    public Task<Location> getLastLocation() {
        Location last = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) last = location;
        }
        return Tasks.forResult(last);
    }

    /**
     * A current fix from GPS (for high accuracy, when it is on) or else the network provider; null
     * when neither is on.
     */
    public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
        String provider = priority == Priority.PRIORITY_HIGH_ACCURACY && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        if (!manager.isProviderEnabled(provider)) return Tasks.forResult(null);
        TaskCompletionSource<Location> source = new TaskCompletionSource<>(token);
        CancellationSignal signal = new CancellationSignal();
        token.onCanceledRequested(signal::cancel);
        LocationManagerCompat.getCurrentLocation(manager, provider, signal, Runnable::run, source::trySetResult);
        return source.getTask();
    }
}
