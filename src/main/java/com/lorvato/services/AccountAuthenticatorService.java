/*
 * Binds the system's account framework to one Authenticator, made in onCreate and handed out from
 * onBind. Adding an account, updating credentials and a token request with no cached token all
 * return the same login intent bundle. A token request only returns a token already stored for
 * that account and token type. Property editing throws, credential confirmation returns null, and
 * every feature query answers false.
 */
package com.lorvato.services;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.lorvato.LoginRegisterActivity;

/**
 * The account authenticator of the app's account type (@string/app_account_type). Adding an
 * account, or asking for a token the account does not hold, opens LoginRegisterActivity.
 */
public class AccountAuthenticatorService extends Service {
    private Authenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onBind, so onBind never hands out a binder of a null authenticator.
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system's AccountManager reaches addAccount, getAuthToken and the other overrides
        // through this binder.
        return authenticator.getIBinder();
    }

    public static class Authenticator extends AbstractAccountAuthenticator {
        private final Context context;

        public Authenticator(Context context) {
            super(context);
            this.context = context;
        }

        // A bundle holding the intent of the login screen, which reports back to the response
        private Bundle loginIntent(AccountAuthenticatorResponse response) {
            Intent intent = new Intent(context, LoginRegisterActivity.class);
            // Carrying the response lets LoginRegisterActivity deliver its result to the
            // AccountManager caller that asked.
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            Bundle bundle = new Bundle();
            // Under KEY_INTENT the bundle tells AccountManager to launch this intent instead of
            // taking the bundle as the result.
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);
            return bundle;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                                 String[] requiredFeatures, Bundle options) {
            return loginIntent(response);
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                   Bundle options) {
            // peekAuthToken reads only the token already cached for this account and type, without
            // prompting the user.
            String token = AccountManager.get(context).peekAuthToken(account, authTokenType);
            // Covers both a null token and an empty one.
            if (TextUtils.isEmpty(token)) {
                return loginIntent(response);
            }
            Bundle result = new Bundle();
            // A result with name, type and token is the form AccountManager expects for a granted
            // token.
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, token);
            return result;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                        Bundle options) {
            return loginIntent(response);
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            // The token type itself serves as its display label.
            return authTokenType;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            Bundle result = new Bundle();
            // Each feature query answers false, whatever features are named.
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return result;
        }
    }
}
