/*
 * Tracks whether the app's screens are in front and sets up the notification channels. It
 * registers itself for activity lifecycle callbacks and counts the screens that are started but
 * not yet stopped. On Android O and later it creates three channels when the process starts, so
 * the lockscreen, reminder and message notifications can post even when no screen ever opens.
 * appVisible is a separate static flag that other classes set, and wasInBackground reads it.
 */
package com.Lantara;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;

/**
 * The app's Application: whether the app is in front, and the notification channels that the
 * services and alarms post on.
 */
public class ByappsApplication extends Application implements Application.ActivityLifecycleCallbacks {
    // False in a new process (an alarm may start one with no screen); MainActivity's onResume sets
    // it, and it is cleared when the user leaves the app.
    public static boolean appVisible = false;
    public static boolean debugMode = false;
    public int rotation = 0;
    public String sourceTag = "";
    /**
     * Counts started activities minus stopped ones. When one screen opens another, the new one
     * starts before the old one stops, so during the switch the count goes to 2 and never falls to
     * 0.
     */
    private int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            // lockscreen and reminder are at minimum importance and stay silent, while message is
            // at high importance. Creating a channel that already exists keeps the user's own
            // settings, so this runs safely on every process start.
            manager.createNotificationChannel(new NotificationChannel("lockscreen", getString(R.string.settings_menu_lock), NotificationManager.IMPORTANCE_MIN));
            manager.createNotificationChannel(new NotificationChannel("reminder", getString(R.string.settings_menu_reminder), NotificationManager.IMPORTANCE_MIN));
            manager.createNotificationChannel(new NotificationChannel("message", getString(R.string.settings_menu_message), NotificationManager.IMPORTANCE_HIGH));
        }
    }

    // True when no screen of the app is started but the one asking.
    public boolean isInBackground() {
        // The screen that calls this is itself started, so a count of 1 means it is the only one
        // and the app counts as in the background.
        return startedActivities <= 1;
    }

    // True when the app was left and has not been marked visible again.
    public boolean wasInBackground() {
        // Reads only the static flag, not the started-activity count.
        return !appVisible;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
