package com.lorvato.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorvato.R;
import com.lorvato.helpers.AuthUtils;

import java.util.Locale;

/**
 * The signed-in account (the first AccountManager account of type @string/app_account_type), its
 * user data and token, and the user's theme and language.
 */
public class AccountHelper {
    private static final String WEB_BASE_URL = "https://wv.sampleapp.example";

    @Nullable
    public static Account getAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(context.getString(R.string.app_account_type));
        return accounts.length > 0 ? accounts[0] : null;
    }

    @Nullable
    public static String getAccountName(Context context) {
        Account account = getAccount(context);
        return account == null ? null : account.name;
    }

    /**
     * The access token of the signed-in account, or null. Never prompts the user.
     */
    @Nullable
    public static String getApiToken(Context context) {
        Account account = getAccount(context);
        return account == null ? null : AccountManager.get(context).peekAuthToken(account, AuthUtils.AUTH_TOKEN_TYPE);
    }

    @Nullable
    public static String getUserId(Context context) {
        Account account = getAccount(context);
        return account == null ? null : AccountManager.get(context).getUserData(account, "userId");
    }

    /**
     * Updates the signed-in account from a user as the API writes it ({"id", "email",
     * "first_name", "last_name", "token"}); absent keys keep their values.
     */
    public static void saveUserData(Context context, String userDataJson) {
        Account account = getAccount(context);
        if (account == null) {
            return;
        }
        AccountManager accountManager = AccountManager.get(context);
        JsonObject user = new JsonParser().parse(userDataJson).getAsJsonObject();
        String[][] keys = {{"id", "userId"}, {"email", "email"}, {"first_name", "firstName"}, {"last_name", "lastName"}};
        for (String[] key : keys) {
            JsonElement value = user.get(key[0]);
            if (value != null && !value.isJsonNull()) {
                accountManager.setUserData(account, key[1], value.getAsString());
            }
        }
        JsonElement token = user.get("token");
        if (token != null && !token.isJsonNull()) {
            accountManager.setAuthToken(account, AuthUtils.AUTH_TOKEN_TYPE, token.getAsString());
        }
    }

    /**
     * Signs out: removes the app's accounts with their tokens, and forgets the registered push
     * token so that it is registered for the next account.
     */
    public static void clearAccount(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        for (Account account : accountManager.getAccountsByType(context.getString(R.string.app_account_type))) {
            accountManager.removeAccountExplicitly(account);
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("pref_registered_fcm_token").apply();
    }

    /**
     * The web sign-in URL: url (a path is taken on the web host) with the platform and the
     * device's language.
     */
    public static String buildUrl(Context context, String url) {
        Uri uri = Uri.parse(url == null ? "" : url);
        if (TextUtils.isEmpty(uri.getScheme())) {
            uri = Uri.parse(WEB_BASE_URL).buildUpon().encodedPath(uri.getEncodedPath()).encodedQuery(uri.getEncodedQuery()).build();
        }
        return uri.buildUpon()
                .appendQueryParameter("platform", "android")
                .appendQueryParameter("lang", language(context))
                .build().toString();
    }

    /**
     * The "app_theme" preference: @string/pref_theme_value_light, _dark or _default.
     */
    public static String getThemePreference(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("app_theme", context.getString(R.string.pref_theme_value_default));
    }

    /**
     * Applies a theme preference value to the app's activities (a value not known follows the
     * system), on the main thread.
     */
    public static void applyTheme(Activity activity, String themeValue) {
        final int mode;
        if (activity.getString(R.string.pref_theme_value_light).equals(themeValue)) {
            mode = AppCompatDelegate.MODE_NIGHT_NO;
        } else if (activity.getString(R.string.pref_theme_value_dark).equals(themeValue)) {
            mode = AppCompatDelegate.MODE_NIGHT_YES;
        } else {
            mode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        }
        activity.runOnUiThread(() -> AppCompatDelegate.setDefaultNightMode(mode));
    }

    public static String getCurrentLanguage(Activity activity) {
        return language(activity);
    }

    private static String language(Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return locale.getLanguage();
    }
}
