package com.lorvato.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.n;

import com.lorvato.helpers.AppUtils;

public class BaseFragment extends Fragment {

    /**
     * Created in c(Bundle), registered in b0() and unregistered in a0(). receiverRegistered keeps
     * a0() from unregistering a receiver that was never registered, which would throw
     * IllegalArgumentException.
     */
    private BroadcastReceiver connectivityReceiver;

    private boolean receiverRegistered;

    /**
     * a0() and b0() must stay paired: each b0() registers the receiver once, and each a0() must
     * remove it before the next registration.
     */
    @Override
    public void a0() {
        super.a0();
        if (receiverRegistered) {
            f().unregisterReceiver(connectivityReceiver);
            receiverRegistered = false;
        }
    }

    protected void replaceFragment(Fragment fragment) {
        n transaction = s().b();
        transaction.b(u(), fragment);
        transaction.a((String) null);
        transaction.a();
    }

    @Override
    public void b0() {
        super.b0();
        IntentFilter connectivityChangeFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        f().registerReceiver(connectivityReceiver, connectivityChangeFilter);
        receiverRegistered = true;
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        i(true);
        g(true);
        // The receiver is built once per c(Bundle) call, so every later registration reuses this
        // same instance.
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only changes that leave the network available are passed on. A loss of
                // connectivity never reaches onConnectionChanged().
                if (AppUtils.isNetworkAvailable(BaseFragment.this.n())) {
                    onConnectionChanged();
                }
            }
        };
    }

    // Called on a connectivity change while the network is available.
    protected void onConnectionChanged() {
    }
}
