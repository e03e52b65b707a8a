/*
 * Starts the app's shared services once per process and keeps the application context in a static
 * field. getContext, cache and every static cache helper read that field, so onCreate must have
 * run before any of them. Cached strings live in one private preferences file. Each putToCache
 * either removes or sets the expiry beside the value, and getFromCache checks that expiry before
 * returning the value.
 */
package com.zalvavik.android.application;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.firebase.FirebaseApp;
import com.hss01248.dialog.StyledDialog;
import com.zalvavik.android.libs.printooth.Printooth;

import java.util.Calendar;

public class MainApplication extends Application {

    /**
     * The cache file that getFromCache reads and Prefs acts on. An entry may carry an expiry time
     * under its key plus EXPIRES.
     */
    private static final String CACHE = "cache";
    public static final String EXPIRES = "#expires";

    private static Context context;
    private static boolean foreground;
    private static boolean background;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before anything else, so static calls made from here on find the context set.
        context = this;
        // Notification channels exist only from API 26. Creating one again with the same id does
        // not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("leon_pulsa", getString(com.zalvavik.android.R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        // Initializing only when no FirebaseApp exists yet avoids setting up the default app
        // twice, which would fail.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this);
        }
        Printooth.init(this);
        StyledDialog.init(this);
    }

    public static Context getContext() {
        return context;
    }

    public static SharedPreferences cache() {
        return context.getSharedPreferences(CACHE, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the key is absent or its expiry time has passed.
     */
    public static String getFromCache(String key) {
        SharedPreferences cache = cache();
        // An entry with no expiry reads as Long.MAX_VALUE and never expires. One written with
        // (key, v, Calendar.MINUTE, 30) at time t expires at t + 1,800,000 ms.
        long expires = cache.getLong(key + EXPIRES, Long.MAX_VALUE);
        // The test is >=, so the entry is already absent at the exact millisecond it expires.
        if (Calendar.getInstance().getTimeInMillis() >= expires) {
            return null;
        }
        return cache.getString(key, null);
    }

    public static void putToCache(String key, String value) {
        putToCache(key, value, false);
    }

    /**
     * commitNow writes the entry to disk before returning instead of in the background.
     */
    public static void putToCache(String key, String value, Boolean commitNow) {
        // Removing the expiry key makes this entry permanent, even if the key was stored earlier
        // with an expiry.
        SharedPreferences.Editor editor = cache().edit().putString(key, value).remove(key + EXPIRES);
        if (commitNow) editor.commit();
        else editor.apply();
    }

    /**
     * The entry expires the given amount of the Calendar field from now: (key, value,
     * Calendar.MINUTE, 30) lasts 30 minutes.
     */
    public static void putToCache(String key, String value, int calendarField, int amount) {
        Calendar expires = Calendar.getInstance();
        expires.add(calendarField, amount);
        // A negative amount gives an instant in the past, so the entry reads as absent at once.
        cache().edit().putString(key, value).putLong(key + EXPIRES, expires.getTimeInMillis()).apply();
    }

    public static boolean isForeground() {
        return foreground;
    }

    public static void setForeground(Boolean foreground) {
        MainApplication.foreground = foreground;
    }

    public static void setBackground(Boolean background) {
        MainApplication.background = background;
    }
}
