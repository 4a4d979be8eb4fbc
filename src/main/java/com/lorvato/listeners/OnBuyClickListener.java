package com.lorvato.listeners;

import android.view.View;

/**
 * Told when the Buy button of a store row is tapped.
 */
public interface OnBuyClickListener {
    /**
     * @param view          the tapped button
     * @param selectedIndex the row's position in the SKU list
     */
    void onBuyClick(View view, int selectedIndex);
}
