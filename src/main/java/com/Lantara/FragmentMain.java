/*
 * The no-argument constructor reads MainActivity.appContext and creates the tab's web view. It
 * wires that view to the activity's bottom menu and buttons using values from PrefsStore, then
 * starts loading at once. onCreateView only places the existing web view into a new
 * RelativeLayout, first detaching it from any earlier parent, so the same web view and its page
 * survive the view being recreated. resolveUrl chooses the first URL from the activity's intent
 * and the home page, and openUrl loads any URL with an empty referer.
 */
package com.Lantara;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

/**
 * The main screen's tab: its web view is made with the fragment, so MainActivity can use it as
 * soon as the pager holds the tab, and is laid into the tab's view (statusBar) when that is made.
 */
public class FragmentMain extends Fragment {
    public ByappsWebView webView;
    public RelativeLayout statusBar;

    public FragmentMain() {
        // The cast and the view lookups require MainActivity.appContext to already hold the
        // running MainActivity with its bottom menu and buttons inflated.
        MainActivity activity = (MainActivity) MainActivity.appContext;
        webView = new ByappsWebView(activity);
        LinearLayout bottomMenu = activity.findViewById(R.id.bottomMenu);
        webView.initWebView(PrefsStore.getString(activity, "txtencode", "utf-8"), null, 0, bottomMenu,
                PrefsStore.getString(activity, "tabstyle", ""), true, PrefsStore.getBoolean(activity, "bottom_menu_show", false),
                PrefsStore.getBoolean(activity, "bottom_menu_ani", AppConfig.bottomMenuAnimation),
                (ImageButton) activity.findViewById(R.id.prevBtn), (ImageButton) activity.findViewById(R.id.nextBtn),
                (ImageButton) activity.findViewById(R.id.homeBtn), (ImageButton) activity.findViewById(R.id.reloadBtn),
                (ImageButton) activity.findViewById(R.id.newsBtn), (ImageButton) activity.findViewById(R.id.settingBtn), null, null);
        webView.homeUrl = homePage(activity);
        // the menu the last init answer set, until this start's answer comes
        String menuSet = PrefsStore.getString(activity, "tab_menu_sets", "");
        if (!menuSet.equals(""))
            webView.applyBottomMenu(menuSet);
        openUrl(resolveUrl(""));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        statusBar = new RelativeLayout(inflater.getContext());
        // A view can have only one parent, and the old layout still holds the web view when the
        // fragment's view is recreated. Without this removal, addView would throw
        // IllegalStateException.
        if (webView.getParent() != null)
            ((ViewGroup) webView.getParent()).removeView(webView);
        statusBar.addView(webView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return statusBar;
    }

    // The URL to open: the openurl extra MainActivity was started with, else url, else the home page.
    // An app API page in that extra is taken once as MainActivity's popup screen instead.
    public String resolveUrl(String url) {
        MainActivity main = (MainActivity) MainActivity.appContext;
        String openUrl = main.getIntent().getStringExtra("openurl");
        // An openurl containing /API5.5/ is moved into popupUrl and removed from the intent, so a
        // second call no longer sees it. Example: with that extra and an empty url, popupUrl gets
        // the extra and the home page is returned. Any other non-empty openurl is left in the
        // intent, so it is returned on every call in place of url.
        if (openUrl != null && openUrl.contains("/API5.5/")) {
            main.popupUrl = openUrl;
            main.getIntent().removeExtra("openurl");
        } else if (openUrl != null && !openUrl.equals(""))
            return openUrl;
        return url.equals("") ? homePage(MainActivity.appContext) : url;
    }

    static String homePage(Context context) {
        String homeUrl = PrefsStore.getString(context, "homeurl", "");
        // An empty stored homeurl falls back to AppUtils.getDefaultHomeUrl.
        return homeUrl.equals("") ? AppUtils.getDefaultHomeUrl(context) : homeUrl;
    }

    public void openUrl(String url) {
        webView.loadUrlWithReferer(url, "");
    }
}
