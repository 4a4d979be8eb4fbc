/*
 * Checks, under Robolectric against the test server, that PushNotificationService registers a
 * messaging token for the signed-in account, keeps a token the server refuses out of preferences,
 * and forwards a library-update data message to React Native as a device event. Registration
 * answers asynchronously, so the tests poll the preference key "pref_registered_fcm_token" instead
 * of reading it once. A new service instance is built before each test.
 */
package com.lorvato.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.firebase.messaging.RemoteMessage;
import com.lorvato.DrawerActivity;
import com.lorvato.TestSupport;
import com.lorvato.bridges.UserAccountBridge;
import com.lorvato.helpers.AuthUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationServiceTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * The tests observe registration only through this default preference store, under the key
     * "pref_registered_fcm_token".
     */
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
    private PushNotificationService service;

    @BeforeClass
    public static void startServer() {
        // Started once for the class, before any service call can send a request.
        TestSupport.startServer();
    }

    @Before
    public void createService() {
        // Built through Robolectric so the service's onCreate runs before the tests call it.
        service = Robolectric.buildService(PushNotificationService.class).create().get();
    }

    /** Lets the registration's request finish and its answer reach the main thread. */
    private String registeredToken() throws InterruptedException {
        // At most 100 rounds, 50 ms apart, so about 5 seconds in all: the sleep lets the
        // background request finish and idling the main looper delivers its answer. It stops as
        // soon as the key exists; on timeout the read below returns null.
        for (int i = 0; i < 100 && !preferences.contains("pref_registered_fcm_token"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return preferences.getString("pref_registered_fcm_token", null);
    }

    @Test
    public void newTokenIsRegisteredForTheSignedInUser() throws Exception {
        // Signing in first gives onNewToken an account to register the token for.
        DrawerActivity drawer = TestSupport.launchSignedIn(app).get();

        service.onNewToken("fcm-token-1");

        assertEquals("fcm-token-1", registeredToken());

        // After logout, the next account on the device registers the same token
        drawer.getReactInstanceManager().getCurrentReactContext().getNativeModule(UserAccountBridge.class).logout();
        // Logout must drop the stored token, or the next account would look already registered.
        assertFalse(preferences.contains("pref_registered_fcm_token"));
        TestSupport.signUp(app);
        // No new token arrives after a sign-up, so the unchanged token is registered again
        // explicitly through the Kotlin companion object.
        PushNotificationService.Companion.registerToken(app, "fcm-token-1");
        assertEquals("fcm-token-1", registeredToken());
    }

    @Test
    public void tokenTheServerRefusesIsNotStored() throws Exception {
        Bundle stranger = new Bundle();
        stranger.putString("userId", "99");
        stranger.putString("email", "nobody@example.org");
        stranger.putString("authToken", "unknown");
        // A user the test server does not know, so the registration request is refused.
        AuthUtils.saveUserData(app, stranger);

        service.onNewToken("fcm-token-2");

        // Here registeredToken waits its full five seconds, because the key never appears.
        assertNull(registeredToken());
    }

    @Test
    public void libraryUpdateMessageReachesReactNative() {
        TestSupport.bindMediaService(app);
        TestSupport.signIn(app, TestSupport.DEMO_EMAIL, TestSupport.DEMO_PASSWORD);
        Robolectric.buildActivity(DrawerActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        List<ReadableMap> updates = new ArrayList<>();
        // Collects only ServerSideLibraryUpdate events; any other device event emitted meanwhile
        // is ignored.
        DeviceEventManagerModule.RCTDeviceEventEmitter listener = (name, data) -> {
            if ("ServerSideLibraryUpdate".equals(name)) {
                updates.add((ReadableMap) data);
            }
        };
        // The listener is static and shared, so it is removed in finally even when the call
        // throws, leaving later tests unaffected.
        DeviceEventManagerModule.addListener(listener);
        try {
            // The title holds quotes, a comma and an equals sign, so the assertions show it
            // reaches React Native whole and unescaped.
            service.onMessageReceived(new RemoteMessage.Builder("app@fcm.example")
                    .addData("type", "library_update")
                    .addData("title", "New \"sermon\", added = today")
                    .build());
        } finally {
            DeviceEventManagerModule.removeListener(listener);
        }

        // Exactly one event: the message is forwarded once, with its type and title as given.
        assertEquals(1, updates.size());
        assertEquals("library_update", updates.get(0).getString("type"));
        assertEquals("New \"sermon\", added = today", updates.get(0).getString("title"));
    }
}
