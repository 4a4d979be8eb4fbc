package com.lorvato.api;

import com.lorvato.models.PushToken;

import java.io.IOException;

import io.reactivex.Observable;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The user calls of the app's API. Each call is an Observable that runs the request when it is
 * subscribed to, on the subscriber's scheduler.
 */
public class UserApi {
    private static final String BASE_URL = "https://api2.ministry.example";
    private static UserApi instance;

    private final Endpoints endpoints;

    interface Endpoints {
        /** Body {"type": ..., "token": ...}; any 2xx answer means the token is stored. */
        @POST("/v2/users/{account}/push_tokens")
        Call<ResponseBody> registerPushToken(@Path("account") String accountName, @Body PushToken pushToken);
    }

    private UserApi() {
        endpoints = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(Endpoints.class);
    }

    public static synchronized UserApi getInstance() {
        if (instance == null) {
            instance = new UserApi();
        }
        return instance;
    }

    /**
     * Stores the token for the account (its name, the user's e-mail). Emits the token once the
     * server has accepted it, then completes; a failed request or a non-2xx answer is an error.
     */
    public Observable<PushToken> registerPushToken(String accountName, PushToken pushToken) {
        return Observable.fromCallable(() -> {
            Response<ResponseBody> response = endpoints.registerPushToken(accountName, pushToken).execute();
            if (response.body() != null) {
                response.body().close();
            }
            if (!response.isSuccessful()) {
                throw new IOException("Push token registration failed: HTTP " + response.code());
            }
            return pushToken;
        });
    }
}
