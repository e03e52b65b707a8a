/*
 * Tracks the last created or resumed activity through lifecycle callbacks that init registers,
 * shows loading dialogs on it, and records them per activity so dismissLoading, also run when that
 * activity is destroyed, closes them. With no live activity in front, show returns an unshown,
 * unrecorded dialog.
 */
package com.hss01248.dialog;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the StyledDialog library (not served by a registry here): a plain loading dialog,
 * its text beside a spinner, shown on the activity in front.
 */
public class StyledDialog {

    private static Context application;
    private static Activity current;
    private static final Map<Activity, List<Dialog>> loadings = new WeakHashMap<>();

    public static void init(Context context) {
        application = context.getApplicationContext();
        ((Application) application).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { current = activity; }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { current = activity; }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override public void onActivityDestroyed(Activity activity) {
                dismissLoading(activity);
                if (current == activity) current = null;
            }
        });
    }

    public static Builder buildLoading(CharSequence text) {
        return new Builder(text);
    }

    public static void dismiss(Dialog... dialogs) {
        for (Dialog dialog : dialogs) {
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        }
    }

    /** Closes the loading dialogs shown on that activity. */
    public static synchronized void dismissLoading(Activity activity) {
        List<Dialog> shown = loadings.remove(activity);
        if (shown != null) dismiss(shown.toArray(new Dialog[0]));
    }

    private static synchronized void add(Activity activity, Dialog dialog) {
        List<Dialog> shown = loadings.get(activity);
        if (shown == null) loadings.put(activity, shown = new ArrayList<>());
        shown.add(dialog);
    }

    public static class Builder {
        private final CharSequence text;

        Builder(CharSequence text) {
            this.text = text;
        }

        /** Shows the dialog on the activity in front; with none, the dialog is returned unshown. */
        public Dialog show() {
            Activity activity = current;
            if (activity == null || activity.isFinishing()) return new Dialog(application);
            Dialog dialog = new Dialog(activity);
            LinearLayout layout = new LinearLayout(activity);
            int padding = (int) (24 * activity.getResources().getDisplayMetrics().density);
            layout.setPadding(padding, padding, padding, padding);
            layout.addView(new ProgressBar(activity));
            TextView message = new TextView(activity);
            message.setText(text);
            message.setPadding(padding, 0, 0, 0);
            layout.addView(message);
            dialog.setContentView(layout);
            dialog.show();
            add(activity, dialog);
            return dialog;
        }
    }
}
