/*
 * Makes a WebView take part in nested scrolling, so a scrolling parent can take vertical drags
 * before and after the page scrolls. Each NestedScrollingChild method forwards to a
 * NestedScrollingChildHelper that every constructor creates. onTouchEvent keeps the finger's last
 * Y and the total on-screen shift the parent has caused, reports each move to the parent, and
 * hands an adjusted copy of the event on to WebView.
 */
package com.lorvato.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {

    private NestedScrollingChildHelper nestedHelper;

    /**
     * Reused on every move; index 1 holds the vertical distance the parent consumed and the view's
     * shift in the window.
     */
    private final int[] scrollConsumed = new int[2];
    private final int[] scrollOffset = new int[2];

    /**
     * lastMotionY is the previous finger Y corrected for shifts. totalScrollOffset sums the shifts
     * since ACTION_DOWN and is added to each incoming event, so coordinates stay in the frame
     * where the gesture began.
     */
    private int lastMotionY;
    private int totalScrollOffset;

    public NestedScrollWebView(Context context) {
        super(context);

        initNestedHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initNestedHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initNestedHelper();
    }

    private void initNestedHelper() {
        nestedHelper = new NestedScrollingChildHelper(this);
        // Enabled at construction, so callers need not opt in.
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return nestedHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return nestedHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Vertical drags are offered to the nested scrolling parent before and after the web view scrolls
        MotionEvent vtev = MotionEvent.obtain(ev);

        boolean returnValue = false;

        final int action = MotionEventCompat.getActionMasked(ev);

        if (action == MotionEvent.ACTION_DOWN) {
            totalScrollOffset = 0;
        }

        final int y = (int) ev.getY();
        // vtev was copied before this shift, so only the DOWN, UP, CANCEL and POINTER_DOWN paths
        // pass on the shifted original.
        ev.offsetLocation(0, totalScrollOffset);

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                lastMotionY = y;

                startNestedScroll(SCROLL_AXIS_VERTICAL);
                returnValue = super.onTouchEvent(ev);
                break;
            } case MotionEvent.ACTION_MOVE: {
                // Positive when the finger moves up. For example, a last Y of 500 and a Y of 470
                // give 30; if the parent consumes 20, 10 is left for the page.
                int deltaY = lastMotionY - y;

                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    deltaY -= scrollConsumed[1];
                    vtev.offsetLocation(0, scrollOffset[1]);
                    totalScrollOffset += scrollOffset[1];
                }

                int oldY = getScrollY();
                lastMotionY = y - scrollOffset[1];

                if (deltaY < 0) {
                    // For example, scrollY 5 and deltaY -12 give newScrollY 0 and dyConsumed -5,
                    // and the remaining -7 is offered to the parent.
                    int newScrollY = Math.max(0, oldY + deltaY);
                    int dyConsumed = newScrollY - oldY;
                    int dyUnconsumed = deltaY - dyConsumed;
                    if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
                        lastMotionY -= scrollOffset[1];
                        vtev.offsetLocation(0, scrollOffset[1]);
                        totalScrollOffset += scrollOffset[1];
                    }
                } else if (deltaY > 0) {
                    // With a positive deltaY and a non-negative scrollY, all of deltaY counts as
                    // consumed and dyUnconsumed is 0.
                    int newScrollY = Math.max(0, oldY + deltaY);
                    int dyConsumed = newScrollY - oldY;
                    int dyUnconsumed = deltaY - dyConsumed;
                    if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
                        lastMotionY -= scrollOffset[1];
                        vtev.offsetLocation(0, scrollOffset[1]);
                        totalScrollOffset += scrollOffset[1];
                    }
                }

                // WebView scrolls using the parent-adjusted copy, and its result is returned
                // directly.
                boolean handled = super.onTouchEvent(vtev);
                vtev.recycle();
                return handled;
            }
            // A second finger going down ends the nested scroll, the same as lifting the finger or
            // a cancel.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                stopNestedScroll();
                returnValue = super.onTouchEvent(ev);
            }
        }

        // Any other action returns false without reaching WebView.
        return returnValue;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        nestedHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return nestedHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        nestedHelper.stopNestedScroll();
    }
}
