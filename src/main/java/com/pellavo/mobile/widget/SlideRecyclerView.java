/*
 * Lets list items be swiped sideways to reveal a menu held in the item's second child. On down,
 * interception records the pressed item and its menu width. On move, it claims the gesture once
 * the swipe is clearly horizontal. onTouchEvent then scrolls that item with the finger, and on
 * release starts a Scroller toward fully open or closed, which computeScroll plays frame by frame.
 * Only swipedItem is animated, and pressing a different item closes it first.
 */
package com.pellavo.mobile.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Slide RecycleView with enable to pull and release rapidly.
 * */
public class SlideRecyclerView extends RecyclerView {
    /**
     * Obtained lazily in trackVelocity and recycled on up or cancel, so it is null between
     * gestures.
     */
    private VelocityTracker velocityTracker;
    /**
     * Item under the finger at down; the one dragged by onTouchEvent.
     */
    private ViewGroup pressedItem;
    /**
     * Item last released after a drag; the only target of the Scroller in computeScroll and
     * closeMenu.
     */
    private ViewGroup swipedItem;
    /**
     * X of the previous move, so each move scrolls by the step since then, not since down.
     */
    private int lastX;
    private int downX;
    private int downY;
    private int touchSlop;
    private Scroller scroller;
    /**
     * Width of the pressed item's menu, or -1 when it has none; the drag tests require it above
     * zero.
     */
    private int menuWidth;
    private boolean dragging;

    /**
     * The constructor (1) of <code>SlideRecyclerView</code>.
     * @param context
     * View context.
     * */
    public SlideRecyclerView(Context context) {
        super(context);
        initScroller();
    }

