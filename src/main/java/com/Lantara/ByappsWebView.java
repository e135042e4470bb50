package com.Lantara;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The app's web view, used by the main screen (through FragmentMain) and by WebviewActivity.
 * It runs the bottom menu, popup windows that pages open, file choosing and location for pages,
 * and routes the app's own byapps:// links.
 */
public class ByappsWebView extends WebView {
    /**
     * Request codes that the host activity must pass back unchanged to handleActivityResult and
     * handlePermissionResult.
     */
    private static final int FILE_CHOOSER_REQUEST = 2001, LOCATION_REQUEST = 2002;

    public boolean busy = false, actionTabShown = false, scrolling = false, loadingFinished = false;
    public boolean popupOpen = false, loginPending = false, refreshEnabled = false, finishSettingsOnGoMain = false;
    public RelativeLayout actionTabLayout;
    public WebView popupWebView;
    public String transitionDirection = "side", homeUrl = "";

    private ProgressBar progressBar;
    private LinearLayout bottomMenu;
    /**
     * Starts empty, so the loops in applyBottomMenu do nothing before initWebView has run.
     */
    private ImageButton[] menuButtons = new ImageButton[0];
    /**
     * Maps a button kind to its URL; applyBottomMenu fills it and onMenuButton reads it.
     */
    private final Map<String, String> menuUrls = new HashMap<>();
    private boolean isBottom;
    private ConfirmDialog agreeDialog;
    private ValueCallback<Uri[]> fileCallback;
    private String locationOrigin;
    private GeolocationPermissions.Callback locationCallback;

    public ByappsWebView(Context context) {
        super(context);
    }

    public ByappsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initWebView(String encoding, ProgressBar progress, int topBarHeight, LinearLayout bottomMenu, String tabStyle,
                            boolean showBottom, boolean isBottom, boolean bottomAnimation,
                            ImageButton prevBtn, ImageButton nextBtn, ImageButton homeBtn, ImageButton reloadBtn,
                            ImageButton newsBtn, ImageButton settingBtn, Button closeTodayBtn, Button closePopBtn) {
        // Must be called before the other methods, which read progressBar, bottomMenu and
        // menuButtons. The button order (prev, next, home, reload, news, setting) is the index
        // that tab_menu_set entries are matched against.
        this.progressBar = progress;
        this.bottomMenu = bottomMenu;
        this.isBottom = isBottom;
        this.menuButtons = new ImageButton[]{prevBtn, nextBtn, homeBtn, reloadBtn, newsBtn, settingBtn};

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDefaultTextEncodingName(encoding);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Appends " byapps" to the default user agent, so every request carries that token.
        settings.setUserAgentString(settings.getUserAgentString() + " byapps");

        setWebViewClient(new ByappsClient());
        setWebChromeClient(new ByappsChromeClient());

        actionTabLayout = new RelativeLayout(getContext());
        actionTabLayout.setVisibility(View.GONE);
        // The action tab is a child of the web view, placed with an x/y layout at 0,0 and 50dp
        // tall. updateKeyboardOffset moves it later.
        addView(actionTabLayout, new LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.dpToPx(getContext(), 50), 0, 0));

