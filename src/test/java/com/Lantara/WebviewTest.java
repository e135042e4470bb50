/*
 * Opens WebviewActivity directly with the extras that the main screen and the settings rows pass,
 * and checks each mode it supports. These are feed pages titled from prefs that reset their own
 * badge and load with the member's header and cookie; app popups with close-for-today and a quit
 * button; a bottom menu that acts on the web view and hides while the keyboard shows; and byapps
 * link handling plus a static pendingUrl consumed on resume. No stub is started here, so every
 * check rests on prefs, intents and the Robolectric shadows.
 */
package com.Lantara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebviewTest {
    private final Context app = RuntimeEnvironment.getApplication();

    // WebviewActivity opened as MainActivity.showPopupUrl / the settings rows open it
    private ActivityController<WebviewActivity> open(String page, boolean topBar, boolean bottom) {
        // A top bar pairs with the "side" animation and no top bar with "up". Every URL sits under
        // the API base, which is what isApi marks.
        Intent intent = new Intent(app, WebviewActivity.class).putExtra("isApi", true).putExtra("isTopbar", topBar)
                .putExtra("isBottom", bottom).putExtra("url", "https://api.appmaker.example/API5.5/" + page).putExtra("ani", topBar ? "side" : "up");
        return Robolectric.buildActivity(WebviewActivity.class, intent).setup();
    }

    private static ByappsWebView web(WebviewActivity activity) {
        return activity.findViewById(R.id.webview);
    }

    @Test
    public void feedsAreTitledResetTheirBadgeAndLoadWithLogin() {
        PrefsStore.putString(app, "settings_menu", "news{}Shop news{|}coupon{}My coupons");
        PrefsStore.putString(app, "navi_set", "#ffffff");
        PrefsStore.putInt(app, "badge_news", 2);
        PrefsStore.putInt(app, "badge_coupon", 1);
        PrefsStore.putString(app, "byappsID", "kim");
        PrefsStore.putString(app, "cookie", "stub_session=abc");
        WebviewActivity news = open("news_feed.php", true, false).get();

        assertEquals("Shop news", ((TextView) news.findViewById(R.id.topBartitle)).getText().toString());
        // With a white navi_set, the title uses the text_default colour.
        assertEquals(AppUtils.getColor(app, R.color.text_default), ((TextView) news.findViewById(R.id.topBartitle)).getCurrentTextColor());
        // Opening the news feed zeroes only its own badge. The coupon count stays at 1.
        assertEquals(0, PrefsStore.getInt(app, "badge_news", -1));
        assertEquals(1, PrefsStore.getInt(app, "badge_coupon", -1));
        // The Authorization header is built from the stored member id.
        assertEquals("aid=kim=1", shadowOf(web(news)).getLastAdditionalHttpHeaders().get("Authorization"));
        // The saved cookie pref is copied into CookieManager for the API host before loading.
        assertTrue(android.webkit.CookieManager.getInstance().getCookie("api.appmaker.example").contains("stub_session=abc"));

        WebviewActivity points = open("reward_list.php", true, false).get();
        // The point list takes its title from a string resource, not from settings_menu.
        assertEquals(points.getString(R.string.app_point_title), ((TextView) points.findViewById(R.id.topBartitle)).getText().toString());

        PrefsStore.putString(app, "settings_links", "Feed{}"); // a title, no URL of its own
        PrefsStore.putString(app, "settings_menu", "news{}");
        // When the news entry in settings_menu has an empty title, the title comes from
        // settings_links instead.
        assertEquals("Feed", ((TextView) open("news_feed.php", true, false).get().findViewById(R.id.topBartitle)).getText().toString());
    }

    @Test
    public void appPopupsCloseForTodayAndFinishPopupQuits() {
        WebviewActivity popup = open("app_popup.php", false, false).get();
        // With no top bar, the popup shows the bottom button row.
        assertEquals(View.VISIBLE, popup.findViewById(R.id.bottomButton).getVisibility());
        popup.findViewById(R.id.closeTodayBtn).performClick();
        // Close-for-today saves today's date under notToday and finishes the popup.
        assertEquals(AppUtils.today(), PrefsStore.getString(app, "notToday", ""));
        assertTrue(popup.isFinishing());

        WebviewActivity finish = open("app_finish_popup.php", false, false).get();
        Button quit = finish.findViewById(R.id.closePopBtn);
        assertEquals(finish.getString(R.string.quit), quit.getText().toString());
        // The finish popup ignores back, so only its own buttons can close it.
        finish.onBackPressed();
        assertFalse(finish.isFinishing());
        finish.findViewById(R.id.closeTodayBtn).performClick();
        // The finish popup keeps its own close-for-today key, notToday_rp.
        assertEquals(AppUtils.today(), PrefsStore.getString(app, "notToday_rp", ""));
        finish = open("app_finish_popup.php", false, false).get();
        finish.findViewById(R.id.closePopBtn).performClick();
        // Its quit button finishes the activity.
        assertTrue(finish.isFinishing());
    }

    @Test
    public void bottomMenuButtonsActOnTheWebViewAndHideWithKeyboard() throws Exception {
        WebviewActivity activity = open("news_feed.php", false, true).get();
        ByappsWebView web = web(activity);
        View menu = activity.findViewById(R.id.bottomMenu);
        assertEquals(View.VISIBLE, menu.getVisibility());
        // In this mode the bottom menu hides its third tab.
        assertEquals(View.GONE, activity.findViewById(R.id.tabmenu3).getVisibility());

        shadowOf(web).pushEntryToHistory("https://shop.example/a");
        shadowOf(web).pushEntryToHistory("https://shop.example/b");
        activity.findViewById(R.id.prevBtn).performClick();
        // Two pushed entries leave one step back. prevBtn spends that step, so canGoBack turns
        // false.
        assertFalse(web.canGoBack());
        activity.findViewById(R.id.homeBtn).performClick();
        // homeBtn reloads the URL the activity was opened with.
        assertEquals("https://api.appmaker.example/API5.5/news_feed.php", shadowOf(web).getLastLoadedUrl());
        activity.findViewById(R.id.newsBtn).performClick();
        // newsBtn starts a new activity for the feed instead of loading it here.
        assertEquals("https://api.appmaker.example/API5.5/news_feed.php", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));

        // The KeyboardLayout is the content view's second child. Its listeners are private, so
        // reflection reaches them and calls them directly to play a keyboard showing and hiding.
        KeyboardLayout keyboard = (KeyboardLayout) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
        java.lang.reflect.Field shown = KeyboardLayout.class.getDeclaredField("shownListener");
        java.lang.reflect.Field hidden = KeyboardLayout.class.getDeclaredField("hiddenListener");
        shown.setAccessible(true);
        hidden.setAccessible(true);
        ((KeyboardLayout.OnKeyboardShownListener) shown.get(keyboard)).onKeyboardShown();
        assertEquals(View.GONE, menu.getVisibility());
        ((KeyboardLayout.OnKeyboardHiddenListener) hidden.get(keyboard)).onKeyboardHidden();
        assertEquals(View.VISIBLE, menu.getVisibility());

        activity.findViewById(R.id.settingBtn).performClick();
        // settingBtn finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksBackAndPendingUrlAfterLogin() {
        ActivityController<WebviewActivity> controller = open("push_feed.php", true, false);
        WebviewActivity activity = controller.get();
        ByappsWebView web = web(activity);

        activity.handleUrl("byapps://js_history.back()");
        // The text after the js_ prefix is evaluated as JavaScript. Idling runs the evaluation,
        // which is posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("history.back()", shadowOf(web).getLastEvaluatedJavascript());
        activity.handleUrl("byapps://clearCache");
        assertEquals(activity.getString(R.string.clear_cache), ShadowToast.getTextOfLatestToast());
        // A byapps link that is not a command is loaded as http with the rest of the link
        // unchanged.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "byapps://shop.example/event");
        assertEquals("http://shop.example/event", shadowOf(web).getLastLoadedUrl());

        // pendingUrl is static. On resume, the activity loads it and then clears it, so it is used
        // only once.
        WebviewActivity.pendingUrl = "https://shop.example/after-login";
        controller.pause().resume();
        assertEquals("https://shop.example/after-login", shadowOf(web).getLastLoadedUrl());
        assertEquals("", WebviewActivity.pendingUrl);

        // The first back press is spent on web history, which leaves nothing to go back to. Only
        // the second finishes the activity.
        activity.onBackPressed();
        assertFalse(web.canGoBack());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
