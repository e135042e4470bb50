/*
 * Both buttons go through answer. answer stamps today's date under notice_confirm, passes the
 * choice to ByappsWebView.savePushAgreement, and finishes with RESULT_OK for agree or
 * RESULT_CANCELED otherwise.
 */
package com.Lantara;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The push notice shown once before any push is sent: the answer is kept (notice_confirm,
 * pushEnable), sent to the server and handed back to MainActivity as the result.
 */
public class NoticeActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);

        findViewById(R.id.agreeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(true);
            }
        });
        findViewById(R.id.disagreeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(false);
            }
        });
    }

    private void answer(boolean agree) {
        PrefsStore.putString(this, "notice_confirm", AppUtils.today());
        ByappsWebView.savePushAgreement(this, agree);
        setResult(agree ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Back is ignored, so the screen can only be left through the two buttons, and each of them
     * writes notice_confirm.
     */
    @Override
    public void onBackPressed() {
    }
}
