/*
 * Turns ViewPager's sideways paging into vertical paging. Touch coordinates are swapped before the
 * base class sees them, and each page is shifted from its horizontal slot to a vertical one. Both
 * parts are needed: swapped touches alone would still slide pages sideways, and the transformer
 * alone would leave swipes horizontal.
 */
package com.Lantara;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * A ViewPager that pages up and down: touches are handed to ViewPager with x and y swapped, and
 * each page is moved from the horizontal slot ViewPager gives it into a vertical one.
 */
public class VerticalViewPager extends ViewPager {

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(true, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // A page one step ahead (position 1) is pulled back one width to x 0 and pushed
                // down one height, so pages stack top to bottom.
                page.setTranslationX(page.getWidth() * -position);
                page.setTranslationY(page.getHeight() * position);
            }
        });
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    // Page scrolls take factor times as long as ViewPager's own.
    public void setScrollDurationFactor(final double factor) {
        try {
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(this, new Scroller(getContext(), new DecelerateInterpolator()) {
                @Override
                public void startScroll(int startX, int startY, int dx, int dy, int duration) {
                    super.startScroll(startX, startY, dx, dy, (int) (duration * factor));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private MotionEvent swapXY(MotionEvent event) {
        float width = getWidth();
        float height = getHeight();
        // Coordinates are scaled as well as swapped, so a drag the full height counts as one the
        // full width. On a 320 by 640 view, y 320 becomes x 160.
        event.setLocation(event.getY() / height * width, event.getX() / width * height);
        return event;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(event));
        // The event object was changed in place, so it is swapped back before children receive it
        // in their own orientation.
        swapXY(event);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(swapXY(event));
    }
}
