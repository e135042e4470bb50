/*
 * Prints what the launched app shows instead of asserting: the URL the main tab loaded, the status
 * bar color, the visible bottom menu tabs, any open dialog's message and the last toast. The stub
 * is started with its service answer left as ended, so the output shows the app's reaction to that
 * answer.
 */
package com.Lantara;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (see README): starts the stub server, launches MainActivity as the launcher
 * does under Robolectric and prints what the screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() {
        AppTestSupport.startStub(false);
        System.out.println("stub server: " + AppTestSupport.stub.url());
        MainActivity activity = AppTestSupport.startApp().get();
        FragmentMain tab = ((WebPagerAdapter) activity.viewPager.getAdapter()).getMainFragment();
        System.out.println("main web view loaded: " + shadowOf(tab.webView).getLastLoadedUrl());
        System.out.println("status bar colour: #" + Integer.toHexString(activity.getWindow().getStatusBarColor()));
        ViewGroup menu = activity.findViewById(R.id.bottomMenu);
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < menu.getChildCount(); i++) {
            ViewGroup tabView = (ViewGroup) menu.getChildAt(i);
            // Only visible tabs are listed, each by the tag on its first child.
            if (tabView.getVisibility() == View.VISIBLE)
                tabs.append(" [").append(tabView.getChildAt(0).getTag()).append("]");
        }
        System.out.println("bottom menu:" + (menu.getVisibility() == View.VISIBLE ? tabs : " hidden"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            TextView msg = dialog.findViewById(R.id.dialog_msg);
            // A dialog using the app's own layout has dialog_msg, and a standard alert uses
            // android.R.id.message. A dialog with neither is printed by its title.
            if (msg == null)
                msg = dialog.findViewById(android.R.id.message);
            System.out.println("dialog: " + (msg != null ? msg.getText() : shadowOf(dialog).getTitle()));
        }
        if (ShadowToast.getLatestToast() != null)
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        AppTestSupport.stub.stop();
    }
}
