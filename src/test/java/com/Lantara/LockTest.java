/*
 * Drives the lock screen against the stub server. It covers fetching and storing lock data, the
 * vertical pager of banners and items with its arrows and clock, and the drag button's three
 * outcomes. It also covers the service that opens the lock screen on screen-on and refetches on
 * screen-off, the boot receiver, and the lock_limit trimming rule. Each test starts a fresh stub
 * with the service active and stores the device id the stub expects in app_uid.
 */
package com.Lantara;

import static com.Lantara.AppTestSupport.stub;
import static com.Lantara.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LockTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppTestSupport.startStub(true);
        PrefsStore.putString(app, "app_uid", "test-device-1");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String pref(String key) {
        return PrefsStore.getString(app, key, "");
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    // The stub's requests with this op (only the lock screen's are sent here).
    private List<Map<String, String>> lockRequests(String op) {
        // Stub requests are filtered by their op parameter: list requests are fetches, and action
        // requests record what the user did.
        return stub.requests().stream().filter(r -> op.equals(r.get("op"))).collect(Collectors.toList());
    }

    // "action idx pt" of the n-th recorded action, once it has come.
    private String action(int n) {
        // Actions reach the stub from a background request, so the n-th one is waited for before
        // it is read.
        waitFor(() -> lockRequests("action").size() > n);
        Map<String, String> r = lockRequests("action").get(n);
        return r.get("action") + " " + r.get("idx") + " " + r.get("pt");
    }

    private LockScreenActivity openLock() {
        LockScreenActivity a = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        idle();
        return a;
    }

    // The page at this position (ViewPager lays page i out at i widths).
    private static View page(VerticalViewPager pager, int position) {
        // Children are not kept in page order, so a page is found by its left edge; with a pager
        // 320 wide, page 3 sits at left 960.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == position * pager.getWidth())
                return pager.getChildAt(i);
        return null;
    }

    // A finger down at (160, 400), moved by (dx, dy), and lifted.
    private static void gesture(View v, float dx, float dy) {
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(0, i * 50, actions[i], 160 + (i > 0 ? dx : 0), 400 + (i > 0 ? dy : 0), 0));
        idle();
    }

    @Test
    public void openingWithNothingStoredFetchesAndStoresLockData() {
        openLock();
        waitFor(() -> PrefsStore.contains(app, "lock_update"));
        Map<String, String> req = lockRequests("list").get(0);
        // The list request must carry the app id and the device id stored in setUp.
        assertEquals("sampleshop test-device-1", req.get("app_id") + " " + req.get("app_uid"));
        assertTrue((pref("lockjson") + pref("lockjson_item")).matches("\\{\"banner\":\\[.*banner2.png.*]}\\{\"items\":\\[.*P0003.*]}"));
        // lock_limit is stored as an int and sync_time as text, both taken from the stub's answer.
        assertEquals("4 3", PrefsStore.getInt(app, "lock_limit", 0) + " " + pref("sync_time"));
        assertTrue(pref("lock_update").matches("\\d{10}")); // epoch seconds
    }

    @Test
    public void lockScreenShowsBannersThenNewestItemsWithArrowsAndClock() throws Exception {
        // Fetching first means the screen opens with stored data and builds its pages at once.
        LockHelper.fetchLockData(app);
        waitFor(() -> PrefsStore.contains(app, "lock_update"));
        LockScreenActivity a = openLock();
        VerticalViewPager pager = a.findViewById(R.id.view_pager);
        assertEquals(4, pager.getAdapter().getCount()); // 2 banners + 3 items, limit 4
        assertFalse(page(pager, 0).findViewById(R.id.lock_title).isShown());
        ImageView image = page(pager, 0).findViewById(R.id.lock_image);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // ImageLoader answers 100 ms late
            return image.getDrawable() != null;
        });
        // The first banner's image must have been requested from the stub's img path.
        assertTrue(stub.requests().toString().contains("/img/banner1.png"));

        // After the x and y swap, an upward drag reaches ViewPager as a sideways swipe and moves
        // to page 1.
        gesture(pager, 0, -300); // upward: the next page
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(3);
        idle();
        View title = page(pager, 3).findViewById(R.id.lock_title);
        assertTrue(title.isShown() && text(title).equals("Wool beanie"));
        // On the last page only the up arrow shows, and on the first page only the down arrow.
        assertTrue(a.findViewById(R.id.arrow_up).isShown() && !a.findViewById(R.id.arrow_down).isShown());
        pager.setCurrentItem(0);
        idle();
        assertTrue(a.findViewById(R.id.arrow_down).isShown() && !a.findViewById(R.id.arrow_up).isShown());

        waitFor(() -> !text(a.findViewById(R.id.dateDisplay)).isEmpty());
        assertTrue((text(a.findViewById(R.id.timeDisplay)) + " " + text(a.findViewById(R.id.timeampm))).matches("\\d{1,2}:\\d\\d [AP]M"));
        // Calling onDestroy directly cancels the clock's Timer. A cancelled Timer throws
        // IllegalStateException when asked to schedule, and the Timer is read through reflection.
        a.onDestroy(); // the clock stops with the screen
        Field timer = LockScreenActivity.class.getDeclaredField("timer");
        timer.setAccessible(true);
        assertThrows(IllegalStateException.class, () -> ((Timer) timer.get(a)).schedule(new TimerTask() {
            public void run() {
            }
        }, 0));
    }

    @Test
    public void dragButtonUnlocksOpensLinkOrSnapsBack() {
        LockScreenActivity a = openLock(); // nothing stored: no pages this time, unlock still closes
        gesture(a.findViewById(R.id.btnDrag), 120, 0);
        assertTrue(a.isFinishing());
        waitFor(() -> PrefsStore.contains(app, "lock_update"));

        a = openLock();
        View button = a.findViewById(R.id.btnDrag);
        // getX here is the button's resting position, which a short drag must restore on release.
        float center = button.getX();
        gesture(button, 10, 0); // released in the middle
        assertEquals(center, button.getX(), 0.01);
        assertFalse(a.isFinishing());

        gesture(button, 120, 0); // onto unlock
        assertTrue(a.isFinishing());
        assertEquals("unlock 11 2", action(0));

        a = openLock();
        ((VerticalViewPager) a.findViewById(R.id.view_pager)).setCurrentItem(3);
        gesture(a.findViewById(R.id.btnDrag), -120, 0); // onto apps
        // Dragging left on the last page opens MainActivity with that item's link in openurl and
        // records a link action.
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://shop.example/product/detail.html?code=P0003", open.getStringExtra("openurl"));
        assertEquals("link P0003 3", action(1));

        a = openLock();
        // The point button opens the point list in MainActivity and closes the lock screen.
        a.findViewById(R.id.btnPoint).performClick();
        assertEquals("byapps://appPointList", shadowOf(a).getNextStartedActivity().getStringExtra("openurl"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void serviceShowsLockOnScreenOnAndRefetchesStaleDataOnScreenOff() throws Exception {
        // The service is started twice before the checks, and its foreground notification must use
        // the lockscreen channel.
        LockScreenService service = Robolectric.buildService(LockScreenService.class).create().startCommand(0, 1).startCommand(0, 2).get();
        assertEquals("lockscreen", shadowOf(service).getLastForegroundNotification().getChannelId());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertEquals(LockScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        RunningAppProcessInfo phone = new RunningAppProcessInfo("com.android.phone", 1, null);
        phone.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND; // a call in front: no lock screen
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(phone));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        // getNextStartedActivity consumes each intent, so null here means this broadcast started
        // nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        RunningAppProcessInfo self = new RunningAppProcessInfo(app.getPackageName(), 1, null);
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(self)); // as Android 5.1+ lists
        app.getSystemService(AudioManager.class).setMode(AudioManager.MODE_IN_CALL); // in a call: no lock screen
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        // Data 10770 s old with a 3 h sync is within 10800 s and is not refetched, while data
        // 10830 s old is refetched. Data 3630 s old with a 1 h sync passes 3600 s and is also
        // refetched.
        long now = System.currentTimeMillis() / 1000;
        // lock_update (3 h is 10800 s), sync_time (hours), refetched
        Object[][] cases = {{now - 10770 + "", "3", false}, {now - 10830 + "", "3", true}, {now - 3630 + "", "1", true}};
        for (Object[] c : cases) {
            PrefsStore.putString(app, "lock_update", (String) c[0]);
            PrefsStore.putString(app, "sync_time", (String) c[1]);
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            idle();
            if ((boolean) c[2]) // the answer stores a new lock_update
                waitFor(() -> !pref("lock_update").equals(c[0]));
        }
        // The pause gives any late fetch time to arrive before counting, and only the two stale
        // cases may have sent list requests.
        Thread.sleep(300);
        assertEquals(2, lockRequests("list").size());
        service.onDestroy();
    }

    @Test
    public void bootStartsServiceOnlyWhenBothFlagsSet() {
        // Each case sets both flags, sends boot and consumes the next started service, which must
        // be LockScreenService only when both flags are true.
        for (boolean[] f : new boolean[][]{{true, true}, {true, false}, {false, true}}) {
            PrefsStore.putBoolean(app, "lockScreen", f[0]);
            PrefsStore.putBoolean(app, "lockEnable", f[1]);
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            idle();
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(f[0] && f[1], started != null && started.getComponent().getClassName().endsWith(".LockScreenService"));
        }
    }

    @Test
    public void lockLimitTrimsOldestItemsOnlyWhenBannersExist() {
        int[][] cases = {{2, 10, 5, 5}, {4, 3, 2, 4}, {0, 3, 2, 3}}; // banners, items, limit, pages
        // Every entry is the same minimal page, because only the counts matter.
        String page = "{\"idx\":\"1\",\"code\":\"2\",\"banner\":\"\",\"thum\":\"\",\"link\":\"\",\"title\":\"\"}";
        for (int[] c : cases) {
            PrefsStore.putString(app, "lockjson", "{\"banner\":[" + String.join(",", Collections.nCopies(c[0], page)) + "]}");
            PrefsStore.putString(app, "lockjson_item", "{\"items\":[" + String.join(",", Collections.nCopies(c[1], page)) + "]}");
            PrefsStore.putInt(app, "lock_limit", c[2]);
            // Banners are never cut, and items fill up to lock_limit pages in total. 2 banners and
            // 10 items at limit 5 give 5 pages. 4 banners at limit 2 keep all 4 and drop every
            // item. With no banners, all 3 items stay despite limit 2.
            assertEquals(c[3], ((VerticalViewPager) openLock().findViewById(R.id.view_pager)).getAdapter().getCount());
        }
    }
}
