/*
 * Hosts the shop's web content in a swipeable pager of web fragments and manages the app's
 * start-up, background and server sync around it. onCreate launches a splash screen and collects
 * device identifiers. sendAppLog posts device data to the server, and applyInitResponse stores the
 * JSON reply in PrefsStore, rebuilds the pager, updates badges and the lock-screen service, then
 * calls applyInitState to show popups, update prompts and shortcuts. Lifecycle callbacks forward
 * pause and resume to the current tab's WebView. When the app goes to the background they schedule
 * NotiReceiver alarms, which are cancelled on return. currentTab, the popup fields and
 * lastInitDate are shared between these paths, and currentTab is replaced each time a new adapter
 * is built.
 */
package com.Lantara;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements InstallReferrerStateListener {
    /**
     * Set to this activity in onCreate and used for every PrefsStore, request and dialog call
     * below. Because it is an activity rather than the application context, the AlertDialog and
     * ConfirmDialog instances built on it can be shown.
     */
    public static Context appContext;
    /**
     * Consumed once by onResume: the value "reload" reloads the current page, any other non-empty
     * value is loaded as a URL, and the field is then reset to empty.
     */
    public static String pendingLoadUrl = "";

    public CustomViewPager viewPager;
    private WebPagerAdapter pagerAdapter;

    /**
     * Main fragment of whichever adapter is installed. It is reassigned in onCreate, onBackPressed
     * and applyInitResponse, and its webView can still be null right after a new adapter is set,
     * which is why many paths check it.
     */
    private FragmentMain currentTab;
    /**
     * Time in milliseconds of the back press that showed the exit toast. A second press within
     * 2000 ms of it goes on to showFinishPopup.
     */
    private long lastBackPressTime;
    private RelativeLayout rootLayout;
    private LinearLayout bottomMenu;

    /**
     * URL opened in WebviewActivity 1500 ms after onNewIntent or openPendingPopupThenReport runs.
     * Both clear it after showing it, so each value is shown once.
     */
    String popupUrl = "";
    /**
     * Stays "init" until applyInitState first completes, then holds AppUtils.today(). onResume
     * compares it with today to choose between showing pending popups and resending the app log on
     * a new day.
     */
    private String lastInitDate = "init";
    /**
     * Set only when the server's updatever differs from the installed version and AppUtils.isNewer
     * reports it newer. It is read by applyInitState to open showUpdateDialog.
     */
    private boolean updateRequired = false;
    /**
     * "force1" and "force2" select the forced dialog variants in showUpdateDialog. Any other
     * value, including empty, gives the optional yes/no prompt.
     */
    private String forceUpdateType = "";

    /**
     * True when the server asked for the start popup page and no start banner is set. Whichever of
     * applyInitState or onResume shows it first resets the flag, so the page opens once.
     */
    private boolean appPopupPending = false;
    /**
     * Only ever set to true in this class, by a popup URL or the notice screen. From then on
     * applyInitState no longer opens start popups for this activity instance.
     */
    private boolean suppressResumePopup = false;
    /**
     * Raised when the server's clear_cache value differs from the stored clearDate. applyInitState
     * then wipes the WebView cache and history once for that value.
     */
    private boolean clearCacheRequested = false;
    /**
     * Limits the finish popup page to once per activity instance. Later exit attempts fall through
     * to the confirm dialog or the direct exit in showFinishPopup.
     */
    private boolean finishPopupShown = false;

    /**
     * Start popup banner data from the server. All three of idx, image and URL must be non-empty
     * for a banner to open, and openPopBanner empties them, so a banner opens at most once per
     * response.
     */
    private String spopIdx = "";
    private String spopImg = "";
    private String spopUrl = "";
    /**
     * Exit popup banner data. showFinishPopup shows it on exit, and scheduleReminderBanner turns
     * it into a notification when the app goes to the background with reminder "Y". Either path
     * clears the fields.
     */
    private String epopIdx = "";
    private String epopImg = "";
    private String epopUrl = "";
    private String epopTitle = "";
    private String epopReminder = "";

    /**
     * showMessage reuses this dialog so that only one message dialog is visible at a time.
     */
    private ConfirmDialog popupDialog;
    /**
     * Shared by the update prompt and the exit confirmation. Showing a new update prompt first
     * dismisses any instance that is still visible.
     */
    private ConfirmDialog updateDialog;
    InstallReferrerClient referrerClient;
    /**
     * Time in seconds of the last injected login script, or -1 before any attempt. onResume
     * retries auto login once more than 1800 s have passed; for example, a login at 1,000 s is
     * retried on a resume after 2,800 s.
     */
    private long lastAutoLoginTime = -1;
    /**
     * Request code for NoticeActivity. Its result arrives in onActivityResult, which forwards it
     * to the WebView like every other result.
     */
    private int noticeRequestCode = 1001;

    /**
     * Observes the system auto-rotate setting while this activity is resumed with rotation
     * allowed. On a change it stores the current display rotation on the application object and
     * lets AppUtils.refreshRotation apply it. It is unregistered in onPause, onUserLeaveHint and
     * onDestroy.
     */
    private ContentObserver rotationObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            ((ByappsApplication) getApplication()).rotation = getWindowManager().getDefaultDisplay().getRotation();
            AppUtils.refreshRotation(MainActivity.this);
        }
    };

    /**
     * Sets up the window, language and pager, then starts the splash screen and identifier
     * collection. The stored language has to be applied before setContentView so that the inflated
     * layout uses its strings.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set_lang must have the form language_COUNTRY, because both halves of the split are read.
        // For example, "ko_KR" becomes Locale("ko", "KR"), and that becomes both the default
        // locale and the resource configuration.
        String langCode = PrefsStore.getString(this, "set_lang", "");
        if (!langCode.equals("")) {
            String[] parts = langCode.split("_");
            Locale locale = new Locale(parts[0], parts[1]);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.setLocale(locale);
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }

        // Without rotation support the activity is pinned to portrait. With it, rotation follows
        // rotationObserver.
        if (!AppConfig.allowRotation)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Resizing the window for the soft keyboard makes the WebView shrink above the keyboard
        // instead of being covered by it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().setWindowAnimations(android.R.style.Animation_Toast);

        // Must run before initAppInfo and the referrer callback, both of which read appContext.
        appContext = this;

        CookieManager.getInstance().setAcceptCookie(true);

        // The connection is asynchronous. The outcome arrives in onInstallReferrerSetupFinished,
        // which stores the referrer for the next sendAppLog.
        referrerClient = InstallReferrerClient.newBuilder(this).build();
        referrerClient.startConnection(this);

        // The pager starts with a one-page adapter. applyInitResponse later replaces it with a
        // one- or two-page adapter, depending on the server's app_landing setting.
        setContentView(R.layout.main_viewpager);
        viewPager = findViewById(R.id.vpPager);
        bottomMenu = findViewById(R.id.bottomMenu);
        pagerAdapter = createTabAdapter();
        currentTab = pagerAdapter.getMainFragment();
        viewPager.setAdapter(pagerAdapter);
        // initAppInfo does not post the app log itself. sendAppLog is reached later through
        // openPendingPopupThenReport, or through onResume on a new day.
        openSplashActivity();
        initAppInfo();

        // The root check runs last, so its blocking dialog appears over the fully built pager.
        if (AppConfig.rootCheckEnabled)
            checkRootAndWarn();
    }

    /**
     * Releases the main WebView and, if the app is in the background at that point, schedules the
     * same alarms as onUserLeaveHint.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Returning here when no tab exists also skips the rotation cleanup and the alarm
        // scheduling below.
        if (currentTab == null) return;

        // The cache is cleared before destroy(), because the WebView cannot be used once it is
        // destroyed.
        currentTab.webView.clearCache(true);
        currentTab.webView.clearCacheFiles(null);
        currentTab.webView.stopLoading();
        currentTab.webView.setWebChromeClient(null);
        currentTab.webView.setWebViewClient(null);
        currentTab.webView.removeAllViews();
        currentTab.webView.destroy();

        if (AppConfig.allowRotation) {
            getContentResolver().unregisterContentObserver(rotationObserver);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        ((ByappsApplication) getApplication()).rotation = 0;
        ((ByappsApplication) getApplication()).sourceTag = "";

        // Only a backgrounded app schedules the retarget and reminder alarms. onResume cancels
        // them again when wasInBackground reports a return.
        if (((ByappsApplication) getApplication()).isInBackground()) {
            ByappsApplication.appVisible = false;
            scheduleRetargetAlarm();
            scheduleReminderBanner();
        }
    }

    /**
     * Reloads the main tab for intents delivered to the running activity, such as notifications
     * and shortcuts.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Intents whose string form mentions the launcher category are ignored, so tapping the app
        // icon leaves the current page in place. The checks rely on Intent.toString() output
        // rather than on getAction or getCategories.
        if (intent != null && !intent.toString().contains("category.LAUNCHER")) {
            setIntent(intent);

            // The default target comes from resolveUrl(""), which the fragment builds.
            String url = currentTab.resolveUrl("");

            // A plain main-action intent without an openurl extra goes to the stored home URL.
            // Dynamic shortcuts do carry openurl, so they keep the resolved URL.
            if (intent.toString().contains("action.MAIN") && !intent.hasExtra("openurl")) {
                String homeUrl = PrefsStore.getString(appContext, "homeurl", "");
                if (!homeUrl.equals("")) url = homeUrl;
            }

            // suppressResumePopup is raised so that the start popups in applyInitState do not
            // stack on top of this page, which opens 1500 ms later.
            if (!popupUrl.equals("")) {
                suppressResumePopup = true;
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        showPopupUrl(popupUrl);
                        popupUrl = "";
                    }
                }, 1500);
            }

            currentTab.openUrl(url);
        }
    }

    /**
     * Pauses the WebView and its timers while the activity is hidden. WebView.pauseTimers affects
     * every WebView in the process, which is why onResume must call resumeTimers.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (currentTab == null) return;
        // The rotation observer is only unregistered while the tab's WebView exists, which matches
        // the condition under which onResume registered it.
        if (currentTab.webView != null) {
            currentTab.webView.onPause();
            currentTab.webView.pauseTimers();
            if (AppConfig.allowRotation)
                getContentResolver().unregisterContentObserver(rotationObserver);
        }
    }

    /**
     * Resumes the WebView and replays the deferred work in this order: alarm cancelling,
     * action-tab layout, tab menu refresh, auto login, the daily popup-or-resync choice, and any
     * pending load.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Log.d("resume>>", "resf");

        // Without a tab nothing is resumed, so WebView timers paused in onPause stay paused until
        // a later resume finds the tab.
        if (currentTab == null) return;
        if (currentTab.webView != null) {
            currentTab.webView.onResume();
            currentTab.webView.resumeTimers();

            if (AppConfig.allowRotation)
                getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, rotationObserver);

            // Coming back from the background cancels the retarget and reminder alarms scheduled
            // when the user left.
            if (((ByappsApplication) getApplication()).wasInBackground()) {
                ByappsApplication.appVisible = true;
                cancelScheduledAlarms();
            }

            // onConfigurationChanged sets scrolling in landscape on phones. If the device is back
            // in portrait, the flag is cleared and loadingFinished is forced so that the block
            // below lays out the action tab again.
            if (currentTab.webView.scrolling && !AppUtils.isTablet(appContext)) {
                int rotation = getWindowManager().getDefaultDisplay().getRotation();
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                    currentTab.webView.scrolling = false;
                    currentTab.webView.loadingFinished = true;
                }
            }

            // loadingFinished is a one-shot trigger. The 400 ms delay followed by bottomMenu.post
            // lets the layout settle before the keyboard offset and the action tab are recomputed.
            if (currentTab.webView.loadingFinished) {
                currentTab.webView.loadingFinished = false;
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        try {
                            bottomMenu.post(new Runnable() {
                                public void run() {
                                    currentTab.webView.updateKeyboardOffset();
                                    if (currentTab.webView.actionTabShown && !currentTab.webView.scrolling)
                                        currentTab.webView.showActionTab("");
                                }
                            });
                        } catch (Exception e) {
                            Log.d("bottomException>>", e.getMessage());
                        }
                    }
                }, 400);
            }

            // The tab menu is refreshed only after the first server init. Before that,
            // lastInitDate is still "init" and the menu settings may not exist yet.
            if (!lastInitDate.equals("init"))
                currentTab.webView.updateTabMenu(false);

            // lastAutoLoginTime stays -1 until postLoginRequest has run once, so the first auto
            // login never comes from this path.
            if (AppUtils.isAutoLogin(appContext) && lastAutoLoginTime != -1) {
                if (lastAutoLoginTime + 30 * 60 < System.currentTimeMillis() / 1000)
                    autoLoginIfNeeded();
            }

            // On the same day as the last init, or before any init, popups stored earlier are
            // shown. On a new day, sendAppLog fetches a fresh configuration, which reruns
            // applyInitResponse.
            if (lastInitDate.equals("init") || lastInitDate.equals(AppUtils.today())) {
                // The start banner takes priority over the popup page, matching the order used in
                // applyInitState.
                if (!spopIdx.equals("") && !spopImg.equals("") && !spopUrl.equals(""))
                    openPopBanner(spopIdx, spopUrl, spopImg, "https://api.appmaker.example/API5.5/app_popup.php");
                else if (appPopupPending) {
                    appPopupPending = false;
                    showPopupUrl("https://api.appmaker.example/API5.5/app_popup.php");
                }
            } else {
                sendAppLog();
            }

            // pendingLoadUrl is processed last so that it wins over any navigation done above.
            if (!pendingLoadUrl.equals("")) {
                if (pendingLoadUrl.equals("reload"))
                    currentTab.webView.reload();
                else
                    currentTab.webView.loadUrl(pendingLoadUrl);

                pendingLoadUrl = "";
            }
        }
    }

    /**
     * Fires when the user leaves with Home or similar. It drops back to portrait and, once the app
     * is in the background, schedules the retarget and reminder notifications.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        if (AppConfig.allowRotation) {
            getContentResolver().unregisterContentObserver(rotationObserver);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (((ByappsApplication) getApplication()).isInBackground()) {
            ByappsApplication.appVisible = false;
            scheduleRetargetAlarm();
            scheduleReminderBanner();
        }
    }

    /**
     * On phones with the action tab visible, the tab is hidden in landscape and shown in portrait.
     * The keyboard offset is then recomputed unless the WebView reports it is busy.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (currentTab.webView.actionTabShown && !AppUtils.isTablet(appContext)) {
            int rotation = getWindowManager().getDefaultDisplay().getRotation();

            // Any rotation other than 0 or 180 counts as landscape. scrolling records this for
            // onResume and the delayed block below.
            if (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180) {
                currentTab.webView.scrolling = true;
                currentTab.webView.actionTabLayout.setVisibility(View.GONE);
            } else {
                currentTab.webView.scrolling = false;
                currentTab.webView.actionTabLayout.setVisibility(View.VISIBLE);
            }
        }

        // When the WebView is busy, the action-tab visibility above still changes, but the delayed
        // offset recompute is skipped.
        if (currentTab.webView.busy) return;

        if (bottomMenu == null)
            bottomMenu = findViewById(R.id.bottomMenu);

        // A 400 ms delay plus bottomMenu.post waits for the new layout before measuring, the same
        // sequence onResume uses.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                bottomMenu.post(new Runnable() {
                    public void run() {
                        currentTab.webView.updateKeyboardOffset();
                        if (currentTab.webView.actionTabShown && !currentTab.webView.scrolling)
                            currentTab.webView.showActionTab("");
                    }
                });
            }
        }, 400);
    }

    /**
     * All results, including the NoticeActivity result, are handled by the WebView. Without a
     * WebView they are dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (currentTab.webView == null)
            return;

        currentTab.webView.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Permission results go to the WebView, which is assumed to have made the request. Without a
     * WebView they are dropped.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (currentTab.webView == null)
            return;

        currentTab.webView.handlePermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * Decides what a back press does, in this order: exit handling on the landing page, navigation
     * inside a popup window, history navigation, and finally the double-press exit. Any press that
     * is not consumed clears the WebView's loginPending flag.
     */
    @Override
    public void onBackPressed() {
        if (viewPager == null) return;

        // If the tab's WebView is gone, the pager is rebuilt from the stored app_landing_json
        // exactly as applyInitResponse does, so the checks below have a tab again.
        if (currentTab.webView == null) {
            String landing = PrefsStore.getString(this, "app_landing_json", "");
            if (landing.equals("Y")) {
                pagerAdapter = new WebPagerAdapter(getSupportFragmentManager(), 2);
                currentTab = pagerAdapter.getMainFragment();
                pagerAdapter.setupLanding();
                viewPager.setAdapter(pagerAdapter);
                viewPager.setOffscreenPageLimit(1);
            } else {
                pagerAdapter = new WebPagerAdapter(getSupportFragmentManager(), 1);
                currentTab = pagerAdapter.getMainFragment();
                viewPager.setAdapter(pagerAdapter);
            }
        }

        // getChildCount counts page views currently attached to the pager, not adapter pages. A
        // value of 2 with item 0 selected means the landing layout is showing its first page.
        int tabCount = viewPager.getChildCount();
        int activeTab = viewPager.getCurrentItem();

        // On the landing page a back press never navigates the web history. It only shows the exit
        // toast or the finish popup, unless loginPending is set, in which case the press falls
        // through and clears that flag.
        if (activeTab == 0 && tabCount == 2) {
            if (!currentTab.webView.loginPending) {
                Log.d("open>>", "open");
                // Double-press rule: a press at 10,000 ms shows the toast, a second press at
                // 11,500 ms (within 2000 ms) calls showFinishPopup, and a press at 13,000 ms would
                // show the toast again.
                if (System.currentTimeMillis() > (lastBackPressTime + 2000)) {
                    lastBackPressTime = System.currentTimeMillis();
                    Toast.makeText(this, R.string.back_finish, Toast.LENGTH_SHORT).show();
                } else {
                    showFinishPopup();
                }
                return;
            } else {
                Log.d("close>>", "close");
            }
        } else if (currentTab.webView.popupOpen && currentTab.webView.canGoBack()) {
            Log.d("1>>", "1");
            currentTab.webView.goBack();
            return;
        } else if (currentTab.webView.popupOpen) {
            Log.d("2>>", "1");
            runOnUiThread(new Runnable() {
                public void run() {
                    currentTab.webView.evaluateJavascript("self.close()", null);
                }
            });
            return;
        } else if (currentTab.webView.canGoBack()) {
            Log.d("3>>", "1");
            currentTab.webView.loginPending = false;
            currentTab.webView.goBack();
            return;
        } else if (!currentTab.webView.loginPending && !currentTab.webView.canGoBack()) {
            Log.d("4>>", "1");
            if (System.currentTimeMillis() > (lastBackPressTime + 2000)) {
                lastBackPressTime = System.currentTimeMillis();
                Toast.makeText(this, R.string.back_finish, Toast.LENGTH_SHORT).show();
            } else {
                showFinishPopup();
            }
            return;
        } else if (!currentTab.webView.loginPending) {
            Log.d("5>>", "1");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ByappsApplication.appVisible = false;
                scheduleRetargetAlarm();
                scheduleReminderBanner();
            }
            return;
        } else {
            Log.d("4>>", "asdf");
        }

        // Reached when loginPending was set and nothing else consumed the press. Clearing it lets
        // the next press exit.
        currentTab.webView.loginPending = false;
    }

    // Install referrer setup result
    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        // Only a successful connection is read. A non-empty referrer is stored under app_refer,
        // which sendAppLog sends, and the connection is ended whatever the outcome, so the
        // referrer is queried once per onCreate.
        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
            try {
                ReferrerDetails details = referrerClient.getInstallReferrer();
                if (details != null) {
                    String referrer = details.getInstallReferrer();
                    if (!referrer.equals(""))
                        PrefsStore.putString(appContext, "app_refer", referrer);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Ending the connection here also covers the failure responses and the RemoteException
        // path.
        referrerClient.endConnection();
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
    }

    /**
     * Turns page swiping on the pager on or off.
     */
    public void setSwipeEnabled(Boolean enabled) {
        viewPager.setSwipeEnabled(enabled);
    }

    /**
     * Initial one-page adapter used by onCreate before any server configuration exists.
     */
    public WebPagerAdapter createTabAdapter() {
        return new WebPagerAdapter(getSupportFragmentManager(), 1);
    }

    /**
     * Routes a URL coming from the page. Custom-scheme URLs with the js_ prefix run the remainder
     * as JavaScript; for example "<prefix>js_alert(1)" runs "alert(1)". Three exact command URLs
     * clear the cache, turn on WebView debugging or open settings. Any other custom-scheme URL is
     * loaded as http, and ordinary URLs are loaded unchanged with an empty referer.
     */
    public void handleByappsUrl(String rawUrl) {
        Log.d("urlrlrlr>>", rawUrl);
        if (rawUrl.startsWith("byapps://")) {
            // Only the first occurrence of the prefix is removed, so the script itself may contain
            // the same text.
            if (rawUrl.startsWith("byapps://js_")) {
                final String script = rawUrl.replaceFirst("byapps://js_", "");
                runOnUiThread(new Runnable() {
                    public void run() {
                        currentTab.webView.evaluateJavascript(script, null);
                    }
                });
            } else if (rawUrl.equals("byapps://clearCache")) {
                currentTab.webView.clearCache(true);
                currentTab.webView.clearHistory();
                currentTab.webView.clearCacheFiles(null);
                Toast.makeText(appContext, getString(R.string.clear_cache), Toast.LENGTH_SHORT).show();
            } else if (rawUrl.equals("byapps://deBug")) {
                WebView.setWebContentsDebuggingEnabled(true);
                Toast.makeText(appContext, "Debugging Enabled", Toast.LENGTH_SHORT).show();
            } else if (rawUrl.equals("byapps://showSettings")) {
                currentTab.webView.openSettings();
            } else {
                rawUrl = rawUrl.replaceFirst("byapps://", "http://");
                currentTab.webView.loadUrlWithReferer(rawUrl, "");
            }
        } else {
            currentTab.webView.loadUrlWithReferer(rawUrl, "");
        }
    }

    /**
     * Applies the server's init reply. The reply must look like {"result":[{...}]}, and only the
     * first entry is read. On code "1", the values are stored in PrefsStore, the pager is rebuilt,
     * and applyInitState runs at the end. Because getString throws for a missing key, one absent
     * field skips everything after it, including applyInitState.
     */
    public void applyInitResponse(String data) {
        Log.d("section>>", "set_init");
        String appVersion = AppUtils.getAppVersion(appContext);
        String notToday = PrefsStore.getString(appContext, "notToday", "");
        String notTodayRp = PrefsStore.getString(appContext, "notToday_rp", "");

        // Badge counts and the last seen markers are read before parsing so the increments below
        // can compare against them.
        int badgeNews = PrefsStore.getInt(appContext, "badge_news", 0);
        String newNews = PrefsStore.getString(appContext, "newnews", "");
        int badgeCoupon = PrefsStore.getInt(appContext, "badge_coupon", 0);
        String newCoupon = PrefsStore.getString(appContext, "newcoupon", "");
        int badgePush = PrefsStore.getInt(appContext, "badge_push", 0);
        String newPush = PrefsStore.getString(appContext, "newpush", "");
        boolean wasLockEnabled = PrefsStore.getBoolean(appContext, "lockEnable", false);
        // Banner image, URL, title and reminder are reset on every response. Opening a banner
        // needs all of its fields, so a reply without banners suppresses the earlier ones even
        // though the idx fields keep their old values.
        appPopupPending = false;
        spopImg = "";
        spopUrl = "";
        epopImg = "";
        epopUrl = "";
        epopTitle = "";
        epopReminder = "";

        try {
            JSONObject rootObj = new JSONObject(data);
            // getJSONArray and getJSONObject(0) throw JSONException for a missing or empty result,
            // which the catch at the end swallows.
            JSONArray resultArr = rootObj.getJSONArray("result");
            JSONObject initData = resultArr.getJSONObject(0);

            // Any code other than "1" stores nothing. A reply that carries an init key instead
            // triggers another sendAppLog.
            if (initData.getString("code").equals("1")) {
                PrefsStore.putString(appContext, "expire", initData.getString("expire"));

                // The news badge increments only when the marker is non-empty, differs from the
                // stored one, and is newer according to AppUtils.isNewer, or when nothing was
                // stored yet. For example, stored "" and server "X" moves badge_news from 0 to 1
                // and stores "X".
                if (!initData.getString("newnews").equals("") && !initData.getString("newnews").equals(newNews))
                    if (newNews.equals("") || AppUtils.isNewer(newNews, initData.getString("newnews"))) {
                        badgeNews++;
                        PrefsStore.putInt(appContext, "badge_news", badgeNews);
                        PrefsStore.putString(appContext, "newnews", initData.getString("newnews"));
                    }

                if (!initData.getString("newcoupon").equals("") && !initData.getString("newcoupon").equals(newCoupon))
                    if (newCoupon.equals("") || AppUtils.isNewer(newCoupon, initData.getString("newcoupon"))) {
                        badgeCoupon++;
                        PrefsStore.putInt(appContext, "badge_coupon", badgeCoupon);
                        PrefsStore.putString(appContext, "newcoupon", initData.getString("newcoupon"));
                    }

                // Unlike news and coupons, the push badge increments on any change of the marker,
                // without a newer-than check. The marker is stored whenever it is non-empty.
                if (!initData.getString("newpush").equals("")) {
                    if (!initData.getString("newpush").equals(newPush))
                        badgePush++;

                    PrefsStore.putInt(appContext, "badge_push", badgePush);
                    PrefsStore.putString(appContext, "newpush", initData.getString("newpush"));
                }

                // Integer.parseInt throws NumberFormatException for a non-numeric point value, and
                // that exception is not a JSONException, so the catch below does not handle it.
                PrefsStore.putInt(appContext, "apppoint", Integer.parseInt(initData.getString("point")));
                PrefsStore.putBoolean(appContext, "loginPoint", initData.getString("loginpoint").equals("Y") || initData.getString("loginpoint").equals("V"));
                PrefsStore.putBoolean(appContext, "lockScreen", initData.getString("lockscreen").equals("Y"));
                PrefsStore.putString(appContext, "updatever", initData.getString("updatever"));
                PrefsStore.putString(appContext, "txtencode", initData.getString("txtencode"));
                PrefsStore.putBoolean(appContext, "isAddShortcut", initData.getString("addshortcut").equals("Y"));
                PrefsStore.putString(appContext, "appShortcut", initData.getString("appshortcut"));
                PrefsStore.putString(appContext, "packagename", initData.getString("packagename"));
                PrefsStore.putString(appContext, "app_loading_bar", initData.getString("loading_bar"));
                PrefsStore.putString(appContext, "app_loading_bar_bg", initData.getString("loading_bar_bg"));
                PrefsStore.putString(appContext, "app_lang", initData.getString("app_lang"));

                // Layout and behaviour settings are only rewritten when the reply carries a
                // non-empty update value. Otherwise the earlier values stay in PrefsStore.
                if (!initData.getString("update").equals("")) {
                    PrefsStore.putBoolean(appContext, "auto_login", initData.getString("auto_login").equals("Y"));
                    PrefsStore.putString(appContext, "cscall", initData.getString("cscall"));
                    PrefsStore.putString(appContext, "settings_menu", initData.getString("settings_menu"));
                    PrefsStore.putString(appContext, "settings_links", initData.getString("settings_links"));
                    PrefsStore.putString(appContext, "splash", initData.getString("splash"));
                    PrefsStore.putInt(appContext, "splash_showtime", Integer.parseInt(initData.getString("splash_showtime")));
                    PrefsStore.putString(appContext, "splash_ani", initData.getString("splash_ani"));
                    PrefsStore.putInt(appContext, "push_confirm", Integer.parseInt(initData.getString("push_confirm")));
                    PrefsStore.putString(appContext, "tabstyle", initData.getString("tabstyle"));
                    PrefsStore.putString(appContext, "status_set", initData.getString("status_set"));
                    PrefsStore.putString(appContext, "navi_set", initData.getString("navi_set"));
                    PrefsStore.putBoolean(appContext, "bottom_menu_show", initData.getString("bottom_menu_show").equals("Y"));
                    PrefsStore.putBoolean(appContext, "bottom_menu_ani", initData.getString("bottom_menu_ani").equals("Y"));
                    PrefsStore.putString(appContext, "tab_menu_sets", initData.getString("tab_menu_set"));
                    PrefsStore.putBoolean(appContext, "finish_popup", initData.getString("finish_popup").equals("Y"));
                    PrefsStore.putBoolean(appContext, "finish_app_popup", initData.getString("finish_app_popup").equals("Y"));
                    PrefsStore.putString(appContext, "homeurl", initData.getString("homeurl"));
                    PrefsStore.putString(appContext, "lc_title1", initData.getString("lc_title1"));
                    PrefsStore.putString(appContext, "lc_url1", initData.getString("lc_url1"));
                    PrefsStore.putString(appContext, "lc_title2", initData.getString("lc_title2"));
                    PrefsStore.putString(appContext, "lc_url2", initData.getString("lc_url2"));
                    PrefsStore.putString(appContext, "update", initData.getString("update"));
                }

                PrefsStore.putString(appContext, "mai_set", initData.getString("mai"));
                PrefsStore.putString(appContext, "retarget_set", initData.getString("retarget"));
                PrefsStore.putString(appContext, "script_api", initData.getString("script_api"));
                PrefsStore.putString(appContext, "adid_prevent", initData.getString("adid_prevent"));

                // The launcher badge is set only when the sum is positive, so a zero total leaves
                // any existing badge count as it was.
                int badgeTotal = badgePush + badgeCoupon + badgeNews;
                if (badgeTotal > 0)
                    AppUtils.setBadgeCount(appContext, badgeTotal);

                Log.d("reapsl>>", initData.getString("app_landing"));
                // The pager is looked up again and given a new adapter, and currentTab is switched
                // to that adapter's main fragment so that every later call targets the rebuilt
                // page.
                viewPager = findViewById(R.id.vpPager);
                PrefsStore.putString(getApplicationContext(), "app_landing_json", initData.getString("app_landing"));

                // A landing value of "Y" builds two pages, prepares the landing page, and keeps
                // one neighbouring page alive offscreen. Any other value builds a single page.
                if (initData.has("app_landing") && initData.getString("app_landing").equals("Y")) {
                    pagerAdapter = new WebPagerAdapter(getSupportFragmentManager(), 2);
                    currentTab = pagerAdapter.getMainFragment();
                    pagerAdapter.setupLanding();
                    viewPager.setAdapter(pagerAdapter);
                    viewPager.setOffscreenPageLimit(1);
                } else {
                    pagerAdapter = new WebPagerAdapter(getSupportFragmentManager(), 1);
                    currentTab = pagerAdapter.getMainFragment();
                    viewPager.setAdapter(pagerAdapter);
                }

                // Right after setAdapter the new fragment's WebView may not exist yet. In that
                // case the bottom menu is not applied here.
                if (!initData.getString("tab_menu_set").equals("") && currentTab.webView != null)
                    currentTab.webView.applyBottomMenu(initData.getString("tab_menu_set"));

                // The lock-screen service is only touched if the user had enabled it. "N" stops
                // the service and clears the setting; "Y" restarts it, as a foreground service
                // from Android O on.
                if (initData.getString("lockscreen").equals("N") && wasLockEnabled) {
                    PrefsStore.putBoolean(appContext, "lockEnable", false);
                    stopService(new Intent(appContext, LockScreenService.class));
                } else if (initData.getString("lockscreen").equals("Y") && wasLockEnabled) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        startForegroundService(new Intent(appContext, LockScreenService.class));
                    else
                        startService(new Intent(appContext, LockScreenService.class));
                }

                // Equal version strings skip the check entirely, which leaves updateRequired and
                // forceUpdateType at their previous values.
                if (!initData.getString("updatever").equals(appVersion)) {
                    updateRequired = AppUtils.isNewer(appVersion, initData.getString("updatever"));
                    forceUpdateType = initData.getString("forceupdate");
                }

                // A complete start banner wins over the popup page. Both are skipped when notToday
                // equals today's date, meaning the user dismissed them for today.
                if (!initData.getString("spop_idx").equals("") && !initData.getString("spop_img").equals("") && !initData.getString("spop_url").equals("")
                        && !notToday.equals(AppUtils.today())) {
                    spopIdx = initData.getString("spop_idx");
                    spopImg = initData.getString("spop_img");
                    spopUrl = initData.getString("spop_url");
                } else if (initData.getString("appopup").equals("Y") && !notToday.equals(AppUtils.today())) {
                    appPopupPending = true;
                }

                // The exit banner is captured only if notToday_rp is not today. Once captured, it
                // feeds showFinishPopup and scheduleReminderBanner.
                if (!initData.getString("epop_idx").equals("") && !initData.getString("epop_img").equals("") && !initData.getString("epop_url").equals("")) {
                    if (!notTodayRp.equals(AppUtils.today())) {
                        epopIdx = initData.getString("epop_idx");
                        epopImg = initData.getString("epop_img");
                        epopUrl = initData.getString("epop_url");
                        epopTitle = initData.getString("epop_title");
                        epopReminder = initData.getString("epop_reminder");
                    }
                }

                // A msg_pop value of "1" shows the message as a dialog. Any other value shows it
                // as a toast.
                if (!initData.getString("msg").equals(""))
                    showMessage(initData.getString("msg"), initData.has("msg_pop") && initData.getString("msg_pop").equals("1"));

                // Storing the clear_cache value makes each distinct value clear the cache only
                // once.
                if (!initData.getString("clear_cache").equals("")) {
                    String lastCacheDate = PrefsStore.getString(appContext, "clearDate", "");
                    String cacheDate = initData.getString("clear_cache");
                    if (!cacheDate.equals(lastCacheDate)) {
                        clearCacheRequested = true;
                        PrefsStore.putString(appContext, "clearDate", cacheDate);
                    }
                }

                // app_report queues the one-minute report alarm, which scheduleAppReport limits to
                // once per day.
                if (initData.has("app_report") && initData.getString("app_report").equals("Y"))
                    scheduleAppReport();

                if (initData.has("enliple_report") && initData.getString("enliple_report").equals("Y"))
                    reportEnlipleAuId();

                // Debug mode logs the raw reply and turns on remote WebView debugging for the rest
                // of the process.
                if (initData.has("isDebug") && initData.getString("isDebug").equals("Y")) {
                    Log.i("~~~~", "app_log = " + data);
                    WebView.setWebContentsDebuggingEnabled(true);
                    ByappsApplication.debugMode = true;
                }

                applyInitState();
            } else if (initData.has("init")) {
                sendAppLog();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the stored configuration to the UI after a successful init reply. It sets the status
     * bar, refreshes the tab menu and splash, queues start popups, shows the expiry or update
     * dialog, and handles the device id, cache clearing and shortcuts.
     */
    private void applyInitState() {
        applyStatusBarColor();
        // Returning here when the WebView is missing also leaves lastInitDate at its old value, so
        // onResume treats the init as not done.
        if (currentTab.webView == null) return;

        currentTab.webView.updateTabMenu(true);
        loadSplashIfChanged();

        // Popups are delayed by 1000 ms and only queued while the app is visible. The start banner
        // takes priority over the popup page.
        if (!suppressResumePopup) {
            if (!spopIdx.equals("") && !spopImg.equals("") && !spopUrl.equals("") && ByappsApplication.appVisible) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        currentTab.webView.post(new Runnable() {
                            public void run() {
                                openPopBanner(spopIdx, spopUrl, spopImg, "https://api.appmaker.example/API5.5/app_popup.php");
                            }
                        });
                    }
                }, 1000);
            } else if (appPopupPending && ByappsApplication.appVisible) {
                appPopupPending = false;
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        showPopupUrl("https://api.appmaker.example/API5.5/app_popup.php");
                    }
                }, 1000);
            }
        }

        // From this point onResume compares against today's date to decide whether to resync.
        lastInitDate = AppUtils.today();
        String expire = PrefsStore.getString(appContext, "expire", "");
        // An expired service shows a dialog that cannot be cancelled and finishes the activity.
        // The update prompt is shown only when the service is not expired.
        if (expire.equals("Y")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.setCancelable(false);
            builder.setIcon(R.mipmap.ic_launcher)
                    .setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.service_end))
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            finish();
                        }
                    }).show();
        } else if (updateRequired) {
            showUpdateDialog();
        }

        // A missing device id is stored now. Through storeDeviceUid(true) this also shows any
        // pending popup URL and sends the app log again, which leads to another applyInitResponse.
        if (PrefsStore.getString(appContext, "app_uid", "").equals(""))
            storeDeviceUid(true);

        // clearCacheRequested is not reset here, so a later applyInitState run in the same
        // instance clears the cache again.
        if (clearCacheRequested) {
            currentTab.webView.clearCache(true);
            currentTab.webView.clearHistory();
            currentTab.webView.clearCacheFiles(null);
        }

        // The home screen shortcut is requested once per install. The isShortcut flag is set
        // before the request, so a declined request is not repeated. The server's isAddShortcut
        // value falls back to AppConfig.addShortcut.
        boolean isShortcut = PrefsStore.getBoolean(appContext, "isShortcut", false);
        if (PrefsStore.getBoolean(appContext, "isAddShortcut", AppConfig.addShortcut) && !isShortcut) {
            PrefsStore.putBoolean(appContext, "isShortcut", true);
            createHomeShortcut();
        }

        // Dynamic shortcuts are rebuilt on every init so that they follow the server's appShortcut
        // list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            updateDynamicShortcuts();
    }

    /**
     * Shows the update prompt in the form chosen by forceUpdateType. "force1" has a single button
     * that opens the store and closes the dialog. "force2" offers update or quit; update leaves
     * the dialog open and quit finishes the activity. Any other value gives an optional yes/no
     * prompt.
     */
    private void showUpdateDialog() {
        String updateVer = PrefsStore.getString(appContext, "updatever", "1.0");
        if (updateDialog != null && updateDialog.isShowing())
            updateDialog.dismiss();

        if (forceUpdateType.equals("force1")) {
            updateDialog = new ConfirmDialog(appContext, getString(R.string.app_name), String.format(getString(R.string.update_version_force), updateVer), "", Gravity.CENTER, getString(android.R.string.yes), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMarketPage();
                    updateDialog.dismiss();
                }
            });
        } else if (forceUpdateType.equals("force2")) {
            updateDialog = new ConfirmDialog(appContext, getString(R.string.app_name), String.format(getString(R.string.update_version_force), updateVer), Gravity.CENTER, getString(android.R.string.yes), getString(R.string.quit), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMarketPage();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateDialog.dismiss();
                    finish();
                }
            });
        } else {
            updateDialog = new ConfirmDialog(appContext, getString(R.string.app_name), String.format(getString(R.string.update_version), updateVer), Gravity.CENTER, getString(android.R.string.yes), getString(android.R.string.no), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMarketPage();
                    updateDialog.dismiss();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateDialog.dismiss();
                }
            });
        }

        updateDialog.show();
    }

    /**
     * Records the leave time in seconds, then schedules one of two NotiReceiver alarms under
     * request code 0. If mai_set holds a whole number of hours, an MAI alarm is set. Otherwise, if
     * push and retargeting are allowed, the retarget_set JSON becomes a retarget notification.
     * FLAG_CANCEL_CURRENT replaces any earlier alarm with the same code, and cancelScheduledAlarms
     * removes it on return.
     */
    private void scheduleRetargetAlarm() {
        boolean pushEnable = PrefsStore.getBoolean(appContext, "pushEnable", false);
        boolean allowRetarget = PrefsStore.getBoolean(appContext, "ps_retarget", true);
        String maiSet = PrefsStore.getString(appContext, "mai_set", "N");
        String retargetSet = PrefsStore.getString(appContext, "retarget_set", "");
        boolean etiquette = PrefsStore.getBoolean(appContext, "ps_etiquette", true);

        // The leave time is stored in every case and later sent as leave_time by sendAppLog.
        long leaveTime = System.currentTimeMillis() / 1000;
        PrefsStore.putLong(appContext, "leaveTime", leaveTime);

        // Only a digits-only mai_set counts as a number of hours. For example, "3" with a leave
        // time of 1,700,000,000 s fires at 1,700,000,000,000 ms plus 10,800,000 ms.
        if (!maiSet.equals("N") && !maiSet.equals("") && Pattern.compile("[0-9]+").matcher(maiSet).matches()) {
            PrefsStore.putInt(appContext, "no_retarget", 0);

            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent maiIntent = new Intent(appContext, NotiReceiver.class);
            maiIntent.putExtra("msg_type", "MAI");
            PendingIntent maiPending = PendingIntent.getBroadcast(appContext, 0, maiIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            long offset = leaveTime * 1000 + Integer.parseInt(maiSet) * 60 * 60 * 1000;
            // With the etiquette setting on (the default), AppUtils.adjustForQuietHours may move
            // the trigger time. Otherwise the raw offset is used.
            long convertedOffset = etiquette ? AppUtils.adjustForQuietHours(offset) : offset;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, convertedOffset, maiPending);
            else
                am.set(AlarmManager.RTC_WAKEUP, convertedOffset, maiPending);

        } else if (pushEnable && allowRetarget && !retargetSet.equals("")) {
            String shortcut = "https://api.appmaker.example/API5.5/app_retarget_cart.php";
            String remindText = "", delayDate = "", imgUrl = "", txtColor = "", popup = "";

            try {
                JSONObject jsonObj = new JSONObject(retargetSet);
                if (jsonObj.has("title") && !jsonObj.getString("title").equals(""))
                    remindText = jsonObj.getString("title");
                if (jsonObj.has("time") && !jsonObj.getString("time").equals(""))
                    delayDate = jsonObj.getString("time");
                if (jsonObj.has("img") && !jsonObj.getString("img").equals(""))
                    imgUrl = jsonObj.getString("img");
                if (jsonObj.has("link") && !jsonObj.getString("link").equals(""))
                    shortcut = jsonObj.getString("link");
                if (jsonObj.has("text_color") && !jsonObj.getString("text_color").equals(""))
                    txtColor = jsonObj.getString("text_color");
                if (jsonObj.has("popup") && !jsonObj.getString("popup").equals(""))
                    popup = jsonObj.getString("popup");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Both a title and a time are required. Without them nothing is scheduled and
            // retarget_set is kept.
            if (remindText.equals("") || delayDate.equals("")) return;

            // Only the hours before the first colon are used. For example, time "24:30" gives 24
            // hours, that is 86,400,000 ms from now; minutes are ignored.
            int delayHours = Integer.parseInt(delayDate.split(Pattern.quote(":"))[0]);

            // A zero or negative hour count schedules nothing and removes retarget_set, so this
            // branch stays quiet until a new init reply stores one again.
            if (delayHours > 0) {
                // The title may carry several parts separated by "|". Only the first becomes the
                // notification text.
                String[] msgData = remindText.split(Pattern.quote("|"));
                AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                Intent retIntent = new Intent(appContext, NotiReceiver.class);
                retIntent.putExtra("title", getString(R.string.settings_menu_retarget));
                retIntent.putExtra("notice_title", "");
                retIntent.putExtra("msg", msgData[0]);
                retIntent.putExtra("msg_type", "retarget");
                retIntent.putExtra("msg_idx", "");
                retIntent.putExtra("set_time_count", 1);
                retIntent.putExtra("image_url", imgUrl);
                retIntent.putExtra("short_cut", shortcut);
                retIntent.putExtra("text_color", txtColor);
                retIntent.putExtra("popup", popup);

                PendingIntent retPending = PendingIntent.getBroadcast(appContext, 0, retIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                long offset = System.currentTimeMillis() + delayHours * 60 * 60 * 1000;
                long convertedOffset = etiquette ? AppUtils.adjustForQuietHours(offset) : offset;

                // Plain RTC does not wake the device. The retarget notification is delivered when
                // the device next wakes, unlike the RTC_WAKEUP alarm used for MAI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC, convertedOffset, retPending);
                else
                    am.set(AlarmManager.RTC, convertedOffset, retPending);

            } else {
                PrefsStore.remove(appContext, "retarget_set");
            }
        }
    }

    /**
     * Queues the NotiReceiver app_report alarm one minute from now under request code 2.
     * cancelScheduledAlarms does not cancel that code, so the alarm fires even if the user
     * returns.
     */
    private void scheduleAppReport() {
        String reportDate = PrefsStore.getString(appContext, "reportDate", "");
        // reportDate is only read in this class. The alarm is skipped on a day already recorded
        // there.
        if (reportDate.equals("") || !reportDate.equals(AppUtils.today())) {
            Intent reportIntent = new Intent(appContext, NotiReceiver.class);
            reportIntent.putExtra("msg_type", "app_report");

            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            PendingIntent reportPending = PendingIntent.getBroadcast(appContext, 2, reportIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            long offset = System.currentTimeMillis() + 60000;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                am.setExactAndAllowWhileIdle(AlarmManager.RTC, offset, reportPending);
            else
                am.set(AlarmManager.RTC, offset, reportPending);
        }
    }

    /**
     * Turns the exit banner into a reminder notification one minute after the app goes to the
     * background, using request code 1. It requires push enabled, ps_reminder (default true), a
     * complete exit banner and epop_reminder "Y".
     */
    private void scheduleReminderBanner() {
        boolean pushEnable = PrefsStore.getBoolean(appContext, "pushEnable", false);
        boolean allowReminder = PrefsStore.getBoolean(appContext, "ps_reminder", true);

        if (pushEnable && allowReminder && !epopIdx.equals("") && !epopImg.equals("") && !epopUrl.equals("") && !epopTitle.equals("") && epopReminder.equals("Y")) {
            String title = epopTitle;
            String shortcut = epopUrl;
            String imgUrl = epopImg;
            String msgIdx = epopIdx;
            // The banner fields are cleared before scheduling, so the reminder is queued once and
            // the exit banner is no longer shown by showFinishPopup afterwards.
            epopIdx = "";
            epopUrl = "";
            epopImg = "";
            epopTitle = "";
            epopReminder = "";

            Intent reminderIntent = new Intent(appContext, NotiReceiver.class);
            reminderIntent.putExtra("title", getString(R.string.settings_menu_reminder));
            reminderIntent.putExtra("notice_title", "");
            reminderIntent.putExtra("msg", title);
            reminderIntent.putExtra("msg_type", "popbanner");
            reminderIntent.putExtra("msg_idx", msgIdx);
            reminderIntent.putExtra("image_url", imgUrl);
            reminderIntent.putExtra("short_cut", shortcut);
            reminderIntent.putExtra("text_color", "000000|FFFFFF");
            reminderIntent.putExtra("popup", "N");

            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            PendingIntent reminderPending = PendingIntent.getBroadcast(appContext, 1, reminderIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            long delay = System.currentTimeMillis() + 60000;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                am.setExactAndAllowWhileIdle(AlarmManager.RTC, delay, reminderPending);
            else
                am.set(AlarmManager.RTC, delay, reminderPending);

            PrefsStore.putInt(appContext, "push_reminder_count", 1);
        }
    }

    // Cancels the alarms scheduled with request codes 0, 1 and 3
    private void cancelScheduledAlarms() {
        // PendingIntent matching ignores extras, so an intent with no extras still matches the
        // alarms scheduled with the same receiver and request code, whatever extras those carried.
        Intent alarmIntent = new Intent(appContext, NotiReceiver.class);
        PendingIntent retargetPending = PendingIntent.getBroadcast(appContext, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent reminderPending = PendingIntent.getBroadcast(appContext, 1, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent otherPending = PendingIntent.getBroadcast(appContext, 3, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(retargetPending);
        retargetPending.cancel();
        am.cancel(reminderPending);
        reminderPending.cancel();
        am.cancel(otherPending);
        otherPending.cancel();
    }

    /**
     * Fetches an au_id for the stored advertising id when none has been fetched yet or enough
     * seconds have passed since the last fetch. A hidden WebView loads the endpoint, reads the
     * JSON body with script, and passes au_id and the fetch time to JsAuidBridge.
     */
    private void reportEnlipleAuId() {
        long elapseTime = PrefsStore.getLong(appContext, "elapseTime", 0L);
        final long nowTime = System.currentTimeMillis() / 1000;

        // elapseTime is stored in seconds by JsAuidBridge, so the difference is compared in
        // seconds.
        if (elapseTime == 0 || (nowTime - elapseTime >= 25200000L)) {
            String gaId = PrefsStore.getString(appContext, "app_gaid", "");
            if (!gaId.equals("")) {
                // The WebView is never attached to a layout. It exists only to run the response
                // through JavaScript and the subAPI bridge.
                final WebView auWebView = new WebView(appContext);
                auWebView.getSettings().setJavaScriptEnabled(true);
                auWebView.addJavascriptInterface(new JsAuidBridge(), "subAPI");
                auWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(final WebView view, String url) {
                        super.onPageFinished(view, url);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // nowTime is written into the script as a number, so the stored
                                // elapseTime is the time this check ran, not the time the page
                                // loaded.
                                view.evaluateJavascript(
                                        "var data=document.body.innerText;if(data){var json=JSON.parse(data);" +
                                                "if(json&&json.data&&json.data.au_id){window.subAPI.setAUID(json.data.au_id," + nowTime + ");}}"
                                        , null);
                            }
                        });
                    }
                });

                auWebView.loadUrl("https://www.mediacategory.com/servlet/auid?mcid=YOUR_MEDIA_CLIENT_ID&adid=" + gaId);
            }
        }
    }

    /**
     * Receives the au_id from the hidden WebView. JavascriptInterface methods are called on a
     * WebView background thread, not the UI thread.
     */
    public class JsAuidBridge {
        @JavascriptInterface
        public void setAUID(String auId, long elapseTime) {
            if (!auId.equals("")) {
                PrefsStore.putString(appContext, "enliple_au_id", auId);
                PrefsStore.putLong(appContext, "elapseTime", elapseTime);
            }
        }
    }

    /**
     * Auto login for the shop host type checked in autoLoginIfNeeded. It decrypts the stored key
     * and requests an encrypted credential string from the remote SSL endpoint. If the reply is
     * non-empty, that string is posted to shop_login_exe; if the reply is empty or the request
     * fails, the plain form is posted to the page's member login path. All posts go through
     * postLoginRequest and reload the page on success.
     */
    private void cafe24AutoLogin() {
        String byappsId = PrefsStore.getString(getApplicationContext(), "byappsID", "");
        String loginTok = PrefsStore.getString(getApplicationContext(), "shop_key", "");
        String salt = PrefsStore.getString(getApplicationContext(), "shop_login_key", "");

        Log.d("byappsID>>", byappsId);
        Log.d("shop_key>>", loginTok.equals("") ? "empty" : "set");
        Log.d("login_key>>", salt.equals("") ? "empty" : "set");

        // A decryption failure is treated as having no stored key.
        if (!loginTok.equals("")) {
            try {
                loginTok = AppUtils.decrypt(loginTok, salt);
            } catch (Exception e) {
                e.printStackTrace();
                loginTok = "";
            }
        }

        final String memberId = byappsId;
        final String memberPwd = loginTok;

        // Without both an id and a key the password login cannot run. A stored id alone still
        // allows the SNS login page to try.
        if (byappsId.equals("") || loginTok.equals("")) {
            if (!byappsId.equals(""))
                snsLogin();
            return;
        }

        // The same user agent is sent in the header here and appended to app_user_agent in the
        // follow-up post.
        final String cafe24UserAgent = System.getProperty("http.agent");

        // The credentials are sent as this JSON text in the auth_string form field, with auth_mode
        // set to encrypt.
        final String encData = "{\"adminLoginForm::member_id\":\"" + memberId + "\",\"adminLoginForm::member_passwd\":\"" +
                memberPwd + "\",\"adminLoginForm::check_save_id\":\"\"}";

        final String autoLoginUrl = "https://login2.cafe24ssl.com/crypt/AuthSSLManagerV2.php";

        final StringRequest stringRequest = new StringRequest(
                Request.Method.POST, autoLoginUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The encrypted reply is also saved as shop_token before being forwarded
                        // to the login URL.
                        if (!response.equals("")) {
                            PrefsStore.putString(getApplicationContext(), "shop_token", response);
                            String client_id = PrefsStore.getString(getApplicationContext(), "shop_client_id", "");
                            String loginUrl = PrefsStore.getString(getApplicationContext(), "shop_login_exe", "");

                            String postData = "shop_no=" + PrefsStore.getString(getApplicationContext(), "mem_type", "1") +
                                    "&client_id=" + client_id +
                                    "&app_user_agent=" + System.getProperty("http.agent") +
                                    "from@APP_APPMAKER_ANDROID&encrypted_str=" + AppUtils.urlEncode(response);

                            postLoginRequest(loginUrl, postData, "reload", 1000);
                        } else {
                            // The fallback path is relative, so the fetch in postLoginRequest
                            // resolves it against the origin of the page currently loaded.
                            postLoginRequest("/exec/front/Member/login/", "member_id=" + AppUtils.urlEncode(memberId) + "&member_passwd=" + AppUtils.urlEncode(memberPwd), "reload", 1000);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        String postData = "member_id=" + AppUtils.urlEncode(memberId) + "&member_passwd=" + AppUtils.urlEncode(memberPwd);
                        postLoginRequest("/exec/front/Member/login/", postData, "reload", 1000);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("auth_string", encData);
                params.put("auth_mode", "encrypt");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                params.put("User-Agent", cafe24UserAgent);
                return params;
            }
        };

        RequestQueues.getInstance(appContext).getRequestQueue().add(stringRequest);
    }

    /**
     * Loads the stored SNS login URL in a hidden iframe. Nothing happens when no URL is stored.
     */
    private void snsLogin() {
        String loginUrl = PrefsStore.getString(appContext, "sns_login_url", "");
        if (loginUrl.equals("")) return;

        postLoginRequest(loginUrl, "", "sns", 1000);
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String value) {
        // Example: a'b"c is quoted by JSONObject.quote as "a'b\"c", the outer quotes are removed,
        // and the single quote is escaped, giving a\'b\"c, which fits inside '...'.
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1).replace("'", "\\'");
    }

    /**
     * After delay milliseconds, runs a login script in the current page on the WebView's thread.
     * "sns" appends a 1×1 iframe that loads url?returnUrl=<current page>. Any other type POSTs
     * data as a form with fetch and reloads the page if the response is ok. lastAutoLoginTime is
     * set when the script is injected, whether or not the login succeeds.
     */
    public void postLoginRequest(final String url, final String data, final String type, int delay) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                currentTab.webView.post(new Runnable() {
                    public void run() {
                        String cmd = "";
                        if (type.equals("sns"))
                            cmd = "(function(){var iframe=document.createElement('iframe');iframe.setAttribute('src', '" + escapeJs(url) + "?returnUrl='+encodeURIComponent(location.href));iframe.setAttribute('frameborder', '0');iframe.style.width='1px';iframe.style.height='1px';document.body.appendChild(iframe);})();";
                        else
                            cmd = "fetch('" + escapeJs(url) + "',{method: \"POST\",headers: {\"Content-Type\": \"application/x-www-form-urlencoded\"},body:'" + escapeJs(data) + "'}).then((res)=>{if(res.ok) location.reload();});";

                        currentTab.webView.evaluateScript(cmd);
                        // Setting this enables the 30-minute retry in onResume after the first
                        // attempt.
                        lastAutoLoginTime = System.currentTimeMillis() / 1000;
                    }
                });
            }
        }, delay);
    }

    /**
     * Chooses the login flow from the stored shop_host value. One host value uses its own
     * encrypted flow; every other host posts the id and decrypted key to shop_login_exe, with
     * field names taken from shop_login_param.
     */
    public void autoLoginIfNeeded() {
        String shopHost = PrefsStore.getString(appContext, "shop_host", "");
        Log.d("check_auto_login>>", shopHost);

        if (shopHost.equals("cafe24")) {
            cafe24AutoLogin();
        } else {
            String byappsId = PrefsStore.getString(appContext, "byappsID", "");
            String loginTok = PrefsStore.getString(appContext, "shop_key", "");
            String salt = PrefsStore.getString(appContext, "shop_login_key", "");

            if (!loginTok.equals("")) {
                try {
                    loginTok = AppUtils.decrypt(loginTok, salt);
                } catch (Exception e) {
                    e.printStackTrace();
                    loginTok = "";
                }
            }

            String loginUrl = PrefsStore.getString(appContext, "shop_login_exe", "");

            // An id, a key and a login URL are all required. With only an id, the SNS login is
            // tried instead.
            if (byappsId.equals("") || loginTok.equals("") || loginUrl.equals("")) {
                if (!byappsId.equals(""))
                    snsLogin();
                return;
            }

            // shop_login_param must hold at least two "|"-separated entries: the id field name and
            // the key field name.
            String loginParams = PrefsStore.getString(appContext, "shop_login_param", "");
            String[] paramArr = loginParams.split(Pattern.quote("|"));
            // For example, "user|pass|keep=1" gives "user=<encoded id>&pass=<encoded key>&keep=1".
            // Entries after the second are appended as they are, without encoding.
            String postData = paramArr[0] + '=' + AppUtils.urlEncode(byappsId) + '&' + paramArr[1] + '=' + AppUtils.urlEncode(loginTok);

            if (paramArr.length > 2) {
                for (int i = 2; i < paramArr.length; i++)
                    postData += '&' + paramArr[i];
            }

            postLoginRequest(loginUrl, postData, "reload", 1000);
        }
    }

    /**
     * Colours the status bar from the first "|" part of status_set, defaulting to "#000000". That
     * part must be a format Color.parseColor accepts, such as #RRGGBB. On Android M and later a
     * light colour also switches the icons to dark through the fragment's statusBar view.
     */
    public void applyStatusBarColor() {
        String statusSet = PrefsStore.getString(appContext, "status_set", "");
        if (statusSet.equals(""))
            statusSet = "#000000";

        String[] statusArr = statusSet.split(Pattern.quote("|"));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.parseColor(statusArr[0]));

            // The fragment's statusBar view may not exist yet. The exception is swallowed and the
            // icons keep their current style.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !AppUtils.isDarkColor(statusArr[0])) {
                try {
                    rootLayout = currentTab.statusBar;
                    rootLayout.setSystemUiVisibility(rootLayout.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Runs after a confirmed exit press. In order of priority it shows the exit banner (clearing
     * it), the finish popup page once per instance when enabled and not dismissed today, a yes/no
     * confirm dialog when finish_popup is set, or otherwise a toast followed by finishAffinity and
     * System.exit.
     */
    private void showFinishPopup() {
        Log.d("finishpop>>", "popup");
        boolean popupEnabled = PrefsStore.getBoolean(appContext, "finish_popup", false);
        boolean appPopupEnabled = PrefsStore.getBoolean(appContext, "finish_app_popup", false);
        String notTodayRp = PrefsStore.getString(appContext, "notToday_rp", "");

        // Clearing the banner fields means the next exit attempt goes on to the later branches.
        if (!epopIdx.equals("") && !epopImg.equals("") && !epopUrl.equals("")) {
            openPopBanner(epopIdx, epopUrl, epopImg, "https://api.appmaker.example/API5.5/app_finish_popup.php");
            epopIdx = "";
            epopUrl = "";
            epopImg = "";
            epopTitle = "";
        } else {
            // notToday_rp holding today's date suppresses the popup page, the same key that
            // suppresses the exit banner in applyInitResponse.
            if (!finishPopupShown && appPopupEnabled && !notTodayRp.equals(AppUtils.today())) {
                showPopupUrl("https://api.appmaker.example/API5.5/app_finish_popup.php");
                finishPopupShown = true;
            } else if (popupEnabled) {
                updateDialog = new ConfirmDialog(appContext, getString(R.string.app_name), String.format(getString(R.string.back_finish_popup), getString(R.string.app_name)), Gravity.CENTER, getString(android.R.string.yes), getString(android.R.string.no), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                        updateDialog.dismiss();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currentTab.webView.loginPending = false;
                        updateDialog.dismiss();
                    }
                });

                updateDialog.show();
            } else {
                Toast.makeText(appContext, getString(R.string.back_finish), Toast.LENGTH_LONG).show();
                ActivityCompat.finishAffinity(this);
                System.exit(0);
            }
        }
    }

    /**
     * Opens a server page in WebviewActivity. Retarget pages tag the session source as
     * "retarget_<seconds>" and set a bars_vcode cookie for 7 days. Feed, coupon, reward and
     * feedback pages slide in from the side with a top bar, and all others slide up.
     */
    private void showPopupUrl(String url) {
        currentTab.webView.loginPending = false;

        boolean isTopbar = false;
        String ani = "up";
        if (url.contains("/API5.5/app_retarget_cart.php") || url.contains("byapps_retarget_service")) {
            String tag = "" + System.currentTimeMillis() / 1000;
            ((ByappsApplication) this.getApplication()).sourceTag = "retarget_" + tag;
            setBarsCookie("bars_vcode=" + tag, 7);
        }

        // Matching is by substring of the URL path, so query strings do not affect the choice.
        if (url.contains("/API5.5/news_feed.php") || url.contains("/API5.5/push_feed.php") || url.contains("/API5.5/app_coupon.php") || url.contains("/API5.5/reward_list.php") || url.contains("/API5.5/app_feedback.php")) {
            ani = "side";
            isTopbar = true;
        }

        Log.d("popup>>", "popup");
        Intent intent = new Intent(appContext, WebviewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.putExtra("isApi", true);
        intent.putExtra("isTopbar", isTopbar);
        intent.putExtra("url", url);
        intent.putExtra("ani", ani);
        startActivity(intent);
        overridePendingTransition(ani.equals("side") ? R.anim.slide_in_right : R.anim.slide_in_up, R.anim.scale_down);
    }

    /**
     * Opens PopBannerActivity with the banner's idx, target URL, image and stats API URL. It
     * always clears the start banner fields, even when called for the exit banner, whose fields
     * showFinishPopup clears itself.
     */
    private void openPopBanner(String idx, String url, String imgUrl, String apiUrl) {
        Intent intent = new Intent(appContext, PopBannerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.putExtra("openidx", idx);
        intent.putExtra("openurl", url);
        intent.putExtra("imgurl", imgUrl);
        intent.putExtra("apiurl", apiUrl);
        startActivity(intent);
        spopIdx = "";
        spopUrl = "";
        spopImg = "";
    }

    private void openMarketPage() {
        String packageName = PrefsStore.getString(appContext, "packagename", "");
        if (packageName.equals(""))
            packageName = appContext.getPackageName();

        if (packageName.equals("byapps"))
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://appmaker.example/market/?id=sampleshop")));
        else
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }

    /**
     * Makes sure a device id, push token and advertising id exist. A missing device id is stored;
     * an existing one only refreshes the bars_uuid cookie. The push token is requested when it is
     * missing, has the prefix checked below, or is stale, and Play services are available. The
     * advertising id is fetched in the background when missing.
     */
    private void initAppInfo() {
        Log.d("section>>", "initinfo");
        String deviceUid = PrefsStore.getString(appContext, "app_uid", "");
        String registrationId = PrefsStore.getString(appContext, "device_id", "");
        String gaId = PrefsStore.getString(appContext, "app_gaid", "");
        long regTime = PrefsStore.getLong(appContext, "reg_time", 0L);
        if (deviceUid.equals("")) {
            storeDeviceUid(false);
        } else {
            setBarsCookie("bars_uuid=" + deviceUid, 7);
        }

        // With AppConfig.refreshPushToken, a token older than 14 days (1,209,600 s after reg_time)
        // is treated as missing. Only the local copies are cleared, which forces a new token and
        // advertising id request.
        if (AppConfig.refreshPushToken && !registrationId.equals("") && regTime + (14 * 24 * 60 * 60) < System.currentTimeMillis() / 1000) {
            registrationId = "";
            gaId = "";
        }

        if ((registrationId.equals("") || registrationId.startsWith("APA9")) && checkPlayServices())
            requestPushToken();

        // Fetching the advertising id blocks, so GaidFetchTask runs it off the main thread.
        if (gaId.equals(""))
            new GaidFetchTask().execute(new String[0]);
    }

    /**
     * Requests the Firebase instance token and, on success, stores it with its time and subscribes
     * to the notice topics. The listener is registered with this activity, so it is dropped if the
     * activity stops first. Exceptions are ignored and the request is retried on the next
     * initAppInfo.
     */
    private void requestPushToken() {
        try {
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {
                    String newToken = instanceIdResult.getToken();

                    if (newToken != null && !newToken.equals("")) {
                        saveDeviceId(newToken);
                        subscribeNoticeTopics(true);
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Stores Settings.Secure.ANDROID_ID as app_uid and mirrors it into the bars_uuid cookie. With
     * isLatest it also shows any pending popup URL and sends the app log.
     */
    private void storeDeviceUid(boolean isLatest) {
        try {
            String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            PrefsStore.putString(appContext, "app_uid", android_id);
            setBarsCookie("bars_uuid=" + android_id, 7);
        } catch (Exception ignored) {
        }

        if (isLatest) {
            openPendingPopupThenReport();
        }
    }

    /**
     * Subscribing adds the general and language notice topics and their trigger variants.
     * Unsubscribing removes only the general and language topics, so the trigger topics remain.
     * Exceptions from FirebaseMessaging are ignored.
     */
    private void subscribeNoticeTopics(boolean isSub) {
        String lang = AppUtils.getLanguage(appContext);
        try {
            if (isSub) {
                FirebaseMessaging.getInstance().subscribeToTopic("appmaker-notice-sampleshop");
                FirebaseMessaging.getInstance().subscribeToTopic("appmaker-notice-sampleshop-" + lang);
                FirebaseMessaging.getInstance().subscribeToTopic("appmaker-notice-sampleshop-trigger");
                FirebaseMessaging.getInstance().subscribeToTopic("appmaker-notice-sampleshop-trigger-" + lang);
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("appmaker-notice-sampleshop");
                FirebaseMessaging.getInstance().unsubscribeFromTopic("appmaker-notice-sampleshop-" + lang);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sets a cookie for the home URL's domain, or the default home URL when none is stored. The
     * expiry is days × 86,400 seconds; for example, 7 days gives 604,800 s. flush() writes the
     * cookie store to disk.
     */
    private void setBarsCookie(String value, int days) {
        String domain = PrefsStore.getString(appContext, "homeurl", "");
        if (domain.equals(""))
            domain = AppUtils.getDefaultHomeUrl(appContext);

        domain = AppUtils.getDomain(domain);
        final String expires = AppUtils.getCookieExpiry(days * 86400);
        CookieManager.getInstance().setCookie(domain, value + "; expires=" + expires);
        CookieManager.getInstance().flush();
    }

    /**
     * Rebuilds the dynamic launcher shortcuts from appShortcut, where entries are separated by
     * "{|}" and each entry is "label{}url". Each shortcut reopens this activity with the main
     * action and an openurl extra, which onNewIntent follows. setDynamicShortcuts replaces the
     * whole set, so an empty list removes them all.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void updateDynamicShortcuts() {
        String appShortcut = PrefsStore.getString(appContext, "appShortcut", "");
        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
        Intent intent = new Intent(appContext, MainActivity.class);

        String[] shortcutEntries = appShortcut.split(Pattern.quote("{|}"));
        List<ShortcutInfo> dynamicList = new ArrayList<>();

        for (int i = 0; i < shortcutEntries.length; i++) {
            if (!shortcutEntries[i].equals("")) {
                // The -1 limit keeps empty trailing fields. An entry must still contain "{}" for
                // the second field to exist.
                String[] shortcutData = shortcutEntries[i].split(Pattern.quote("{}"), -1);
                if (!shortcutData[0].equals("") && !shortcutData[1].equals("")) {
                    int iconId = R.drawable.icon_shortcut;

                    String shortcutUrl = shortcutData[1].toLowerCase();
                    if (shortcutUrl.contains("cart") || shortcutUrl.contains("basket"))
                        iconId = R.drawable.icon_shortcut_cart;
                    else if (shortcutUrl.contains("coupon"))
                        iconId = R.drawable.icon_shortcut_coupon;
                    else if (shortcutUrl.contains("push"))
                        iconId = R.drawable.icon_shortcut_push;
                    else if (shortcutUrl.contains("news"))
                        iconId = R.drawable.icon_shortcut_news;
                    else if (shortcutUrl.contains("settings"))
                        iconId = R.drawable.icon_shortcut_settings;
                    else if (shortcutUrl.contains("delivery") || shortcutUrl.contains("ship"))
                        iconId = R.drawable.icon_shortcut_delivery;
                    else if (shortcutUrl.contains("order"))
                        iconId = R.drawable.icon_shortcut_order;
                    else if (shortcutUrl.contains("mypage") || shortcutUrl.contains("myshop"))
                        iconId = R.drawable.icon_shortcut_mypage;

                    // Shortcut ids are "appshortcut" plus the entry's position in the list, so
                    // skipped entries leave gaps in the numbering.
                    ShortcutInfo info = new ShortcutInfo.Builder(appContext, "appshortcut" + i)
                            .setIntent(intent.setAction(Intent.ACTION_MAIN).putExtra("openurl", shortcutData[1]))
                            .setShortLabel(shortcutData[0])
                            .setIcon(Icon.createWithResource(appContext, iconId))
                            .build();

                    dynamicList.add(info);
                }
            }
        }
        shortcutManager.setDynamicShortcuts(dynamicList);
    }

    /**
     * Adds a home screen shortcut to this activity. From Android O on it asks the launcher to pin
     * one when pinning is supported and does nothing otherwise. Earlier versions send the legacy
     * INSTALL_SHORTCUT broadcast with duplicates disallowed.
     */
    private void createHomeShortcut() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(appContext, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            intent.setAction(Intent.ACTION_MAIN);

            ShortcutManager mShortcutManager = this.getSystemService(ShortcutManager.class);

            if (mShortcutManager.isRequestPinShortcutSupported()) {
                ShortcutInfo info = new ShortcutInfo.Builder(appContext, getString(R.string.app_name))
                        .setIntent(intent)
                        .setShortLabel(getString(R.string.app_name))
                        .setIcon(Icon.createWithResource(appContext, R.mipmap.ic_launcher))
                        .build();

                Intent pinnedShortcutCallbackIntent = mShortcutManager.createShortcutResultIntent(info);
                // The callback PendingIntent carries the result intent built by ShortcutManager,
                // so the launcher can report when the shortcut has been pinned.
                PendingIntent successCallback = PendingIntent.getBroadcast(appContext, 0, pinnedShortcutCallbackIntent, 0);
                mShortcutManager.requestPinShortcut(info, successCallback.getIntentSender());
            }
        } else {
            String packageName = appContext.getPackageName();
            Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
            shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            shortcutIntent.setClassName(appContext, packageName + ".MainActivity");
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(appContext, R.mipmap.ic_launcher));
            intent.putExtra("duplicate", false);
            intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            sendBroadcast(intent);
        }
    }

    /**
     * Fetches the advertising id on a background thread and stores it in onPostExecute on the main
     * thread. A failure or limited ad tracking yields "", which stores nothing, so initAppInfo
     * tries again later.
     */
    private class GaidFetchTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPostExecute(String gaId) {
            if (!gaId.equals(""))
                PrefsStore.putString(appContext, "app_gaid", gaId);
        }

        @Override
        protected String doInBackground(String... strings) {
            AdvertisingIdClient.Info gaidInfo = null;
            try {
                gaidInfo = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            }
            return gaidInfo == null || gaidInfo.isLimitAdTrackingEnabled() ? "" : gaidInfo.getId();
        }
    }

    /**
     * Records a popup banner click. It tags the session source as "pop_<idx>" and POSTs the click
     * with the device and member ids to the given stats URL. The shared "cookie" session value is
     * sent with the request and replaced by the reply's Set-Cookie header.
     */
    public void sendPopBannerClick(String idx, final String stats) {
        ((ByappsApplication) getApplication()).sourceTag = "pop_" + idx;
        String lang = AppUtils.getLanguage(appContext);
        final String appUid = PrefsStore.getString(appContext, "app_uid", "");
        final String memberId = PrefsStore.getString(appContext, "byappsID", "");
        final String memberType = PrefsStore.getString(appContext, "mem_type", "");
        final String popIdx = idx;

        StringRequest stringRequest = new StringRequest(
                Request.Method.POST, stats,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("sendPopBannerStatData>>", response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {

                    }
                }
        ) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Only the Set-Cookie header as Volley exposes it is saved. This is the value
                // later sent as Cookie by every request in this class.
                String cookie = response.headers.get("Set-Cookie");
                AppUtils.saveCookie(appContext, "cookie", cookie);
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                if (!AppUtils.getCookie(appContext, "cookie").equals(""))
                    params.put("Cookie", AppUtils.getCookie(appContext, "cookie"));
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("op", "click_pop");
                params.put("app_id", "sampleshop");
                params.put("app_uid", appUid);
                params.put("app_os", "android");
                params.put("app_lang", lang);
                params.put("idx", popIdx);
                params.put("mem_id", memberId);
                params.put("mem_type", memberType);
                return params;
            }
        };

        RequestQueues.getInstance(appContext).getRequestQueue().add(stringRequest);
    }

    /**
     * POSTs a push preference change to push_state.php. On a non-empty reply, an empty op or
     * "push" resyncs the notice topics with the pushEnable value read at call time. Any other op
     * stores ps_<op>; for example, op "retarget" with state "0" stores ps_retarget false, which
     * scheduleRetargetAlarm reads. The URL-decoded reply is then shown as a toast.
     */
    public void sendPushState(final String op, final String state) {
        final String appUid = PrefsStore.getString(appContext, "app_uid", "");
        final String deviceId = PrefsStore.getString(appContext, "device_id", "");
        final String memberId = PrefsStore.getString(appContext, "byappsID", "");
        final String memberType = PrefsStore.getString(appContext, "mem_type", "1");
        final boolean pushEnabled = PrefsStore.getBoolean(appContext, "pushEnable", false);
        final String lang = AppUtils.getLanguage(appContext);

        StringRequest stringRequest = new StringRequest(
                Request.Method.POST, "https://api.appmaker.example/API5.5/push_state.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!response.equals("")) {
                            if (op.equals("") || op.equals("push"))
                                subscribeNoticeTopics(pushEnabled);
                            else
                                PrefsStore.putBoolean(appContext, "ps_" + op, state.equals("1"));

                            try {
                                String message = URLDecoder.decode(response, "utf-8");
                                showMessage(message, false);
                            } catch (UnsupportedEncodingException ignored) {
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                    }
                }
        ) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String cookie = response.headers.get("Set-Cookie");
                AppUtils.saveCookie(appContext, "cookie", cookie);
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                if (!AppUtils.getCookie(appContext, "cookie").equals(""))
                    params.put("Cookie", AppUtils.getCookie(appContext, "cookie"));
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("app_id", "sampleshop");
                params.put("app_uid", appUid);
                params.put("device_id", deviceId);
                params.put("op", op);
                params.put("push_agree", state);
                params.put("mem_id", memberId);
                params.put("mem_type", memberType);
                params.put("app_os", "android");
                params.put("app_lang", lang);
                params.put("app_ver", AppUtils.getAppVersion(appContext));
                return params;
            }
        };

        RequestQueues.getInstance(appContext).getRequestQueue().add(stringRequest);
    }

    /**
     * Shows a message either as a single ConfirmDialog or as a toast. A dialog request while a
     * message dialog is already visible falls back to a toast, so dialogs never stack.
     */
    public void showMessage(String message, boolean dialog) {
        if (dialog && (popupDialog == null || (popupDialog != null && !popupDialog.isShowing()))) {
            popupDialog = new ConfirmDialog(appContext, getString(R.string.app_name), message, "", Gravity.CENTER, getString(android.R.string.yes), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupDialog.dismiss();
                }
            });

            popupDialog.show();
        } else {
            Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Downloads a GIF splash into the app files directory as splash.gif. After a complete write it
     * records the file as newsplash and the current splash URL as savedsplash, so
     * loadSplashIfChanged does not download it again. Any failure is swallowed and leaves
     * PrefsStore unchanged, so the next init retries.
     */
    private class SplashDownloadTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... urls) {
            try {
                String PATH = getFilesDir().getAbsolutePath();
                File file = new File(PATH);

                if (!file.exists())
                    file.mkdirs();

                // createNewFile leaves an existing file in place. FileOutputStream then truncates
                // it, so a new download overwrites the previous splash.
                file = new File(PATH + "/splash.gif");

                file.createNewFile();
                String imageUrl = urls[0];
                URL url;

                url = new URL(imageUrl);

                InputStream inputStream = url.openStream();

                // the input stream is closed as well when writing fails
                try {
                    OutputStream output = new FileOutputStream(file);

                    try {
                        byte[] buffer = new byte[2048];
                        int bytesRead;

                        // read returns -1 at the end of the stream, which ends the loop. Data is
                        // copied in 2 KB chunks.
                        while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) >= 0)
                            output.write(buffer, 0, bytesRead);

                    } finally {
                        output.close();
                    }
                } catch (Throwable e) {
                    inputStream.close();
                    throw e;
                }

                try {
                    inputStream.close();
                    String oldSplash = PrefsStore.getString(appContext, "splash", "");
                    PrefsStore.putString(appContext, "newsplash", PATH + "/splash.gif");
                    PrefsStore.putString(appContext, "savedsplash", oldSplash);
                } catch (Exception ignored) {
                }

            } catch (Exception e) {
            }

            return null;
        }
    }

    /**
     * Reports whether Google Play services are usable. A problem the user could fix only produces
     * a toast with the result code; the method does not offer a repair.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(appContext);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                showMessage("Google Play is Not available(" + result + ")", false);
            }
            return false;
        }
        return true;
    }

    /**
     * Treats the device as rooted if an "su" process can be started or one of the listed files
     * exists. If so, it shows a dialog whose OK button finishes the activity.
     */
    private void checkRootAndWarn() {
        boolean isRooted = false;

        try {
            // The process is destroyed immediately. Only whether exec succeeded matters.
            Runtime.getRuntime().exec("su").destroy();
            isRooted = true;
        } catch (Exception ignored) {
        }

        if (!isRooted)
            isRooted = isRootBinaryPresent();

        if (isRooted) {
            new AlertDialog.Builder(appContext)
                    .setIcon(R.mipmap.ic_launcher)
                    .setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.rooting_check))
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            finish();
                        }
                    }).show();
        }
    }

    /**
     * Returns true as soon as one of the listed paths exists.
     */
    @SuppressLint("SdCardPath")
    private boolean isRootBinaryPresent() {
        String[] places = {"/sbin/su", "/system/su", "/system/sbin/su", "/system/xbin/su", "/data/data/com.noshufou.android.su",
                "/system/app/Superuser.apk"};

        for (String where : places) {
            File file = new File(where);
            if (file.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Downloads the splash only when the stored splash URL differs from savedsplash, the URL of
     * the last completed download.
     */
    private void loadSplashIfChanged() {
        String splashUrl = PrefsStore.getString(appContext, "splash", "");
        String savedSplash = PrefsStore.getString(appContext, "savedsplash", "");

        if (!splashUrl.equals("")) {
            if (!splashUrl.equals(savedSplash))
                loadSplashImage(splashUrl, "Splash");
        }
    }

    /**
     * A URL containing ".gif" is copied byte for byte by SplashDownloadTask so the animation is
     * kept. Any other URL is decoded by a Volley ImageRequest and saved as PNG. The type argument
     * is not used.
     */
    private void loadSplashImage(String url, final String type) {
        if (url.contains(".gif")) {
            new SplashDownloadTask().execute(url);
        } else {
            Response.Listener<Bitmap> listener = new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {
                    saveSplashBitmap(bitmap);
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                }
            };

            // Maximum width and height of 0 make Volley keep the image at full size. Errors are
            // ignored, so savedsplash stays old and the next init retries.
            ImageRequest request = new ImageRequest(url, listener, 0, 0, ImageView.ScaleType.FIT_XY, Bitmap.Config.ARGB_8888, errorListener);

            RequestQueues.getInstance(appContext).getRequestQueue().add(request);
        }
    }

    /**
     * Writes the bitmap to splash.png in the files directory, then records newsplash and
     * savedsplash the same way SplashDownloadTask does. Write failures are only logged, so the
     * download is retried on the next init.
     */
    private void saveSplashBitmap(Bitmap bitmap) {
        String PATH = getFilesDir().getAbsolutePath();
        File file = new File(PATH);

        if (!file.exists())
            file.mkdirs();

        file = new File(PATH + "/splash.png");

        try {
            file.createNewFile();
            OutputStream output = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            output.close();

            String oldSplash = PrefsStore.getString(appContext, "splash", "");
            PrefsStore.putString(appContext, "newsplash", PATH + "/splash.png");
            PrefsStore.putString(appContext, "savedsplash", oldSplash);
        } catch (FileNotFoundException e) {
            Log.d("MainE>>", "ex");
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows number on the badge view whose id is "tabBadge" plus tab; for example, tab 2 uses
     * tabBadge2. A count of 0 or less hides it. If no view exists for that tab, findViewById
     * returns null and the call throws.
     */
    public void setBadgeNumber(int tab, int number) {
        TextView textView = findViewById(getResources().getIdentifier("tabBadge" + tab, "id", getPackageName()));
        Log.d("vtcount>>", String.valueOf(number));
        if (number > 0) {
            textView.setText("" + number);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * The splash screen is started above the main activity, which keeps loading behind it.
     */
    private void openSplashActivity() {
        Intent intent = new Intent(appContext, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivity(intent);
    }

    /**
     * reg_time is stored in seconds and is what the 14-day refresh check in initAppInfo measures
     * from.
     */
    public void saveDeviceId(String deviceId) {
        long regTime = System.currentTimeMillis() / 1000;
        PrefsStore.putString(appContext, "device_id", deviceId);
        PrefsStore.putLong(appContext, "reg_time", regTime);
    }

    /**
     * POSTs device, member, push and install data to app_log.php and passes the reply to
     * applyInitResponse. This is the single path that refreshes the server configuration. It also
     * starts downloadInjectScript straight away, without waiting for the reply.
     */
    public void sendAppLog() {
        final String ver = AppUtils.getAppVersion(appContext);
        final String os = Build.VERSION.RELEASE;
        final String deviceName = Build.MODEL;
        final String lang = AppUtils.getLanguage(appContext);

        final String appUid = PrefsStore.getString(appContext, "app_uid", "");
        final String gaId = PrefsStore.getString(appContext, "app_gaid", "");
        final String auId = PrefsStore.getString(appContext, "enliple_au_id", "");
        final String registrationId = PrefsStore.getString(appContext, "device_id", "");
        final String appRefer = PrefsStore.getString(appContext, "app_refer", "");
        final String memberId = PrefsStore.getString(appContext, "byappsID", "");
        final String memberType = PrefsStore.getString(appContext, "mem_type", "1");
        final String updateBuild = PrefsStore.getString(appContext, "update", "0");
        // A user who has never saved a push setting counts as agreeing. push_agree becomes "1"
        // only if the "message" notification channel is also enabled according to AppUtils.
        boolean pushEnabled = PrefsStore.getBoolean(appContext, "pushEnable", false);
        if (!PrefsStore.contains(appContext, "pushEnable"))
            pushEnabled = true;

        final String pushAllow = (pushEnabled && AppUtils.isNotificationEnabled(appContext, "message")) ? "1" : "0";
        final long leaveTime = PrefsStore.getLong(appContext, "leaveTime", 0L);

        final String retrieveDate = PrefsStore.getString(appContext, "dau_mau", "");
        final String nowDate = AppUtils.today();
        String dau_mau = "";

        // Only the first log of a day sends a dau_mau marker. If nothing is stored, or the first
        // six characters of the stored and current AppUtils.today() values differ, it sends
        // "dau_mau"; otherwise it sends "dau". Later logs on the same day send an empty value.
        if (!retrieveDate.equals(nowDate)) {
            if (retrieveDate.equals("") || !retrieveDate.substring(0, 6).equals(nowDate.substring(0, 6)))
                dau_mau = "dau_mau";
            else
                dau_mau = "dau";

            PrefsStore.putString(appContext, "dau_mau", nowDate);
        }

        // getInstallerPackageName returns null for sideloaded installs, which is sent as an empty
        // installer.
        PackageManager pm = getPackageManager();
        final String packageName = appContext.getPackageName();
        String installerName = pm.getInstallerPackageName(packageName);
        if (installerName == null)
            installerName = "";

        String appCert = null;
        try {
            int flags = PackageManager.GET_SIGNATURES;
            PackageInfo packageInfo = pm.getPackageInfo(packageName, flags);
            Signature[] cert = packageInfo.signatures;

            // The certificate value is the SHA-1 digest of the first signing certificate,
            // Base64-encoded. Base64.DEFAULT appends a line break. On failure an empty value is
            // sent.
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] publicKey = md.digest(cert[0].toByteArray());

            appCert = Base64.encodeToString(publicKey, Base64.DEFAULT);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        if (appCert == null)
            appCert = "";

        Log.d("section>>", "StringRequest");

        final String installer = installerName;

        final String cert = appCert;
        final String dauMau = dau_mau;
        final StringRequest stringRequest = new StringRequest(
                Request.Method.POST, "https://api.appmaker.example/API5.5/app_log.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String r) {
                        Log.d("Define.APP_LOG", r);
                        applyInitResponse(r);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String cookie = response.headers.get("Set-Cookie");
                AppUtils.saveCookie(appContext, "cookie", cookie);
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                if (!AppUtils.getCookie(appContext, "cookie").equals(""))
                    params.put("Cookie", AppUtils.getCookie(appContext, "cookie"));
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("app_id", "sampleshop");
                params.put("app_uid", appUid);
                params.put("app_gaid", gaId);
                params.put("enliple_au_id", auId);
                params.put("app_os", "android");
                params.put("app_lang", lang);
                params.put("byapps_ver", "5.8");
                params.put("app_ver", ver);
                params.put("app_package", packageName);
                params.put("app_refer", appRefer);
                params.put("app_installer", installer);
                params.put("app_cert", cert);
                params.put("push_agree", pushAllow);
                params.put("device_id", registrationId);
                params.put("device_name", deviceName);
                params.put("device_ver", os);
                params.put("mem_id", memberId);
                params.put("mem_type", memberType);
                params.put("update", updateBuild);
                params.put("dau_mau", dauMau);
                params.put("leave_time", leaveTime + "");
                return params;
            }
        };

        RequestQueues.getInstance(appContext).getRequestQueue().add(stringRequest);

        // The script request is queued independently of the log request, so both run in parallel.
        downloadInjectScript();
    }

    /**
     * If the loaded page defines EC_SDE_SHOP_NUM, the script navigates to a custom-scheme URL that
     * carries the number, so the WebView's URL handling receives it.
     */
    public void sendCafe24OrderCount() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currentTab.webView.evaluateJavascript("if(typeof EC_SDE_SHOP_NUM !== 'undefined'){self.location.href='byapps://cafe24ECNUM?'+EC_SDE_SHOP_NUM;}", null);
            }
        });
    }

    /**
     * POSTs app and device info to app_script.php and stores a non-empty reply as inject_js_set.
     * After 500 ms it sets the current WebView's refreshEnabled flag on the WebView's thread. An
     * empty reply keeps the previously stored script.
     */
    private void downloadInjectScript() {
        Log.i("~~~~~", "download script start");

        final String appUid = PrefsStore.getString(appContext, "app_uid", "");
        final String lang = AppUtils.getLanguage(appContext);
        final String version = AppUtils.getAppVersion(appContext);

        final StringRequest stringRequest = new StringRequest(
                Request.Method.POST, "https://api.appmaker.example/API5.5/app_script.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String r) {
                        if (!r.equals("")) {
                            PrefsStore.putString(appContext, "inject_js_set", r);

                            // currentTab is read when the delayed task runs. If the adapter has
                            // been rebuilt meanwhile, the flag goes to the new tab's WebView.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    try {
                                        currentTab.webView.post(new Runnable() {
                                            public void run() {
                                                try {
                                                    currentTab.webView.refreshEnabled = true;
                                                } catch (Exception e) {
                                                    Log.d("intttt1>>>", e.getMessage());
                                                }
                                            }
                                        });
                                    } catch (Exception e) {
                                        Log.d("intttt2>>>", e.getMessage());
                                    }
                                }
                            }, 500);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String cookie = response.headers.get("Set-Cookie");
                AppUtils.saveCookie(appContext, "cookie", cookie);
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                if (!AppUtils.getCookie(appContext, "cookie").equals(""))
                    params.put("Cookie", AppUtils.getCookie(appContext, "cookie"));
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("app_id", "sampleshop");
                params.put("app_uid", appUid);
                params.put("app_os", "android");
                params.put("app_lang", lang);
                params.put("byapps_ver", "5.8");
                params.put("app_ver", version);
                return params;
            }
        };

        RequestQueues.getInstance(appContext).getRequestQueue().add(stringRequest);
    }

    /**
     * Opens the WebView's push-consent dialog when a tab exists; despite the name, it does not
     * reload anything.
     */
    public void reloadCurrentTab() {
        if (currentTab != null)
            currentTab.webView.showPushAgreeDialog();
    }

    /**
     * Runs the push consent checks. It seeds the ps1, ps2 and ps4 preferences, shows
     * NoticeActivity for the Korean locale until notice_confirm is set, or else asks for push
     * consent when due. It always finishes by showing any pending popup URL and sending the app
     * log.
     */
    public void checkPushSettingsFlow() {
        final String checkDate = PrefsStore.getString(appContext, "pushAgreeCheckDate", "");
        final boolean topicAgree = PrefsStore.getBoolean(appContext, "pushEnable", false);
        final int confirmCount = PrefsStore.getInt(appContext, "push_confirm", 0);
        String agreeConfirm = PrefsStore.getString(appContext, "notice_confirm", "");

        applyStatusBarColor();

        // When push is enabled and ps1 or ps2 was never stored, ps1, ps2 and ps4 are all set to
        // true.
        if (topicAgree && (!PrefsStore.contains(appContext, "ps1") || !PrefsStore.contains(appContext, "ps2"))) {
            PrefsStore.putBoolean(appContext, "ps1", true);
            PrefsStore.putBoolean(appContext, "ps2", true);
            PrefsStore.putBoolean(appContext, "ps4", true);
        }

        // Agreement requires both the stored push flag and the "message" notification channel
        // being enabled.
        boolean isAgree = topicAgree ? AppUtils.isNotificationEnabled(appContext, "message") : false;

        // For the Korean default locale without a stored notice confirmation, the notice screen is
        // shown for a result and start popups are suppressed for this instance.
        if (agreeConfirm.equals("") && Locale.getDefault().equals(Locale.KOREA)) {
            suppressResumePopup = true;
            Intent intent = new Intent(appContext, NoticeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            startActivityForResult(intent, noticeRequestCode);
        } else {
            // Without agreement, the consent dialog is shown if it was never checked, or once
            // push_confirm days have passed since pushAgreeCheckDate. For example, push_confirm 7
            // with the last check 8 days ago prompts again; push_confirm 0 prompts only when no
            // check date is stored.
            if (!isAgree)
                if (checkDate.equals("") || (confirmCount > 0 && (AppUtils.daysSince(checkDate) >= confirmCount)))
                    reloadCurrentTab();
        }

        openPendingPopupThenReport();
    }

    /**
     * Shows a pending popup URL after 1500 ms, raising suppressResumePopup so start popups do not
     * also open, then sends the app log, which leads to applyInitResponse and applyInitState.
     */
    private void openPendingPopupThenReport() {
        if (!popupUrl.equals("")) {
            suppressResumePopup = true;
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    showPopupUrl(popupUrl);
                    popupUrl = "";
                }
            }, 1500);
        }

        sendAppLog();
    }
}
