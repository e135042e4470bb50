/*
 * Drives RouletteActivity under Robolectric against the HTTP stub and checks what it sends to the
 * stub and what it shows. Each test opens the screen with a member id and the idx and code extras,
 * lets the main looper run, and then reads the wheel labels, the latest dialog and the stub's
 * request log. The stub and the application context are shared by every helper. request() and
 * point() only read what earlier steps left behind, so they are called after waitFor has seen the
 * screen settle. spin() bundles the open, init, wait and spin sequence that the reward tests
 * share.
 */
package com.Lantara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import appstub.ApiStub;

/**
 * The roulette screen against the stub: login guide, the wheel from op=init, the spin and its reward.
 */
@RunWith(RobolectricTestRunner.class)
public class RouletteTest {
    /**
     * Recreated in every setUp, so requests() holds only the current test's traffic.
     */
    private ApiStub stub;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The true flag is the running-service mode; StartTest shows that false instead produces
        // the service-end dialog.
        stub = AppTestSupport.startStub(true);
        // loginSuccess is static and outlives each activity, so a value left by an earlier test
        // would otherwise carry into this one.
        RouletteActivity.loginSuccess = false;
    }

    @Test
    public void rouletteLinkOpensScreenAndInitFillsWheel() {
        // Only the main screen is needed here. The member id is stored after start so the roulette
        // screen finds a login when it opens.
        MainActivity main = AppTestSupport.startApp().get();
        PrefsStore.putString(app, "byappsID", "kim");
        ByappsWebView webView = ((WebPagerAdapter) main.viewPager.getAdapter()).getMainFragment().webView;
        // The link is handed to the main tab's WebViewClient the way a page click would reach it.
        // A true result means the client consumed the link instead of loading it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "byapps://roulette?idx=1&code=SPRING26"));
        // Robolectric records started activities without launching them, so the intent is popped
        // here and replayed by hand below with its idx and code extras intact.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(RouletteActivity.class.getName(), intent.getComponent().getClassName());
        RouletteActivity roulette = Robolectric.buildActivity(RouletteActivity.class, intent).setup().get();
        // Wheel labels are filled only after the init reply is applied, so the test waits on the
        // first label instead of asserting right away.
        AppTestSupport.waitFor(() -> !point(roulette, 1).isEmpty());

        // request() returns the first logged init call to app_roulette.php, which carries the
        // member id and the ridx and rcode taken from the link.
        Map<String, String> init = request("init");
        assertEquals("kim", init.get("mem_id"));
        assertEquals("1", init.get("ridx"));
        assertEquals("SPRING26", init.get("rcode"));
        // A set ignores which sector each value landed on, because the wheel order need not match
        // the server list. The labels use grouping, so 1000 reads "1,000".
        Set<String> shown = IntStream.rangeClosed(1, 6).mapToObj(j -> point(roulette, j)).collect(Collectors.toSet());
        assertEquals(Set.of("10", "50", "100", "300", "500", "1,000"), shown);
    }

    @Test
    public void notLoggedInGuidesToLoginAndGoodLoginContinues() {
        AppTestSupport.startApp();
        // An empty member id stores an empty byappsID, so the screen shows the login guide instead
        // of calling init.
        ActivityController<RouletteActivity> ctl = open("", "1", "SPRING26");
        Dialog guide = ShadowDialog.getLatestDialog();
        // The expected text is the login_guide string with the app name filled in.
        assertEquals(app.getString(R.string.login_guide, app.getString(R.string.app_name)), text(guide, R.id.dialog_msg));
        // btn1 accepts the guide. It starts LoginActivity and records "roulette" as the place to
        // return to.
        click(guide, R.id.dialog_btn1);
        Intent intent = shadowOf(ctl.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("roulette", LoginActivity.returnUrl);

        // Pausing the roulette screen stands for the login screen covering it. The later resume
        // replays the return.
        ctl.pause();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.user_id)).setText("kim");
        ((EditText) login.findViewById(R.id.user_pwd)).setText("pass1234");
        login.findViewById(R.id.sendBtn).performClick();
        AppTestSupport.waitFor(login::isFinishing);
        // Login has finished but init is still absent, which shows that init waits for the
        // roulette screen's resume and is not sent by the login itself.
        assertTrue(stub.requests().stream().noneMatch(r -> "init".equals(r.get("op"))));
        ctl.resume();
        AppTestSupport.waitFor(() -> stub.requests().stream().anyMatch(r -> "init".equals(r.get("op"))));
        assertEquals("kim", request("init").get("mem_id"));
        // A successful return keeps the screen open.
        assertFalse(ctl.get().isFinishing());
    }

    @Test
    public void closesOnNoOrCancelledLoginOrMissingRoulette() {
        AppTestSupport.startApp();
        RouletteActivity no = open("", "1", "SPRING26").get();
        // btn2 declines the guide, which finishes the screen at once.
        click(ShadowDialog.getLatestDialog(), R.id.dialog_btn2);
        assertTrue(no.isFinishing());

        ActivityController<RouletteActivity> ctl = open("", "1", "SPRING26");
        click(ShadowDialog.getLatestDialog(), R.id.dialog_btn1);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(ctl.get()).getNextStartedActivity()).setup().get();
        // Closing the login screen without signing in and then resuming leaves the roulette screen
        // finishing.
        login.findViewById(R.id.closeBtn).performClick();
        ctl.pause().resume();
        assertTrue(ctl.get().isFinishing());

        // Without a code, or without an idx, the screen finishes during setup and sends nothing.
        assertTrue(open("kim", "1", "").get().isFinishing());
        assertTrue(open("kim", "", "SPRING26").get().isFinishing());
    }

    @Test
    public void serverMessagesShowInDialogThatCloses() {
        // Each row holds an idx, a code and the message the stub answers for that pair.
        String[][] cases = {{"2", "WINTER25", "This roulette event has ended."}, {"1", "WINTER25", "This roulette does not exist."}};
        for (String[] c : cases) {
            RouletteActivity roulette = open("kim", c[0], c[1]).get();
            // The message comes from the asynchronous init reply, so the test waits until a dialog
            // is actually showing.
            AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            assertEquals(c[2], text(ShadowDialog.getLatestDialog(), R.id.dialog_msg));
            click(ShadowDialog.getLatestDialog(), R.id.dialog_btn1);
            assertTrue(roulette.isFinishing());
            // Clears Robolectric's latest-dialog record, so the next case cannot read the previous
            // case's dialog.
            ShadowDialog.reset();
        }
    }

    @Test
    public void spinStoresPointsAndRewardOpensPointList() {
        RouletteActivity roulette = spin();
        int balance = stub.balance("kim");
        // The saved apppoint must equal the balance the stub now holds for the member.
        assertEquals(balance, PrefsStore.getInt(app, "apppoint", 0));
        // The prize is the new balance minus the 1500 the member starts with. For example, a
        // balance of 2000 gives 500. "#,###" groups thousands as the dialog does.
        String won = new java.text.DecimalFormat("#,###").format(balance - 1500);
        assertEquals(app.getString(R.string.roulette_guide, won), text(ShadowDialog.getLatestDialog(), R.id.dialog_msg));

        // btn1 on the reward popup opens the point list page and closes the roulette.
        click(ShadowDialog.getLatestDialog(), R.id.dialog_btn1);
        Intent list = shadowOf(roulette).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("https://api.appservice.example/API5.5/reward_list.php", list.getStringExtra("url"));
        assertTrue(roulette.isFinishing());
    }

    // pct gives each slot its share of the draw (0: never drawn); rn is the slot's place in the
    // server's list, whatever wheel sector the shuffle put it on.
    @Test
    public void drawFollowsPctAndRewardIsServersSlot() throws Exception {
        // The stub's roulette 1 JSON is edited in place before the spin, so the next init reply
        // carries these pct values.
        JSONArray slots = stub.rouletteData("1").getJSONArray("slots");
        for (int i = 0; i < slots.length(); i++)
            slots.getJSONObject(i).put("pct", i == 4 ? 1 : 0);
        RouletteActivity roulette = spin();

        // Index 4 is the fifth slot in the server list, so rn is the 1-based "5" wherever the
        // wheel placed it.
        assertEquals("5", request("send").get("rn"));
        // That slot's prize takes the balance from 1500 to 2000, which the popup shows as "500".
        assertEquals(2000, PrefsStore.getInt(app, "apppoint", 0));
        assertEquals(app.getString(R.string.roulette_guide, "500"), text(ShadowDialog.getLatestDialog(), R.id.dialog_msg));
        // btn2 closes the popup and the screen without opening the point list.
        click(ShadowDialog.getLatestDialog(), R.id.dialog_btn2);
        assertTrue(roulette.isFinishing());
    }

    // Opens roulette 1 as kim, spins once and waits for the reward popup.
    private RouletteActivity spin() {
        RouletteActivity roulette = open("kim", "1", "SPRING26").get();
        AppTestSupport.waitFor(() -> !point(roulette, 1).isEmpty());
        // Four seconds of looper time run the delayed work posted after init, so that the spin
        // button can be checked as enabled.
        idleFor(4);
        assertTrue(roulette.findViewById(R.id.btn_spin).isEnabled());
        roulette.findViewById(R.id.btn_spin).performClick();
        // The button is disabled as soon as the click is handled.
        assertFalse(roulette.findViewById(R.id.btn_spin).isEnabled());
        // Another four seconds lets the spin's delayed steps run, and then the test waits for the
        // result dialog.
        idleFor(4);
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return roulette;
    }

    /**
     * An empty argument means "leave it out". An empty member stores an empty byappsID, and an
     * empty idx or code omits that extra entirely.
     */
    private ActivityController<RouletteActivity> open(String member, String idx, String code) {
        PrefsStore.putString(app, "byappsID", member);
        Intent intent = new Intent(app, RouletteActivity.class);
        if (!idx.isEmpty())
            intent.putExtra("idx", idx);
        if (!code.isEmpty())
            intent.putExtra("code", code);
        // The controller is returned rather than the activity, so callers can pause and resume the
        // screen.
        return Robolectric.buildActivity(RouletteActivity.class, intent).setup();
    }

    private Map<String, String> request(String op) {
        // Matching both op and the app_roulette.php path ignores other endpoints. get() throws
        // when no such request was logged, which fails the test.
        return stub.requests().stream().filter(r -> op.equals(r.get("op")) && r.get("_path").endsWith("app_roulette.php")).findFirst().get();
    }

    private static String point(Activity a, int j) {
        // Label ids are looked up by name, so j must be between 1 and 6, matching wheel_point1
        // through wheel_point6.
        int id = a.getResources().getIdentifier("wheel_point" + j, "id", a.getPackageName());
        // Only the text before the first newline is kept. An empty label yields "", which is what
        // the waits test for.
        return ((TextView) a.findViewById(id)).getText().toString().split("\n")[0];
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        // Idling runs the work the click posted to the main looper, such as finishing, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(int seconds) {
        // Advances the fake clock, running every delayed task that falls due within the window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
