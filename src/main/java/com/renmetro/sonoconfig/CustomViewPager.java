/*
 * Gates the ViewPager's drag handling behind one flag that viewSwiping sets; while the flag is
 * false both touch hooks return false without calling the parent, so no drag starts, but
 * setCurrentItem still moves pages.
 */
package com.renmetro.sonoconfig;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The main pager. Finger paging is off until the Settings page's Swiping box turns it on; the tabs
 * change the page either way.
 */
public class CustomViewPager extends ViewPager {

    private boolean swipingEnabled = false;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The && short-circuits, so while paging is off the parent never sees the event and builds
        // no drag state from it.
        return swipingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipingEnabled && super.onTouchEvent(event);
    }

    public void viewSwiping(boolean enabled) {
        swipingEnabled = enabled;
    }
}
