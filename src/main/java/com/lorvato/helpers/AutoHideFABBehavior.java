/*
 * Hides a floating action button while nested content scrolls down and shows it again when it
 * scrolls back up. CoordinatorLayout drives it through two callbacks: onStartNestedScroll accepts
 * every scroll, and onNestedScroll then reacts to the vertical distance the scrolling view
 * consumed.
 */
package com.lorvato.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class AutoHideFABBehavior extends FloatingActionButton.Behavior {
    public AutoHideFABBehavior() {
    }

    /**
     * This constructor is used when the behavior is named in layout XML, because CoordinatorLayout
     * inflates behaviors through the (Context, AttributeSet) constructor.
     */
    public AutoHideFABBehavior(Context context, AttributeSet attrSet) {
        super(context, attrSet);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
        // Accepts every nested scroll, horizontal ones included, so onNestedScroll runs for all of
        // them and only dyConsumed decides what happens.
        return true;
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

        // A positive dyConsumed means the content moved toward its end. The visibility checks keep
        // repeated scroll events from calling hide or show again while the button is already in
        // that state.
        if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
            child.hide();
        } else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {
            child.show();
        }
    }
}
