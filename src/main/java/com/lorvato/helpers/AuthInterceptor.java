package com.lorvato.helpers;

import android.content.Context;

import androidx.annotation.NonNull;

import com.lorvato.services.AccountHelper;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the signed-in account's access token as X-JP-ACCESS-TOKEN to each request that does not
 * carry one already. Without an account the request goes out unchanged.
 */
public class AuthInterceptor implements Interceptor {
    private final Context context;

    public AuthInterceptor(Context context) {
        this.context = context.getApplicationContext();
    }

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request request = chain.request();
        String token = AccountHelper.getApiToken(context);
        if (token == null || request.header("X-JP-ACCESS-TOKEN") != null) {
            return chain.proceed(request);
        }
        return chain.proceed(request.newBuilder().header("X-JP-ACCESS-TOKEN", token).build());
    }
}
