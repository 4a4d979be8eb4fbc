/*
 * Hosts a LoginWebFragment and turns its result into a signed-in session that opens DrawerActivity
 * as a fresh task. onCreate first copies any saved revalidation URL from the default shared
 * preferences into launchExtras. handleIntent can then replace it from a password_revalidate
 * intent, and only after that does launchExtras become the new fragment's arguments, so the
 * fragment's "url" reflects both sources. When the fragment reports a login, any user data is
 * saved and returned to the account authenticator, the revalidation flag and the stored URL are
 * cleared, and the activity starts the drawer and finishes.
 */
package com.lorvato;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lorvato.helpers.AuthScreen;
import com.lorvato.helpers.AuthUtils;
import com.lorvato.services.AccountHelper;

public class LoginRegisterActivity extends AccountAuthenticatorActivity implements
        LoginWebFragment.OnFinishLoginListener, AuthScreen {

    private SharedPreferences preferences;
    private Bundle launchExtras;

    /**
     * With CLEAR_TASK and NEW_TASK together, the drawer starts in a fresh task, so Back from it
     * does not return to this login screen.
     */
    private void openDrawer() {
        Intent intent = new Intent(this, DrawerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onLoginFinished(Bundle data) {
        // Null data comes from a password revalidation, which brings no new user data to store or
        // hand to the authenticator.
        if (data != null) {
            AuthUtils.saveUserData(this, data);

            setAuthenticatorResult(data);
        }

        Account activeAccount = AccountHelper.getAccount(this);
        // always clear revalidate if there is one present
        AccountManager.get(this).setUserData(activeAccount, "revalidate_required", "0");
        // always remove the revalidate url
        preferences.edit().remove("revalidate_url").apply();

        // start the main activity and finish
        setResult(Activity.RESULT_OK);
        openDrawer();
    }

    /**
     * An intent with no action changes nothing, leaving launchExtras as onCreate built it.
     */
    protected void handleIntent(Intent intent) {
        if (TextUtils.isEmpty(intent.getAction())) {
            return;
        }

        String action = intent.getAction();
        String data;
        String url;
        switch (action) {
            // This action only shows the EXTRA_TEXT message in a dialog; its login button just
            // closes the dialog.
            case "com.example.action.login":
                data = intent.getStringExtra(Intent.EXTRA_TEXT);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(data);
                builder.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.create().show();
                break;

            case "com.example.action.password_revalidate":
                url = intent.getStringExtra("url");
                // This runs before onCreate creates the fragment, so this URL replaces any saved
                // one in the fragment's arguments. commit writes it synchronously, so a later
                // launch without this intent still reads it in onCreate.
                launchExtras.putString("url", url);
                preferences.edit().putString("revalidate_url", url).commit();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_register);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        launchExtras = new Bundle();
        String revalidateUrl = preferences.getString("revalidate_url", "");
        if (!revalidateUrl.isEmpty()) {
            launchExtras.putString("url", revalidateUrl);
        }

        handleIntent(getIntent());

        // On recreation the fragment manager restores the existing fragment with its saved
        // arguments, so a new one is added only on first creation.
        if (savedInstanceState == null) {
            Fragment loginWebFragment = new LoginWebFragment();
            loginWebFragment.setArguments(launchExtras);

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.login_register_root_view, loginWebFragment);
            fragmentTransaction.commit();
        }
    }
}
