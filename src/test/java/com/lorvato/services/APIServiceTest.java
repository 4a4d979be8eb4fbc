/*
 * Tests APIService end to end. Each test builds an Intent naming an API_* query with string
 * extras. run() attaches a MyResultReceiver that records every reply code and the last Bundle,
 * then drives a new IntentService through create, handleIntent and destroy, and idles the main
 * looper so the replies arrive. A query that reaches the server replies 0 and then 1 on success or
 * -1 on failure; the offline devotional replies only -1. Sign-in is kept through
 * AuthUtils.saveUserData as the login screen does, so later queries run as that user.
 */
package com.lorvato.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorvato.helpers.AuthUtils;
import com.lorvato.helpers.MyResultReceiver;
import com.lorvato.models.DevoEntry;
import com.lorvato.models.PointTransaction;
import com.lorvato.server.ApiServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.Sort;

/**
 * Each query goes to APIService in an Intent with a ResultReceiver, as the app sends it, and is
 * answered by the API server stand-in over https.
 */
@RunWith(RobolectricTestRunner.class)
public class APIServiceTest {
    /**
     * This is the account the server accepts; several tests sign in with it.
     */
    private static final String DEMO_EMAIL = "demo@sermonapp.example";
    private static final String DEMO_PASSWORD = "demo-password";

    private final Context context = ApplicationProvider.getApplicationContext();
    /**
     * Holds every reply code of the current run, in arrival order, and is cleared at the start of
     * each run.
     */
    private final List<Integer> codes = new ArrayList<>();
    private Bundle last;
    private APIService service;

    @BeforeClass
    public static void startServer() throws Exception {
        ApiServer.start();
    }

    /**
     * The extras alternate key and value. An odd count throws ArrayIndexOutOfBoundsException at
     * extras[i + 1].
     */
    private static Intent query(String query, String... extras) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.putExtra("API_QUERY_KEY", query);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    /**
     * Runs the intent through a new APIService and returns the last reply's code.
     */
    private int run(Intent intent) {
        codes.clear();
        last = null;
        // setClass sends the intent to APIService whatever its action is.
        intent.setClass(context, APIService.class);
        // The receiver posts to the main looper, so its callbacks run only when the looper is
        // idled below, after the service has been destroyed.
        intent.putExtra("RESULT_RECEIVER_KEY", new MyResultReceiver(new Handler(Looper.getMainLooper()), (code, data) -> {
            codes.add(code);
            last = data;
        }));
        IntentServiceController<APIService> controller = Robolectric.buildIntentService(APIService.class, intent);
        // handleIntent runs the query on the test thread. The service is kept so the devotional
        // test can read its last foreground notification.
        service = controller.create().handleIntent().get();
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the final code. If no reply arrived, get(-1) throws IndexOutOfBoundsException.
        return codes.get(codes.size() - 1);
    }

    /**
     * Logs in and keeps the user as the login screen does.
     */
    private Bundle signIn(String email, String password) {
        // Login must succeed before the reply is saved; otherwise the saved user data would be an
        // error bundle.
        assertEquals(1, run(query("API_ATTEMPT_LOG_IN", "email", email, "password", password)));
        AuthUtils.saveUserData(context, last);
        return last;
    }

    @Test
    public void logInReturnsTheUserWithAToken() {
        assertEquals(1, run(query("API_ATTEMPT_LOG_IN", "email", DEMO_EMAIL, "password", DEMO_PASSWORD)));
        assertEquals(Arrays.asList(0, 1), codes);
        assertEquals("1", last.getString("userId"));
        assertEquals("Dana Example", last.getString("name"));
        assertEquals(DEMO_EMAIL, last.getString("email"));
        assertEquals("Example", last.getString("lastName"));
        // The issued token must not be empty; the web login test reuses it.
        assertFalse(last.getString("authToken").isEmpty());
    }

