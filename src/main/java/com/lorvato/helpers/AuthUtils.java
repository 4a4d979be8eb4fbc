package com.lorvato.helpers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lorvato.R;
import com.lorvato.services.AccountHelper;

/**
 * Sign-in state kept in AccountManager: one account of type @string/app_account_type, named by the
 * user's email, with user data userId, email, firstName and lastName and the access token under
 * the token type "authToken".
 */
public class AuthUtils {
    public static final String AUTH_TOKEN_TYPE = "authToken";

    public static boolean isLoggedIn(Context context) {
        return AccountHelper.getApiToken(context) != null;
    }

    /**
     * Saves a signed-in user (the bundle APIService and the web login hand over: userId, name,
     * email, authToken, firstName, lastName) as the app's only account.
     */
    public static void saveUserData(Context context, Bundle data) {
        AccountManager accountManager = AccountManager.get(context);
        String type = context.getString(R.string.app_account_type);
        String name = TextUtils.isEmpty(data.getString("email")) ? data.getString("userId") : data.getString("email");
        Account account = new Account(name, type);
        for (Account other : accountManager.getAccountsByType(type)) {
            if (!other.equals(account)) {
                accountManager.removeAccountExplicitly(other);
            }
        }

        Bundle userData = new Bundle();
        for (String key : new String[] {"userId", "email", "firstName", "lastName"}) {
            if (data.getString(key) != null) {
                userData.putString(key, data.getString(key));
            }
        }
        if (!accountManager.addAccountExplicitly(account, null, userData)) {
            for (String key : userData.keySet()) {
                accountManager.setUserData(account, key, userData.getString(key));
            }
        }
        accountManager.setAuthToken(account, AUTH_TOKEN_TYPE, data.getString("authToken"));
    }
}
