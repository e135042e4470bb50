/*
 * Builds a dialog that cannot be cancelled from values stored at construction, and applies them to
 * the dialog_confirm layout in onCreate. Both shorter constructors pass through to the full one:
 * the one-button form passes null for the second text and listener, and the two-button form passes
 * an empty image URL. onCreate then sets the title, message and gravity. It shows the network
 * image only for a non-empty URL, and reveals the second button only when its text is non-null.
 */
package com.Lantara;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

/**
 * The app's message dialog: a title, a message (with an image when imgUrl is not empty) and one
 * or two buttons. The first button is the confirming one; the second, when given, stands left.
 */
public class ConfirmDialog extends Dialog {
    private final String title, message, imgUrl, text1, text2;
    private final int gravity;
    private final View.OnClickListener listener1, listener2;

    public ConfirmDialog(Context context, String title, String message, String imgUrl, int gravity, String text, View.OnClickListener listener) {
        this(context, title, message, imgUrl, gravity, text, null, listener, null);
    }

    public ConfirmDialog(Context context, String title, String message, int gravity, String text1, String text2,
                         View.OnClickListener listener1, View.OnClickListener listener2) {
        this(context, title, message, "", gravity, text1, text2, listener1, listener2);
    }

    public ConfirmDialog(Context context, String title, String message, String imgUrl, int gravity, String text1, String text2,
                         View.OnClickListener listener1, View.OnClickListener listener2) {
        super(context);
        this.title = title;
        this.message = message;
        // A null imgUrl becomes empty so onCreate can call equals on it directly; either way the
        // image stays hidden.
        this.imgUrl = imgUrl == null ? "" : imgUrl;
        this.gravity = gravity;
        this.text1 = text1;
        this.text2 = text2;
        this.listener1 = listener1;
        this.listener2 = listener2;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);
        // Back presses and outside taps never dismiss this dialog, so any closing has to come from
        // the button listeners.
        setCancelable(false);

        ((TextView) findViewById(R.id.dialog_title)).setText(title);
        TextView msgView = findViewById(R.id.dialog_msg);
        msgView.setText(message);
        msgView.setGravity(gravity);

        if (!imgUrl.equals("")) {
            NetworkImageView imgView = findViewById(R.id.dialog_img);
            imgView.setVisibility(View.VISIBLE);
            // The image loads through the shared RequestQueues image loader and its small bitmap
            // cache.
            imgView.setImageUrl(imgUrl, RequestQueues.getInstance(getContext()).getImageLoader());
        }

        Button button1 = findViewById(R.id.dialog_btn1);
        button1.setText(text1);
        button1.setOnClickListener(listener1);
        // text2, not listener2, decides whether the second button shows; text with a null
        // listener2 gives a visible button that has no click handler.
        if (text2 != null) {
            Button button2 = findViewById(R.id.dialog_btn2);
            button2.setVisibility(View.VISIBLE);
            button2.setText(text2);
            button2.setOnClickListener(listener2);
        }
    }
}
