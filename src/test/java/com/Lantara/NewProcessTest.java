/*
 * Checks that NotiReceiver, handling a retarget message alarm in a sandbox where no screen of the
 * app was ever started, posts a notification with the message as its text instead of opening an
 * activity.
 */
package com.Lantara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// A sandbox of its own (its config differs from the other tests'): the app's classes load anew, as
// in a process that an alarm starts with no screen of the app.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.Lantara.newprocess")
public class NewProcessTest {
    /**
     * No stub is started and no activity is launched first. A null next started activity shows
     * that no screen opened, and the first notification's EXTRA_TEXT holds the msg.
     */
    @Test
    public void messageAlarmPostsNotification() {
        Application app = RuntimeEnvironment.getApplication();
        new NotiReceiver().onReceive(app, new Intent(app, NotiReceiver.class).putExtra("msg", "Your cart misses you")
                .putExtra("msg_type", "retarget").putExtra("short_cut", "https://shop.example/cart"));
        assertNull(shadowOf(app).getNextStartedActivity());
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Your cart misses you", n.extras.getString(Notification.EXTRA_TEXT));
    }
}
