package standin;

import android.app.Dialog;
import android.content.Intent;

import com.zalvavik.android.ui.activity.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: the app launched as a user would, under Robolectric, against the
 * backend and Play Store stand-ins, with GPS on and a location fix. Prints each screen started with
 * its extras, and the dialogs and toasts shown, until the app leaves the splash screen.
 * -Dreferrer=... sets the install referrer (none by default); -Dlogin=1 runs as a logged-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Backend backend = Run.backend(new File("stubs/data"));
        PlayStore.install(RuntimeEnvironment.getApplication(), System.getProperty("referrer", ""));
        Run.grantPermissions();
        Run.locationFix(-6.2, 106.8);
        if (System.getProperty("login") != null) {
            com.zalvavik.android.application.MainApplication.putToCache("login", System.getProperty("login"));
        }
        Set<Dialog> seen = new HashSet<>();
        int[] toasts = {0};
        boolean[] left = {false};
        System.out.println("START SplashScreen");
        Robolectric.buildActivity(SplashScreen.class).setup();
        Run.idleUntil(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && seen.add(dialog)) System.out.println("DIALOG " + Run.texts(dialog));
            }
            for (; toasts[0] < shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size(); toasts[0]++) {
                System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
            }
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                System.out.println("START " + started.getComponent().getShortClassName() + " " + started.getExtras());
                left[0] = true;
            }
            return left[0];
        }, 30000);
        backend.stop();
    }
}
