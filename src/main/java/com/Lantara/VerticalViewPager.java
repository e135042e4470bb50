package com.Lantara;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

// SKELETON: to be completed (issue 7)
public class VerticalViewPager extends ViewPager {
    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollDurationFactor(double factor) {
    }
}
