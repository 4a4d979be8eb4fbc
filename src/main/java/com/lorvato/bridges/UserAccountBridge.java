/*
 * Handles account actions requested from JavaScript. A 401 from the API removes the stored account
 * and restarts at the login screen, and logout clears the account. The getters resolve promises
 * with the app version, logs, push token and device details.
 */
package com.lorvato.bridges;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.lorvato.LoginRegisterActivity;
import com.lorvato.R;
import com.lorvato.helpers.AppLogger;
import com.lorvato.helpers.AppUtils;
import com.lorvato.services.AccountHelper;
import com.lorvato.services.DiagnosticInfo;

public class UserAccountBridge extends ReactContextBaseJavaModule {

    public UserAccountBridge(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "UserAccountBridge";
    }

    @ReactMethod
    public void handleStatusCodeFromAPI(int code) {
        // Only 401 acts; every other status code is ignored, and so is a 401 when no account is
        // stored.
        if (code != 401) {
            return;
        }

        Account account = AccountHelper.getAccount(getReactApplicationContext());
        if (account == null) {
            return;
        }
        AccountManager accountManager = AccountManager.get(getReactApplicationContext());
        // removeAccount is started without a callback, so the login screen opens without waiting
        // for the removal to finish.
        accountManager.removeAccount(account, null, null);
        Intent intent = new Intent(getReactApplicationContext(), LoginRegisterActivity.class);
        // NEW_TASK is needed to start an activity from the application context, and CLEAR_TASK
        // drops the existing task so Back cannot return to signed-in screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setAction("com.example.action.login");
        // sending a description with intent
        intent.putExtra(Intent.EXTRA_TEXT, getReactApplicationContext().getString(R.string.title_login_revoked));
        getReactApplicationContext().startActivity(intent);
    }

    @ReactMethod
    public void logout() {
        AccountHelper.clearAccount(getCurrentActivity());
    }

    @ReactMethod
    public void currentAuthState(int code) {}

    @ReactMethod
    public void rnNavigationLoaded() {
        // Logging failures are swallowed, so this call never throws back to JavaScript.
        try {
            AppLogger logger = AppLogger.getInstance(getReactApplicationContext());
            logger.log("info", getName(), "React navigation loaded");
        } catch (Exception ignored) { }
    }

    @ReactMethod
    public void getAppVersion(final Promise promise) {
        // Resolves as name followed by code in parentheses, e.g. "2.3.1 (45)".
        promise.resolve(AppUtils.getVersionName(getCurrentActivity())+" ("+AppUtils.getVersionCode(getCurrentActivity())+")");
    }

    @ReactMethod
    public void getAppLogs(final Promise promise) {
        promise.resolve(new DiagnosticInfo(getReactApplicationContext()).getLogs());
    }

    @ReactMethod
    public void getPushToken(final Promise promise) {
        SharedPreferences userSettings = PreferenceManager.getDefaultSharedPreferences(getReactApplicationContext());
        // Resolves an empty string when no token has been stored.
        promise.resolve(userSettings.getString("pref_registered_fcm_token", ""));
    }

    @ReactMethod
    public void getDeviceInfo(final Promise promise) {
        promise.resolve(new DiagnosticInfo(getReactApplicationContext()).getDeviceInfo());
    }

}
