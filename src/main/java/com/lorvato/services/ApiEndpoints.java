package com.lorvato.services;

import com.lorvato.models.User;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The API at APIService.baseUrl. Calls made for a signed-in user carry the access token in
 * X-JP-ACCESS-TOKEN, either passed here or added by AuthInterceptor.
 */
public interface ApiEndpoints {

    /**
     * authorization is "Basic " + base64(email:password), or an access token from the web login.
     */
    @POST("/v2/auth/login")
    Call<User> login(@Header("Authorization") String authorization);

    /**
     * Works only for a Facebook account linked through registerFacebook.
     */
    @FormUrlEncoded
    @POST("/v2/auth/facebook")
    Call<User> facebookLogin(@Field("access_token") String fbAccessToken);

    /**
     * Links the Facebook account to the signed-in account.
     */
    @FormUrlEncoded
    @POST("/v2/users/me/facebook")
    Call<ResponseBody> registerFacebook(@Field("access_token") String fbAccessToken);

    @FormUrlEncoded
    @POST("/v2/users")
    Call<User> register(@FieldMap Map<String, String> fields, @Field("newsletters[]") String[] newsletters);

    /**
     * The devotional of the UTC date of a Unix time in seconds, as a bare DevoEntry object.
     */
    @GET("/v2/devotionals")
    Call<ResponseBody> getDevo(@Query("timestamp") long timestamp);

    @GET("/v2/config")
    Call<ResponseBody> getConfigForUser(@Header("X-JP-ACCESS-TOKEN") String token, @Query("platform") String platform);

    @GET("/v2/config")
    Call<ResponseBody> getConfig(@Query("platform") String platform);

    @GET("/v2/store/point_transactions")
    Call<ResponseBody> getCreditsHistory(@Header("X-JP-ACCESS-TOKEN") String token);
}
