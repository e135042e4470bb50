/*
 * Checks what MainActivity does on start against the stub. With an active stub, it logs the device
 * through app_log.php, saves the home URL from the init answer and loads it in the main tab, and
 * applies the status bar colour and bottom menu. With an expired stub, it shows the service_end
 * dialog, whose OK button closes the app.
 */
package com.Lantara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() {
        AppTestSupport.startStub(true);
    }

    @Test
    public void startLoadsHomeFromInitAnswer() {
        MainActivity activity = AppTestSupport.startApp().get();

        // The first app_log.php request must carry the device id and the OS name.
        Map<String, String> log = AppTestSupport.stub.requests().stream().filter(r -> r.get("_path").endsWith("app_log.php")).findFirst().get();
        assertEquals("test-device-1", log.get("app_uid"));
        assertEquals("android", log.get("app_os"));
        assertEquals("https://shop.example/", PrefsStore.getString(activity, "homeurl", ""));
        FragmentMain tab = ((WebPagerAdapter) activity.viewPager.getAdapter()).getMainFragment();
        assertEquals("https://shop.example/", shadowOf(tab.webView).getLastLoadedUrl());
        // The status bar colour comes from the init answer.
        assertEquals(Color.parseColor("#222222"), activity.getWindow().getStatusBarColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottomMenu).getVisibility());
        assertEquals("home", activity.findViewById(R.id.prevBtn).getTag());
    }

    @Test
    public void expiredServiceShowsEndDialogAndOkCloses() {
        // Restarting the stub with false replaces the active one from setUp before the app starts.
        AppTestSupport.startStub(false);
        MainActivity activity = AppTestSupport.startApp().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.service_end), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the button handler's posted work finish the activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
