/*
 * Reads openidx, openurl, apiurl and imgurl from the starting intent and binds three buttons that
 * all end in close. The image tap reports the click and opens the URL through
 * MainActivity.appContext, so a running MainActivity is needed. The not-today button writes
 * today's date under a key chosen by which API served the banner.
 */
package com.Lantara;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.toolbox.NetworkImageView;

/**
 * The server's banner popup (start and end banners): tapping the image counts the click and
 * opens its URL on the main screen; "not today" hides the banner until tomorrow.
 */
public class PopBannerActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popbanner);

        final String idx = getIntent().getStringExtra("openidx");
        final String openUrl = getIntent().getStringExtra("openurl");
        final String apiUrl = getIntent().getStringExtra("apiurl");

        NetworkImageView bannerImg = findViewById(R.id.bannerImg);
        bannerImg.setImageUrl(getIntent().getStringExtra("imgurl"), RequestQueues.getInstance(this).getImageLoader());
        bannerImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity mainActivity = (MainActivity) MainActivity.appContext;
                mainActivity.sendPopBannerClick(idx, apiUrl);
                mainActivity.handleByappsUrl(openUrl);
                close();
            }
        });

        Button notTodayBtn = findViewById(R.id.notTodayBtn);
        notTodayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A banner whose apiUrl is the app_finish_popup API is the end banner and uses
                // notToday_rp; any other apiUrl uses notToday. This lets the start and end banners
                // be dismissed separately. apiurl must be present, or contains throws
                // NullPointerException.
                PrefsStore.putString(PopBannerActivity.this, apiUrl.contains("/API5.5/app_finish_popup.php") ? "notToday_rp" : "notToday", AppUtils.today());
                close();
            }
        });

        Button closeBtn = findViewById(R.id.closeBannerBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    /**
     * Every exit uses the same transition: this screen fades out while the one beneath does not
     * animate.
     */
    private void close() {
        finish();
        overridePendingTransition(R.anim.noani, R.anim.fade_out);
    }
}
