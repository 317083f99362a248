// Stand-in for the support library's NestedScrollingChildHelper: finds the nested-scrolling parent
// among the view's ancestors and hands it the child's scrolls and flings through the framework
// ViewParent calls.
package android.support.v4.view;

import android.view.View;
import android.view.ViewParent;

public class NestedScrollingChildHelper {

    /** Whether nested scrolling is enabled. */
    public boolean nestedScrollingEnabled;

    private final View view;
    /** The parent taking the nested scroll, per scroll type (0 = touch, 1 = non-touch). */
    private final ViewParent[] parents = new ViewParent[2];
    private final int[] location = new int[2];

    public NestedScrollingChildHelper(View view) {
        this.view = view;
    }

    /** Enables or disables nested scrolling; disabling stops the touch scroll. */
    public void setNestedScrollingEnabled(boolean enabled) {
        if (nestedScrollingEnabled) {
            stopNestedScroll(0);
        }
        nestedScrollingEnabled = enabled;
    }

    /** Whether a parent takes the nested scroll of this type. */
    public boolean hasNestedScrollingParent(int type) {
        // A type other than 0 or 1 throws here, whereas the library treats it as having no parent.
        return parents[type] != null;
    }

    /** Starts a nested scroll: the first ancestor accepting it becomes the parent. */
    public boolean startNestedScroll(int axes, int type) {
        if (hasNestedScrollingParent(type)) {
            return true;
        }
        if (nestedScrollingEnabled) {
            View child = view;
            for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
                // The scroll type never reaches the parent here, so a non-touch scroll is offered
                // to a framework parent just like a touch one. The library hands framework parents
                // only touch scrolls, and finds no parent for a non-touch scroll unless the parent
                // implements its type-aware interface.
                if (p.onStartNestedScroll(child, view, axes)) {
                    parents[type] = p;
                    p.onNestedScrollAccepted(child, view, axes);
                    return true;
                }
                if (p instanceof View) {
                    child = (View) p;
                }
            }
        }
        return false;
    }

    /** Stops the nested scroll of this type. */
    public void stopNestedScroll(int type) {
        ViewParent parent = parents[type];
        if (parent != null) {
            // Called for either type here, whereas the library stops a framework parent only for a
            // touch scroll.
            parent.onStopNestedScroll(view);
            parents[type] = null;
        }
    }

    /** Offers the scroll to the parent before the child scrolls; true when the parent consumed some. */
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        ViewParent parent = parents[0];
        if (nestedScrollingEnabled && parent != null) {
            if (dx != 0 || dy != 0) {
                int startX = 0;
                int startY = 0;
                if (offsetInWindow != null) {
                    view.getLocationInWindow(location);
                    startX = location[0];
                    startY = location[1];
                }
                if (consumed == null) {
                    consumed = new int[2];
                }
                consumed[0] = 0;
                consumed[1] = 0;
                parent.onNestedPreScroll(view, dx, dy, consumed);
                if (offsetInWindow != null) {
                    view.getLocationInWindow(location);
                    offsetInWindow[0] = location[0] - startX;
                    offsetInWindow[1] = location[1] - startY;
                }
                return consumed[0] != 0 || consumed[1] != 0;
            } else if (offsetInWindow != null) {
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
            }
        }
        return false;
    }

    /** Hands the child's consumed and unconsumed scroll to the parent; true when a parent took it. */
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
            int[] offsetInWindow) {
        ViewParent parent = parents[0];
        if (nestedScrollingEnabled && parent != null) {
            if (dxConsumed != 0 || dyConsumed != 0 || dxUnconsumed != 0 || dyUnconsumed != 0) {
                int startX = 0;
                int startY = 0;
                if (offsetInWindow != null) {
                    view.getLocationInWindow(location);
                    startX = location[0];
                    startY = location[1];
                }
                parent.onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
                if (offsetInWindow != null) {
                    view.getLocationInWindow(location);
                    offsetInWindow[0] = location[0] - startX;
                    offsetInWindow[1] = location[1] - startY;
                }
                return true;
            } else if (offsetInWindow != null) {
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
            }
        }
        return false;
    }

    /** Hands a fling to the parent after the child; true when the parent consumed it. */
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        ViewParent parent = parents[0];
        return nestedScrollingEnabled && parent != null && parent.onNestedFling(view, velocityX, velocityY, consumed);
    }

    /** Offers a fling to the parent before the child; true when the parent consumed it. */
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        ViewParent parent = parents[0];
        return nestedScrollingEnabled && parent != null && parent.onNestedPreFling(view, velocityX, velocityY);
    }
}
