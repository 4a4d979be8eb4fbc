/*
 * Retained dialog fragment that shows the dialog held in its field and keeps touches outside it
 * from cancelling it.
 */
package com.lorvato.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

public class PurchaseDialogFragment extends DialogFragment{

    private Dialog dialog;

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message keeps the view teardown of a retained instance from
        // dismissing the dialog.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(false); // touches outside the dialog do not cancel it
        }
        return dialog;
    }

}
