package standin;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the Play Store under Robolectric: installs a com.android.vending package whose
 * install referrer service answers with the referrer given to the run.
 */
public class PlayStore extends IGetInstallReferrerService.Stub {

    private static final ComponentName SERVICE = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
    private final String referrer;

    private PlayStore(String referrer) {
        this.referrer = referrer;
    }

    public static void install(Application application, String referrer) {
        PackageInfo info = new PackageInfo();
        info.packageName = SERVICE.getPackageName();
        info.setLongVersionCode(80837300);
        shadowOf(application.getPackageManager()).installPackage(info);
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(SERVICE);
        shadowOf(application.getPackageManager()).addIntentFilterForService(SERVICE, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(application).setComponentNameAndServiceForBindService(SERVICE, new PlayStore(referrer));
        // As on a device, ending the connection does not report a disconnect.
        shadowOf(application).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    @Override
    public Bundle c(Bundle request) {
        // The timestamps are always set 60 and 30 seconds before each call, and the request bundle
        // is ignored, unlike the Play Store, which reports the times at which the referrer click
        // and the install actually happened.
        long now = System.currentTimeMillis() / 1000;
        Bundle details = new Bundle();
        details.putString("install_referrer", referrer);
        details.putLong("referrer_click_timestamp_seconds", now - 60);
        details.putLong("install_begin_timestamp_seconds", now - 30);
        return details;
    }
}
