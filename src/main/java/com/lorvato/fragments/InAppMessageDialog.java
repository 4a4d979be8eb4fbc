/*
 * Builds an alert dialog whose content is a Picasso-loaded image, with an optional button that
 * opens a URL and a Cancel button. The data is given by setData before the dialog is shown.
 * onSaveInstanceState keeps it in the bundle, and onCreateDialog reads it back when the recreated
 * fragment's field is empty, so the same message reappears. The slug at index 3 is not read here.
 */
package com.lorvato.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Shows the in-app message of the remote configuration: its image, and a call-to-action button
 * that opens the call-to-action URL. setData takes {image_url, call_to_action_text,
 * call_to_action_url, slug}; the data outlives the dialog's recreation.
 */
public class InAppMessageDialog extends DialogFragment {
    private static final String TAG = InAppMessageDialog.class.getSimpleName();

    private String[] data;

    public void setData(String[] data) {
        this.data = data;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Data set through setData wins over saved state; the bundle is read only when the field
        // is still null.
        if (savedInstanceState != null && data == null) {
            data = savedInstanceState.getStringArray("data");
        }
        // With neither source, all four entries are null, so no image loads and only Cancel is
        // shown.
        if (data == null) {
            data = new String[4];
        }
        final String imageUrl = data[0];
        final String ctaText = data[1];
        final String ctaUrl = data[2];

        ImageView imageView = new ImageView(getActivity());
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (!TextUtils.isEmpty(imageUrl)) {
            Picasso.get().load(imageUrl).into(imageView);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(imageView);
        // Both values are needed for the button: text "Listen" with no URL leaves only Cancel.
        if (!TextUtils.isEmpty(ctaText) && !TextUtils.isEmpty(ctaUrl)) {
            builder.setPositiveButton(ctaText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openUrl(ctaUrl);
                }
            });
        }
        // A null listener means the button only dismisses the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray("data", data);
    }

    private void openUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No activity opens " + url, e);
        }
    }
}