    @Test
    public void wrongPasswordFails() {
        assertEquals(-1, run(query("API_ATTEMPT_LOG_IN", "email", DEMO_EMAIL, "password", "wrong")));
        assertEquals("Invalid email or password", last.getString("errors"));
    }

    @Test
    public void webLogInTakesAnIssuedTokenOnly() {
        String token = signIn(DEMO_EMAIL, DEMO_PASSWORD).getString("authToken");
        assertEquals(1, run(query("API_ATTEMPT_LOG_IN_WEB", "token", token)));
        assertEquals("1", last.getString("userId"));
        // Web login returns the same token it was given, not a new one.
        assertEquals(token, last.getString("authToken"));

        assertEquals(-1, run(query("API_ATTEMPT_LOG_IN_WEB", "token", "not-a-token")));
        assertEquals("Unknown access token", last.getString("errors"));
    }

    @Test
    public void registerCreatesAnAccountOnce() {
        // nanoTime makes the email unique on each run, so the first register succeeds even if the
        // server keeps its accounts between tests.
        String email = "reader" + System.nanoTime() + "@example.org";
        Intent register = query("API_REGISTER_NEW_ACCOUNT", "email", email, "password", "secret1",
                "firstName", "Ruth", "lastName", "Reader");
        // newsletters is a String[], so it is added here; the query helper only takes String
        // pairs.
        register.putExtra("newsletters", new String[] {"weekly"});
        assertEquals(1, run(register));
        assertEquals("Ruth Reader", last.getString("name"));
        assertEquals(email, signIn(email, "secret1").getString("email"));

        // Sending the same intent again fails. The error text ends with a newline.
        assertEquals(-1, run(register));
        assertEquals("Email has already been taken\n", last.getString("errors"));
    }

    @Test
    public void registerFacebookLinksItToTheSignedInAccount() {
        signIn(DEMO_EMAIL, DEMO_PASSWORD);
        // Linking needs the signed-in user. The reply carries the raw JSON body under "facebook",
        // and its data.facebook_linked must be true.
        assertEquals(1, run(query("API_REGISTER_FB_ACCOUNT", "fbAccessToken", "fb-demo")));
        assertEquals(Arrays.asList(0, 1), codes);
        JsonObject body = new JsonParser().parse(last.getString("facebook")).getAsJsonObject();
        assertTrue(body.getAsJsonObject("data").get("facebook_linked").getAsBoolean());
    }

    @Test
    public void facebookLogInNeedsALinkedAccount() {
        // A fresh fb token is linked to no account, so the login fails after the leading 0.
        String fbToken = "fb-" + System.nanoTime();
        assertEquals(-1, run(query("API_ATTEMPT_FB_LOG_IN", "fbAccessToken", fbToken)));
        assertEquals(Arrays.asList(0, -1), codes);

        signIn(DEMO_EMAIL, DEMO_PASSWORD);
        assertEquals(1, run(query("API_REGISTER_FB_ACCOUNT", "fbAccessToken", fbToken)));
        AccountHelper.clearAccount(context);
        // After linking the token while signed in and clearing the local account, the same token
        // logs in as user "1".
        assertEquals(1, run(query("API_ATTEMPT_FB_LOG_IN", "fbAccessToken", fbToken)));
        assertEquals("1", last.getString("userId"));
    }

    @Test
    public void configShowsTheInAppMessageToSignedInUsers() {
        // Signed out, the config has auth_start_url and product identifiers but no in_app_message.
        // After sign-in, in_app_message carries a slug.
        assertEquals(1, run(query("API_GET_CONFIG")));
        assertEquals(Arrays.asList(0, 1), codes);
        JsonObject config = new JsonParser().parse(last.getString("config")).getAsJsonObject();
        assertEquals("https://wv.sampleapp.example/auth/start", config.get("auth_start_url").getAsString());
        assertTrue(config.getAsJsonArray("iap_product_identifiers").size() > 0);
        assertFalse(config.has("in_app_message"));

        signIn(DEMO_EMAIL, DEMO_PASSWORD);
        assertEquals(1, run(query("API_GET_CONFIG")));
        config = new JsonParser().parse(last.getString("config")).getAsJsonObject();
        assertNotNull(config.getAsJsonObject("in_app_message").get("slug"));
    }

