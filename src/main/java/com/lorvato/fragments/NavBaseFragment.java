/*
 * Asks the host DrawerActivity to set up its toolbar on each resume, unless there is no activity
 * or it is finishing.
 */
package com.lorvato.fragments;

import com.lorvato.DrawerActivity;

public class NavBaseFragment extends BaseFragment {

    @Override
    public void onResume() {
        super.onResume();

        DrawerActivity activity = (DrawerActivity) getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        activity.setupToolbar();
    }
}
