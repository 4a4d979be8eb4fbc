/*
 * Drives Cast end to end on the test device: the application's `CastContext` and session manager,
 * the `CastPlayer` held by the drawer activity, `ChromecastBridge` as the JS app calls it, and the
 * events sent to React Native. Before each test, the setup signs in, binds `MediaService`, builds
 * the drawer activity and registers a listener on `DeviceEventManagerModule` that records every
 * device event. Sessions are started, ended and resumed through the session manager. Intents the
 * bridges send to `MediaService` are handed over by `deliverToService`. Event names and their
 * payloads go into two parallel lists, so an event's payload sits at the same index as its name.
 */
package com.lorvato.bridges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.exoplayer2.Player;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.lorvato.DrawerActivity;
import com.lorvato.MainApplication;
import com.lorvato.TestSupport;
import com.lorvato.services.CastPlayer;
import com.lorvato.services.MediaService;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Cast on the stand-in device: the app's CastContext, the cast player, the bridge and the session events. */
@RunWith(RobolectricTestRunner.class)
public class ChromecastBridgeTest {
    private final MainApplication app = ApplicationProvider.getApplicationContext();
    private final List<String> events = new ArrayList<>();
    private final List<WritableNativeMap> payloads = new ArrayList<>();
    /**
     * "ChromecastBridgeEvent" wraps the real event name and payload under the eventName and
     * payload keys. It is unwrapped here so that Cast and player events read alike. Every event
     * adds one entry to each list, which keeps both lists the same length.
     */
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
        // `setSingletonInstance` throws `IllegalStateException` when a singleton is already set,
        // as it may be from an earlier test. That case is ignored, and the existing instance stays
        // in use.
        try {
            // PicassoProvider, which gives Picasso.get() its context, comes from a manifest this build doesn't merge.
            com.squareup.picasso.Picasso.setSingletonInstance(new com.squareup.picasso.Picasso.Builder(app).build());
        } catch (IllegalStateException alreadySet) {
        }
        service = TestSupport.bindMediaService(app);
        drawer = Robolectric.buildActivity(DrawerActivity.class).setup();
        // Runs the main-thread work queued by the activity's start before the recorder is added,
        // so events from setup never reach the lists.
        shadowOf(Looper.getMainLooper()).idle();
        DeviceEventManagerModule.addListener(recorder);
    }

    @After
    public void stopRecording() {
        // The listener is registered through a static method. If it is not removed, later tests
        // would keep adding to this instance's lists.
        DeviceEventManagerModule.removeListener(recorder);
    }

    /**
     * Goes through the application's `CastContext`, the same one the app and its bridge use, so
     * sessions started here are the ones they see.
     */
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

        // `startSession` takes the device name here. The asserts below read it back as the
        // session's device friendly name, and the cast state moves from not connected to
        // connected.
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

        // A resume after an end reports the same event name as a start, so three events arrive and
        // only the middle one differs. Its payload says "Disconnected", and the resumed session's
        // payload carries the device name again.
        assertEquals(List.of("CastSessionStartedOrResumed", "CastSessionEnded", "CastSessionStartedOrResumed"), events);
        assertEquals("Living Room TV", payloads.get(0).getString("deviceName"));
        assertEquals("Connected", payloads.get(0).getString("connectionState"));
        assertEquals("Disconnected", payloads.get(1).getString("connectionState"));
        assertEquals("Living Room TV", payloads.get(2).getString("deviceName"));
        // The activity's own connected flag follows the resumed session, not only the events sent
        // to JS.
        assertTrue(drawer.get().isCastConnected());
    }

    @Test
    public void castStateAndEventsNeedNoCurrentActivity() {
        sessions().startSession("Living Room TV");
        // Destroying the React host leaves it with no current activity. The bridge still answers
        // from the application's session, and the end of the session is still sent as an event.
        app.getReactNativeHost().getReactInstanceManager().onHostDestroy(drawer.get());
        PromiseImpl state = new PromiseImpl();
        // The promise is resolved within the call, since its value is read right after it returns.
        bridge().currentCastState(state);
        WritableNativeMap payload = (WritableNativeMap) state.getValue();
        assertEquals("Connected", payload.getString("connectionState"));
        assertEquals("Living Room TV", payload.getString("deviceName"));

        sessions().endCurrentSession(false);
        // The last entries are read because starting the session also recorded events earlier in
        // this test.
        assertEquals("CastSessionEnded", events.get(events.size() - 1));
        assertEquals("Disconnected", payloads.get(payloads.size() - 1).getString("connectionState"));
    }

    private ChromecastBridge bridge() {
        ReactContext context = app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        return context.getNativeModule(ChromecastBridge.class);
    }

    /** Hands MediaService the intent that the app last sent it, as the system would. */
    private void deliverToService() {
        Intent intent = null;
        // Drains every started-service intent and keeps the last one that targets `MediaService`
        // and carries either an action or a "metadata" extra; all others are dropped. If none
        // qualifies, `onStartCommand` receives null.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(MediaService.class.getName())
                    && (next.getAction() != null || next.hasExtra("metadata"))) intent = next;
        }
        service.onStartCommand(intent, 0, 1);
        // Runs the main-thread work the service posts, so the asserts after a delivery see its
        // effects on the player and the device.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds one queue entry with the keys the bridge reads. Every track shares `skuCode` "SKU-7",
     * and the content ids asserted below pair it with the track number: track 2 is checked as
     * "SKU-7/2".
     */
    private static WritableNativeMap track(String id, int number, String title) {
        WritableNativeMap track = new WritableNativeMap();
        track.putString("trackID", id);
        track.putString("skuCode", "SKU-7");
        track.putInt("trackNumber", number);
        track.putString("title", title);
        track.putString("artist", "Pastor Ray");
        track.putString("imageURL", "https://api2.sermonapp.example/art/7.png");
        track.putString("mediaType", "audio");
        return track;
    }

    @Test
    public void theCastPlayerFollowsTheDeviceAndEndsWithIt() {
        // The mini controller's frames would move the clock on by themselves: only the test's idles move it here.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        sessions().startSession("Living Room TV");
        CastPlayer player = drawer.get().getCastPlayer();
        MediaInfo media = new MediaInfo.Builder("SKU-7/1").setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType("audio/mp4").setStreamDuration(120_000).build();

        // Loads at 60 000 ms of a 120 000 ms stream, and playback starts ready and playing. With
        // the choreographer paused, only `idleFor` moves the clock, so idling 10 s gives exactly
        // 70 000 ms.
        player.loadItem(new MediaQueueItem.Builder(media).build(), 60_000);
        assertEquals(Player.STATE_READY, player.getPlaybackState());
        assertTrue(player.getPlayWhenReady());
        assertEquals(120_000, player.getDuration());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(70_000, player.getCurrentPosition());

        // The seek and the pause are mirrored on the remote client, which reports not playing at
        // 90 000 ms.
        player.seekTo(90_000);
        player.setPlayWhenReady(false);
        RemoteMediaClient device = app.getCastSession().getRemoteMediaClient();
        assertFalse(device.isPlaying());
        assertEquals(90_000, device.getApproximateStreamPosition());
        // `lastIndexOf` picks the latest rate-change event, the one from this pause, and the same
        // index reads its payload from the parallel list.
        assertEquals("paused", payloads.get(events.lastIndexOf("CastPlayerPlayRateChanged")).getString("playerState"));

        // From 90 000 ms, 30 000 ms of the 120 000 ms stream remain, so 30 s of idling reaches the
        // ended state and the end-of-playback event.
        player.setPlayWhenReady(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(Player.STATE_ENDED, player.getPlaybackState());
        assertTrue(events.contains("PlayerDidPlayToEndTime"));
    }

    @Test
    public void theBridgeLoadsTheQueueOnTheDeviceAndControlsIt() {
        sessions().startSession("Living Room TV");
        WritableNativeArray queue = new WritableNativeArray();
        queue.pushMap(track("t1", 1, "First"));
        queue.pushMap(track("t2", 2, "Second"));

        // The arguments are the queue, start index 1, and start position 30 in seconds, which the
        // device reports as 30 000 ms. Then come the device name and the string "chromecast".
        // Index 1 selects the second track, "Second".
        bridge().loadCastMediaArray(queue, 1, 30, "Living Room TV", "chromecast");
        // The request goes through `MediaService`, so it is delivered before anything on the
        // device is checked.
        deliverToService();
        RemoteMediaClient device = app.getCastSession().getRemoteMediaClient();
        assertEquals("SKU-7/2", device.getMediaInfo().getContentId());
        assertEquals("Second", service.getCastQueueItem().getMedia().getMetadata()
                .getString(com.google.android.gms.cast.MediaMetadata.KEY_TITLE));
        assertEquals(30_000, device.getApproximateStreamPosition());
        assertTrue(device.isPlaying());
        // `indexOf` finds the first new-item event, and its payload carries the loaded track's
        // title.
        assertEquals("Second", payloads.get(events.indexOf("PlayerDidLoadNewPlayerItem")).getString("title"));

        // The rate event with rate 0 is already recorded before any delivery. The device itself
        // only stops once the service intent has been delivered.
        bridge().pause();
        assertEquals(0, payloads.get(events.indexOf("PlayerRateChanged")).getInt("rate"));
        deliverToService();
        assertFalse(device.isPlaying());
        bridge().play();
        deliverToService();
        assertTrue(device.isPlaying());

        // After pause and play, the state the JS app reads reports playing, along with the
        // connection and the device name.
        PromiseImpl state = new PromiseImpl();
        bridge().currentCastState(state);
        WritableNativeMap payload = (WritableNativeMap) state.getValue();
        assertEquals("Connected", payload.getString("connectionState"));
        assertEquals("Living Room TV", payload.getString("deviceName"));
        assertEquals("playing", payload.getString("playerState"));

        // Disconnecting starts an activity. Only after its intent is handed back to the drawer as
        // a new intent is the session gone, the device stopped and the end event recorded.
        bridge().disconnectCurrentCastSession();
        drawer.newIntent(shadowOf(app).getNextStartedActivity());
        assertNull(app.getCastSession());
        assertFalse(device.isPlaying());
        assertEquals("CastSessionEnded", events.get(events.size() - 1));
    }

    @Test
    public void theRouteButtonAndTheMiniControllerFollowTheDevice() {
        // Sets up a route button the way the app's layouts would, and checks that its selector
        // asks for the receiver id the app configures.
        androidx.mediarouter.app.MediaRouteButton button = new androidx.mediarouter.app.MediaRouteButton(drawer.get());
        com.google.android.gms.cast.framework.CastButtonFactory.setUpMediaRouteButton(drawer.get(), button);
        assertTrue(button.getRouteSelector().hasControlCategory(
                com.google.android.gms.cast.CastMediaControlIntent.categoryForCast("CC1AD845")));

        // The main screen's mini controller
        androidx.fragment.app.Fragment mini = drawer.get().getSupportFragmentManager()
                .findFragmentById(com.lorvato.R.id.cast_mini_controller);
        // Without a session the mini controller's view is hidden. After a one-track queue is
        // loaded, the view's text includes the track title.
        assertEquals(android.view.View.GONE, mini.getView().getVisibility());
        sessions().startSession("Living Room TV");
        WritableNativeArray queue = new WritableNativeArray();
        queue.pushMap(track("t1", 1, "First"));
        bridge().loadCastMediaArray(queue, 0, 0, "Living Room TV", "chromecast");
        deliverToService();
        assertTrue(TestSupport.describe(mini.getView()).contains("\"First\""));

        ((android.view.ViewGroup) mini.getView()).getChildAt(1).performClick();
        assertFalse(app.getCastSession().getRemoteMediaClient().isPlaying());
    }

    @Test
    public void localPlaybackMovesToTheDeviceAtItsPosition() {
        PlayerBridge local = app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext()
                .getNativeModule(PlayerBridge.class);
        // Starts the same track locally from the audio stream `PlayerBridgeTest` uses, before any
        // session exists.
        local.loadURL(TestSupport.stream(true, PlayerBridgeTest.SERMON), "First", "Pastor Ray", PlayerBridgeTest.ART, 0);
        deliverToService();
        Player player = service.getPlayer();
        // Robolectric's audio sink takes the 2 s at once, so the local item is held at 1 s to be moved.
        TestSupport.waitFor("local playback", () -> player.getPlaybackState() == Player.STATE_ENDED);
        local.pause();
        deliverToService();
        // `scrubToTime` takes seconds, so 1 puts the paused local player at 1000 ms. The device
        // later starts from there.
        local.scrubToTime(1);
        deliverToService();
        TestSupport.waitFor("the local seek", () -> player.getPlaybackState() == Player.STATE_READY);

        sessions().startSession("Living Room TV");
        WritableNativeArray queue = new WritableNativeArray();
        queue.pushMap(track("t1", 1, "First"));
        // The JS app asks from the start; MediaService hands the device the local position.
        bridge().loadCastMediaArray(queue, 0, 0, "Living Room TV", "chromecast");
        deliverToService();

        RemoteMediaClient device = app.getCastSession().getRemoteMediaClient();
        assertEquals("SKU-7/1", device.getMediaInfo().getContentId());
        // The bridge asked for position 0, yet the device starts at the local 1000 ms.
        assertEquals(1000, device.getApproximateStreamPosition());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // 1000 ms plus 5 s of idling gives 6000 ms, read through the cast player, which also stays
        // set to play.
        assertEquals(6000, drawer.get().getCastPlayer().getCurrentPosition());
        assertTrue(drawer.get().getCastPlayer().getPlayWhenReady());
    }
}
