package com.lorvato.ui;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * A modal progress dialog with ProgressDialog's calls, over an AppCompat AlertDialog: a horizontal
 * bar, indeterminate until told otherwise, with "progress/max" under it once determinate. It cannot
 * be cancelled by the user. Every call may come from any thread; it is carried out on the
 * activity's UI thread.
 */
public class ProgressDialog2 {
    private final Activity activity;
    private final AlertDialog dialog;
    private final ProgressBar progressBar;
    private final TextView progressText;

    public ProgressDialog2(Activity activity) {
        this.activity = activity;
        int padding = Math.round(24 * activity.getResources().getDisplayMetrics().density);

        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        progressText = new TextView(activity);
        progressText.setGravity(Gravity.END);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding / 2);
        content.addView(progressBar);
        content.addView(progressText);

        dialog = new AlertDialog.Builder(activity).setView(content).setCancelable(false).create();
    }

    public void show() {
        activity.runOnUiThread(() -> {
            if (!activity.isFinishing()) dialog.show();
        });
    }

    public void dismiss() {
        activity.runOnUiThread(() -> {
            if (dialog.isShowing()) dialog.dismiss();
        });
    }

    public void setIndeterminate(boolean indeterminate) {
        activity.runOnUiThread(() -> {
            progressBar.setIndeterminate(indeterminate);
            updateText();
        });
    }

    public void setMax(int max) {
        activity.runOnUiThread(() -> {
            progressBar.setMax(max);
            updateText();
        });
    }

    public void setProgress(int progress) {
        activity.runOnUiThread(() -> {
            progressBar.setProgress(progress);
            updateText();
        });
    }

    private void updateText() {
        progressText.setText(progressBar.isIndeterminate() ? "" : progressBar.getProgress() + "/" + progressBar.getMax());
    }
}
