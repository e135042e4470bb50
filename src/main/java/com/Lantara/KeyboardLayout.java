/*
 * The constructor registers a global-layout listener. On each layout pass, the listener compares
 * the window's visible frame with the root view's height. Only a change in that shown/hidden
 * verdict calls a listener, so repeated layouts while the keyboard stays open fire nothing. The
 * listeners can be set at any time and are checked for null at the moment of the change.
 */
package com.Lantara;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * An empty view laid over a screen that tells when the soft keyboard opens or closes: the
 * keyboard is taken as shown while the visible part of the window is under 3/4 of its height.
 */
public class KeyboardLayout extends View {
    private OnKeyboardShownListener shownListener;
    private OnKeyboardHiddenListener hiddenListener;
    private boolean keyboardShown = false;

    public interface OnKeyboardShownListener {
        void onKeyboardShown();
    }

    public interface OnKeyboardHiddenListener {
        void onKeyboardHidden();
    }

    public KeyboardLayout(Context context) {
        super(context);
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View root = getRootView();
                Rect visible = new Rect();
                root.getWindowVisibleDisplayFrame(visible);
                // Example: with a root 2000 px high, the threshold is 1500. A visible frame of
                // 1100 counts as shown, and one of 1900 counts as hidden. A root of height 0, not
                // yet laid out, never counts as shown.
                boolean shown = root.getHeight() > 0 && visible.height() < root.getHeight() * 3 / 4;
                if (shown == keyboardShown)
                    return;
                keyboardShown = shown;
                if (shown && shownListener != null)
                    shownListener.onKeyboardShown();
                else if (!shown && hiddenListener != null)
                    hiddenListener.onKeyboardHidden();
            }
        });
    }

    public void setOnShownKeyboard(OnKeyboardShownListener listener) {
        shownListener = listener;
    }

    public void setOnHiddenKeyboard(OnKeyboardHiddenListener listener) {
        hiddenListener = listener;
    }
}
