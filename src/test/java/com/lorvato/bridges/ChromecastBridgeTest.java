package com.lorvato.bridges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.SessionManager;
import com.lorvato.DrawerActivity;
import com.lorvato.MainApplication;
import com.lorvato.TestSupport;
import com.lorvato.services.MediaService;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Cast on the stand-in device: the app's CastContext, the cast player, the bridge and the session events. */
@RunWith(RobolectricTestRunner.class)
public class ChromecastBridgeTest {
    private final MainApplication app = ApplicationProvider.getApplicationContext();
    private final List<String> events = new ArrayList<>();
    private final List<WritableNativeMap> payloads = new ArrayList<>();
    private final DeviceEventManagerModule.RCTDeviceEventEmitter recorder = (name, data) -> {
        WritableNativeMap map = (WritableNativeMap) data;
        boolean cast = name.equals("ChromecastBridgeEvent");
        events.add(cast ? map.getString("eventName") : name);
        payloads.add(cast ? (WritableNativeMap) map.getMap("payload") : map);
    };
    private MediaService service;
    private ActivityController<DrawerActivity> drawer;

    @BeforeClass
    public static void startServer() {
        TestSupport.startServer();
    }

    @Before
    public void openTheApp() {
        TestSupport.signIn(app, TestSupport.DEMO_EMAIL, TestSupport.DEMO_PASSWORD);
        service = TestSupport.bindMediaService(app);
        drawer = Robolectric.buildActivity(DrawerActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        DeviceEventManagerModule.addListener(recorder);
    }

    @After
    public void stopRecording() {
        DeviceEventManagerModule.removeListener(recorder);
    }

    private SessionManager sessions() {
        return app.getCastContext().getSessionManager();
    }

    @Test
    public void theAppsCastContextFollowsTheDevice() {
        CastContext context = app.getCastContext();
        assertEquals("CC1AD845", context.getCastOptions().getReceiverApplicationId());
        assertTrue(app.isEnabled(MainApplication.FEATURE_CAST_PLAYBACK));
        assertNull(app.getCastSession());
        assertEquals(CastState.NOT_CONNECTED, context.getCastState());

        sessions().startSession("Living Room TV");

        assertEquals("Living Room TV", app.getCastSession().getCastDevice().getFriendlyName());
        assertTrue(app.isCastSessionActive());
        assertEquals(CastState.CONNECTED, context.getCastState());
    }

    @Test
    public void sessionEventsReachJavaScriptWithTheDevicesName() {
        sessions().startSession("Living Room TV");
        sessions().endCurrentSession(false);
        sessions().resumeSession();

        assertEquals(List.of("CastSessionStartedOrResumed", "CastSessionEnded", "CastSessionStartedOrResumed"), events);
        assertEquals("Living Room TV", payloads.get(0).getString("deviceName"));
        assertEquals("Connected", payloads.get(0).getString("connectionState"));
        assertEquals("Disconnected", payloads.get(1).getString("connectionState"));
        assertEquals("Living Room TV", payloads.get(2).getString("deviceName"));
        assertTrue(drawer.get().isCastConnected());
    }
}
