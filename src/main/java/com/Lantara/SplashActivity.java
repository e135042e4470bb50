/*
 * Shows a saved splash image, or the layout's own image when the stored path is empty, for a
 * stored number of seconds. It then closes itself and hands control back to the main screen's push
 * settings check.
 */
package com.Lantara;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shown over the main screen at start: the splash image saved from the server (newsplash), or
 * the app icon before one is saved, for splash_showtime seconds; then the main screen goes on
 * with its push settings flow.
 */
public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        ImageView splashImage = findViewById(R.id.splashImage);
        String splash = PrefsStore.getString(this, "newsplash", "");
        if (!splash.equals("")) {
            splashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            splashImage.setImageBitmap(BitmapFactory.decodeFile(splash));
        }

        // The delay is splash_showtime seconds, or 1 when nothing is stored, so a stored 3 gives
        // 3000 ms.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                finish();
                overridePendingTransition(R.anim.noani, R.anim.fade_out);
                ((MainActivity) MainActivity.appContext).checkPushSettingsFlow();
            }
        }, PrefsStore.getInt(this, "splash_showtime", 1) * 1000L);
    }

    /**
     * Back does nothing, so the splash stays until its timer ends.
     */
    @Override
    public void onBackPressed() {
    }
}
