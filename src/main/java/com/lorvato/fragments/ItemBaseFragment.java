package com.lorvato.fragments;

import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.lorvato.DrawerActivity;
import com.lorvato.R;

public class ItemBaseFragment extends BaseFragment {

    /**
     * Returns without changes when the activity layout has no toolbar view.
     */
    private void setupToolbar(DrawerActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        if (toolbar == null) return;

        activity.a(toolbar);

        ActionBar actionBar = activity.o();
        if (actionBar != null) {
            actionBar.d(true);
        }
    }

    /**
     * Removes the toolbar's navigation click listener so it no longer fires after a0().
     */
    @Override
    public void a0() {
        super.a0();

        Toolbar toolbar = f().findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(null);
        }
    }

    @Override
    public boolean b(MenuItem item) {
        int id = item.getItemId();

        // The home/up item is routed to the activity's back handling.
        if (id == android.R.id.home) {
            f().onBackPressed();
            return true;
        }

        return super.b(item);
    }

    @Override
    public void b0() {
        super.b0();

        // The host must be a DrawerActivity, otherwise this cast throws ClassCastException. Null
        // or finishing hosts are skipped.
        DrawerActivity activity = (DrawerActivity) f();

        if (activity == null || activity.isFinishing()) {
            return;
        }

        setupToolbar(activity);
    }
}
