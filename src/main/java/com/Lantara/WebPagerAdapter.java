/*
 * Supplies the main screen's pager with its fragments. The main fragment is always there, and a
 * web-view landing fragment sits at position 1 once setupLanding has been called. Until then the
 * count is 1, whatever page count was passed in.
 */
package com.Lantara;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * The main screen's pages: the main tab, and a landing page after it when the server's
 * app_landing is Y.
 */
public class WebPagerAdapter extends FragmentPagerAdapter {
    private final FragmentMain mainFragment = new FragmentMain();
    private Fragment landingFragment;
    private final int pages;
    // Each adapter's pages get their own ids, so a new adapter set on the pager (at every init
    // answer) shows its own fragments instead of re-attaching the old ones.
    private static long adapters = 0;
    /**
     * The first adapter gets ids 10 and 11 and the second gets 20 and 21, so ids never repeat
     * while positions stay below 10.
     */
    private final long idBase = 10 * ++adapters;

    public WebPagerAdapter(FragmentManager fm, int pages) {
        super(fm);
        this.pages = pages;
    }

    public FragmentMain getMainFragment() {
        return mainFragment;
    }

    public void setupLanding() {
        landingFragment = new LandingFragment();
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 1 falls back to the main fragment, including positions past 1
        // when pages is larger than 2.
        return position == 1 && landingFragment != null ? landingFragment : mainFragment;
    }

    @Override
    public long getItemId(int position) {
        return idBase + position;
    }

    @Override
    public int getCount() {
        return landingFragment == null ? 1 : pages;
    }

    // The landing page: the shop's home page in a plain web view.
    public static class LandingFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            WebView landing = new WebView(inflater.getContext());
            // JavaScript is enabled, and a plain WebViewClient keeps followed links loading inside
            // this view.
            landing.getSettings().setJavaScriptEnabled(true);
            landing.setWebViewClient(new WebViewClient());
            landing.loadUrl(FragmentMain.homePage(inflater.getContext()));
            return landing;
        }
    }
}
