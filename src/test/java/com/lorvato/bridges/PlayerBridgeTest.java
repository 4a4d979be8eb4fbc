/*
 * Tests local playback as the JS app drives it. `PlayerBridge` calls turn into started-service
 * intents, which `deliver()` hands to `MediaService`. The service plays them with an ExoPlayer
 * `Player`, keeps a media session and a notification, and sends device events, recorded here as
 * "name payload" strings. Before each test, the setup binds the service, signs in and builds the
 * drawer activity so a React context exists, then drains the intents left by startup before
 * recording begins. Playback runs on other threads, so conditions are polled through
 * `TestSupport.waitFor`. Media comes from the server `TestSupport` starts; the audio sermon lasts
 * 2000 ms, and the DASH manifest 4000 ms.
 */
package com.lorvato.bridges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.test.core.app.ApplicationProvider;

import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.util.MimeTypes;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Playback as the JS app drives it: PlayerBridge's methods, MediaService playing what the server
 * stand-in serves, and the events that come back to React Native.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerBridgeTest {
    /**
     * The audio file every audio test plays. It is package-visible so `ChromecastBridgeTest` can
     * play the same track with the same art.
     */
    static final String SERMON = "https://api2.sermonapp.example/media/sermon-1.wav";
    static final String ART = "https://api2.sermonapp.example/media/sermon-1.png";

    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * Copy-on-write, so events can be added while the test iterates or filters the list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final DeviceEventManagerModule.RCTDeviceEventEmitter recorder =
            (name, data) -> events.add(data == null ? name : name + " " + data);
    private MediaService service;
    private PlayerBridge bridge;

    @BeforeClass
    public static void startServer() {
        TestSupport.startServer();
    }

    @Before
    public void openTheApp() {
        service = TestSupport.bindMediaService(app);
        TestSupport.signIn(app, TestSupport.DEMO_EMAIL, TestSupport.DEMO_PASSWORD);
        Robolectric.buildActivity(DrawerActivity.class).setup();
        bridge = ((MainApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext()
                .getNativeModule(PlayerBridge.class);
        // Pulls every started-service intent that startup left, so later `deliver()` calls hand
        // over only what the test itself caused.
        while (shadowOf(app).getNextStartedService() != null) {
            // What the start left behind is not under test.
        }
        DeviceEventManagerModule.addListener(recorder);
    }

    @After
    public void stopListening() {
        DeviceEventManagerModule.removeListener(recorder);
    }

    private void deliver() {
        TestSupport.deliverStartedServices(app, service);
    }

    private void waitFor(BooleanSupplier condition) {
        // The timeout message includes the events so far and the player's state and error. When
        // the service holds no player, as after an unload, it shows null instead.
        TestSupport.waitFor("playback; events: " + events + ", player state " + (player() == null ? null
                : player().getPlaybackState() + " " + player().getPlayerError()), condition);
    }

    private Player player() {
        return service.getPlayer();
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(MediaService.DEFAULT_NOTIFICATION_ID);
    }

    private MediaControllerCompat session() {
        return TestSupport.sessionOf(service);
    }

    private int sessionState() {
        return session().getPlaybackState().getState();
    }

    @Test
    public void anAudioStreamPlaysToItsEndWithItsNotificationSessionAndEvents() throws Exception {
        bridge.loadURL(TestSupport.stream(true, SERMON), "Grace", "Pastor Lee", ART, 0);
        deliver();

        // The audio stream gives playback type 0, where the video test below expects 1. The title
        // comes from the `loadURL` arguments.
        assertEquals(0, service.getPlaybackType());
        assertEquals("Grace", service.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        waitFor(() -> player().getPlaybackState() == Player.STATE_READY);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());
        // The 2000 ms duration is only known once the player is ready, which is why it is read
        // after the wait.
        assertEquals(2000, service.getMetadata().getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        Notification notification = notification();
        assertEquals("Grace", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Action titles joined in order. Slot 1 is the play/pause key the media-button loop uses
        // later.
        assertEquals("Rewind Pause Forward Stop", titles(notification));

        waitFor(() -> events.contains("PlayerDidPlayToEndTime {}"));
        // Events on a load come in order: the video check, the new item with its title and image,
        // then rate 1.0 as playback starts.
        assertEquals("PlayerDeterminedIfTrackIsVideo {isVideo=false}", events.get(0));
        assertTrue(events.get(1), events.get(1).startsWith("PlayerDidLoadNewPlayerItem")
                && events.get(1).contains("title=Grace") && events.get(1).contains("imageURL=" + ART));
        assertEquals("PlayerRateChanged {rate=1.0}", events.get(2));
        // Counts position ticks once the end event is in, then sleeps past the whole 2000 ms
        // track. No tick may arrive after the end.
        int ticks = (int) events.stream().filter(e -> e.startsWith("PlayerTimesUpdated")).count();
        Thread.sleep(2500);
        assertEquals("no ticks after the end", ticks, events.stream().filter(e -> e.startsWith("PlayerTimesUpdated")).count());
    }

    @Test
    public void aDestroyedServiceStopsItsPositionTicks() {
        // A service created and destroyed without playing is checked through its private
        // `playingSubject`, read by reflection. No observer may remain on it after destroy.
        MediaService ended = Robolectric.buildService(MediaService.class).create().destroy().get();
        assertFalse(ReflectionHelpers.<io.reactivex.subjects.BehaviorSubject<Boolean>>getField(ended, "playingSubject")
                .hasObservers());
    }

    @Test
    public void aNewItemIsReportedWhenReactHasNoCurrentActivity() {
        bridge.loadURL(TestSupport.stream(true, SERMON), "Grace", "Pastor Lee", ART, 0);
        // The activity leaves React before the service takes the item.
        ((MainApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext().onHostDestroy();
        // With no current activity the new item is still reported, with empty title, artist and
        // image URL.
        deliver();
        assertTrue(events.toString(), events.contains("PlayerDidLoadNewPlayerItem {title=, artist=, imageURL=}"));
    }

    /**
     * Joins the action titles with single spaces, with none before the first.
     */
    private static String titles(Notification notification) {
        StringBuilder out = new StringBuilder();
        for (Notification.Action action : notification.actions) {
            out.append(out.length() == 0 ? "" : " ").append(action.title);
        }
        return out.toString();
    }

    @Test
    public void theControlsPauseSeekResumeAndUnload() throws Exception {
        bridge.loadURL(TestSupport.stream(true, SERMON), "Grace", "Pastor Lee", ART, 0);
        deliver();
        waitFor(() -> player().getPlaybackState() == Player.STATE_READY);

        bridge.pause();
        deliver();
        assertFalse(player().getPlayWhenReady());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, sessionState());
        assertTrue(events.contains("PlayerRateChanged {rate=0.0}"));

        // `scrubToTime` takes seconds, and 0.4 leaves the paused player at 0 ms. Forward from
        // there passes 1900 ms of the 2000 ms track, and rewind returns it to 0.
        bridge.scrubToTime(0.4);
        deliver();
        assertEquals(0, player().getCurrentPosition());
        bridge.forward();
        deliver();
        assertTrue(player().getCurrentPosition() > 1900);
        bridge.rewind();
        deliver();
        assertEquals(0, player().getCurrentPosition());

        bridge.play();
        deliver();
        assertTrue(player().getPlayWhenReady());

        // Headphones unplugged.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // The noisy broadcast is handled on the main looper, and it pauses playback.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player().getPlayWhenReady());

        // The notification's play key, then its pause key: MEDIA_BUTTON broadcasts that
        // MediaButtonReceiver hands to MediaService, whose media session acts on them.
        routeMediaButtonsToTheSession();
        for (String key : new String[] {"Play", "Pause"}) {
            // Slot 1 reads "Play" while paused and "Pause" while playing. The loop checks the
            // title before each send, and checks both the player and the session state after it.
            Notification.Action action = notification().actions[1];
            assertEquals(key, action.title.toString());
            action.actionIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
            deliver();
            assertEquals(key.equals("Play"), player().getPlayWhenReady());
            assertEquals(key.equals("Play") ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
                    sessionState());
        }

        // Unloading releases the player, so `player()` turns null. It also sends the unload event,
        // and the service stops itself.
        bridge.unloadCurrentItem();
        deliver();
        assertNull(player());
        assertTrue(events.contains("PlayerDidUnloadCurrentItem"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /**
     * Robolectric's system media-session service is an empty proxy, so the key that
     * MediaButtonReceiver.handleIntent sends through the session's controller reaches nothing.
     * This hands it to the session's own callback binder, as the system does.
     */
    private void routeMediaButtonsToTheSession() throws Exception {
        // Reads the session, its platform controller, the controller's binder and the session's
        // callback stub through these private field names. The helper depends on those names.
        MediaSessionCompat session = ReflectionHelpers.getField(service, "mediaSession");
        MediaController controller = (MediaController) session.getController().getMediaController();
        Object system = ReflectionHelpers.getField(controller, "mSessionBinder");
        Object callback = ReflectionHelpers.getField(session.getMediaSession(), "mCbStub");
        Class<?> type = Class.forName("android.media.session.ISessionController");
        // The proxy passes every call except `sendMediaButton` to the original binder. For
        // `sendMediaButton`, the first argument is passed on and the `KeyEvent` is wrapped in a
        // MEDIA_BUTTON intent. Both go to the callback's `onMediaButton`, with the other ints set
        // to 0 and no result receiver, and the call returns true.
        ReflectionHelpers.setField(controller, "mSessionBinder", Proxy.newProxyInstance(type.getClassLoader(),
                new Class<?>[] {type}, (proxy, method, args) -> {
                    if (!method.getName().equals("sendMediaButton")) {
                        return method.invoke(system, args);
                    }
                    callback.getClass().getMethod("onMediaButton", String.class, int.class, int.class, Intent.class,
                            int.class, ResultReceiver.class).invoke(callback, args[0], 0, 0,
                            new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1]), 0, null);
                    return true;
                }));
    }

    @Test
    public void aDownloadedFilePlaysFromDisk() throws Exception {
        File file = new File(app.getFilesDir(), "sermon-1.wav");
        // Copies the served file into app storage, so that playback below reads a local path
        // instead of the network.
        try (InputStream in = new URL(SERMON).openStream()) {
            Files.copy(in, file.toPath());
        }
        WritableNativeMap data = new WritableNativeMap();
        data.putString("downloaded_path", file.getPath());
        data.putBoolean("audio_only", true);
        // For an audio download, `offline_license_data` is the string "null" rather than a missing
        // key.
        data.putString("offline_license_data", "null");
        bridge.loadFilePath(data, "Grace", "Pastor Lee", ART, 0);
        deliver();

        // The playlist's first endpoint is the plain file path. The file plays to its end with the
        // same 2000 ms duration.
        assertEquals(file.getPath(), service.getPlaylist().get(0).getEndpoint().toString());
        waitFor(() -> events.contains("PlayerDidPlayToEndTime {}"));
        assertEquals(2000, player().getDuration());
        // Playing a download to its end leaves the file on disk.
        assertTrue("a download stays", file.exists());
    }

    /**
     * Robolectric has no Widevine and no video decoder: the player takes no video track and runs
     * the stream's clock, so the licence is never requested. What the player was given is checked.
     */
    @Test
    public void aVideoStreamLoadsAsDashWithItsWidevineLicence() throws Exception {
        String licence = "https://api2.sermonapp.example/v2/licenses/widevine";
        // `stream(false, ...)` builds a video request. The licence URL and auth token are added to
        // it before loading.
        WritableNativeMap data = TestSupport.stream(false, "https://api2.sermonapp.example/media/dash/protected.mpd");
        data.putString("license_url", licence);
        data.putString("license_auth_token", "t0ken");
        bridge.loadURL(data, "Grace", "Pastor Lee", ART, 0);
        deliver();

        assertEquals(1, service.getPlaybackType());
        MediaItem.PlaybackProperties source = player().getCurrentMediaItem().playbackProperties;
        // The player is given the dash-hq manifest, not the dash one that was requested.
        assertEquals("https://api2.sermonapp.example/media/dash-hq/protected.mpd", source.uri.toString());
        assertEquals(MimeTypes.APPLICATION_MPD, source.mimeType);
        assertEquals(C.WIDEVINE_UUID, source.drmConfiguration.uuid);
        assertEquals(licence, source.drmConfiguration.licenseUri.toString());
        // The token travels in an Authorization header as "Bearer=" followed by the token.
        assertEquals(Collections.singletonMap("Authorization", "Bearer=t0ken"), source.drmConfiguration.requestHeaders);
        // A streamed video carries no key set id, so its licence comes from the licence URL.
        assertNull(source.drmConfiguration.getKeySetId());
        waitFor(() -> player().getPlaybackState() == Player.STATE_READY);
        assertEquals("the server's manifest", 4000, player().getDuration());
        assertEquals("PlayerDeterminedIfTrackIsVideo {isVideo=true}", events.get(0));
        assertTrue(events.get(1), events.get(1).startsWith("PlayerDidLoadNewPlayerItem {title=Grace"));

        // A downloaded video: its offline licence (a Base64 key set id) instead of a request.
        File manifest = new File(app.getFilesDir(), "protected.mpd");
        // Saves the manifest the player was given, to be played as the downloaded copy.
        try (InputStream in = new URL(source.uri.toString()).openStream()) {
            Files.copy(in, manifest.toPath());
        }
        WritableNativeMap file = new WritableNativeMap();
        file.putString("downloaded_path", manifest.getPath());
        file.putBoolean("audio_only", false);
        // The offline licence is a JSON string. Its data field becomes the key set id checked
        // below, track_id becomes the service's track id, and the licence URL is passed to the
        // player.
        file.putString("offline_license_data", "{\"license_url\": \"" + licence + "\", \"data\": \"a2V5LXNldC0x\","
                + " \"manifest_url\": \"" + source.uri + "\", \"track_id\": \"track-1\", \"resolution\": 720}");
        bridge.loadFilePath(file, "Grace", "Pastor Lee", ART, 0);
        deliver();

        assertEquals("track-1", service.getTrackId());
        source = player().getCurrentMediaItem().playbackProperties;
        assertEquals(manifest.getPath(), source.uri.toString());
        assertEquals(licence, source.drmConfiguration.licenseUri.toString());
        // The player gets the key set id from the data field, so this DRM configuration carries
        // its own offline key.
        assertEquals("key-set-1", new String(source.drmConfiguration.getKeySetId(), "US-ASCII"));
        // No request headers are set for an offline licence, unlike the streamed case above.
        assertTrue(source.drmConfiguration.requestHeaders.isEmpty());
        waitFor(() -> player().getPlaybackState() == Player.STATE_READY);
        assertEquals(4000, player().getDuration());
    }
}
