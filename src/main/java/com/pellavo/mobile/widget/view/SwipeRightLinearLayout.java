/*
 * A LinearLayout that watches touches in dispatchTouchEvent, only while detection is enabled, and
 * calls a listener on a rightward swipe. It records the raw down point and compares it with the
 * raw up point. Every event is still passed to the normal dispatch, so child views keep receiving
 * their touches.
 */
package com.pellavo.mobile.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * A LinearLayout that reports a mostly horizontal swipe to the right, with the same thresholds as
 * BasePermissionActivity: more than 50 pixels to the right and less than 100 of vertical drift.
 */
public class SwipeRightLinearLayout extends LinearLayout {

    public interface SwipeRightListener {
        void onSwipeRight();
    }

    /**
     * Off by default; nothing is detected until setSwipeRight(true) is called.
     */
    private boolean swipeRight = false;
    private SwipeRightListener listener = null;
    private float downX;
    private float downY;

    public SwipeRightLinearLayout(Context context) {
        super(context);
    }

    public SwipeRightLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeRight(boolean swipeRight) {
        this.swipeRight = swipeRight;
    }

    public void setSwipeRightListener(SwipeRightListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (swipeRight) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen coordinates are used, so the distances do not depend on which
                    // child the touch started over or on the layout's own position.
                    downX = ev.getRawX();
                    downY = ev.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    float distanceX = ev.getRawX() - downX;
                    float distanceY = ev.getRawY() - downY;
                    // The limits are strict. A down at (100,500) and an up at (180,560) gives dx
                    // 80 and dy 60, which fires. An up at (150,500) gives dx exactly 50, which
                    // does not fire.
                    if (distanceX > 50 && distanceY < 100 && distanceY > -100 && listener != null) {
                        listener.onSwipeRight();
                    }
                    break;
            }
        }
        // The return value always comes from the normal dispatch, so swipe detection never
        // consumes a touch.
        return super.dispatchTouchEvent(ev);
    }
}
