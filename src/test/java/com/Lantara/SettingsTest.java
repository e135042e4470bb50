/*
 * Exercises SettingsActivity as the main screen opens it: the push and retarget switches reporting
 * to the stub, the lock-screen switch starting and stopping LockScreenService, the login row's
 * login and logout, the login screen's custom button, and row titles taken from the settings_menu
 * pref. Static fields on SettingsActivity and MainActivity carry results from one activity to the
 * next, and each one is consumed in onResume. setUp clears these fields so one test's leftovers
 * cannot satisfy another test's asserts. Activities are built by hand from captured intents, and
 * pause().resume() stands in for returning to a screen.
 */
package com.Lantara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    private MainActivity main;

    @Before
    public void setUp() {
        AppTestSupport.startStub(true);
        app = RuntimeEnvironment.getApplication();
        main = AppTestSupport.startApp().get();
        // These static handoff fields live as long as the JVM, not the activity.
        SettingsActivity.loginChanged = false;
        SettingsActivity.pendingUrl = "";
        MainActivity.pendingLoadUrl = "";
    }

    // Opens settings as the main tab's byapps://showSettings link does.
    private ActivityController<SettingsActivity> openSettings() {
        // handleByappsUrl is the main screen's entry point for byapps links. The intent it starts
        // is captured rather than launched.
        main.handleByappsUrl("byapps://showSettings");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    private void click(View v) {
        v.performClick();
        // Lets the work the click posted to the main looper run before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void switchesSendPushStateAndKeepIt() {
        SettingsActivity s = openSettings().get();
        // app_uid is the key the stub stores push state under.
        String uid = PrefsStore.getString(app, "app_uid", "");
        Switch push = s.findViewById(R.id.pushSwitch);
        Switch retarget = s.findViewById(R.id.retargetSwitch);
        // A fresh install starts with push off and retarget on.
        assertFalse(push.isChecked());
        assertTrue(retarget.isChecked());

        click(push);
        // The state reaches the stub asynchronously, so the test waits for the stub to hold "1"
        // before checking the pref.
        AppTestSupport.waitFor(() -> "1".equals(AppTestSupport.stub.pushState(uid, "push")));
        assertTrue(PrefsStore.getBoolean(app, "pushEnable", false));
        AppTestSupport.waitFor(() -> "Push notifications: on".equals(ShadowToast.getTextOfLatestToast()));

        click(retarget);
        // Passing true as the default means a missing key cannot satisfy the wait. Only a saved
        // false does.
        AppTestSupport.waitFor(() -> !PrefsStore.getBoolean(app, "ps_retarget", true));
        assertEquals("0", AppTestSupport.stub.pushState(uid, "retarget"));
        // A newly opened settings screen reads the switch from the saved pref, so the off state
        // persists across screens.
        assertFalse(((Switch) openSettings().get().findViewById(R.id.retargetSwitch)).isChecked());
    }

    @Test
    public void lockSwitchStartsAndStopsServiceWhenAllowed() {
        Switch lock = openSettings().get().findViewById(R.id.lockSwitch);
        // The switch is visible while the lockScreen flag allows it. Setting that flag to false
        // hides it.
        assertEquals(View.VISIBLE, lock.getVisibility());
        click(lock);
        assertTrue(PrefsStore.getBoolean(app, "lockEnable", false));
        // Turning the switch on saves lockEnable and starts the service. Turning it off saves
        // false and stops the service.
        assertEquals(LockScreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        click(lock);
        assertFalse(PrefsStore.getBoolean(app, "lockEnable", true));
        assertEquals(LockScreenService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        PrefsStore.putBoolean(app, "lockScreen", false);
        assertEquals(View.GONE, openSettings().get().findViewById(R.id.lockSwitch).getVisibility());
    }

    @Test
    public void loginFromSettingsThenLogout() {
        ActivityController<SettingsActivity> settings = openSettings();
        SettingsActivity s = settings.get();
        assertEquals("Login", ((TextView) s.findViewById(R.id.loginText)).getText().toString());
        click(s.findViewById(R.id.loginRow));
        Intent intent = shadowOf(s).getNextStartedActivity();
        // The fromSettings extra tells the login screen who opened it.
        assertTrue(intent.getBooleanExtra("fromSettings", false));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.user_id)).setText("kim");
        ((EditText) login.findViewById(R.id.user_pwd)).setText("pass1234");
        click(login.findViewById(R.id.sendBtn));
        // A successful login sets the static loginChanged flag, which the test waits on.
        AppTestSupport.waitFor(() -> SettingsActivity.loginChanged);
        // Cleared so the check below sees only what the resume writes.
        MainActivity.pendingLoadUrl = "";
        // On resume, settings consumes loginChanged: it resets the flag, asks the main screen to
        // reload and refreshes the login row.
        settings.pause().resume();
        assertFalse(SettingsActivity.loginChanged);
        assertEquals("reload", MainActivity.pendingLoadUrl);
        assertEquals("kim", ((TextView) s.findViewById(R.id.loginId)).getText().toString());
        assertEquals("Logout", ((TextView) s.findViewById(R.id.loginText)).getText().toString());

        // The same row logs out when a member is stored. It clears the member id, removes shop_key
        // and queues the shop's logout page for the main screen.
        click(s.findViewById(R.id.loginRow));
        assertEquals("", PrefsStore.getString(app, "byappsID", ""));
        assertFalse(PrefsStore.contains(app, "shop_key"));
        assertEquals("https://shop.example/member/logout.html", MainActivity.pendingLoadUrl);
        assertEquals("Login", ((TextView) s.findViewById(R.id.loginText)).getText().toString());
    }

    @Test
    public void loginCustomButtonOpensItsPageOnMainScreen() {
        ActivityController<SettingsActivity> settings = openSettings();
        click(settings.get().findViewById(R.id.loginRow));
        Intent intent = shadowOf(settings.get()).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        click(login.findViewById(R.id.customBtn));
        // The custom button's page reaches the main screen through pendingLoadUrl. Settings clears
        // its own pendingUrl and finishes so the main screen shows that page.
        settings.pause().resume();
        assertEquals("https://shop.example/member/join.html", MainActivity.pendingLoadUrl);
        assertEquals("", SettingsActivity.pendingUrl);
        assertTrue(settings.get().isFinishing());
    }

    @Test
    public void rowOpensPageTitledBySettingsMenu() {
        // Entries are separated by "{|}", and each entry pairs a key with a title using "{}". Rows
        // not named there keep their string-resource labels.
        PrefsStore.putString(app, "settings_menu", "news{}Store news{|}coupon{}My coupons");
        SettingsActivity s = openSettings().get();
        assertEquals("Store news", ((TextView) s.findViewById(R.id.newsRow)).getText().toString());
        assertEquals(app.getString(R.string.settings_menu_message), ((TextView) s.findViewById(R.id.messageRow)).getText().toString());
        assertEquals(app.getString(R.string.app_point_title), ((TextView) s.findViewById(R.id.pointRow)).getText().toString());

        click(s.findViewById(R.id.couponRow));
        Intent intent = shadowOf(s).getNextStartedActivity();
        // The coupon row opens the API page flagged as fromSettings and isApi, and the page takes
        // its title from the same menu entry.
        assertEquals("https://api.appmaker.example/API5.5/app_coupon.php", intent.getStringExtra("url"));
        assertTrue(intent.getBooleanExtra("fromSettings", false) && intent.getBooleanExtra("isApi", false));
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        assertEquals("My coupons", ((TextView) page.findViewById(R.id.topBartitle)).getText().toString());
    }
}
