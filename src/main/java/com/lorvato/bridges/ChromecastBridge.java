/*
 * Bridges cast playback between the React Native JavaScript layer and the native player. Calls
 * from JavaScript become intents for DrawerActivity or MediaService, or a MediaPlayerManager load,
 * and two of them also emit device events back directly. The static methods are called from native
 * code when the cast session changes. Each looks up the current React context, returns silently if
 * there is none, and emits a ChromecastBridgeEvent whose eventName names the change. The payload
 * of every ChromecastBridgeEvent, and the currentCastState result, come from
 * buildPayloadWithTrackMetadata, so they share one shape.
 */
package com.lorvato.bridges;

import android.content.Intent;
import android.media.MediaMetadata;
import android.support.v4.media.MediaMetadataCompat;
import android.util.Log;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.cast.framework.CastContext;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lorvato.DrawerActivity;
import com.lorvato.MediaPlayerManager;
import com.lorvato.helpers.PlayableMedia;
import com.lorvato.services.MediaService;
import com.lorvato.services.FeatureFlags;

import java.util.ArrayList;

public class ChromecastBridge extends ReactContextBaseJavaModule {

    public ChromecastBridge(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.ChromecastBridge under this name.
        return "ChromecastBridge";
    }

    @ReactMethod
    public void currentCastState(Promise promise) {
        // Reads the cast player, since isLocal is false. The promise is only ever resolved, so an
        // exception from the snapshot, such as a current activity that isn't a DrawerActivity,
        // leaves this call instead.
        promise.resolve(buildPayloadWithTrackMetadata(getReactApplicationContext()));

    }

    @ReactMethod
    public void disconnectCurrentCastSession() {
        Log.d("TTT", "disconnectCurrentCastSession");
        // Needs a current activity, which both builds the intent and starts it. The stop request
        // goes to DrawerActivity as an intent action, not to MediaService.
        Intent playbackServiceIntent = new Intent(getCurrentActivity(), DrawerActivity.class);
        playbackServiceIntent.setAction("ACTION_STOP_CAST");
        getCurrentActivity().startActivity(playbackServiceIntent);
    }

    /**
     * The array must hold at least one item. Title, artist, artwork and audio/video type are read
     * from the item at startIndex, the one that plays.
     */
    @ReactMethod
    public void loadCastMediaArray(ReadableArray array, int startIndex, int startPosition, String deviceName, String targetType) {
        Log.d("TTT", "loadCastMediaArray " + array.toString());
        FirebaseCrashlytics.getInstance().log("loadCastMediaArray " + array.toString());
        ReadableMap firstTrack = array.getMap(startIndex);
        String artwork = firstTrack.getString("imageURL");
        String artist = firstTrack.getString("artist");
        String title = firstTrack.getString("title");
        // Any mediaType other than exactly "audio" is loaded as non-audio.
        boolean isAudio = firstTrack.getString("mediaType").equals("audio");

        // A new MediaPlayerManager is made on each call. It gets the whole array and startIndex,
        // not just the starting item.
        MediaPlayerManager mediaPlayerManager = new MediaPlayerManager(getCurrentActivity());
        mediaPlayerManager.loadMediaArray(array, isAudio, startPosition, deviceName, targetType, startIndex);

        // The event is built from the request's own fields, not from player state, so it carries
        // what was asked to play.
        WritableMap writableMap = new WritableNativeMap();
        writableMap.putString("title", title);
        writableMap.putString("artist", artist);
        writableMap.putString("imageURL", artwork);

        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("PlayerDidLoadNewPlayerItem", writableMap);

    }

    @ReactMethod
    public void pause() {
        // Rate 0 is emitted before the pause intent is sent, so JavaScript is told of the pause
        // before the service handles it.
        WritableMap params = new WritableNativeMap();
        params.putInt("rate", 0);
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("PlayerRateChanged", params);

        Intent pauseIntent = new Intent(getCurrentActivity(), MediaService.class);
        pauseIntent.setAction("ACTION_MEDIASVC_PAUSE_PLAYBACK");
        // ExoPlayer's Util.startForegroundService uses startForegroundService on API 26 and later
        // and startService before that.
        Util.startForegroundService(getCurrentActivity(), pauseIntent);
    }

