/*
 * Tests the remote config held by the BillingManager singleton. The config is fetched anonymously
 * first, then for a signed-up user when DrawerActivity starts, and again when connectivity
 * returns. A listener added late counts its onConnected calls in told, which shows when the held
 * config is announced. Setup binds the media service and then calls resetSingletons before each
 * test.
 */
package com.lorvato.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.lorvato.DrawerActivity;
import com.lorvato.TestSupport;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The remote config that BillingManager keeps, as DrawerActivity fetches it. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * Counts how many times the late listener has been told; the test expects 1 and then 2.
     */
    private int told;
    private final BillingManager.BillingConnectionListener late = new BillingManager.BillingConnectionListener() {
        @Override
        public void onConnected() {
            told++;
        }
    };

    @BeforeClass
    public static void startServer() {
        TestSupport.startServer();
    }

    @Before
    public void setUp() {
        TestSupport.bindMediaService(app);
        TestSupport.resetSingletons();
    }

    @Test
    public void theDrawerFetchesTheUsersConfigAtStartAndWhenTheNetworkReturns() {
        BillingManager config = BillingManager.getInstance();
        // Values are checked only after runApiRequests has run the API work queued by the fetch.
        config.fetch(app);
        TestSupport.runApiRequests(app);
        assertEquals("https://wv.sampleapp.example/auth/start", config.getValue("auth_start_url").getAsString());
        // The anonymous config has auth_start_url but no in_app_message. The message appears only
        // after sign-up and the drawer's own fetch.
        assertNull(config.getValue("in_app_message"));

        TestSupport.signUp(app);
        Robolectric.buildActivity(DrawerActivity.class).setup();
        TestSupport.runApiRequests(app);
        assertEquals("welcome-2024", config.getValue("in_app_message").getAsJsonObject().get("slug").getAsString());
        assertEquals(3, config.getValue("iap_product_identifiers").getAsJsonArray().size());
        // An unknown key gives null, not an exception.
        assertNull(config.getValue("no_such_key"));

        // a listener that comes later is told of the config held, without a fetch
        config.addListener(late);
        // Adding a listener while a config is held calls it once after the main looper idles. No
        // service is started for this, as the null peek on the started services shows.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, told);
        assertNull(shadowOf(app).peekNextStartedService());

        // the network comes back: the resumed drawer fetches again, and every listener is told
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.runApiRequests(app);
        // A count of 2 means the reconnect fetch told the listener a second time. Removing it
        // afterwards stops the singleton from holding onto this test instance.
        assertEquals(2, told);
        config.removeListener(late);
    }
}