        if (bottomMenu != null) {
            bottomMenu.setVisibility(this.isBottom ? View.VISIBLE : View.GONE);
            for (ImageButton button : menuButtons) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener reads the button's tag, so a button with no tag does
                        // nothing until applyBottomMenu sets one.
                        onMenuButton((String) v.getTag());
                    }
                });
            }
        }

        if (closeTodayBtn != null) {
            closeTodayBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The finish-popup page stores today's date under "notToday_rp", and every
                    // other page stores it under "notToday".
                    PrefsStore.putString(getContext(), homeUrl.contains("/API5.5/app_finish_popup.php") ? "notToday_rp" : "notToday", AppUtils.today());
                    closeScreen();
                }
            });
        }
        if (closePopBtn != null) {
            closePopBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On the finish popup, closing ends the whole task; elsewhere only this screen
                    // closes.
                    if (homeUrl.contains("/API5.5/app_finish_popup.php"))
                        ActivityCompat.finishAffinity((Activity) getContext());
                    else
                        closeScreen();
                }
            });
        }
    }

    private void closeScreen() {
        Activity activity = (Activity) getContext();
        activity.finish();
        // The exit animation matches the entry: "up" slides out downward, anything else slides out
        // to the right, while the screen underneath scales up.
        activity.overridePendingTransition(R.anim.scale_up, transitionDirection.equals("up") ? R.anim.slide_out_down : R.anim.slide_out_right);
    }

    // What a bottom menu button does, by its tag: the kinds of tab_menu_set and WebviewActivity's own.
    private void onMenuButton(String kind) {
        if (kind == null)
            return;
        String url = menuUrls.containsKey(kind) ? menuUrls.get(kind) : "";
        // If prev or next can't move, the check falls through to the last branch, which loads that
        // kind's URL when one is set.
        if (kind.equals("prev") && canGoBack()) {
            goBack();
        } else if (kind.equals("next") && canGoForward()) {
            goForward();
        } else if (kind.equals("home")) {
            // A home entry with no URL goes to homeUrl.
            loadUrlWithReferer(url.equals("") ? homeUrl : url, "");
        } else if (kind.equals("reload")) {
            reload();
        } else if (kind.equals("news")) {
            Intent intent = new Intent(getContext(), WebviewActivity.class);
            intent.putExtra("isApi", true);
            intent.putExtra("isTopbar", true);
            intent.putExtra("url", "https://api.appmaker.example/API5.5/news_feed.php");
            intent.putExtra("ani", "side");
            getContext().startActivity(intent);
        } else if (kind.equals("settings")) {
            openSettings();
        } else if (kind.equals("close")) {
            closeScreen();
        } else if (!url.equals("")) {
            loadUrlWithReferer(url, "");
        }
    }

    // tab_menu_set: entries "kind{}url" split by "{|}", one per bottom menu button in order;
    // buttons without an entry are hidden.
    public void applyBottomMenu(String set) {
        if (bottomMenu == null)
            return;
        String[] entries = set.split(Pattern.quote("{|}"));
        menuUrls.clear();
        for (int i = 0; i < menuButtons.length; i++) {
            // The parent of each button is the tab that gets shown or hidden.
            View tab = (View) menuButtons[i].getParent();
            if (i < entries.length && !entries[i].equals("")) {
                // The -1 limit keeps an empty trailing URL, so "home{}" still stores "" and home
                // then falls back to homeUrl.
                String[] fields = entries[i].split(Pattern.quote("{}"), -1);
                menuButtons[i].setTag(fields[0]);
                int face = getResources().getIdentifier("btn_" + fields[0], "drawable", getContext().getPackageName());
                // getIdentifier returns 0 when there is no drawable named btn_<kind>, and then the
                // button keeps its current face.
                if (face != 0)
                    menuButtons[i].setBackgroundResource(face);
                if (fields.length > 1)
                    menuUrls.put(fields[0], fields[1]);
                tab.setVisibility(View.VISIBLE);
            } else {
                tab.setVisibility(View.GONE);
            }
        }
        // The "bottom_menu_show" preference, true by default, decides whether the menu is shown
        // after it is rebuilt.
        isBottom = PrefsStore.getBoolean(getContext(), "bottom_menu_show", true);
        bottomMenu.setVisibility(isBottom ? View.VISIBLE : View.GONE);
        updateTabMenu(false);
    }

    // Puts the news, message and coupon counts on the tabs of those kinds.
    public void updateTabMenu(boolean init) {
        // Runs only while MainActivity.appContext is a MainActivity, since the badges are drawn
        // there.
        if (!(MainActivity.appContext instanceof MainActivity))
            return;
        String[] entries = PrefsStore.getString(getContext(), "tab_menu_sets", "").split(Pattern.quote("{|}"));
        // Looks at no more than the first five entries. Badge positions are 1-based, so entry 0 is
        // badge 1.
        for (int i = 0; i < entries.length && i < 5; i++) {
            String kind = entries[i].split(Pattern.quote("{}"))[0];
            int count = -1;
            if (kind.equals("news"))
                count = PrefsStore.getInt(getContext(), "badge_news", 0);
            else if (kind.equals("push"))
                count = PrefsStore.getInt(getContext(), "badge_push", 0);
            else if (kind.equals("coupon"))
                count = PrefsStore.getInt(getContext(), "badge_coupon", 0);
            // Kinds other than news, push and coupon keep the count at -1 and get no badge.
            if (count >= 0)
                ((MainActivity) MainActivity.appContext).setBadgeNumber(i + 1, count);
        }
        // When init is true, the menu's visibility is also set again from isBottom.
        if (init && bottomMenu != null)
            bottomMenu.setVisibility(isBottom ? View.VISIBLE : View.GONE);
    }

    public void loadUrlWithReferer(String url, String referer) {
        if (url.startsWith("byapps://")) {
            routeAppLink(url);
            return;
        }
        Map<String, String> headers = new HashMap<>();
        // With an empty referer, no Referer header is sent.
        if (!referer.equals(""))
            headers.put("Referer", referer);
        loadUrl(url, headers);
    }

    public void evaluateScript(final String script) {
        // Posting to the view's queue runs evaluateJavascript on the UI thread, so this method can
        // be called from any thread.
        post(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(script, null);
            }
        });
    }

    // Deletes the app's cache files, then runs callback (if any).
    public void clearCacheFiles(Runnable callback) {
        // Works synchronously, so the callback runs on the calling thread after the files are
        // gone.
        deleteFiles(getContext().getCacheDir());
        if (callback != null)
            callback.run();
    }

    private static void deleteFiles(File dir) {
        File[] files = dir.listFiles();
        // listFiles gives null for something that isn't a readable directory, which ends that
        // branch.
        if (files == null)
            return;
        for (File file : files) {
            // A directory is emptied first, because File.delete doesn't remove a directory that
            // still has files in it.
            if (file.isDirectory())
                deleteFiles(file);
            file.delete();
        }
    }

    // Keeps the action tab just above the bottom menu (or the screen's bottom).
    public void updateKeyboardOffset() {
        if (actionTabLayout == null)
            return;
        int menuHeight = bottomMenu != null && bottomMenu.getVisibility() == View.VISIBLE ? bottomMenu.getHeight() : 0;
        // The tab scrolls with the page, so scrollY is added to pin it on screen. With scrollY
        // 1200, height 1800, tab 150 and menu 168, y is 2682.
        actionTabLayout.setY(getScrollY() + getHeight() - actionTabLayout.getHeight() - menuHeight);
    }

    public void showActionTab(String state) {
        // Sets the flag, shows the tab and moves it into place; the state argument is not read
        // here.
        actionTabShown = true;
        actionTabLayout.setVisibility(View.VISIBLE);
        updateKeyboardOffset();
    }

    public void openSettings() {
        getContext().startActivity(new Intent(getContext(), SettingsActivity.class));
        ((Activity) getContext()).overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
    }

    // Asks for push agreement; the answer and its date are kept and sent to the server.
    public void showPushAgreeDialog() {
        final Context context = getContext();
        // Any earlier dialog is closed first, so only one is ever open.
        dismissDialog();
        agreeDialog = new ConfirmDialog(context, context.getString(R.string.app_name), context.getString(R.string.push_agree), Gravity.CENTER,
                context.getString(android.R.string.yes), context.getString(android.R.string.no), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answerPushAgree(true);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answerPushAgree(false);
            }
        });
        agreeDialog.show();
    }

    private void answerPushAgree(boolean agree) {
        // The dialog closes before the answer is saved.
        agreeDialog.dismiss();
        savePushAgreement(getContext(), agree);
    }

    // The user's push answer (here or in NoticeActivity): kept with its date and sent to the server.
    static void savePushAgreement(Context context, boolean agree) {
        // The caller must run while MainActivity.appContext holds a MainActivity, because the
        // state is sent through it.
        PrefsStore.putBoolean(context, "pushEnable", agree);
        PrefsStore.putString(context, "pushAgreeCheckDate", AppUtils.today());
        ((MainActivity) MainActivity.appContext).sendPushState("push", agree ? "1" : "0");
    }

    public void dismissDialog() {
        if (agreeDialog != null && agreeDialog.isShowing())
            agreeDialog.dismiss();
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_CHOOSER_REQUEST && fileCallback != null) {
            // parseResult gives null when the user cancels. The callback is cleared afterwards, so
            // the next chooser starts fresh.
            fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            fileCallback = null;
        }
    }

    public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == LOCATION_REQUEST && locationCallback != null) {
            // Access is granted only if the first result is granted. retain is false, so the page
            // asks again on its next request.
            locationCallback.invoke(locationOrigin, grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED, false);
            locationCallback = null;
        }
    }

    // The app's own links; those not handled here go to the screen that holds this view.
    private void routeAppLink(String url) {
        Context context = getContext();
        Uri uri = Uri.parse(url);
        if (url.startsWith("byapps://cafe24ECNUM?")) {
            // Stores everything after the '?' of the link, unparsed.
            PrefsStore.putString(context, "mem_type", url.substring(url.indexOf('?') + 1));
        } else if (url.startsWith("byapps://appPointList")) {
            Intent intent = new Intent(context, WebviewActivity.class);
            intent.putExtra("isApi", true);
            intent.putExtra("isTopbar", true);
            intent.putExtra("title", context.getString(R.string.app_point_title));
            intent.putExtra("url", "https://api.appmaker.example/API5.5/reward_list.php");
            intent.putExtra("ani", "side");
            context.startActivity(intent);
        } else if (url.startsWith("byapps://roulette")) {
            Intent intent = new Intent(context, RouletteActivity.class);
            intent.putExtra("idx", AppUtils.getQueryParam(url, "idx"));
            intent.putExtra("code", AppUtils.getQueryParam(url, "code"));
            context.startActivity(intent);
        } else if (url.startsWith("byapps://login")) {
            // The page that asked is where the login returns; the link's query (byappsBtn...)
            // rides along on it.
            String page = getUrl() == null ? "" : getUrl();
            LoginActivity.returnUrl = uri.getEncodedQuery() == null ? page : page + (page.contains("?") ? "&" : "?") + uri.getEncodedQuery();
            loginPending = true;
            Intent intent = new Intent(context, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            // Tells LoginActivity whether it was opened from a WebviewActivity rather than from
            // the main screen.
            intent.putExtra("fromPopview", context instanceof WebviewActivity);
            context.startActivity(intent);
        } else if (context instanceof WebviewActivity) {
            ((WebviewActivity) context).handleUrl(url);
        } else {
            ((MainActivity) MainActivity.appContext).handleByappsUrl(url);
        }
    }

    private class ByappsClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Popups use this same client, so links inside them are routed the same way.
            if (url.startsWith("byapps://")) {
                routeAppLink(url);
                return true;
            }
            if (url.startsWith("tel:") || url.startsWith("mailto:") || url.startsWith("market:") || url.startsWith("intent:")) {
                try {
                    // intent: links are parsed as full intents, and the other schemes open as
                    // ACTION_VIEW.
                    getContext().startActivity(url.startsWith("intent:") ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME) : new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    // no app takes this link
                }
                // Returns true even when no app took the link, so the WebView never tries to load
                // the scheme itself.
                return true;
            }
            // false lets the WebView load ordinary web links on its own.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Every page start resets loadingFinished and shows the progress bar again.
            loadingFinished = false;
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            loadingFinished = true;
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
            // After each page finishes, the stored inject_js_set script, if any, runs on this
            // view.
            String script = PrefsStore.getString(getContext(), "inject_js_set", "");
            if (!script.equals(""))
                evaluateScript(script);
        }
    }

    private class ByappsChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (progressBar != null)
                progressBar.setProgress(newProgress);
        }

        // window.open: the new window is laid over this view until the page closes it.
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // The popup gets JavaScript and both of this view's clients, and it covers this view
            // completely.
            popupWebView = new WebView(getContext());
            popupWebView.getSettings().setJavaScriptEnabled(true);
            popupWebView.setWebViewClient(new ByappsClient());
            popupWebView.setWebChromeClient(this);
            addView(popupWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            popupOpen = true;
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(popupWebView);
            // The new view must be set on the transport before the message is sent, and returning
            // true tells WebView the window was created.
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            // Removes the popup view and clears popupOpen and popupWebView.
            removeView(window);
            popupOpen = false;
            popupWebView = null;
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
            // A chooser still pending is answered with null first, so every callback WebView hands
            // over is answered exactly once.
            if (fileCallback != null)
                fileCallback.onReceiveValue(null);
            fileCallback = callback;
            try {
                ((Activity) getContext()).startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST);
            } catch (ActivityNotFoundException e) {
                fileCallback = null;
                // Returning false with the callback cleared means no chooser is shown and the page
                // gets no answer.
                return false;
            }
            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // When the permission is already held, access is granted at once and not
                // remembered.
                callback.invoke(origin, true, false);
            } else {
                locationOrigin = origin;
                locationCallback = callback;
                // The origin and callback are kept until handlePermissionResult receives the
                // system's answer.
                ActivityCompat.requestPermissions((Activity) getContext(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST);
            }
        }
    }
}