    @ReactMethod
    public void play() {
        // Unlike pause, no rate event is emitted here.
        Intent resumeIntent = new Intent(getCurrentActivity(), MediaService.class);
        resumeIntent.setAction("ACTION_MEDIASVC_RESUME_PLAYBACK");
        Util.startForegroundService(getCurrentActivity(), resumeIntent);
    }

    public static void castSessionConnecting(ReactApplication reactApplication) {
        // With no running React context there is no JavaScript to notify, so the event is dropped.
        ReactContext reactContext = reactApplication.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        if (reactContext == null) {
            return;
        }

        WritableMap params = new WritableNativeMap();
        params.putString("eventName", "CastSessionConnecting");
        params.putMap("payload", buildPayloadWithTrackMetadata(reactContext));
        // Looks the context up again through the host instead of using reactContext, unlike
        // castSessionStartedOrResumed below.
        reactApplication.getReactNativeHost().getReactInstanceManager()
                .getCurrentReactContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("ChromecastBridgeEvent", params);
    }

    public static void castSessionStartedOrResumed(ReactApplication reactApplication) {
        ReactContext reactContext = reactApplication.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        if (reactContext == null) {
            return;
        }

        WritableMap params = new WritableNativeMap();
        params.putString("eventName", "CastSessionStartedOrResumed");
        WritableNativeMap payload = ChromecastBridge.buildPayloadWithTrackMetadata(reactContext);
        // Replaces the playing or paused value the snapshot set, so this event always reports
        // "caststart".
        payload.putString("playerState", "caststart");
        params.putMap("payload", payload);
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("ChromecastBridgeEvent", params);
    }

    public static void setCastSessionEnded(ReactApplication reactApplication) {
        // Unlike the two methods above, each link (host, instance manager, context) is
        // null-checked before use.
        ReactNativeHost reactNativeHost = reactApplication.getReactNativeHost();
        if (reactNativeHost == null) {
            return;
        }
        ReactInstanceManager reactInstanceManager = reactNativeHost.getReactInstanceManager();
        if (reactInstanceManager == null) {
            return;
        }
        ReactContext reactContext = reactInstanceManager.getCurrentReactContext();
        if (reactContext == null) {
            return;
        }

        WritableMap params = new WritableNativeMap();
        params.putString("eventName", "CastSessionEnded");
        params.putMap("payload", buildPayloadWithTrackMetadata(reactContext));
        reactApplication.getReactNativeHost().getReactInstanceManager()
                .getCurrentReactContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("ChromecastBridgeEvent", params);
    }

    public static void setPlayerRate(ReactApplication reactApplication) {
        setPlayerRate(reactApplication, -1.0);
    }

    public static void setPlayerRate(ReactApplication reactApplication, double rate) {
        ReactNativeHost reactNativeHost = reactApplication.getReactNativeHost();
        if (reactNativeHost == null) {
            return;
        }
        ReactInstanceManager reactInstanceManager = reactNativeHost.getReactInstanceManager();
        if (reactInstanceManager == null) {
            return;
        }
        ReactContext reactContext = reactInstanceManager.getCurrentReactContext();
        if (reactContext == null) {
            return;
        }

        WritableMap params = new WritableNativeMap();
        params.putString("eventName", "CastPlayerPlayRateChanged");
        // The payload's rate is 1 or 0, taken from the cast player's playWhenReady inside
        // buildPayloadWithTrackMetadata.
        params.putMap("payload", buildPayloadWithTrackMetadata(reactContext));
        reactApplication.getReactNativeHost().getReactInstanceManager()
                .getCurrentReactContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("ChromecastBridgeEvent", params);
    }

    public static WritableNativeMap buildPayloadWithTrackMetadata(ReactContext reactContext) {
        // Defaults to the cast player; every event method in this class uses this form.
        return buildPayloadWithTrackMetadata(reactContext, false);
    }

