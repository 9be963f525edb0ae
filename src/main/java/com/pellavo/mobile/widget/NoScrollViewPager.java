package com.pellavo.mobile.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * No scroll view pager which extends from v4 view pager to slide pages however
 * doesn't trigger scroll action.
 * */

public class NoScrollViewPager extends ViewPager {
    /**
     * Defaults to true, so paging by swipe is off until setNoScroll(false) is called.
     */
    private boolean noScroll = true;

    /**
     * The constructor (1) of <code>NoScrollViewPager</code>
     * @param context
     * Context.
     * */
    public NoScrollViewPager(Context context) {
        super(context);
    }

    /**
     * The constructor (2) of <code>NoScrollViewPager</code>
     * @param context
     * Context.
     * @param attrs
     * Attributes of view.
     * */
    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Set scroll behavior, param <code>noScroll</code> would be true if
     * disable sliding pages and otherwise.
     * @param noScroll
     * True (disable sliding pages) or false.
     * */
    public void setNoScroll(boolean noScroll) {
        // Takes effect from the next touch event.
        this.noScroll = noScroll;
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (noScroll) {
            // While disabled, touches are not consumed, so pages change only through
            // setCurrentItem.
            return false;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (noScroll) {
            // Not intercepting leaves the whole gesture to the child views inside the page.
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
    }
}
