/*
 * Robolectric tests of the signed-in account as UserAccountBridge and DrawerActivity's intents
 * change it. The server from TestSupport is started once for the class. Before each test,
 * singletons are reset, MediaService is bound and the demo user signs in. Each test launches
 * DrawerActivity and reaches the bridge through its React context. It then checks the account in
 * AccountManager, the activity started next, or the values of the promises the bridge settles.
 */
package com.lorvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.facebook.react.bridge.PromiseImpl;
import com.lorvato.bridges.UserAccountBridge;
import com.lorvato.services.AccountHelper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The signed-in account as the React Native app and DrawerActivity's intents handle it. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The same application context serves AccountManager, the default preferences and
     * Robolectric's queue of started activities.
     */
    private final Application app = ApplicationProvider.getApplicationContext();

    @BeforeClass
    public static void startServer() {
        TestSupport.startServer();
    }

    @Before
    public void signIn() {
        // Singletons are reset before binding and signing in, so state left by an earlier test
        // does not carry into this one.
        TestSupport.resetSingletons();
        TestSupport.bindMediaService(app);
        TestSupport.signIn(app, TestSupport.DEMO_EMAIL, TestSupport.DEMO_PASSWORD);
    }

    private static DrawerActivity launch(Intent intent) {
        // setup() takes the activity through creation to a resumed, visible state before it is
        // returned.
        return Robolectric.buildActivity(DrawerActivity.class, intent).setup().get();
    }

    /** The bridge as the JS app reaches it, in the React context of a running DrawerActivity. */
    private static UserAccountBridge bridge(DrawerActivity drawer) {
        return drawer.getReactInstanceManager().getCurrentReactContext().getNativeModule(UserAccountBridge.class);
    }

    private static Object resolved(PromiseImpl promise) {
        // The bridge must have resolved the promise by the time this is called. A rejected or
        // still pending promise fails here.
        assertTrue(promise.isResolved());
        return promise.getValue();
    }

    @Test
    public void aRevokedLoginRemovesTheAccountAndTheLoginScreenSaysSo() {
        UserAccountBridge bridge = bridge(launch(new Intent(Intent.ACTION_MAIN)));
        // A 403 does not count as a revoked login: the account must still be there afterwards.
        // Only the 401 below signs the user out.
        bridge.handleStatusCodeFromAPI(403);
        assertTrue(AccountHelper.getAccount(app) != null);

        bridge.handleStatusCodeFromAPI(401);
        // Idling the main looper runs the work the 401 handling posted there, before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(AccountHelper.getAccount(app));
        Intent next;
        // Skips other started activities until LoginRegisterActivity. getNextStartedActivity
        // returns null once the queue is empty, so a missing login screen ends the loop with a
        // NullPointerException and the test fails.
        while (!(next = shadowOf(app).getNextStartedActivity()).getComponent().getClassName()
                .equals(LoginRegisterActivity.class.getName())) {
        }
        Robolectric.buildActivity(LoginRegisterActivity.class, next).setup();
        // With an activity present, the revoked-login message is shown in a dialog on the login
        // screen.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.title_login_revoked), message.getText().toString());
    }

    @Test
    public void aRevokedLoginWithNoCurrentActivityStillOpensTheLoginScreen() {
        DrawerActivity drawer = launch(new Intent(Intent.ACTION_MAIN));
        // onHostDestroy detaches the activity from the React instance, so the bridge has no
        // current activity. The message then travels in the login intent's EXTRA_TEXT instead.
        drawer.getReactInstanceManager().onHostDestroy(drawer);
        bridge(drawer).handleStatusCodeFromAPI(401);
        assertNull(AccountHelper.getAccount(app));
        Intent next;
        while (!(next = shadowOf(app).getNextStartedActivity()).getComponent().getClassName()
                .equals(LoginRegisterActivity.class.getName())) {
        }
        assertEquals(app.getString(R.string.title_login_revoked), next.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theLoginIntentUpdatesTheSignedInUser() {
        // The JSON carries no email, so the stored one must survive. A null last_name must not
        // break parsing. The token replaces the API token.
        launch(new Intent("com.sermonapp.action.login")
                .putExtra(Intent.EXTRA_TEXT, "{\"first_name\": \"Grace\", \"last_name\": null, \"token\": \"renewed\"}"));

        Account account = AccountHelper.getAccount(app);
        AccountManager accounts = AccountManager.get(app);
        assertEquals("Grace", accounts.getUserData(account, "firstName"));
        assertEquals(TestSupport.DEMO_EMAIL, accounts.getUserData(account, "email"));
        assertEquals("renewed", AccountHelper.getApiToken(app));
    }

    @Test
    public void theBridgeGivesDiagnosticsAndLogsOut() {
        UserAccountBridge bridge = bridge(launch(new Intent(Intent.ACTION_MAIN)));
        PromiseImpl version = new PromiseImpl();
        PromiseImpl logs = new PromiseImpl();
        PromiseImpl device = new PromiseImpl();
        PromiseImpl noToken = new PromiseImpl();
        PromiseImpl token = new PromiseImpl();

        // These calls come before getAppLogs, so the line that rnNavigationLoaded logs is already
        // in the logs it returns.
        bridge.currentAuthState(1);
        bridge.rnNavigationLoaded();
        bridge.getAppVersion(version);
        bridge.getAppLogs(logs);
        bridge.getDeviceInfo(device);
        // The push token is asked for once before the preference is written and once after,
        // covering both the empty and the stored case.
        bridge.getPushToken(noToken);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_registered_fcm_token", "fcm-1").apply();
        bridge.getPushToken(token);

        assertEquals("1.0 (1)", resolved(version));
        assertTrue(((String) resolved(logs)).contains("UserAccountBridge: React navigation loaded"));
        // The device info starts with the same version string that getAppVersion returns.
        assertTrue(((String) resolved(device)).startsWith("App version: 1.0 (1)\n"));
        assertEquals("", resolved(noToken));
        assertEquals("fcm-1", resolved(token));

        // logout must clear both the AccountManager account and AuthUtils' logged-in state.
        bridge.logout();
        assertNull(AccountHelper.getAccount(app));
        assertFalse(com.lorvato.helpers.AuthUtils.isLoggedIn(app));
    }
}
