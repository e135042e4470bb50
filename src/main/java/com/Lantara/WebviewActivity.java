/*
 * Hosts one ByappsWebView screen whose top bar, bottom menu, popup buttons, cookies and start URL
 * are all chosen from launch Intent extras and stored preferences. onCreate applies the saved
 * locale and status bar colour, sets the layout, stores the activity in the static appContext and
 * then calls initContent. initContent hands the views to webView.initWebView and loads the page.
 * Back presses, rotation, keyboard changes and lifecycle callbacks then read and write flags
 * shared with the webView: busy, scrolling, actionTabShown, popupOpen and loadingFinished. The
 * static pendingUrl is a one-shot request that onResume consumes, either reloading or loading the
 * stored URL.
 */
package com.Lantara;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class WebviewActivity extends AppCompatActivity {
    /**
     * Found in the layout by initContent and set to null in onDestroy; onResume returns early once
     * it is null.
     */
    private ByappsWebView webView;
    /**
     * Static reference to the most recently created instance, set in onCreate before initContent
     * runs, because the preference reads in initContent and getMenuTitle go through it.
     */
    public static Context appContext;
    /**
     * A one-shot request: onResume treats "reload" as a reload, any other non-empty value as a URL
     * to load, and then resets it to "".
     */
    public static String pendingUrl = "";
    /**
     * Shown and hidden by the keyboard handlers, and used as the posting target for deferred
     * offset updates so they run after the next layout pass.
     */
    private LinearLayout bottomMenu;
    /**
     * Entry animation name from the "ani" extra, "side" when absent; closeWithAnimation and the
     * webView's transitionDirection both use it to pick the exit direction.
     */
    private String animation;
    /**
     * Set only when the finish popup page is opened; it stops a back press with no history from
     * closing the activity, so the popup's own buttons decide.
     */
    private boolean finishPopupShown = false;

    // ── 退场动画：关闭 Activity + 反向过渡 ─────────────────
    private void closeWithAnimation() {
        // overridePendingTransition is called right after finish so that it replaces the default
        // transition of this close.
        finish();
        // 根据进场方向选择退场动画：
        //   up(下→上) → 退出向下滑 (slide_out_down)
        //   其他       → 退出向右滑 (slide_out_right)
        overridePendingTransition(R.anim.scale_up,
            animation.equals("up") ? R.anim.slide_out_down : R.anim.slide_out_right);
    }

    // ── 初始化内容：根据 Intent 配置 WebView + 底部菜单 ─────
    private void initContent() {
        Intent intent = getIntent();
        // isApi adds the stored cookie and an Authorization header and forces utf-8; isTopbar and
        // isBottom show the title bar and the bottom menu; with neither of them, the screen runs
        // in popup mode with a bottom button row.
        boolean isApi = intent.getBooleanExtra("isApi", false);
        boolean isTopbar = intent.getBooleanExtra("isTopbar", true);
        boolean isBottom = intent.getBooleanExtra("isBottom", false);
        boolean fromSettings = intent.getBooleanExtra("fromSettings", false);
        String title = "";
        if (isTopbar && intent.hasExtra("title")) {
            title = intent.getStringExtra("title");
        }
        String openUrl = intent.getStringExtra("url");
        animation = intent.hasExtra("ani") ? intent.getStringExtra("ani") : "side";
        String openDomain = AppUtils.getDomain(openUrl);
        String cookie = "";
        if (isApi) {
            cookie = AppUtils.getCookie(getApplicationContext(), "cookie");
        }
        Log.d("openURL>>", openUrl);
        Log.d("domain>>", openDomain);
        Log.d("isApi>>", isApi + "");
        // The cookie is set only for API pages that have a stored value, but flush runs either way
        // so that cookies already set are written out.
        if (!cookie.equals("")) {
            CookieManager.getInstance().setCookie(openDomain, cookie);
        }
        CookieManager.getInstance().flush();
        Log.d("CookieManager>>", CookieManager.getInstance() + "");
        String txtencode = isApi ? "utf-8" : PrefsStore.getString(appContext, "txtencode", "utf-8");
        String navi_set_color = PrefsStore.getString(appContext, "navi_set", "");
        String tabstyle = PrefsStore.getString(appContext, "tabstyle", "");
        // Example: with no navi_set and no tabstyle, tabstyle becomes "#ffffff|default_1",
        // navi_set_color takes the part before "|", "#ffffff", and the full tabstyle string still
        // goes to initWebView.
        if (navi_set_color.equals("")) {
            if (tabstyle.equals("")) tabstyle = "#ffffff|default_1";
            navi_set_color = tabstyle.split(Pattern.quote("|"))[0];
        }
        boolean bottom_menu_ani = PrefsStore.getBoolean(appContext, "bottom_menu_ani", AppConfig.bottomMenuAnimation);
        // The stored bottom menu animation applies only when the bottom menu is shown.
        if (!isBottom && bottom_menu_ani) bottom_menu_ani = false;
        // Opening a feed zeroes only that feed's counter and sets the app badge to the sum of the
        // other two; with news 3, coupon 2 and push 1, opening the news feed sets the badge to 3.
        int badge_cnt_news = PrefsStore.getInt(appContext, "badge_news", 0);
        int badge_cnt_coupon = PrefsStore.getInt(appContext, "badge_coupon", 0);
        int badge_cnt_push = PrefsStore.getInt(appContext, "badge_push", 0);
        if (openUrl.contains("/API5.5/news_feed.php")) {
            String menu_links = PrefsStore.getString(appContext, "settings_links", "");
            String settings_menu_news_title = getString(R.string.settings_menu_news);
            if (!menu_links.equals("")) {
                // settings_links is a "{|}"-separated list whose first entry belongs to the news
                // feed; each entry is "{}"-separated, with the title at index 0 and the URL at
                // index 1, and "" or "default" keeps the built-in value. The -1 limit keeps
                // trailing empty fields, so an entry ending in "{}" still yields an empty index 1.
                String[] menu_ls = menu_links.split(Pattern.quote("{|}"));
                if (!menu_ls[0].equals("")) {
                    String[] link_data = menu_ls[0].split(Pattern.quote("{}"), -1);
                    if (!link_data[0].equals("") && !link_data[0].equals("default")) {
                        settings_menu_news_title = link_data[0];
                    }
                    if (!link_data[1].equals("") && !link_data[1].equals("default")) {
                        openUrl = link_data[1];
                    }
                }
            }
            String news_title = getMenuTitle("news");
            // A news title found in settings_menu takes precedence over the title from
            // settings_links.
            title = news_title.equals("") ? settings_menu_news_title : news_title;
            if (badge_cnt_news > 0) {
                PrefsStore.putInt(appContext, "badge_news", 0);
                AppUtils.setBadgeCount(appContext, badge_cnt_coupon + badge_cnt_push);
            }
        } else if (openUrl.contains("/API5.5/push_feed.php")) {
            title = getString(R.string.settings_menu_message);
            String msg_title = getMenuTitle("pms");
            if (!msg_title.equals("")) title = msg_title;
            if (badge_cnt_push > 0) {
                PrefsStore.putInt(appContext, "badge_push", 0);
                AppUtils.setBadgeCount(appContext, badge_cnt_news + badge_cnt_coupon);
            }
        } else if (openUrl.contains("/API5.5/app_coupon.php")) {
            String settings_menu_coupon_title = getString(R.string.settings_menu_coupon);
            String coupon_title = getMenuTitle("coupon");
            title = coupon_title.equals("") ? settings_menu_coupon_title : coupon_title;
            if (badge_cnt_coupon > 0) {
                PrefsStore.putInt(appContext, "badge_coupon", 0);
                AppUtils.setBadgeCount(appContext, badge_cnt_news + badge_cnt_push);
            }
        }
        ImageButton closeBtn = findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWithAnimation();
            }
        });
        RelativeLayout topBar = findViewById(R.id.topBar);
        if (isTopbar) {
            // When no title was chosen above, the reward list page gets the point title and every
            // other page gets the app name.
            if (title.equals("")) {
                title = openUrl.contains("/API5.5/reward_list.php") ? getString(R.string.app_point_title) : getString(R.string.app_name);
            }
            TextView topBartitle = findViewById(R.id.topBartitle);
            topBartitle.setText(title);
            topBartitle.setSelected(true);
            // On a light navigation colour the title and back button switch to dark variants so
            // they stay readable.
            if (!AppUtils.isDarkColor(navi_set_color)) {
                topBartitle.setTextColor(AppUtils.getColor(appContext, R.color.text_default));
                closeBtn.setBackgroundResource(R.drawable.btn_back_dark);
            }
            // "default" is treated as white, and white uses a drawable with a bottom line instead
            // of a flat fill.
            if (navi_set_color.equals("default")) navi_set_color = "#ffffff";
            if (navi_set_color.equals("#ffffff")) {
                topBar.setBackgroundResource(R.drawable.line_bg_bottom);
            } else {
                topBar.setBackgroundColor(Color.parseColor(navi_set_color));
            }
        } else {
            topBar.setVisibility(View.GONE);
        }
        ProgressBar mProgressBar;
        // The progress bar depends on whether the top bar is shown, and it reaches initWebView
        // only when a top bar or bottom menu is present.
        if (isTopbar) {
            mProgressBar = findViewById(R.id.progress_topbar);
        } else {
            mProgressBar = findViewById(R.id.progress_horizontal);
        }
        bottomMenu = findViewById(R.id.bottomMenu);
        LinearLayout bottomButton = findViewById(R.id.bottomButton);
        final Button closeTodayBtn;
        final Button closePopBtn;
        // In popup mode the finish popup page relabels the close button to quit and sets
        // finishPopupShown, app_popup keeps the close-today button, and any other page hides it.
        // Outside popup mode both buttons are null when passed to initWebView.
        if (!isTopbar && !isBottom) {
            bottomButton.setVisibility(View.VISIBLE);
            closeTodayBtn = findViewById(R.id.closeTodayBtn);
            closePopBtn = findViewById(R.id.closePopBtn);
            if (openUrl.contains("/API5.5/app_finish_popup.php")) {
                finishPopupShown = true;
                closePopBtn.setText(getString(R.string.quit));
            } else if (!openUrl.contains("/API5.5/app_popup.php")) {
                closeTodayBtn.setVisibility(View.GONE);
            }
        } else {
            closeTodayBtn = null;
            closePopBtn = null;
        }
        webView = findViewById(R.id.webview);
        // Each menu button's tag names its action; the settings button is tagged "close".
        ImageButton prevBtn = findViewById(R.id.prevBtn);
        prevBtn.setTag("prev");
        ImageButton nextBtn = findViewById(R.id.nextBtn);
        nextBtn.setTag("next");
        ImageButton homeBtn = findViewById(R.id.homeBtn);
        homeBtn.setTag("home");
        ImageButton reloadBtn = findViewById(R.id.reloadBtn);
        reloadBtn.setTag("reload");
        ImageButton newsBtn = findViewById(R.id.newsBtn);
        newsBtn.setTag("news");
        ImageButton setBtn = findViewById(R.id.settingBtn);
        setBtn.setTag("close");
        // The three-tab and five-tab menu variants are hidden.
        RelativeLayout tabMenu3 = findViewById(R.id.tabmenu3);
        tabMenu3.setVisibility(View.GONE);
        RelativeLayout tabMenu5 = findViewById(R.id.tabmenu5);
        tabMenu5.setVisibility(View.GONE);
        // The 50 dp top bar height is passed to initWebView as an offset; it is 0 when there is no
        // top bar.
        int topBarHeight = isTopbar ? AppUtils.dpToPx(this, 50.0F) : 0;
        // The KeyboardLayout is added on top of the content at full size, and it reports when the
        // soft keyboard is shown or hidden.
        KeyboardLayout keyboardLayout = new KeyboardLayout(this);
        addContentView(keyboardLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        keyboardLayout.setOnShownKeyboard(new KeyboardLayout.OnKeyboardShownListener() {
            @Override
            public void onKeyboardShown() {
                // While the keyboard is up, busy stops onConfigurationChanged from scheduling
                // offset updates, and the bottom menu and action tab are hidden.
                webView.busy = true;
                if (isBottom && bottomMenu.getVisibility() == View.VISIBLE) {
                    bottomMenu.setVisibility(View.GONE);
                }
                if (webView.actionTabShown) {
                    webView.actionTabLayout.setVisibility(View.GONE);
                }
            }
        });
        keyboardLayout.setOnHiddenKeyboard(new KeyboardLayout.OnKeyboardHiddenListener() {
            @Override
            public void onKeyboardHidden() {
                webView.busy = false;
                if (isBottom && bottomMenu.getVisibility() == View.GONE) {
                    bottomMenu.setVisibility(View.VISIBLE);
                }
                // When the keyboard hides, the action tab returns only if the screen is not in the
                // scrolling state that landscape sets.
                if (webView.actionTabShown && !webView.scrolling) {
                    webView.actionTabLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        Log.d("mWebView>>>", isBottom ? "TR" : "FA");
        webView.initWebView(txtencode, (isTopbar || isBottom) ? mProgressBar : null, topBarHeight, bottomMenu,
                tabstyle, !isApi, isBottom, bottom_menu_ani, prevBtn, nextBtn,
                homeBtn, reloadBtn, newsBtn, setBtn, closeTodayBtn, closePopBtn);
        // These fields are assigned after initWebView, and homeUrl is the URL as possibly replaced
        // by the news link setting.
        webView.finishSettingsOnGoMain = fromSettings;
        webView.transitionDirection = animation;
        webView.homeUrl = openUrl;
        // API pages send an Authorization header built from the stored ID and member type; an ID
        // of "abc" with the default type "1" gives "aid=abc=1".
        if (isApi) {
            String byappsId = PrefsStore.getString(appContext, "byappsID", "");
            String mem_type = PrefsStore.getString(appContext, "mem_type", "1");
            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "aid=" + byappsId + "=" + mem_type);
            webView.loadUrl(openUrl, headers);
        } else {
            webView.loadUrl(openUrl);
        }
    }

    // ── 根据 key 查询菜单设置值 ─────────────────────────────
    public String getMenuTitle(String key) {
        // settings_menu uses the same "{|}" and "{}" format as settings_links, but each entry is
        // matched on its key at index 0 and returns index 1. The first match wins, empty entries
        // are skipped, and "" comes back when the setting is empty or no key matches.
        String menu = PrefsStore.getString(appContext, "settings_menu", "");
        if (!menu.equals("")) {
            String[] links_menu = menu.split(Pattern.quote("{|}"));
            for (int i = 0; i < links_menu.length; i++) {
                if (!links_menu[i].equals("")) {
                    String[] link_data = links_menu[i].split(Pattern.quote("{}"), -1);
                    if (link_data[0].equals(key)) {
                        return link_data[1];
                    }
                }
            }
        }
        return "";
    }

    // ── 处理特殊 URL：byapps:// 协议 + JS 注入 + 缓存清除 ──
    public void handleUrl(String url) {
        if (url.startsWith("byapps://")) {
            if (url.startsWith("byapps://js_")) {
                final String script = url.replaceFirst("byapps://js_", "");
                // runOnUiThread makes sure evaluateJavascript runs on the UI thread even when
                // handleUrl is called from another thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.evaluateJavascript(script, null);
                    }
                });
                return;
            } else if (url.equals("byapps://clearCache")) {
                webView.clearCache(true);
                webView.clearHistory();
                webView.clearCacheFiles(null);
                Toast.makeText(appContext, getString(R.string.clear_cache), Toast.LENGTH_SHORT).show();
                return;
            } else if (url.equals("byapps://deBug")) {
                WebView.setWebContentsDebuggingEnabled(true);
                Toast.makeText(appContext, "Debugging Enabled", Toast.LENGTH_SHORT).show();
                return;
            }
            url = url.replaceFirst("byapps://", "http://");
        }
        webView.loadUrlWithReferer(url, "");
    }

    public void setTopBarTitle(String title) {
        TextView topBartitle = findViewById(R.id.topBartitle);
        topBartitle.setText(title);
    }

    // ── 将 Activity 结果转交给 WebView ──────────────────────
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every result is forwarded after super; the webView receives the requestCode and can tell
        // which requests are its own.
        webView.handleActivityResult(requestCode, resultCode, intent);
    }

    // ── 权限请求回调 ────────────────────────────────────────
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results go straight to the webView's handler.
        webView.handlePermissionResult(requestCode, permissions, grantResults);
    }

    // ── 返回键处理 ──────────────────────────────────────────
    @Override
    public void onBackPressed() {
        WebView view;
        // The back press is resolved in order. A popup with history goes back inside the popup,
        // and a popup without history is closed by running self.close() in it. The main page with
        // history goes back and clears loginPending. Otherwise the activity closes unless the
        // finish popup is showing.
        if (!webView.popupOpen || !webView.popupWebView.canGoBack()) {
            if (webView.popupOpen) {
                // Before KitKat, evaluateJavascript is not available, so the close script is
                // loaded as a javascript: URL.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    webView.popupWebView.loadUrl("javascript:self.close();");
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.popupWebView.evaluateJavascript("self.close()", null);
                        }
                    });
                }
                return;
            } else if (!webView.canGoBack()) {
                if (!finishPopupShown) closeWithAnimation();
                return;
            } else {
                view = webView;
                webView.loginPending = false;
            }
        } else {
            view = webView.popupWebView;
        }
        view.goBack();
    }

    // ── 横竖屏切换 ──────────────────────────────────────────
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On phones with the action tab shown, portrait clears scrolling and shows the tab, while
        // landscape sets scrolling and hides it; the scrolling flag also keeps the keyboard-hidden
        // handler from showing the tab again.
        if (webView.actionTabShown && !AppUtils.isTablet(appContext)) {
            int rotation = this.getWindowManager().getDefaultDisplay().getRotation();
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                webView.scrolling = false;
                webView.actionTabLayout.setVisibility(View.VISIBLE);
            } else {
                webView.scrolling = true;
                webView.actionTabLayout.setVisibility(View.GONE);
            }
        }
        // Skipped while the keyboard is up. Otherwise, after 400 ms, a post to bottomMenu
        // recomputes the keyboard offset once the new layout exists, and then redraws the action
        // tab.
        if (!webView.busy) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bottomMenu.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.updateKeyboardOffset();
                            if (webView.actionTabShown && !webView.scrolling) {
                                webView.showActionTab("");
                            }
                        }
                    });
                }
            }, 400);
        }
    }

    // ── 页面创建：初始化语言、状态栏颜色、WebView ───────────
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set_lang is stored as language and country joined by "_", so "ko_KR" becomes new
        // Locale("ko", "KR"); it is applied before setContentView so the layout's strings load in
        // that locale.
        String langStr = PrefsStore.getString(this, "set_lang", "");
        if (!langStr.equals("")) {
            String[] lang = langStr.split("_");
            Locale locale = new Locale(lang[0], lang[1]);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.setLocale(locale);
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
        // status_set holds the status bar colour before the first "|", and black is used when it
        // is unset.
        String status_set_color = PrefsStore.getString(this, "status_set", "");
        if (status_set_color.equals("")) status_set_color = "#000000";
        String[] status = status_set_color.split(Pattern.quote("|"));
        if (!AppConfig.allowRotation) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.parseColor(status[0]));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android M on, a light status bar colour switches the status bar icons to the
            // dark style.
            if (!AppUtils.isDarkColor(status[0])) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
        // ADJUST_RESIZE makes the window resize, rather than pan, when the keyboard opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_webview);
        appContext = this;
        CookieSyncManager.createInstance(this);
        android.webkit.CookieManager.getInstance().setAcceptCookie(true);
        Log.d("start init ui>>", "Start");
        // initContent runs only after setContentView and the appContext assignment, because it
        // looks up views and reads preferences through appContext.
        initContent();
        Log.d("start init ui>>", "end");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Loading stops and both clients are cleared before destroy, and the field is nulled so a
        // later onResume returns early.
        webView.stopLoading();
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.destroy();
        webView = null;
    }

    // ── 生命周期：暂停 ──────────────────────────────────────
    @Override
    protected void onPause() {
        super.onPause();
        // Along with pausing the view, pauseTimers stops JavaScript timers; CookieSyncManager is
        // stopped only on versions before Lollipop.
        webView.onPause();
        webView.pauseTimers();
        webView.dismissDialog();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            CookieSyncManager.getInstance().stopSync();
    }

    // ── 生命周期：恢复 ──────────────────────────────────────
    @Override
    protected void onResume() {
        // WebView 已释放时直接返回
        if (webView == null) return;

        super.onResume();
        webView.onResume();
        webView.resumeTimers();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            CookieSyncManager.getInstance().startSync();
        // If the activity was left in landscape and comes back in portrait on a phone, scrolling
        // is cleared and loadingFinished is set so that the deferred update below runs.
        if (webView.scrolling && !AppUtils.isTablet(appContext)) {
            Display display = this.getWindowManager().getDefaultDisplay();
            int rotation = display.getRotation();
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                webView.scrolling = false;
                webView.loadingFinished = true;
            }
        }
        // loadingFinished is used once: it is reset, and the same 400 ms offset and action tab
        // update as on rotation is scheduled.
        if (webView.loadingFinished) {
            webView.loadingFinished = false;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bottomMenu.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.updateKeyboardOffset();
                            if (webView.actionTabShown && !webView.scrolling) {
                                webView.showActionTab("");
                            }
                        }
                    });
                }
            }, 400);
        }
        // The tab menu is refreshed on every resume.
        webView.updateTabMenu(false);
        if (!pendingUrl.equals("")) {
            if (pendingUrl.equals("reload")) {
                webView.reload();
            } else {
                webView.loadUrl(pendingUrl);
            }
            pendingUrl = "";
        }
    }
}
