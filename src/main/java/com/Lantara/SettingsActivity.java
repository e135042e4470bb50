/*
 * onCreate stores this activity in the static appContext, which the listeners use, and then binds
 * each switch and row. Push switches report through sendPushState on MainActivity.appContext, the
 * lock switch starts or stops LockScreenService, and page rows open WebviewActivity on an API
 * page. Changes the main screen must act on are not applied here. They are left in
 * MainActivity.pendingLoadUrl, as "reload" or a URL, for MainActivity to pick up. The static
 * pendingUrl and loginChanged values hand work back to this screen, and onResume consumes them.
 */
package com.Lantara;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.regex.Pattern;

/**
 * The settings screen: the push, retarget, reminder and etiquette switches (sent to the server),
 * the lock screen switch, login/logout, and rows that open the news, messages, coupon and point
 * pages.
 */
public class SettingsActivity extends AppCompatActivity {
    /**
     * Set in onCreate; the listeners here use it as this screen's context.
     */
    public static Context appContext;
    /**
     * onResume passes a non-empty value to MainActivity.pendingLoadUrl and closes this screen; an
     * empty value means there is nothing to do.
     */
    public static String pendingUrl = "";
    /**
     * When true, onResume redraws the login row and asks the main screen to reload, clearing the
     * flag first.
     */
    public static boolean loginChanged = false;

    /**
     * The keys that logout removes; a login value stored under any other key survives logout.
     */
    private static final String[] LOGIN_PREFS = {"byappsID", "shop_key", "shop_host", "shop_client_id", "shop_login_exe",
            "shop_logout_url", "shop_login_param", "shop_login_cookie", "shop_token", "shop_login_key"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        appContext = this;

        findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        bindPushSwitch(R.id.pushSwitch, "push");
        bindPushSwitch(R.id.retargetSwitch, "retarget");
        bindPushSwitch(R.id.reminderSwitch, "reminder");
        bindPushSwitch(R.id.etiquetteSwitch, "etiquette");

        Switch lockSwitch = findViewById(R.id.lockSwitch);
        // Unless lockScreen is on, the switch is never made visible and gets no listener.
        if (PrefsStore.getBoolean(this, "lockScreen", false)) {
            lockSwitch.setVisibility(View.VISIBLE);
            lockSwitch.setChecked(PrefsStore.getBoolean(this, "lockEnable", false));
            lockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    PrefsStore.putBoolean(appContext, "lockEnable", checked);
                    Intent service = new Intent(appContext, LockScreenService.class);
                    // Turning the switch off stops LockScreenService. Turning it on uses
                    // startForegroundService on Android O and later, as background starts require
                    // there.
                    if (!checked)
                        stopService(service);
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        startForegroundService(service);
                    else
                        startService(service);
                }
            });
        }

        bindPageRow(R.id.newsRow, "https://api.appmaker.example/API5.5/news_feed.php", menuTitle("news", getString(R.string.settings_menu_news)));
        bindPageRow(R.id.messageRow, "https://api.appmaker.example/API5.5/push_feed.php", menuTitle("pms", getString(R.string.settings_menu_message)));
        bindPageRow(R.id.couponRow, "https://api.appmaker.example/API5.5/app_coupon.php", menuTitle("coupon", getString(R.string.settings_menu_coupon)));
        bindPageRow(R.id.pointRow, "https://api.appmaker.example/API5.5/reward_list.php", getString(R.string.app_point_title));

        findViewById(R.id.loginRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty byappsID means logged out, so the row opens LoginActivity with
                // returnUrl cleared. When logged in, the same row logs out.
                if (PrefsStore.getString(appContext, "byappsID", "").equals("")) {
                    LoginActivity.returnUrl = "";
                    Intent intent = new Intent(appContext, LoginActivity.class);
                    intent.putExtra("fromSettings", true);
                    startActivity(intent);
                } else {
                    logout();
                }
            }
        });
        showLogin();
    }

    // push keeps its state in pushEnable (read by sendPushState), the others in ps_<op>, which
    // sendPushState stores when the server has answered.
    private void bindPushSwitch(int id, final String op) {
        final boolean isPush = op.equals("push");
        Switch pushSwitch = findViewById(id);
        // When nothing is stored, push starts off and retarget, reminder and etiquette start on,
        // because the default is !isPush.
        pushSwitch.setChecked(PrefsStore.getBoolean(this, isPush ? "pushEnable" : "ps_" + op, !isPush));
        pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Only push is stored before sending. For the other switches, the shown state can
                // differ from ps_<op> until sendPushState stores it.
                if (isPush)
                    PrefsStore.putBoolean(appContext, "pushEnable", checked);
                ((MainActivity) MainActivity.appContext).sendPushState(op, checked ? "1" : "0");
            }
        });
    }

    private void bindPageRow(int id, final String url, final String title) {
        TextView row = findViewById(id);
        row.setText(title);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(appContext, WebviewActivity.class);
                intent.putExtra("isApi", true);
                intent.putExtra("isTopbar", true);
                intent.putExtra("fromSettings", true);
                intent.putExtra("title", title);
                intent.putExtra("url", url);
                intent.putExtra("ani", "side");
                startActivity(intent);
                // The page slides in from the right while this screen scales down, the reverse of
                // close's animation pair.
                overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
            }
        });
    }

    // settings_menu holds "key{}title" entries split by "{|}" (as WebviewActivity.getMenuTitle reads it).
    private String menuTitle(String key, String defaultTitle) {
        String menu = PrefsStore.getString(this, "settings_menu", "");
        // Pattern.quote is needed because { and | are special characters in split's regex.
        // Example: "news{}Feed{|}pms{}Inbox" gives Feed for news. An absent key, or a key with an
        // empty title, keeps defaultTitle.
        for (String entry : menu.split(Pattern.quote("{|}"))) {
            String[] data = entry.split(Pattern.quote("{}"));
            if (data.length > 1 && data[0].equals(key) && !data[1].equals(""))
                return data[1];
        }
        return defaultTitle;
    }

    private void showLogin() {
        // The row shows the stored id and offers logout when one is present, or login when it is
        // empty.
        String id = PrefsStore.getString(this, "byappsID", "");
        ((TextView) findViewById(R.id.loginId)).setText(id);
        ((TextView) findViewById(R.id.loginText)).setText(id.equals("") ? R.string.login : R.string.logout);
    }

    // Forgets the stored login; the main screen then opens the shop's logout page (which ends its
    // web session), or reloads when there is none.
    private void logout() {
        // The logout URL is read before the login keys are removed, because it is itself one of
        // them.
        String logoutUrl = PrefsStore.getString(this, "shop_logout_url", "");
        for (String key : LOGIN_PREFS)
            PrefsStore.remove(this, key);
        // "reload" is a marker value rather than a URL.
        MainActivity.pendingLoadUrl = logoutUrl.equals("") ? "reload" : logoutUrl;
        showLogin();
    }

    private void close() {
        finish();
        overridePendingTransition(R.anim.scale_up, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {
        close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (loginChanged) {
            // The flag is cleared before acting, so a later resume does not trigger another
            // reload.
            loginChanged = false;
            showLogin();
            MainActivity.pendingLoadUrl = "reload";
        }
        // A login screen custom button opened from here: the main screen opens its URL.
        if (!pendingUrl.equals("")) {
            MainActivity.pendingLoadUrl = pendingUrl;
            // The URL is cleared before close so it is handed over only once.
            pendingUrl = "";
            close();
        }
    }
}
