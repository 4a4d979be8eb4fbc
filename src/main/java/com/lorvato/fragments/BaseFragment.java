package com.lorvato.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lorvato.helpers.AppUtils;

public class BaseFragment extends Fragment {

    /**
     * Created in onCreate, registered in onResume() and unregistered in onPause(). receiverRegistered keeps
     * onPause() from unregistering a receiver that was never registered, which would throw
     * IllegalArgumentException.
     */
    private BroadcastReceiver connectivityReceiver;

    private boolean receiverRegistered;

    /**
     * onPause() and onResume() must stay paired: each onResume() registers the receiver once, and each onPause() must
     * remove it before the next registration.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (receiverRegistered) {
            getActivity().unregisterReceiver(connectivityReceiver);
            receiverRegistered = false;
        }
    }

    protected void replaceFragment(Fragment fragment) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(getId(), fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter connectivityChangeFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(connectivityReceiver, connectivityChangeFilter);
        receiverRegistered = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // The receiver is built once per onCreate call, so every later registration reuses this
        // same instance.
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only changes that leave the network available are passed on. A loss of
                // connectivity never reaches onConnectionChanged().
                if (AppUtils.isNetworkAvailable(BaseFragment.this.getContext())) {
                    onConnectionChanged();
                }
            }
        };
    }

    // Called on a connectivity change while the network is available.
    protected void onConnectionChanged() {
    }
}
