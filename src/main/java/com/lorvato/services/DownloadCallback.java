package com.lorvato.services;

import android.os.Bundle;

/**
 * The outcome of a download request such as a licence re-download: the result's values in a
 * Bundle, or the error.
 */
public interface DownloadCallback {
    void onSuccess(Bundle data);

    void onError(Exception error);
}