    @Test
    public void configWithAnUnknownTokenFails() {
        Bundle user = new Bundle();
        user.putString("email", DEMO_EMAIL);
        user.putString("authToken", "revoked-token");
        // A saved user with an unknown token makes the config query fail with the server's error.
        // It does not fall back to the anonymous config.
        AuthUtils.saveUserData(context, user);
        assertEquals(-1, run(query("API_GET_CONFIG")));
        assertEquals("Unknown access token", last.getString("errors"));
    }

    @Test
    public void devoIsTheOneOfTheAskedDay() {
        Intent march5 = query("API_GET_MEDITATE_DEVO");
        // The timestamp is in epoch seconds, at noon UTC of a fixed day, and the returned
        // share_url ends with that day.
        march5.putExtra("timestamp", LocalDate.of(2024, 3, 5).atTime(12, 0).toEpochSecond(ZoneOffset.UTC));
        assertEquals(1, run(march5));
        DevoEntry devo = last.getParcelable("devoEntry");
        assertEquals("https://wv.sampleapp.example/devotionals/2024-03-05", devo.getShare_url());
        assertNotNull(devo.getVerse());
        assertTrue(devo.getContent().length > 0);

        // With TYPE "reminder" and no timestamp, the reply is today's devotional and the service
        // posts a foreground notification.
        Intent today = query("API_GET_MEDITATE_DEVO", "TYPE", "reminder");
        assertEquals(1, run(today));
        DevoEntry todays = last.getParcelable("devoEntry");
        assertTrue(todays.getShare_url().endsWith("/" + LocalDate.now()));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void devoFailsWithoutNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an active network there is only one code, -1, with no leading 0.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(-1, run(query("API_GET_MEDITATE_DEVO")));
        assertEquals(Arrays.asList(-1), codes);
    }

    @Test
    public void creditsHistoryIsStoredForTheAccount() {
        signIn(DEMO_EMAIL, DEMO_PASSWORD);
        assertEquals(1, run(query("API_GET_CREDITS_HISTORY")));
        assertEquals(Arrays.asList(0, 1), codes);
        // A successful reply carries no bundle; the entries are stored in the Realm named
        // "CREDITS_HISTORY_REALM_NAME".
        assertNull(last);

        Realm realm = Realm.getInstance(new RealmConfiguration.Builder().name("CREDITS_HISTORY_REALM_NAME").build());
        // Sorted newest first: the newest entry gives 1 credit, and the oldest, at index 2, is a
        // header with 10 credits.
        List<PointTransaction> history = realm.copyFromRealm(realm.where(PointTransaction.class).findAllSorted("createdAt", Sort.DESCENDING));
        realm.close();
        assertEquals(3, history.size());
        assertEquals("The Lord Is My Shepherd", history.get(0).getProduct());
        assertEquals(1, history.get(0).getCredits());
        assertTrue(history.get(2).isHeader());
        assertEquals(10, history.get(2).getCredits());
    }

    @Test
    public void creditsHistoryFailsWithoutAValidToken() {
        // Signed out, the query fails after the leading 0. A revoked saved token fails too.
        assertEquals(-1, run(query("API_GET_CREDITS_HISTORY")));
        assertEquals(Arrays.asList(0, -1), codes);

        Bundle user = new Bundle();
        user.putString("email", DEMO_EMAIL);
        user.putString("authToken", "revoked-token");
        AuthUtils.saveUserData(context, user);
        assertEquals(-1, run(query("API_GET_CREDITS_HISTORY")));
    }
}
