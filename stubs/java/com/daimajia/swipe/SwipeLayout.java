// Stand-in for the daimajia swipe library (not served here): a FrameLayout whose first child is the
// bottom view and whose last child is the surface view; dragging the surface to the left reveals the
// bottom view, open() and close() slide it by code.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {

    private static final int SLIDE_MS = 200;

    private final int touchSlop;
    private float downX, downY, startTranslation;
    private boolean dragging;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // While closed the bottom view is hidden, so taps on the surface never reach it.
        if (getChildCount() > 1) {
            getChildAt(0).setVisibility(INVISIBLE);
        }
    }

    /** Slides the surface left by the width of the bottom view. */
    public void open() {
        slideTo(-getBottomWidth());
    }

    /** Slides the surface back over the bottom view. */
    public void close() {
        slideTo(0);
    }

    private View getSurfaceView() {
        return getChildCount() > 1 ? getChildAt(getChildCount() - 1) : null;
    }

    private int getBottomWidth() {
        return getChildAt(0).getWidth();
    }

    private void slideTo(float x) {
        final View surface = getSurfaceView();
        if (surface == null) {
            return;
        }
        surface.animate().cancel();
        if (x != 0) {
            getChildAt(0).setVisibility(VISIBLE);
        }
        surface.animate().translationX(x).setDuration(SLIDE_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (surface.getTranslationX() == 0) {
                    getChildAt(0).setVisibility(INVISIBLE);
                }
            }
        }).start();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (getSurfaceView() == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View surface = getSurfaceView();
        if (surface == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(ev);
                super.onTouchEvent(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(ev);
                if (dragging) {
                    float x = startTranslation + ev.getX() - downX;
                    surface.setTranslationX(Math.max(-getBottomWidth(), Math.min(0, x)));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (surface.getTranslationX() < -getBottomWidth() / 2f) {
                        open();
                    } else {
                        close();
                    }
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void startDrag(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        startTranslation = getSurfaceView().getTranslationX();
        dragging = false;
    }

    private void checkDragStart(MotionEvent ev) {
        float dx = ev.getX() - downX;
        if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
            dragging = true;
            getSurfaceView().animate().cancel();
            getChildAt(0).setVisibility(VISIBLE);
            getParent().requestDisallowInterceptTouchEvent(true);
            // Continue from the current finger position so the surface doesn't jump by the slop.
            downX = ev.getX();
        }
    }
}
