/*
 * Shared setup for the tests: each test gets a new stub server with the app's API pointed at it,
 * plus a device id and package signature in the Robolectric environment. Helpers run the main
 * looper until Volley answers arrive. startStub must run before startApp, because startApp waits
 * for answers from the server set here.
 */
package com.Lantara;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONException;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import appstub.ApiStub;

/**
 * What the tests share: the stub server the app is pointed at, waiting for Volley's answers, and
 * starting the app as its launcher does.
 */
public class AppTestSupport {
    public static ApiStub stub;

    // A fresh stub (fresh data) for each test, with the app's API hosts sent to it. The stub
    // answers that the service has ended; a test that goes past that check sets the answer itself.
    public static ApiStub startStub(boolean serviceActive) {
        // The previous stub is stopped so only one server runs, and each test starts from the
        // stub's default data.
        if (stub != null)
            stub.stop();
        stub = ApiStub.start(0);
        try {
            if (serviceActive)
                stub.settings().put("expire", "N");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        AppConfig.apiServer = stub.url();
        ByappsApplication.appVisible = true;
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device-1");
        // an installed app is signed; sendAppLog sends the signature's digest
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("30820122")};
        return stub;
    }

    // Runs the main looper until the condition holds (answers arrive from Volley's threads).
    public static void waitFor(BooleanSupplier condition) {
        // The wait allows at most about 500 rounds with a 20 ms sleep each, roughly ten seconds,
        // before it fails.
        for (int tries = 0; !condition.getAsBoolean(); tries++) {
            if (tries > 500)
                throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One more idle runs whatever the last answer posted, so callers see its effects applied.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Starts MainActivity from the launcher, lets the splash screen it opens run out, and waits
    // until the init answer has been applied (and the inject script is stored).
    public static ActivityController<MainActivity> startApp() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // MainActivity starts SplashActivity itself. The splash is built from that recorded intent
        // so its delayed close and push settings call actually run.
        Intent splash = shadowOf(main.get()).getNextStartedActivity();
        ActivityController<SplashActivity> splashScreen = Robolectric.buildActivity(SplashActivity.class, splash).setup();
        // Five seconds of looper time covers the splash delay, which is one second by default.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        splashScreen.pause().stop().destroy();
        MainActivity activity = main.get();
        // Both stored values must be non-empty: expire comes from the init answer and
        // inject_js_set comes from the inject script.
        waitFor(() -> !PrefsStore.getString(activity, "expire", "").equals("") && !PrefsStore.getString(activity, "inject_js_set", "").equals(""));
        return main;
    }
}