    /**
     * Builds the state snapshot shared by all cast events. isLocal picks the local player;
     * otherwise the cast player is used. The current activity, if any, must be a DrawerActivity. A
     * failed cast is logged and rethrown. Without a current activity there is no service or player,
     * and the connection state is the application's cast session.
     */
    public static WritableNativeMap buildPayloadWithTrackMetadata(ReactContext reactContext, boolean isLocal) {
        DrawerActivity drawerActivity;
        try {
            drawerActivity = (DrawerActivity) reactContext.getCurrentActivity();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        // Fields default to empty strings when there is no service or metadata. A key missing from
        // metadata that is present can still give null.
        String title = "", artist = "", artworkURLString = "";
        MediaService service = drawerActivity != null ? drawerActivity.getMediaService() : null;
        if (service != null && service.getMetadata() != null) {
            MediaMetadataCompat metadata = service.getMetadata();
            // The framework MediaMetadata keys hold the same strings as the MediaMetadataCompat
            // constants, so they work with the compat object.
            title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
            artist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
            artworkURLString = metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI);
        }

        Player player = drawerActivity == null ? null : (isLocal ? drawerActivity.getPlayer() : drawerActivity.getCastPlayer());
        double duration = 0d;
        double elapsed = 0d;
        boolean isPlaying = false;

        if (player != null) {
            try {
                Log.d("TTT", "buildPayloadWithTrackMetadata: " + player.getCurrentPosition());
                // Integer division happens before widening to double, so 90500 ms gives 90.0, not
                // 90.5.
                elapsed = player.getCurrentPosition() / 1000L;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            isPlaying = player.getPlayWhenReady();
            // ExoPlayer reports an unknown duration as C.TIME_UNSET, a large negative value. The >
            // 0 check below turns it into 0.
            duration = player.getDuration() / 1000L;
        }

        WritableNativeMap payload = new WritableNativeMap();
        payload.putString("title", title);
        payload.putString("artist", artist);
        payload.putString("imageURL", artworkURLString);
        payload.putString("playerState", isPlaying ? "playing" : "paused");
        boolean connected = drawerActivity != null ? drawerActivity.isCastConnected()
                : ((FeatureFlags) reactContext.getApplicationContext()).getCastSession() != null;
        payload.putString("connectionState", connected ? "Connected" : "Disconnected");
        payload.putDouble("duration", (duration > 0 ? duration : 0));
        payload.putDouble("elapsed", (elapsed > 0 ? elapsed : 0));
        // rate is derived, not read from the player: 1 while playWhenReady is true, otherwise 0,
        // matching playerState.
        payload.putDouble("rate", (isPlaying ? 1d : 0d));
        try {
            // Any failure here, such as an application context that isn't FeatureFlags, is
            // swallowed and leaves deviceName out of the payload. With no current session the name
            // is "Chromecast".
            FeatureFlags flags = (FeatureFlags) reactContext.getApplicationContext();
            CastContext castContext = flags.getCastContext();
            String deviceName = "Chromecast";
            if (castContext != null && castContext.getSessionManager().getCurrentCastSession() != null) {
                deviceName = castContext.getSessionManager().getCurrentCastSession().getCastDevice().getFriendlyName();
            }
            payload.putString("deviceName", deviceName);
        } catch (Exception ignored) {}

        // collection always carries both keys, each with a null value.
        WritableNativeMap collection = new WritableNativeMap();
        collection.putString("collectionType", null);
        collection.putString("collectionTitle", null);
        payload.putMap("collection", collection);

        WritableNativeMap mediaQueue = new WritableNativeMap();
        WritableNativeArray items = new WritableNativeArray();
        // Track IDs follow the service playlist order. With no service or no playlist, items is an
        // empty array.
        ArrayList<PlayableMedia> playerList = service != null ? service.getPlaylist() : null;
        if (playerList != null) {
            for (PlayableMedia media : playerList) {
                items.pushString(media.getTrackId());
            }
        }
        mediaQueue.putArray("items", items);
        // currentIndex is always 0, whichever track is playing.
        mediaQueue.putInt("currentIndex", 0);
        payload.putMap("mediaQueue", mediaQueue);
        Log.d("TTT", "buildPayloadWithTrackMetadata: " + payload.toString());
        return payload;
    }
}
