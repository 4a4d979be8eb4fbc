package com.lorvato.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A recycler view.
 */
public class RecyclerListView extends RecyclerView {

    /**
     * The empty view is shown instead of, or along with, this list, depending on
     * minRecordsForEmptyView.
     */
    private View emptyView;

    private int minRecordsForEmptyView = 0;
    private boolean suppressEmptyView;

    /**
     * Initialize the observer
     */
    private AdapterDataObserver adapterObserver = new AdapterDataObserver() {
        // A full data-set change, and items inserted or removed, refresh the empty view.
        @Override
        public void onChanged() {
            super.onChanged();
            updateEmptyViewVisibility();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyViewVisibility();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyViewVisibility();
        }
    };

    public RecyclerListView(Context context) {
        this(context, null, 0);
    }

    public RecyclerListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Update the empty view visibility according to the number of records.
     */
    public void updateEmptyViewVisibility() {
        if (emptyView == null || getAdapter() == null) {
            return;
        }

        // The count must equal the minimum exactly. With a minimum of 0 and no items, the empty
        // view shows and the list is GONE. With a minimum of 1 and one item, both are visible.
        // With two items, the empty view is hidden.
        boolean showEmptyView = getAdapter().getItemCount() == minRecordsForEmptyView && !suppressEmptyView;
        emptyView.setVisibility(showEmptyView ? View.VISIBLE : View.GONE);
        setVisibility(showEmptyView && minRecordsForEmptyView == 0 ? View.GONE : View.VISIBLE);
    }

    // Getters and setters

    public View getEmptyView() {
        return emptyView;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (getAdapter() != null) {
            // The observer moves from the old adapter to the new one, so the old adapter no longer
            // drives visibility.
            getAdapter().unregisterAdapterDataObserver(adapterObserver);
        }
        if (adapter != null) {
            adapter.registerAdapterDataObserver(adapterObserver);
        }

        super.setAdapter(adapter);
        updateEmptyViewVisibility();
    }

    /**
     * Set the number of records required for the empty view to appear
     * @param minRecordsForEmptyView The number of records at which the empty view is shown
     */
    public void setMinRecordsForEmptyView(int minRecordsForEmptyView) {
        // This does not refresh visibility. The new value applies on the next data change or
        // setAdapter call.
        this.minRecordsForEmptyView = minRecordsForEmptyView;
    }

    /**
     * Assign a view to be displayed when there are no records
     */
    public void setEmptyView(View emptyView) {
        // This does not refresh visibility either. Set it before setAdapter, which updates
        // visibility immediately.
        this.emptyView = emptyView;
    }
}
