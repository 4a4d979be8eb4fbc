/*
 * Hands results sent to a ResultReceiver to a plain callback interface. The receiver is tied to
 * the Handler given at construction.
 */
package com.lorvato.helpers;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class MyResultReceiver extends ResultReceiver {
    private ResultCallback callback;

    public MyResultReceiver(Handler handler, ResultCallback callback) {
        super(handler);
        this.callback = callback;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // With a null callback, results are dropped without notice.
        if (callback != null) {
            callback.onResult(resultCode, resultData);
        }
    }

    public interface ResultCallback {
        void onResult(int resultCode, Bundle resultData);
    }
}
