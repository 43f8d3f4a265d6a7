// Stand-in for the support library's NestedScrollingChildHelper: dispatches a child view's nested scrolling to its parents through the framework ViewParent callbacks.
package android.support.v4.view;

import android.view.View;
import android.view.ViewParent;

/**
 * Keeps the nested-scrolling state of one view. It talks only to the view's parents, never back to
 * the view's own nested-scrolling methods, because the view delegates those methods here.
 */
public class NestedScrollingChildHelper {

    private final View view;
    private ViewParent nestedParent;
    private boolean enabled;
    private int[] tempConsumed;

    public NestedScrollingChildHelper(View view) {
        this.view = view;
    }

    /** Disabling ends a nested scroll in progress. */
    public void setNestedScrollingEnabled(boolean enabled) {
        if (this.enabled) {
            stopNestedScroll();
        }
        this.enabled = enabled;
    }

    public boolean isNestedScrollingEnabled() {
        return enabled;
    }

    public boolean hasNestedScrollingParent() {
        return nestedParent != null;
    }

    /** Walks up the parents until one accepts the scroll along the given axes. */
    public boolean startNestedScroll(int axes) {
        if (nestedParent != null) {
            return true;
        }
        if (enabled) {
            ViewParent parent = view.getParent();
            View child = view;
            while (parent != null) {
                if (parent.onStartNestedScroll(child, view, axes)) {
                    nestedParent = parent;
                    parent.onNestedScrollAccepted(child, view, axes);
                    return true;
                }
                if (parent instanceof View) {
                    child = (View) parent;
                }
                parent = parent.getParent();
            }
        }
        return false;
    }

    public void stopNestedScroll() {
        if (nestedParent != null) {
            nestedParent.onStopNestedScroll(view);
            nestedParent = null;
        }
    }

    /**
     * Offers the scroll remainder to the parent. offsetInWindow, if given, receives how far the
     * view moved in its window meanwhile.
     */
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        if (enabled && nestedParent != null) {
            if (dxConsumed != 0 || dyConsumed != 0 || dxUnconsumed != 0 || dyUnconsumed != 0) {
                int startX = 0;
                int startY = 0;
                if (offsetInWindow != null) {
                    view.getLocationInWindow(offsetInWindow);
                    startX = offsetInWindow[0];
                    startY = offsetInWindow[1];
                }
                nestedParent.onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
                if (offsetInWindow != null) {
                    view.getLocationInWindow(offsetInWindow);
                    offsetInWindow[0] -= startX;
                    offsetInWindow[1] -= startY;
                }
                return true;
            } else if (offsetInWindow != null) {
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
            }
        }
        return false;
    }

    /**
     * Offers the scroll to the parent before the view scrolls. consumed, if given, receives what
     * the parent took; offsetInWindow how far the view moved in its window. True if the parent
     * took any of it.
     */
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        if (enabled && nestedParent != null) {
            if (dx != 0 || dy != 0) {
                int startX = 0;
                int startY = 0;
                if (offsetInWindow != null) {
                    view.getLocationInWindow(offsetInWindow);
                    startX = offsetInWindow[0];
                    startY = offsetInWindow[1];
                }
                if (consumed == null) {
                    if (tempConsumed == null) {
                        tempConsumed = new int[2];
                    }
                    consumed = tempConsumed;
                }
                consumed[0] = 0;
                consumed[1] = 0;
                nestedParent.onNestedPreScroll(view, dx, dy, consumed);
                if (offsetInWindow != null) {
                    view.getLocationInWindow(offsetInWindow);
                    offsetInWindow[0] -= startX;
                    offsetInWindow[1] -= startY;
                }
                return consumed[0] != 0 || consumed[1] != 0;
            } else if (offsetInWindow != null) {
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
            }
        }
        return false;
    }

    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        if (enabled && nestedParent != null) {
            return nestedParent.onNestedFling(view, velocityX, velocityY, consumed);
        }
        return false;
    }

    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        if (enabled && nestedParent != null) {
            return nestedParent.onNestedPreFling(view, velocityX, velocityY);
        }
        return false;
    }
}
