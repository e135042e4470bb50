/*
 * Exercises NotiReceiver and the push screens it leads to against a started API stub. deliver
 * builds a message alarm and hands it to the receiver. Depending on the popup extra and
 * appVisible, the receiver starts PushPopupActivity with PushBannerService, starts
 * ShowMSGActivity, or posts a notification. Tests build the started activity or service from its
 * recorded intent, click its buttons, and check the next intent, the stopped service, or
 * notification 8. started pops launches one at a time, so each delivery's launch must be consumed
 * before the next one is read.
 */
package com.Lantara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The stub records the fetch of IMG, which lets a test see the popup load it. LINK is the page
     * every opened screen is expected to carry.
     */
    private static final String IMG = "https://api.appmaker.example/img/push.png", LINK = "https://shop.example/cart";
    private Application app;

    @Before
    public void setUp() {
        // The returned stub is not kept; tests read requests through the static
        // AppTestSupport.stub.
        AppTestSupport.startStub(true);
        app = RuntimeEnvironment.getApplication();
    }

    // Delivers a message alarm with the extras MainActivity's retarget/reminder alarms carry.
    private void deliver(String popup, String img, String link) {
        // msg_idx 7 should reappear as pushCheckIdx on every screen the alarm opens. img and link
        // may be passed empty to take the no-image and no-link paths.
        Intent alarm = new Intent(app, NotiReceiver.class).putExtra("title", "Recommended").putExtra("notice_title", "")
                .putExtra("msg", "Your cart misses you").putExtra("msg_type", "retarget").putExtra("msg_idx", "7")
                .putExtra("set_time_count", 1).putExtra("image_url", img).putExtra("short_cut", link)
                .putExtra("text_color", "000000|FFFFFF").putExtra("popup", popup);
        new NotiReceiver().onReceive(app, alarm);
    }

    /**
     * Fails unless the next launch is of the given class, then builds and sets up that activity
     * from the same intent so it sees the receiver's extras.
     */
    private <T extends Activity> ActivityController<T> started(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Drains the looper after the click so that follow-up work, such as a service start, has run.
     */
    private void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * With popup Y, one delivery starts both the popup and the banner service, each with the same
     * msg, openurl and pushCheckIdx. With popup N, ShowMSGActivity opens with the image and link.
     * Once appVisible is cleared, no screen starts; instead a notification on the message channel
     * opens MainActivity at the link.
     */
    @Test
    public void messageAlarmShowsPopupDialogOrNotification() {
        deliver("Y", IMG, LINK);
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(PushPopupActivity.class.getName(), popup.getComponent().getClassName());
        Intent banner = shadowOf(app).getNextStartedService();
        assertEquals(PushBannerService.class.getName(), banner.getComponent().getClassName());
        for (Intent i : new Intent[]{popup, banner}) {
            assertEquals("Your cart misses you", i.getStringExtra("msg"));
            assertEquals(LINK, i.getStringExtra("openurl"));
            assertEquals("7", i.getStringExtra("pushCheckIdx"));
        }

        deliver("N", IMG, LINK);
        Intent show = shadowOf(app).getNextStartedActivity();
        assertEquals(ShowMSGActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(IMG, show.getStringExtra("imgUrl"));
        assertEquals(LINK, show.getStringExtra("openUrl"));

        // appVisible is static, so clearing it sends the next delivery down the background path.
        ByappsApplication.appVisible = false;
        deliver("N", IMG, LINK);
        assertNull(shadowOf(app).getNextStartedActivity());
        Notification n = notifications().getAllNotifications().get(0);
        assertEquals("message", n.getChannelId());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(LINK, open.getStringExtra("openurl"));
    }

    /**
     * Without app_uid, the MAI alarm still reaches the API with op mai but starts nothing. Once
     * app_uid names the stub's test device, the answer opens ShowMSGActivity with that device's
     * message and link. The final null shows that only one screen started.
     */
    @Test
    public void maiAlarmShowsTheDevicesMessageFromTheApi() {
        Intent mai = new Intent(app, NotiReceiver.class).putExtra("msg_type", "MAI");
        new NotiReceiver().onReceive(app, mai);
        AppTestSupport.waitFor(() -> AppTestSupport.stub.requests().stream().anyMatch(r -> "mai".equals(r.get("op"))));
        PrefsStore.putString(app, "app_uid", "test-device-1");
        new NotiReceiver().onReceive(app, mai);
        // The API call is asynchronous, so the test peeks without consuming until a launch
        // appears, and started then pops it.
        AppTestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent show = started(ShowMSGActivity.class).getIntent();
        assertEquals("New arrivals picked for you https://shop.example/new", show.getStringExtra("msg") + " " + show.getStringExtra("openUrl"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * For both popup buttons, the click sends a second start intent to the running banner service.
     * Handling it stops the service and removes reminder notification 8.
     */
    @Test
    public void answeringThePopupStopsTheReminder() {
        for (int button : new int[]{R.id.bt_left, R.id.bt_right}) {
            deliver("Y", "", LINK);
            PushPopupActivity popup = started(PushPopupActivity.class).get();
            // The service is created from the intent the receiver started and given start id 1, so
            // it is already running when the popup is answered.
            ServiceController<PushBannerService> service = Robolectric.buildService(PushBannerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            click(popup, button);
            // The intent started by the click goes to the same service instance as start id 2.
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
            assertEquals(PushBannerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            assertNull(notifications().getNotification(8));
        }
    }

    /**
     * The app_report alarm posts to app_log.php with op app_report, app_id sampleshop and app_os
     * android, then stores today as reportDate. The date is polled because the report is sent off
     * the main thread.
     */
    @Test
    public void appReportAlarmSendsReportAndMarksToday() {
        new NotiReceiver().onReceive(app, new Intent(app, NotiReceiver.class).putExtra("msg_type", "app_report"));
        AppTestSupport.waitFor(() -> PrefsStore.getString(app, "reportDate", "").equals(AppUtils.today()));
        assertTrue(AppTestSupport.stub.requests().stream().anyMatch(r -> r.get("_path").endsWith("app_log.php")
                && "app_report".equals(r.get("op")) && "sampleshop".equals(r.get("app_id")) && "android".equals(r.get("app_os"))));
    }

    /**
     * The popup shows msg and fetches IMG from the stub. bt_right opens MainActivity with the
     * link, with openType set to the alarm's msg_type, and with pushCheckIdx. The popup then
     * finishes.
     */
    @Test
    public void pushPopupShowsMessageAndOpensLink() {
        deliver("Y", IMG, LINK);
        PushPopupActivity popup = started(PushPopupActivity.class).get();
        assertEquals("Your cart misses you", ((TextView) popup.findViewById(R.id.msg)).getText().toString());
        AppTestSupport.waitFor(() -> AppTestSupport.stub.requests().stream().anyMatch(r -> r.get("_path").equals("/img/push.png")));
        click(popup, R.id.bt_right);
        Intent main = shadowOf(popup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(LINK, main.getStringExtra("openurl"));
        assertEquals("retarget", main.getStringExtra("openType"));
        assertEquals("7", main.getStringExtra("pushCheckIdx"));
        assertTrue(popup.isFinishing());
    }

    /**
     * With an empty image URL the image view is GONE. The popup finishes on bt_left, on back, and
     * on its second pause; one pause followed by resume leaves it open.
     */
    @Test
    public void pushPopupClosesByLeftButtonBackOrSecondPause() {
        deliver("Y", "", LINK);
        ActivityController<PushPopupActivity> left = started(PushPopupActivity.class);
        assertEquals(View.GONE, left.get().findViewById(R.id.img).getVisibility());
        click(left.get(), R.id.bt_left);
        assertTrue(left.get().isFinishing());

        deliver("Y", "", LINK);
        ActivityController<PushPopupActivity> back = started(PushPopupActivity.class);
        back.get().onBackPressed();
        assertTrue(back.get().isFinishing());

        deliver("Y", "", LINK);
        ActivityController<PushPopupActivity> paused = started(PushPopupActivity.class);
        paused.pause().resume();
        assertFalse(paused.get().isFinishing());
        paused.pause();
        assertTrue(paused.get().isFinishing());
    }

    /**
     * Two start commands post reminder notification 8 on the reminder channel. A screen-off
     * broadcast reopens the popup only after appVisible is cleared. The stop action then stops the
     * service and cancels notification 8.
     */
    @Test
    public void bannerServiceReopensPopupOnScreenOffAndStops() {
        deliver("Y", IMG, LINK);
        shadowOf(app).getNextStartedActivity();
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<PushBannerService> service = Robolectric.buildService(PushBannerService.class, start).create().startCommand(0, 1).startCommand(0, 2);
        assertEquals("reminder", notifications().getNotification(8).getChannelId());

        // appVisible has not been cleared yet, so this screen-off starts nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        ByappsApplication.appVisible = false;
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        Intent reopen = shadowOf(app).getNextStartedActivity();
        assertEquals(PushPopupActivity.class.getName(), reopen.getComponent().getClassName());
        assertEquals("Your cart misses you", reopen.getStringExtra("msg"));
        assertNull(shadowOf(app).getNextStartedActivity()); // started twice, reopened once

        // The stop action is delivered as another start command to the same running instance.
        service.withIntent(new Intent(app, PushBannerService.class).setAction("co.kr.byapps.reminder.stop")).startCommand(0, 2);
        assertEquals(PushBannerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(notifications().getNotification(8));
    }

    /**
     * With a link, the ConfirmDialog shows the message and a visible second button, and the first
     * button opens MainActivity at the link and finishes the screen. With neither image nor link,
     * the second button is GONE and the single button only dismisses the dialog and finishes.
     */
    @Test
    public void messageDialogOffersLinkOrSingleOk() {
        deliver("N", IMG, LINK);
        ShowMSGActivity show = started(ShowMSGActivity.class).get();
        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your cart misses you", ((TextView) dialog.findViewById(R.id.dialog_msg)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_btn2).getVisibility());
        dialog.findViewById(R.id.dialog_btn1).performClick();
        Intent main = shadowOf(show).getNextStartedActivity();
        assertEquals(LINK, main.getStringExtra("openurl"));
        assertTrue(show.isFinishing());

        deliver("N", "", "");
        ShowMSGActivity ok = started(ShowMSGActivity.class).get();
        dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_btn2).getVisibility());
        dialog.findViewById(R.id.dialog_btn1).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(ok.isFinishing());
    }
}
