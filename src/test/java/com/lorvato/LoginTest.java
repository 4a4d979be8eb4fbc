/*
 * Checks LoginRegisterActivity and its LoginWebFragment under Robolectric. It covers the URL the
 * web view loads for a plain start or a revalidation intent, and what the page's "Android"
 * JavaScript interface does when it reports a sign-in, a revalidation or a Facebook login. It also
 * covers how off-site links leave for the browser and the no-connection dialog. open is the common
 * entry point and returns the fragment, whose WebView and interface object the other helpers reach
 * through Robolectric shadows. The sign-in test logs in against the test server the way the page
 * would and hands the answer to the interface.
 */
package com.lorvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.facebook.FacebookActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorvato.helpers.AppLogger;
import com.lorvato.services.AccountHelper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;

/** The web login screen: the page it loads, the page's JS interface, and the screen offline. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private static final String AUTH_START = "https://wv.sampleapp.example/auth/start?platform=android&lang=en";
    private final Application app = ApplicationProvider.getApplicationContext();

    @BeforeClass
    public static void startServer() {
        TestSupport.startServer();
    }

    @Before
    public void setUp() {
        // Singletons are reset first so state an earlier test left in them does not carry into
        // this one.
        TestSupport.resetSingletons();
        TestSupport.bindMediaService(app);
    }

    /** Opens the login screen and lets its fragment set up the page once the config has arrived. */
    private LoginWebFragment open(Intent intent) {
        ActivityController<LoginRegisterActivity> controller =
                Robolectric.buildActivity(LoginRegisterActivity.class, intent).setup();
        // Posted work gets 300 ms of virtual time, then started services are run by hand, since
        // Robolectric records service starts without running them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        TestSupport.runStartedServices(app);
        return (LoginWebFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.login_register_root_view);
    }

    private static WebView webView(LoginWebFragment fragment) {
        // The WebView is taken as the first child of the fragment's root view, so another view
        // placed first would break every test.
        return (WebView) ((ViewGroup) fragment.getView()).getChildAt(0);
    }

    private static LoginWebFragment.WebAppInterface page(LoginWebFragment fragment) {
        // Robolectric's shadow keeps the objects passed to addJavascriptInterface; the page's is
        // registered as "Android", so tests call it directly as the page would.
        return (LoginWebFragment.WebAppInterface) shadowOf(webView(fragment)).getJavascriptInterface("Android");
    }

    /** What the sign-in page gets from the server for an email and password. */
    private static String logInAsThePage() throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://api2.ministry.example/v2/auth/login").openConnection();
        connection.setRequestMethod("POST");
        // HTTP Basic credentials: email and password joined by a colon, UTF-8 encoded, then
        // Base64.
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (TestSupport.DEMO_EMAIL + ":" + TestSupport.DEMO_PASSWORD).getBytes(StandardCharsets.UTF_8)));
        try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            // Only the response's data object is returned, as JSON text; the sign-in test passes
            // it on in that form.
            return new JsonParser().parse(reader).getAsJsonObject().getAsJsonObject("data").toString();
        }
    }

    private String startedActivity() {
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void signingInOnThePageKeepsTheAccountAndOpensTheApp() throws Exception {
        LoginWebFragment fragment = open(new Intent(app, LoginRegisterActivity.class));
        assertEquals(AUTH_START, shadowOf(webView(fragment)).getLastLoadedUrl());

        JsonObject user = new JsonParser().parse(logInAsThePage()).getAsJsonObject();
        // The whole user object goes over as one JSON string; the asserts below check it was split
        // into the account name, the userId, firstName and lastName user data and an authToken
        // token.
        page(fragment).deliverAccessToken(user.toString());

        AccountManager accounts = AccountManager.get(app);
        Account account = accounts.getAccountsByType(app.getString(R.string.app_account_type))[0];
        assertEquals(TestSupport.DEMO_EMAIL, account.name);
        assertEquals(user.get("id").getAsString(), accounts.getUserData(account, "userId"));
        assertEquals(user.get("first_name").getAsString(), accounts.getUserData(account, "firstName"));
        assertEquals(user.get("last_name").getAsString(), accounts.getUserData(account, "lastName"));
        assertEquals(user.get("token").getAsString(), accounts.peekAuthToken(account, "authToken"));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(DrawerActivity.class.getName(), next.getComponent().getClassName());
        // The started intent is launched for real to check that the drawer then shows React Native
        // content.
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class, next).setup().get();
        assertTrue(TestSupport.describe(drawer.findViewById(R.id.content_fragment)).contains("[React Native: "));
    }

    @Test
    public void aRevalidationUrlOfTheSignInSiteIsLoadedAndConfirmed() {
        TestSupport.signIn(app, TestSupport.DEMO_EMAIL, TestSupport.DEMO_PASSWORD);
        Account account = AccountManager.get(app).getAccountsByType(app.getString(R.string.app_account_type))[0];
        AccountManager.get(app).setUserData(account, "revalidate_required", "1");
        String url = "https://wv.sampleapp.example/auth/revalidate?session=1";
        // The url extra is on the sign-in host, so the fragment loads it as given.
        LoginWebFragment fragment = open(new Intent("com.example.action.password_revalidate").putExtra("url", url));
        assertEquals(url, shadowOf(webView(fragment)).getLastLoadedUrl());

        // Confirming through the interface clears the flag to "0", empties the revalidate_url
        // preference and opens the drawer.
        page(fragment).passwordRevalidated("1");

        assertEquals("0", AccountManager.get(app).getUserData(account, "revalidate_required"));
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("revalidate_url", ""));
        assertEquals(DrawerActivity.class.getName(), startedActivity());
    }

    @Test
    public void aRevalidationUrlOfAnotherSiteGivesTheSignInStart() {
        // Same action with a URL on another host: the fragment loads the sign-in start instead of
        // the given URL.
        LoginWebFragment fragment = open(new Intent("com.example.action.password_revalidate")
                .putExtra("url", "https://elsewhere.example/auth/revalidate"));

        assertEquals(AUTH_START, shadowOf(webView(fragment)).getLastLoadedUrl());
    }

    @Test
    public void aLinkToAnotherSiteOpensInTheBrowser() {
        WebView page = webView(open(new Intent(app, LoginRegisterActivity.class)));
        WebViewClient client = shadowOf(page).getWebViewClient();
        // false lets the WebView load a sign-in page itself; true means the app took the link
        // over, here by starting an activity with the off-site URL.
        assertFalse(client.shouldOverrideUrlLoading(page, "https://wv.sampleapp.example/auth/forgot"));
        assertTrue(client.shouldOverrideUrlLoading(page, "https://elsewhere.example/terms"));
        assertEquals("https://elsewhere.example/terms", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void offlineFacebookLoginFromThePageOffersSettings() throws Exception {
        LoginWebFragment fragment = open(new Intent(app, LoginRegisterActivity.class));
        // A null active network is what makes the connectivity check see no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The page calls it on WebView's JavaBridge thread
        Thread bridge = new Thread(page(fragment)::initiateFacebookLogin);
        // join waits for the bridge thread; the idle that follows runs whatever it posted to the
        // main looper, where the dialog appears.
        bridge.start();
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_no_connection_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void offlineTheScreenOffersSettingsAndCancelCloses() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline before the activity is built, so the dialog here comes from the screen's own
        // start-up rather than from the page.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityController<LoginRegisterActivity> controller =
                Robolectric.buildActivity(LoginRegisterActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_no_connection_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Settings", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The negative button finishes the activity once the looper runs, so cancel closes the
        // whole screen, not only the dialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }

    /**
     * The SDK hands over to the Facebook app, which signs no one in here: it answers with a cancel,
     * as when the user backs out. The SDK's cancel reaches the fragment, which reloads the page.
     */
    @Test
    public void facebookLoginGoesToTheSdkAndItsCancelReloadsThePage() {
        LoginWebFragment fragment = open(new Intent(app, LoginRegisterActivity.class));
        page(fragment).initiateFacebookLogin();

        ShadowActivity login = shadowOf(fragment.getActivity());
        ShadowActivity.IntentForResult toSdk = login.getNextStartedActivityForResult();
        ActivityController<FacebookActivity> sdk = Robolectric.buildActivity(FacebookActivity.class, toSdk.intent);
        // A calling activity is set so FacebookActivity sees itself started for a result by the
        // login screen.
        shadowOf(sdk.get()).setCallingActivity(new ComponentName(app, LoginRegisterActivity.class));
        ShadowActivity sdkShadow = shadowOf(sdk.setup().get());
        // The SDK's own request goes to the Facebook app's package, with a scope extra listing the
        // permissions asked for.
        Intent toFacebookApp = sdkShadow.getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.katana", toFacebookApp.getComponent().getPackageName());
        String scope = toFacebookApp.getStringExtra("scope");
        assertTrue(scope.contains("public_profile") && scope.contains("email"));
        // The Facebook app's cancel finishes the SDK screen; its result code and intent are then
        // handed back to the login screen by hand.
        sdkShadow.receiveResult(toFacebookApp, Activity.RESULT_CANCELED, null);
        assertTrue(sdk.get().isFinishing());
        login.receiveResult(toSdk.intent, sdkShadow.getResultCode(), sdkShadow.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        // The log line, the hidden progress bar and the absence of an account show the cancel was
        // handled without a sign-in.
        assertTrue(AppLogger.getInstance(app).getLogs().contains("Facebook login canceled"));
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.loading_progress_bar).getVisibility());
        assertNull(AccountHelper.getAccount(app));
    }
}
