/*
 * WebView that acts as a nested scrolling child, so an enclosing nested scrolling parent can take
 * part of each vertical drag. The NestedScrollingChild methods delegate to a
 * NestedScrollingChildHelper. onTouchEvent turns each move into a pre-scroll dispatch (the parent
 * consumes first), then the WebView's own scroll, then a scroll dispatch of what is left over.
 * nestedYOffset adds up how far the parent moved this view in the window during the gesture, and
 * incoming events are shifted by it so the WebView sees steady coordinates.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements android.support.v4.view.NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    /**
     * Y of the previous event in view coordinates, corrected for any window shift so the next
     * delta is not inflated by the view's own movement.
     */
    private int lastTouchY;
    private int nestedYOffset;

    /**
     * Out-arrays reused on every move to avoid allocation; index 1 holds the vertical value.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];

    private android.support.v4.view.NestedScrollingChildHelper childHelper;

    public NestedScrollWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initNestedHelper();
    }

    public NestedScrollWebView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initNestedHelper();
    }

    private void initNestedHelper(){
        childHelper = new android.support.v4.view.NestedScrollingChildHelper(this);
        // Enabled at construction, so drags are offered to a parent unless a caller turns this
        // off.
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(final float velocityX, final float velocityY, final boolean
            consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(final float velocityX, final float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(final int dx, final int dy, final int[] consumed,
                                           final int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(final int dxConsumed, final int dyConsumed,
                                        final int dxUnconsumed, final int dyUnconsumed, final int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
                offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        // Type 0 is the touch type, matching the type used when starting and stopping.
        return childHelper.hasNestedScrollingParent(0);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.nestedScrollingEnabled;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        boolean returnValue = false;

        final int action = event.getActionMasked();

        // A new gesture starts with no accumulated window shift.
        if (action == MotionEvent.ACTION_DOWN) {
            nestedYOffset = 0;
        }

        // Raw y, read before the offset is applied, so deltas compare positions in the view's
        // current frame.
        final int y = (int) event.getY();

        event.offsetLocation(0, nestedYOffset);

        // Copied after the offset, so a move hands the page the whole shift of the gesture.
        final MotionEvent vtev = MotionEvent.obtain(event);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // NestedScrollWebView was just touched...
                lastTouchY = y;

                // start NestedScroll
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);

                // On down the unmodified event goes to the WebView, since nestedYOffset is still
                // zero.
                returnValue = super.onTouchEvent(event);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
            // A second finger, a lift or a cancel ends the nested scroll, so the parent stops
            // receiving deltas for this gesture.
            case MotionEvent.ACTION_UP:
                // cancel NestedScroll
                stopNestedScroll();

                returnValue = super.onTouchEvent(event);
                break;

            case MotionEvent.ACTION_MOVE:

                // NestedScrollWebView has been moved (but still may have fingers
                // placed on it)
                int deltaY = lastTouchY - y;

                // NestedPreScroll
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    // pre-consume deltaY with scrollConsumed
                    deltaY -= scrollConsumed[1];
                    // If the parent consumed 15 of 20, only 5 remains. The parent's movement of
                    // this view, in scrollOffset[1], is added to the event the WebView will see.
                    vtev.offsetLocation(0, scrollOffset[1]);
                    nestedYOffset += scrollOffset[1];
                }

                int oldY = getScrollY();
                lastTouchY = y - scrollOffset[1];
                // The scroll cannot go above the top. Example: oldY 3 and deltaY -10 give
                // newScrollY 0, dyConsumed -3 and dyUnconsumed -7, which the parent may then take.
                // No bottom limit is applied, so a downward delta always counts as consumed.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;

                // NestedScroll
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
                    // The parent used the leftover and moved this view again, so the touch
                    // baseline and accumulated offset follow it.
                    lastTouchY -= scrollOffset[1];
                    vtev.offsetLocation(0, scrollOffset[1]);
                    nestedYOffset += scrollOffset[1];
                }

                // The WebView scrolls from the adjusted copy, not the original event.
                returnValue = super.onTouchEvent(vtev);
                break;

            default:
                break;
        }

        // The obtained copy is recycled on every path, including actions that were not handled.
        vtev.recycle();
        return returnValue;
    }

    @Override
    public void setNestedScrollingEnabled(final boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(final int axes) {
        // Starts a touch-type nested scroll; the helper finds a parent willing to accept vertical
        // scrolling.
        return childHelper.startNestedScroll(axes, 0);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll(0);
    }
}
