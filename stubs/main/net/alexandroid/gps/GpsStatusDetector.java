/*
 * Casts the activity to the callback, reports true at once when GPS is on, and otherwise shows one
 * non-cancelable dialog whose buttons open location settings or report cancellation;
 * checkOnActivityResult reports the state again.
 */
package net.alexandroid.gps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

/**
 * Stand-in for the GpsStatusDetector library (not served by a registry here): reports whether the
 * GPS provider is on, and while it is off asks the user to turn it on in the location settings.
 * The activity is the callback.
 */
public class GpsStatusDetector {

    private static final int REQUEST_CODE = 2003;
    private final Activity activity;
    private AlertDialog dialog;

    public GpsStatusDetector(Activity activity) {
        this.activity = activity;
    }

    public void checkGpsStatus() {
        if (isGpsOn()) {
            callback().onGpsSettingStatus(true);
        } else if (dialog == null || !dialog.isShowing()) {
            dialog = new AlertDialog.Builder(activity)
                    .setTitle("GPS tidak aktif")
                    .setMessage("Aktifkan GPS untuk melanjutkan.")
                    .setPositiveButton("Pengaturan", (d, which) -> activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE))
                    .setNegativeButton("Batal", (d, which) -> {
                        d.dismiss();
                        callback().onGpsAlertCanceledByUser();
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /** Reports the GPS state again when the location settings screen returns. */
    public void checkOnActivityResult(int requestCode, int resultCode) {
        if (requestCode == REQUEST_CODE) callback().onGpsSettingStatus(isGpsOn());
    }

    private boolean isGpsOn() {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private GpsStatusDetectorCallBack callback() {
        return (GpsStatusDetectorCallBack) activity;
    }

    public interface GpsStatusDetectorCallBack {
        void onGpsSettingStatus(boolean enabled);

        void onGpsAlertCanceledByUser();
    }
}
