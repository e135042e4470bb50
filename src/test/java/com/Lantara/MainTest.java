/*
 * Drives MainActivity under Robolectric against an API stub that setUp starts and each test may
 * load with settings before launching the app. Each test then checks what the activity did with
 * those settings: dialogs, toasts, started activities and services, alarms, shortcuts, preference
 * values, and the URLs or scripts its web view received. Small helpers reach the main fragment's
 * web view through the pager adapter, drain the main looper, pop the next started activity, and
 * filter the stub's recorded requests by path. tearDown restores the static state that some tests
 * change.
 */
package com.Lantara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import appstub.ApiStub;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Started fresh in setUp. Tests put settings on it before startApp, so the app's first answer
     * carries them, and later read its recorded requests and push state.
     */
    private ApiStub stub;

    @Before
    public void setUp() {
        stub = AppTestSupport.startStub(true);
    }

    @After
    public void tearDown() {
        // The default locale and rootCheckEnabled are static.
        // pushAgreementNoticeOnKoreanLocaleElseAgreeDialog and rootedDeviceWarningClosesTheApp
        // change them, and later tests in the same run would inherit the change without this
        // reset.
        Locale.setDefault(Locale.US);
        AppConfig.rootCheckEnabled = false;
    }

    /**
     * Casts the adapter to WebPagerAdapter and takes the main fragment's web view, so it is only
     * usable after startApp has set up the pager.
     */
    private static ByappsWebView web(MainActivity activity) {
        return ((WebPagerAdapter) activity.viewPager.getAdapter()).getMainFragment().webView;
    }

    /**
     * Runs every task already queued on the main looper, so posted work such as dialog clicks or
     * script evaluation has happened before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pops rather than peeks, so each call consumes one launch. Calling it twice for one launch
     * returns the following launch or null.
     */
    private static Intent next(Context activity) {
        return shadowOf((android.app.Activity) activity).getNextStartedActivity();
    }

    /**
     * Drains the looper after the click so that work posted by the button handler has finished.
     */
    private static void click(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        idle();
    }

    /**
     * Keeps only the recorded requests whose _path ends with the page name, in the order they were
     * recorded, each as a field-to-value map.
     */
    private static List<Map<String, String>> posts(ApiStub stub, String page) {
        return stub.requests().stream().filter(r -> r.get("_path").endsWith(page)).collect(java.util.stream.Collectors.toList());
    }

    /**
     * Each back press depends on the state the previous one left, so the order matters. An open
     * popup window gets self.close() and is closed; web history goes back; the first press with no
     * history toasts back_finish; then the finish banner and finish popup screens start in turn;
     * finally a confirm dialog appears whose first button finishes the activity.
     */
    @Test
    public void backKeyClosesPopupGoesBackThenWarnsThenShowsFinishPopups() throws Exception {
        stub.settings().put("epop_idx", "5").put("epop_img", "https://api.appmaker.example/img/banner1.png")
                .put("epop_url", "https://shop.example/event").put("finish_app_popup", "Y").put("finish_popup", "Y");
        MainActivity activity = AppTestSupport.startApp().get();
        ByappsWebView web = web(activity);

        // onCreateWindow expects a Message that carries a WebViewTransport. Calling the chrome
        // client directly opens web.popupWebView, so the next back press goes to the popup.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, web.new WebViewTransport());
        shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, message);
        activity.onBackPressed();
        idle();
        assertEquals("self.close()", shadowOf(web).getLastEvaluatedJavascript());
        shadowOf(web).getWebChromeClient().onCloseWindow(web.popupWebView);
        assertFalse(web.popupOpen);

        // Two entries make canGoBack true, and one press is expected to use up that history.
        shadowOf(web).pushEntryToHistory("https://shop.example/");
        shadowOf(web).pushEntryToHistory("https://shop.example/item");
        activity.onBackPressed();
        assertFalse(web.canGoBack());

        activity.onBackPressed();
        assertEquals(activity.getString(R.string.back_finish), ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        Intent banner = next(activity);
        assertEquals(PopBannerActivity.class.getName(), banner.getComponent().getClassName());
        assertEquals("https://api.appmaker.example/API5.5/app_finish_popup.php", banner.getStringExtra("apiurl"));
        activity.onBackPressed();
        assertEquals("https://api.appmaker.example/API5.5/app_finish_popup.php", next(activity).getStringExtra("url"));
        activity.onBackPressed();
        // The expected text is back_finish_popup formatted with app_name, so changing either
        // string resource changes this check.
        TextView question = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_msg);
        assertEquals(activity.getString(R.string.back_finish_popup, activity.getString(R.string.app_name)), question.getText().toString());
        click(ShadowDialog.getLatestDialog(), R.id.dialog_btn1);
        assertTrue(activity.isFinishing());
    }

    /**
     * Sends app-scheme links straight to handleByappsUrl and through shouldOverrideUrlLoading. js_
     * runs the rest of the link as script, and clearCache clears history and toasts. An unknown
     * host path is loaded over http, and showSettings starts SettingsActivity. The number after
     * the question mark becomes mem_type, appPointList opens the reward list, and login stores its
     * query in the static LoginActivity.returnUrl and sets loginPending. A plain https link
     * returns false, so the web view loads it itself.
     */
    @Test
    public void appLinksAreRoutedByMainScreenAndWebView() throws Exception {
        MainActivity activity = AppTestSupport.startApp().get();
        ByappsWebView web = web(activity);

        activity.handleByappsUrl("byapps://js_alert(1)");
        idle();
        assertEquals("alert(1)", shadowOf(web).getLastEvaluatedJavascript());
        activity.handleByappsUrl("byapps://clearCache");
        assertTrue(shadowOf(web).wasClearHistoryCalled());
        assertEquals(activity.getString(R.string.clear_cache), ShadowToast.getTextOfLatestToast());
        activity.handleByappsUrl("byapps://shop.example/sale");
        assertEquals("http://shop.example/sale", shadowOf(web).getLastLoadedUrl());
        activity.handleByappsUrl("byapps://showSettings");
        assertEquals(SettingsActivity.class.getName(), next(activity).getComponent().getClassName());

        // The returned boolean is true when the app consumed the link and false when the web view
        // should load it.
        WebViewClientCaller client = url -> shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        assertTrue(client.open("byapps://cafe24ECNUM?3"));
        assertEquals("3", PrefsStore.getString(activity, "mem_type", ""));
        client.open("byapps://appPointList");
        assertEquals("https://api.appmaker.example/API5.5/reward_list.php", next(activity).getStringExtra("url"));
        shadowOf(web).pushEntryToHistory("https://shop.example/order");
        client.open("byapps://login?byappsBtn=Join&byappsLink=self");
        assertEquals(LoginActivity.class.getName(), next(activity).getComponent().getClassName());
        assertTrue(LoginActivity.returnUrl.endsWith("?byappsBtn=Join&byappsLink=self"));
        assertTrue(web.loginPending);
        assertFalse(client.open("https://shop.example/item"));
    }

    interface WebViewClientCaller {
        boolean open(String url);
    }

    /**
     * The forceupdate value makes the first dialog the forced one: it shows update_version_force
     * with the version, and its second button reads quit. Its first button opens the store page
     * for this package. Then msg is toasted and the news badge is stored and shown on tabBadge4.
     * Tapping the start banner's image posts its idx to app_popup.php and loads its URL in the
     * main web view. notTodayBtn stores today's date and finishes the banner.
     */
    @Test
    public void initAnswerForcedUpdateStartBannerMessageAndBadges() throws Exception {
        stub.settings().put("updatever", "2.0").put("forceupdate", "force2").put("msg", "Welcome back").put("msg_pop", "0")
                .put("spop_idx", "7").put("spop_img", "https://api.appmaker.example/img/banner2.png").put("spop_url", "https://shop.example/spring");
        MainActivity activity = AppTestSupport.startApp().get();

        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.update_version_force, "2.0"), ((TextView) update.findViewById(R.id.dialog_msg)).getText().toString());
        assertEquals(activity.getString(R.string.quit), ((TextView) update.findViewById(R.id.dialog_btn2)).getText().toString());
        click(update, R.id.dialog_btn1);
        assertEquals("market://details?id=com.Lantara", next(activity).getDataString());
        assertEquals("Welcome back", ShadowToast.getTextOfLatestToast());
        assertEquals(1, PrefsStore.getInt(activity, "badge_news", 0));
        assertEquals("1", ((TextView) activity.findViewById(R.id.tabBadge4)).getText().toString());

        // The start banner is launched after a delay on the main looper, so the clock must be
        // advanced two seconds before its intent can be found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent bannerIntent = next(activity);
        assertEquals(PopBannerActivity.class.getName(), bannerIntent.getComponent().getClassName());
        // Built from the very intent MainActivity started, so it sees the same idx and URL extras.
        // A second instance is built from the same intent for the notTodayBtn check.
        PopBannerActivity banner = org.robolectric.Robolectric.buildActivity(PopBannerActivity.class, bannerIntent).setup().get();
        banner.findViewById(R.id.bannerImg).performClick();
        // The popup report goes out off the main thread, so the test polls the stub until an
        // app_popup.php request has been recorded.
        AppTestSupport.waitFor(() -> !posts(stub, "app_popup.php").isEmpty());
        assertEquals("7", posts(stub, "app_popup.php").get(0).get("idx"));
        assertEquals("https://shop.example/spring", shadowOf(web(activity)).getLastLoadedUrl());
        banner = org.robolectric.Robolectric.buildActivity(PopBannerActivity.class, bannerIntent).setup().get();
        banner.findViewById(R.id.notTodayBtn).performClick();
        assertEquals(AppUtils.today(), PrefsStore.getString(activity, "notToday", ""));
        assertTrue(banner.isFinishing());
    }

    /**
     * With lockEnable set, the first answer starts LockScreenService. clear_cache is stored as
     * clearDate, and app_report schedules an alarm tagged with that msg_type. A newer optional
     * version shows update_version, whose second button dismisses it. Two seconds later the app
     * popup opens with isTopbar false. A later answer with lockscreen N turns lockEnable off and
     * stops the service.
     */
    @Test
    public void initAnswerAppPopupLockScreenReportAndOptionalUpdate() throws Exception {
        stub.settings().put("updatever", "1.5").put("appopup", "Y").put("app_report", "Y").put("clear_cache", "20261201");
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Written before launch because the app acts on it while handling its first answer.
        PrefsStore.putBoolean(app, "lockEnable", true);
        MainActivity activity = AppTestSupport.startApp().get();

        assertEquals(LockScreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("20261201", PrefsStore.getString(activity, "clearDate", ""));
        // Only the next scheduled alarm is read; its PendingIntent's saved intent holds the
        // msg_type that NotiReceiver will act on.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        assertEquals("app_report", shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getStringExtra("msg_type"));
        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.update_version, "1.5"), ((TextView) update.findViewById(R.id.dialog_msg)).getText().toString());
        click(update, R.id.dialog_btn2);
        assertFalse(update.isShowing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent popup = next(activity);
        assertEquals("https://api.appmaker.example/API5.5/app_popup.php", popup.getStringExtra("url"));
        assertFalse(popup.getBooleanExtra("isTopbar", true));

        // New stub settings only reach the app on its next request, so sendAppLog fetches them,
        // and the test polls because the answer arrives off the main thread.
        stub.settings().put("lockscreen", "N");
        activity.sendAppLog();
        AppTestSupport.waitFor(() -> !PrefsStore.getBoolean(activity, "lockEnable", true));
        assertEquals(LockScreenService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * Outside Korea the push_agree dialog appears. Agreeing sends push state 1 for the test
     * device, stores pushEnable and today's date, and toasts the result. sendPushState stores the
     * answer under a ps_ key. Under the Korea locale, checkPushSettingsFlow starts NoticeActivity
     * instead. Disagreeing there stores notice_confirm, turns pushEnable off and finishes the
     * screen.
     */
    @Test
    public void pushAgreementNoticeOnKoreanLocaleElseAgreeDialog() throws Exception {
        MainActivity activity = AppTestSupport.startApp().get();
        Dialog agree = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.push_agree), ((TextView) agree.findViewById(R.id.dialog_msg)).getText().toString());
        click(agree, R.id.dialog_btn1);
        AppTestSupport.waitFor(() -> "1".equals(stub.pushState("test-device-1", "push")));
        assertTrue(PrefsStore.getBoolean(activity, "pushEnable", false));
        assertEquals(AppUtils.today(), PrefsStore.getString(activity, "pushAgreeCheckDate", ""));
        AppTestSupport.waitFor(() -> "Push notifications: on".equals(ShadowToast.getTextOfLatestToast()));

        activity.sendPushState("retarget", "0");
        AppTestSupport.waitFor(() -> PrefsStore.contains(activity, "ps_retarget"));
        assertFalse(PrefsStore.getBoolean(activity, "ps_retarget", true));

        // The locale is read when the flow runs, so switching it after launch changes the branch
        // taken.
        Locale.setDefault(Locale.KOREA);
        activity.checkPushSettingsFlow();
        Intent notice = next(activity);
        assertEquals(NoticeActivity.class.getName(), notice.getComponent().getClassName());
        NoticeActivity screen = org.robolectric.Robolectric.buildActivity(NoticeActivity.class, notice).setup().get();
        screen.findViewById(R.id.disagreeBtn).performClick();
        assertEquals(AppUtils.today(), PrefsStore.getString(activity, "notice_confirm", ""));
        assertFalse(PrefsStore.getBoolean(activity, "pushEnable", true));
        assertTrue(screen.isFinishing());
    }

    /**
     * Leaving clears appVisible and adds exactly two alarms: a retarget alarm carrying the title
     * and link, and a popbanner reminder whose msg is epop_title. Coming back cancels both and
     * returns the count to its launch value. Because the page has finished loading, the action tab
     * then sits just above the bottom menu.
     */
    @Test
    public void leavingSchedulesRetargetAndReminderAlarmsAndComingBackCancelsThem() throws Exception {
        // The retarget title has a bar and a suffix. The expected msg "Your cart is waiting" shows
        // that only the part before the bar is kept.
        stub.settings().put("retarget", "{\"title\":\"Your cart is waiting|x\",\"time\":\"2:00\",\"link\":\"https://shop.example/cart\",\"popup\":\"Y\"}")
                .put("epop_idx", "5").put("epop_img", "https://api.appmaker.example/img/banner1.png").put("epop_url", "https://shop.example/event")
                .put("epop_title", "Spring sale").put("epop_reminder", "Y");
        PrefsStore.putBoolean(org.robolectric.RuntimeEnvironment.getApplication(), "pushEnable", true);
        ActivityController<MainActivity> main = AppTestSupport.startApp();
        MainActivity activity = main.get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Counted after launch so that the later assertions measure only what leaving adds and
        // returning removes.
        int before = alarms.getScheduledAlarms().size();

        main.userLeaving();
        assertFalse(ByappsApplication.appVisible);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(before + 2, scheduled.size());
        // The two alarms are told apart by msg_type, not by their position in the list.
        Intent retarget = null, reminder = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if ("retarget".equals(intent.getStringExtra("msg_type"))) retarget = intent;
            if ("popbanner".equals(intent.getStringExtra("msg_type"))) reminder = intent;
        }
        assertEquals("Your cart is waiting", retarget.getStringExtra("msg"));
        assertEquals("https://shop.example/cart", retarget.getStringExtra("short_cut"));
        assertEquals("Spring sale", reminder.getStringExtra("msg"));

        ByappsWebView web = web(activity);
        // onPageFinished is called by hand so the activity treats the page as loaded when it
        // resumes; the action tab placement depends on that.
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        main.pause().resume();
        assertTrue(ByappsApplication.appVisible);
        assertEquals(before, alarms.getScheduledAlarms().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // the page had loaded: the action tab is placed
        // The expected y is the web view's height minus the bottom menu's height, with half a
        // pixel allowed for float rounding.
        assertEquals(web.getHeight() - activity.findViewById(R.id.bottomMenu).getHeight(), web.actionTabLayout.getY(), 0.5);
    }

    // the last login ran 31 minutes ago
    private static void halfAnHourSinceLastLogin(MainActivity activity) throws Exception {
        // lastAutoLoginTime is private, so it is set by reflection. It holds epoch seconds, which
        // is why the milliseconds are divided by 1000.
        java.lang.reflect.Field last = MainActivity.class.getDeclaredField("lastAutoLoginTime");
        last.setAccessible(true);
        last.setLong(activity, System.currentTimeMillis() / 1000 - 31 * 60);
    }

    /**
     * For a plain shop host, resuming past the interval evaluates a fetch to shop_login_exe with a
     * form body. For the token host, resume first posts to AuthSSLManagerV2.php and stores
     * shop_token. It then evaluates a fetch to the token login page with the URL-encoded token as
     * encrypted_str.
     */
    @Test
    public void autoLoginOnResumeAfterHalfAnHourForShopAndTokenHosts() throws Exception {
        ActivityController<MainActivity> main = AppTestSupport.startApp();
        MainActivity activity = main.get();
        PrefsStore.putString(activity, "byappsID", "kim");
        PrefsStore.putString(activity, "shop_login_key", "k1");
        PrefsStore.putString(activity, "shop_key", AppUtils.encrypt("pass1234", "k1"));
        PrefsStore.putString(activity, "shop_login_exe", stub.url() + "/shop/login.php");
        // Split on bars, the first two names take byappsID and the shop_key decrypted with
        // shop_login_key, and mode=login passes as given. That yields
        // member_id=kim&member_passwd=pass1234&mode=login.
        PrefsStore.putString(activity, "shop_login_param", "member_id|member_passwd|mode=login");
        halfAnHourSinceLastLogin(activity);
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Escaped slashes in the evaluated script are unescaped so the URL can be matched as plain
        // text.
        String script = shadowOf(web(activity)).getLastEvaluatedJavascript().replace("\\/", "/");
        assertTrue(script, script.startsWith("fetch('" + stub.url() + "/shop/login.php'"));
        assertTrue(script, script.contains("body:'member_id=kim&member_passwd=pass1234&mode=login'"));

        PrefsStore.putString(activity, "shop_host", "cafe24");
        PrefsStore.putString(activity, "shop_login_exe", stub.url() + "/shop/token_login.php");
        // Moved back again so that the second resume also passes the interval check.
        halfAnHourSinceLastLogin(activity);
        main.pause().resume();
        AppTestSupport.waitFor(() -> !posts(stub, "AuthSSLManagerV2.php").isEmpty());
        AppTestSupport.waitFor(() -> PrefsStore.contains(activity, "shop_token"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        script = shadowOf(web(activity)).getLastEvaluatedJavascript().replace("\\/", "/");
        assertTrue(script, script.contains("token_login.php'") && script.contains("encrypted_str=" + AppUtils.urlEncode(PrefsStore.getString(activity, "shop_token", ""))));
    }

    /**
     * The shortcut settings yield one pinned shortcut and exactly two dynamic ones. The splash
     * image is saved to a file whose path is stored as newsplash, its source URL is kept as
     * savedsplash, and SplashActivity shows it center-cropped. A positive tab badge count shows
     * the badge and zero hides it. The AUID bridge stores the id it is given.
     */
    @Test
    public void shortcutsSplashImageBadgesAndAuidBridge() throws Exception {
        // The entry after the {|} separator has a label only, so the dynamic count is expected to
        // stay at two.
        stub.settings().put("addshortcut", "Y").put("appshortcut", stub.settings().getString("appshortcut") + "{|}Soon{}"); // no URL: none
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Pinning is only attempted when the manager reports support, so the shadow must report it
        // before launch.
        shadowOf(app.getSystemService(ShortcutManager.class)).setIsRequestPinShortcutSupported(true);
        MainActivity activity = AppTestSupport.startApp().get();

        ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);
        assertEquals(1, shortcuts.getPinnedShortcuts().size());
        assertTrue(PrefsStore.getBoolean(activity, "isShortcut", false));
        assertEquals("Cart", shortcuts.getDynamicShortcuts().get(0).getShortLabel().toString());
        assertEquals("https://shop.example/myshop/", shortcuts.getDynamicShortcuts().get(1).getIntent().getStringExtra("openurl"));
        assertEquals(2, shortcuts.getDynamicShortcuts().size());

        // The splash download runs off the main thread, so the test waits until newsplash is no
        // longer empty.
        AppTestSupport.waitFor(() -> !PrefsStore.getString(activity, "newsplash", "").equals(""));
        assertTrue(new java.io.File(PrefsStore.getString(activity, "newsplash", "")).exists());
        assertEquals("https://api.appmaker.example/img/splash.png", PrefsStore.getString(activity, "savedsplash", ""));
        SplashActivity splash = org.robolectric.Robolectric.buildActivity(SplashActivity.class).setup().get();
        android.widget.ImageView image = splash.findViewById(R.id.splashImage);
        assertEquals(android.widget.ImageView.ScaleType.CENTER_CROP, image.getScaleType());
        assertNotNull(image.getDrawable());

        // The arguments are a tab index and a count: 3 makes tabBadge2 VISIBLE and 0 sets it to
        // GONE.
        activity.setBadgeNumber(2, 3);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabBadge2).getVisibility());
        activity.setBadgeNumber(2, 0);
        assertEquals(View.GONE, activity.findViewById(R.id.tabBadge2).getVisibility());
        activity.new JsAuidBridge().setAUID("au-77", 1234L);
        assertEquals("au-77", PrefsStore.getString(activity, "enliple_au_id", ""));
    }

    /**
     * Built directly rather than through startApp. With rootCheckEnabled on, an AlertDialog shows
     * rooting_check, and its positive button finishes the activity.
     */
    @Test
    public void rootedDeviceWarningClosesTheApp() throws Exception {
        AppConfig.rootCheckEnabled = true;
        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.rooting_check), shadowOf(dialog).getMessage().toString());
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * The stub's defaults leave one news badge and one push badge after launch. New news, coupon
     * and push stamps are then served. News is expected to stay at 1 while coupons reach 2 and
     * push rises from 1 to 2, with the push stamp stored as newpush.
     */
    @Test
    public void badgesCountOnlyNewerNewsAndCouponsButAnyNewPush() throws Exception {
        MainActivity activity = AppTestSupport.startApp().get();
        assertEquals(1, PrefsStore.getInt(activity, "badge_news", 0));
        assertEquals(1, PrefsStore.getInt(activity, "badge_push", 0));
        stub.settings().put("newnews", "20261101090000").put("newcoupon", "20261215100000").put("newpush", "20261101000000");
        // Its return after sendAppLog is the signal that the new answer has been handled.
        PrefsStore.remove(activity, "expire");
        activity.sendAppLog();
        AppTestSupport.waitFor(() -> PrefsStore.contains(activity, "expire"));
        assertEquals(1, PrefsStore.getInt(activity, "badge_news", 0));
        assertEquals(2, PrefsStore.getInt(activity, "badge_coupon", 0));
        assertEquals(2, PrefsStore.getInt(activity, "badge_push", 0));
        assertEquals("20261101000000", PrefsStore.getString(activity, "newpush", ""));
    }

    /**
     * A retarget alarm posts a notification while the app is in the background. Tapping it hands
     * the notification's saved intent to the running activity. After the delay, the activity opens
     * the cart API page in WebviewActivity, and the main web view loads the shop start page.
     */
    @Test
    public void retargetNotificationOpensItsApiPageAsPopupScreen() {
        String cart = "https://api.appmaker.example/API5.5/app_retarget_cart.php";
        ActivityController<MainActivity> main = AppTestSupport.startApp();
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Clears app visibility, so NotiReceiver posts a notification instead of starting a
        // screen.
        main.userLeaving();
        new NotiReceiver().onReceive(app, new Intent(app, NotiReceiver.class).putExtra("msg", "Your cart is waiting")
                .putExtra("msg_type", "retarget").putExtra("short_cut", cart));
        android.app.Notification tapped = shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        main.newIntent(shadowOf(tapped.contentIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent popup = next(main.get());
        assertEquals(WebviewActivity.class.getName() + " " + cart, popup.getComponent().getClassName() + " " + popup.getStringExtra("url"));
        assertEquals("https://shop.example/", shadowOf(web(main.get())).getLastLoadedUrl());
    }

    /**
     * The second dynamic shortcut's intent arrives as a new intent, and the running activity loads
     * its openurl in the main web view.
     */
    @Test
    public void shortcutTappedWhileRunningOpensItsPage() {
        ActivityController<MainActivity> main = AppTestSupport.startApp();
        main.newIntent(main.get().getSystemService(ShortcutManager.class).getDynamicShortcuts().get(1).getIntent());
        assertEquals("https://shop.example/myshop/", shadowOf(web(main.get())).getLastLoadedUrl());
    }

    /**
     * A button's face follows the kind of its slot, not its view id: prevBtn shows home and
     * newsBtn shows settings. applyBottomMenu with reload and home reassigns the first two slots.
     */
    @Test
    public void bottomMenuButtonsShowTheFaceOfTheirKind() throws Exception {
        MainActivity activity = AppTestSupport.startApp().get();
        // the stub's set: home, prev, next, news, settings
        assertEquals(R.drawable.btn_home, face(activity, R.id.prevBtn));
        assertEquals(R.drawable.btn_settings, face(activity, R.id.newsBtn));
        web(activity).applyBottomMenu("reload{}{|}home{}");
        assertEquals(R.drawable.btn_reload, face(activity, R.id.prevBtn));
        assertEquals(R.drawable.btn_home, face(activity, R.id.nextBtn));
    }

    /**
     * Compares the resource id the background drawable was created from, so no bitmaps need
     * comparing.
     */
    private static int face(MainActivity activity, int button) {
        return shadowOf(activity.findViewById(button).getBackground()).getCreatedFromResId();
    }
}
