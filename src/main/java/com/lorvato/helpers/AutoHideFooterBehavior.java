/*
 * Hides a FrameLayout footer while nested content scrolls down and shows it on an upward scroll.
 * It uses the same CoordinatorLayout nested-scroll callbacks as the button behavior, but switches
 * the view's visibility directly instead of animating it.
 */
package com.lorvato.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class AutoHideFooterBehavior extends CoordinatorLayout.Behavior<FrameLayout> {

    public AutoHideFooterBehavior() {
    }

    public AutoHideFooterBehavior(Context context, AttributeSet attrSet) {
        super(context, attrSet);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FrameLayout child, View directTargetChild, View target, int nestedScrollAxes) {
        return true;
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FrameLayout child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

        // A footer that is GONE has been turned off elsewhere, so scrolling leaves it alone. An
        // upward scroll therefore never makes it VISIBLE again.
        if (child.getVisibility() == View.GONE) {
            return;
        }

        if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
            // INVISIBLE keeps the footer's layout space and keeps it apart from GONE. That is what
            // allows the guard above to tell a footer hidden by scrolling from one hidden
            // elsewhere.
            child.setVisibility(View.INVISIBLE);
        } else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {
            child.setVisibility(View.VISIBLE);
        }
    }
}