    /**
     * The constructor (2) of <code>SlideRecyclerView</code>.
     * @param context
     * View context.
     * @param attrs
     * Attribute set.
     * */
    public SlideRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller();
    }

    /**
     * The constructor (3) of <code>SlideRecyclerView</code>.
     * @param context
     * View context.
     * @param attrs
     * Attribute set.
     * @param defStyle
     * Style definition.
     * */
    public SlideRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScroller();
    }

    /**
     * Initialize Scroller.
     * */
    private void initScroller() {
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        scroller = new Scroller(getContext());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        // Down is tracked too, so velocity covers the whole gesture.
        trackVelocity(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a running settle so the new gesture starts from the item's current offset.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                downX = x;
                downY = y;
                lastX = x;
                pressedItem = (ViewGroup) this.findChildViewUnder(x, y);
                // Pressing a different item animates the open one shut.
                if (null != swipedItem && swipedItem != pressedItem && swipedItem.getScrollX() != 0) {
                    closeMenu();
                }
                // A menu is assumed only when the item has exactly two children; its width is the
                // open limit.
                if (null != pressedItem && pressedItem.getChildCount() == 2) {
                    menuWidth = pressedItem.getChildAt(1).getWidth();
                } else {
                    menuWidth = -1;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Units of 1000 give pixels per second.
                velocityTracker.computeCurrentVelocity(1000);
                int xVelocity = (int) Math.abs(velocityTracker.getXVelocity());
                int yVelocity = (int) Math.abs(velocityTracker.getYVelocity());
                int dx = Math.abs(x - downX);
                int dy = Math.abs(y - downY);
                // Claims the drag for a horizontal fling of at least 500 px/s faster than
                // vertical, or when horizontal travel beats vertical and passes the slop (dx 20,
                // dy 5, slop 8 claims). The list must also be idle. Returning true routes later
                // moves to onTouchEvent.
                if ((Math.abs(xVelocity) >= 500 && xVelocity > yVelocity || dx > dy && dx > touchSlop) && menuWidth > 0
                        && getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                    dragging = true;
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // A gesture that ends here, unclaimed, snaps any open item shut at once.
                releaseVelocityTracker();
                resetSwipedItem();
                break;
        }

        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        trackVelocity(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // Positive when the finger moves left, which raises scrollX and reveals the
                    // menu (lastX 300, x 280 gives 20). A step that would leave 0..menuWidth is
                    // dropped whole, not clamped.
                    int deltaX = lastX - x;
                    if (pressedItem.getScrollX() + deltaX >= 0 && pressedItem.getScrollX() + deltaX <= menuWidth) {
                        pressedItem.scrollBy(deltaX, 0);
                    }
                    lastX = x;
                    return true;
                } else {
                    // Repeats the start test for moves that reach here while dragging is false.
                    velocityTracker.computeCurrentVelocity(1000);
                    int xVelocity = (int) Math.abs(velocityTracker.getXVelocity());
                    int yVelocity = (int) Math.abs(velocityTracker.getYVelocity());
                    int dx = Math.abs(x - downX);
                    int dy = Math.abs(y - downY);
                    if ((Math.abs(xVelocity) >= 500 && xVelocity > yVelocity || dx > dy && dx > touchSlop) && menuWidth > 0
                            && getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                        int delta = lastX - x;
                        if (pressedItem.getScrollX() + delta >= 0 && pressedItem.getScrollX() + delta <= menuWidth) {
                            pressedItem.scrollBy(delta, 0);
                        }
                        lastX = x;
                        dragging = true;
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // A settle still running is jumped to its end before swipedItem switches to
                    // the pressed item.
                    if (!scroller.isFinished()) {
                        scroller.abortAnimation();
                        swipedItem.scrollTo(scroller.getFinalX(), 0);
                    }
                    dragging = false;
                    swipedItem = pressedItem;
                    velocityTracker.computeCurrentVelocity(1000);
                    int scrollX = swipedItem.getScrollX();
                    // A rightward fling closes and a leftward fling opens. Otherwise, past half
                    // opens: menuWidth 200 and scrollX 120 animate 80 px over 80 ms, since
                    // duration equals distance in ms.
                    if (velocityTracker.getXVelocity() >= 500) {
                        scroller.startScroll(scrollX, 0, -scrollX, 0, Math.abs(scrollX));
                    } else if (velocityTracker.getXVelocity() <= -500) {
                        scroller.startScroll(scrollX, 0, menuWidth - scrollX, 0, Math.abs(menuWidth - scrollX));
                    } else if (scrollX > menuWidth / 2) {
                        scroller.startScroll(scrollX, 0, menuWidth - scrollX, 0, Math.abs(menuWidth - scrollX));
                    } else {
                        scroller.startScroll(scrollX, 0, -scrollX, 0, Math.abs(scrollX));
                    }
                    invalidate();
                } else if (null != swipedItem && swipedItem.getScrollX() != 0) {
                    closeMenu();
                }
                releaseVelocityTracker();
                break;
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void computeScroll() {
        // Each frame advances the Scroller and invalidates again until it finishes.
        if (scroller.computeScrollOffset()) {
            if (isItemVisible(swipedItem)) {
                swipedItem.scrollTo(scroller.getCurrX(), 0);
                invalidate();
            } else {
                // If the item is no longer among the visible positions, it jumps straight to the
                // final offset instead of animating.
                scroller.abortAnimation();
                swipedItem.scrollTo(scroller.getFinalX(), 0);
            }
        }
    }

    /**
     * Close menu action which begins to slide and hide operation buttons.
     * */
    public void closeMenu() {
        // Needs swipedItem set; animates from its offset back to 0 over a fixed 500 ms.
        scroller.startScroll(swipedItem.getScrollX(), 0, -swipedItem.getScrollX(), 0, 500);
        invalidate();
    }

    /**
     * Reset swiped item.
     * */
    public void resetSwipedItem() {
        // Closes instantly, with no animation, unlike closeMenu.
        if (null != swipedItem && swipedItem.getScrollX() != 0) {
            swipedItem.scrollTo(0, 0);
        }
    }

    /**
     * Track velocity action when this event occurred.
     * @param event
     * Current motion event.
     * */
    private void trackVelocity(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    /**
     * Stop tracking action.
     * */
    private void releaseVelocityTracker() {
        // Nulled after recycling so the next trackVelocity obtains a fresh tracker.
        if (velocityTracker != null) {
            velocityTracker.clear();
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Return true if item is visible.
     * @param item
     * View to be detected.
     * */
    private boolean isItemVisible(View item) {
        // Visibility is checked only for LinearLayoutManager; any other layout manager counts the
        // item as visible.
        if (getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
            int first = layoutManager.findFirstVisibleItemPosition();
            int last = layoutManager.findLastVisibleItemPosition();
            int index = layoutManager.getPosition(item);
            return index >= first && index <= last;
        } else {
            return true;
        }
    }
}
