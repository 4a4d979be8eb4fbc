package com.lorvato.helpers;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Adds the headers every API request of the app carries: JSON answers, and the platform.
 */
public class HeaderInterceptor implements Interceptor {

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder()
                .header("Accept", "application/json")
                .header("X-JP-PLATFORM", "android")
                .build());
    }
}
