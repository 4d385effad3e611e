/*
 * Gates both touch handlers on one flag. While pagingEnabled is false, touches are neither
 * intercepted from children nor consumed, so swipes do not turn pages.
 */
package com.dalvolin.blueberry.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping can be turned off. setCurrentItem works either way.
 */
public class CustomViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Because of short-circuit evaluation, super is not called at all while paging is
        // disabled, so the pager sees no part of the gesture.
        return pagingEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    /** false stops page changes by swiping. */
    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }
}
