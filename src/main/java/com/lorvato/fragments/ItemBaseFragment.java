/*
 * Makes the host's toolbar the support action bar with an up arrow on every resume and turns the
 * home item into a back press. On pause it clears the toolbar's navigation click listener.
 * Subclasses rely on calling super in onResume and onPause.
 */
package com.lorvato.fragments;

import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.lorvato.DrawerActivity;
import com.lorvato.R;

public class ItemBaseFragment extends BaseFragment {

    private void setupToolbar(DrawerActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Layouts without R.id.toolbar skip the setup.
        if (toolbar == null) return;

        activity.setSupportActionBar(toolbar);

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Removes the toolbar's navigation click listener so it no longer fires after onPause().
     */
    @Override
    public void onPause() {
        super.onPause();

        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow is consumed here as a back press. Other items go to the superclass.
        if (id == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        DrawerActivity activity = (DrawerActivity) getActivity();

        // The host must be a DrawerActivity for the cast. A null or finishing activity skips the
        // toolbar setup.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        setupToolbar(activity);
    }
}
