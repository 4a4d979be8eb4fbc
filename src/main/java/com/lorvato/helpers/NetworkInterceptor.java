package com.lorvato.helpers;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Fails a request with a plain "No network connection" IOException when the device reports no
 * connected network.
 */
public class NetworkInterceptor implements Interceptor {
    private final Context context;

    public NetworkInterceptor(Context context) {
        this.context = context.getApplicationContext();
    }

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        if (!AppUtils.isNetworkAvailable(context)) {
            throw new IOException("No network connection");
        }
        return chain.proceed(chain.request());
    }
}
