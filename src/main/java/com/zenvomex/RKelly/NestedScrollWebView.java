/*
 * WebView that takes part in nested scrolling as a child, so a coordinating parent can scroll
 * along with it. onTouchEvent turns each vertical drag into a pre-scroll offered to the parent, a
 * local share and an unconsumed remainder passed back up, then hands a shifted copy of the event
 * to the WebView. Work on the parent side is delegated to a NestedScrollingChildHelper that every
 * constructor creates.
 */
package com.zenvomex.RKelly;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

// WebView that supports nested scrolling

public class NestedScrollWebView extends WebView implements NestedScrollingChild {

    public static final String TAG = NestedScrollWebView.class.getSimpleName();
    /**
     * Finger Y from the previous event, corrected by how far the view itself moved in the window.
     */
    private int lastY;
    /**
     * Out-arrays reused by every dispatch; index 1 holds the vertical value.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
    /**
     * Total window offset from nested scrolls in the current gesture. It is reset on ACTION_DOWN
     * and added to each copied event.
     */
    private int nestedOffsetY;
    private NestedScrollingChildHelper childHelper;

    public NestedScrollWebView(Context context) {
        super(context);

        initNestedScroll();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initNestedScroll();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initNestedScroll();
    }

    private void initNestedScroll() {
        childHelper = new NestedScrollingChildHelper(this);

        setNestedScrollingEnabled(true);
    } // initNestedScroll()

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        boolean returnValue = false;

        // Only the copy is shifted, so the caller's event stays unchanged; the copy is recycled
        // before returning.
        MotionEvent event = MotionEvent.obtain(ev);
        final int action = MotionEventCompat.getActionMasked(ev);
        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        } // if
        int eventY = (int) ev.getY();
        // Shifts the copy into stable coordinates; every branch hands the copy to the WebView.
        event.offsetLocation(0, nestedOffsetY);
        switch (action) {

            case MotionEvent.ACTION_DOWN:
                lastY = eventY;
                // Start Nested Scrolling
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                returnValue = super.onTouchEvent(event);
                break;

            case MotionEvent.ACTION_MOVE:
                // An upward finger move gives a positive delta. Example: lastY 500 and eventY 470
                // give deltaY 30; if the parent consumes 20 and moves this view up 20
                // (scrollOffset[1] −20), deltaY drops to 10 and lastY becomes 490.
                int deltaY = lastY - eventY;
                // NestedPreScroll
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    deltaY -= scrollConsumed[1];
                    event.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                } // if
                int oldY = getScrollY();
                lastY = eventY - scrollOffset[1];
                // This only estimates what the WebView will consume, and super.onTouchEvent does
                // the real scroll. The top edge is clamped: at oldY 0 with deltaY −15, dyConsumed
                // is 0 and all −15 goes to the parent.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;
                // NestedScroll
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
                    lastY -= scrollOffset[1];
                    event.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                } // if
                // After nestedScroll, dispatch the event to super.
                returnValue = super.onTouchEvent(event);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger ends the nested scroll, and the WebView handles the rest of the
                // gesture alone.
                stopNestedScroll();
                returnValue = super.onTouchEvent(event);
                break;

            case MotionEvent.ACTION_POINTER_UP:
                stopNestedScroll();
                returnValue = super.onTouchEvent(event);
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                stopNestedScroll();
                returnValue = super.onTouchEvent(event);
                break;

        } // switch
        event.recycle();

        return returnValue;

    } // onTouchEvent()


    // Nested Scroll implements

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        // Every NestedScrollingChild method forwards to childHelper, which is why each constructor
        // must call initNestedScroll.
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

}
