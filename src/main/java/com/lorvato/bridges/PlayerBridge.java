/*
 * Connects playback between JavaScript and the native player in both directions. JavaScript calls
 * either load media or control playback. Loading builds a new MediaPlayerManager around the
 * current activity and hands it stream or offline-file details, with the seek time multiplied by
 * 1000. Control sends an action-tagged intent to MediaService. Native code reports player state
 * through the static methods, most of which fill a WritableMap and pass it to emitEvent. emitEvent
 * resolves the current React context and emits on the device event emitter, logging and dropping
 * any event raised while no React context exists.
 */
package com.lorvato.bridges;

import android.content.Context;
import android.content.Intent;
import android.support.v4.media.MediaMetadataCompat;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorvato.DrawerActivity;
import com.lorvato.MediaPlayerManager;
import com.lorvato.helpers.AppLogger;
import com.lorvato.services.MediaService;

public class PlayerBridge extends ReactContextBaseJavaModule {

    public PlayerBridge(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "PlayerBridge";
    }

    /**
     * Walks from the ReactApplication to the host, then the instance manager, then the current
     * React context. Each missing link writes an error log and returns, so the event is lost
     * rather than queued. The cast to Context relies on the ReactApplication also being a Context.
     * A null event map is passed to emit unchanged.
     */
    private static void emitEvent(ReactApplication reactApplication, String eventName, WritableMap event) {
        AppLogger logger = AppLogger.getInstance((Context)reactApplication);
        ReactNativeHost reactNativeHost = reactApplication.getReactNativeHost();
        if (reactNativeHost == null) {
            logger.log("error", "PlayerBridge", "reactNativeHost is null");
            return;
        }
        ReactInstanceManager reactInstanceManager = reactNativeHost.getReactInstanceManager();
        if (reactInstanceManager == null) {
            logger.log("error", "PlayerBridge", "reactInstanceManager is null");
            return;
        }
        ReactContext reactContext = reactInstanceManager.getCurrentReactContext();
        if (reactContext == null) {
            logger.log("error", "PlayerBridge", "currentReactContext is null");
            return;
        }
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, event);
        logger.log("info", "PlayerBridge", "Emitted event: " + eventName);
    }

    // react native methods

    @ReactMethod
    public void loadURL(ReadableMap data, String title, String artist, String imageURL, final int seektime) {
        // A new manager is created on every load call, built from whichever activity is current at
        // that moment.
        MediaPlayerManager mediaPlayerManager = new MediaPlayerManager(getCurrentActivity());

        // The map from JavaScript has to carry these four keys; the auth token travels with the
        // license URL into loadStream.
        boolean isAudioMedia = data.getBoolean("audio_only");
        String endpointURL = data.getString("endpoint_url");
        String licenseURL = data.getString("license_url");
        String authToken = data.getString("license_auth_token");

        AppLogger logger = AppLogger.getInstance(getReactApplicationContext());
        logger.log("info", "PlayerBridge", "loadURL() called for title: "
                + title+". endpoint url: " + endpointURL + ". license url " + licenseURL);
        // The same line is recorded as a Crashlytics breadcrumb, so it appears alongside any later
        // crash report.
        FirebaseCrashlytics.getInstance().log("loadURL() called for title: "
                + title+". endpoint url: " + endpointURL + ". license url " + licenseURL);

        // seektime arrives as a whole number and is scaled by 1000 before the call, e.g. 90
        // becomes 90000.
        mediaPlayerManager.loadStream(
                endpointURL, licenseURL, authToken, title, artist, imageURL, isAudioMedia, seektime * 1000);
    }

    @ReactMethod
    public void loadFilePath(ReadableMap data, String title, String artist, String imageURL, final int seektime) {
        String path = data.getString("downloaded_path");
        boolean isAudioMedia = data.getBoolean("audio_only");
        MediaPlayerManager mediaPlayerManager = new MediaPlayerManager(getCurrentActivity());
        // These defaults reach loadOfflineFile whenever the license JSON is not an object or one
        // of its fields cannot be read.
        String manifest_url = "";
        String license_url = "";
        String license_data = "";
        String track_id = "";
        int resolution = 0;

        JsonParser parser = new JsonParser();
        // offline_license_data is a JSON string holding license_url, data, manifest_url, track_id
        // and resolution.
        String jsonData = data.getString("offline_license_data");

        AppLogger logger = AppLogger.getInstance(getReactApplicationContext());
        logger.log("info", "PlayerBridge", "loadFilePath() called for title: "
                + title+". local path: " + path+". data: " + jsonData);
        FirebaseCrashlytics.getInstance().log("loadFilePath() called for title: "
                + title+". local path: " + path+". data: " + jsonData);

        // A value that parses but is not an object, such as a bare string or an array, skips the
        // extraction and leaves every default in place.
        JsonElement parsed = parser.parse(jsonData);
        if (parsed.isJsonObject()) {
            // Fields are read in order and a failure stops the rest. If track_id is absent, get
            // returns null and getAsString throws. license_url, license_data and manifest_url then
            // keep their parsed values, while track_id stays empty and resolution stays 0. The
            // error is logged and loading still goes ahead.
            try {
                //de serialize the metadata
                JsonObject parsedMetaData = parsed.getAsJsonObject();
                license_url = parsedMetaData.get("license_url").getAsString();
                license_data = parsedMetaData.get("data").getAsString();
                manifest_url = parsedMetaData.get("manifest_url").getAsString();
                track_id = parsedMetaData.get("track_id").getAsString();
                resolution = parsedMetaData.get("resolution").getAsInt();
            } catch (Exception ex){
                logger.log("info", "PlayerBridge", "loadFilePath() error while retrieving offline license data. " + ex.getMessage());
            }
        }

        // The offline file is loaded even with defaulted license fields; seektime is scaled by
        // 1000 as in loadURL.
        mediaPlayerManager.loadOfflineFile(track_id, path, manifest_url, license_url, license_data, resolution,
            title, artist, imageURL, isAudioMedia, seektime * 1000);
    }

    @ReactMethod
    public void play() {
        // Transport controls carry no data beyond the action string, which is what MediaService
        // receives to tell the commands apart. Util.startForegroundService calls
        // startForegroundService on Android 8.0 and later and startService before that.
        Intent intent = new Intent(getCurrentActivity(), MediaService.class);
        intent.setAction("ACTION_MEDIASVC_RESUME_PLAYBACK");
        Util.startForegroundService(getCurrentActivity(), intent);
    }

    @ReactMethod
    public void pause() {
        Intent intent = new Intent(getCurrentActivity(), MediaService.class);
        intent.setAction("ACTION_MEDIASVC_PAUSE_PLAYBACK");
        Util.startForegroundService(getCurrentActivity(), intent);
    }

    @ReactMethod
    public void forward() {
        Intent intent = new Intent(getCurrentActivity(), MediaService.class);
        intent.setAction("ACTION_MEDIASVC_FORWARD");
        Util.startForegroundService(getCurrentActivity(), intent);
    }

    @ReactMethod
    public void rewind() {
        Intent intent = new Intent(getCurrentActivity(), MediaService.class);
        intent.setAction("ACTION_MEDIASVC_REWIND");
        Util.startForegroundService(getCurrentActivity(), intent);
    }

    @ReactMethod
    public void scrubToTime(final double duration) {
        Intent intent = new Intent(getCurrentActivity(), MediaService.class);
        intent.setAction("ACTION_MEDIASVC_SCRUB_TO_TIME");
        // The cast truncates the fraction toward zero, so 12.9 is sent as 12.
        intent.putExtra("EXTRA_MEDIASVC_SCRUB_TO_TIME", (long)duration);
        Util.startForegroundService(getCurrentActivity(), intent);
    }

    @ReactMethod
    public void unloadCurrentItem() {
        Intent intent = new Intent(getCurrentActivity(), MediaService.class);
        intent.setAction("ACTION_MEDIASVC_STOP_PLAYBACK");
        Util.startForegroundService(getCurrentActivity(), intent);
    }


    // methods to send events from native layer to react native layer

    // triggered when the user reaches the end of the track
    public static void playerDidPlayToEndTime(final ReactApplication reactApplication) {
        // The end-of-track event carries an empty map rather than null.
        final WritableMap data = new WritableNativeMap();
        emitEvent(reactApplication, "PlayerDidPlayToEndTime", data);
    }

    /**
     * JavaScript receives duration and current under PlayerTimesUpdated. onSeekTo reuses this
     * event name with only newTime, so listeners see two payload shapes.
     */
    public static void updatePlayerTimes(final ReactApplication reactApplication, final int total, final int position) {
        final WritableMap data = new WritableNativeMap();
        data.putInt("duration", total);
        data.putInt("current",  position);
        emitEvent(reactApplication, "PlayerTimesUpdated", data);
    }

    public static void restartServiceWithDeferedState(final ReactApplication reactApplication) {
        // The React context is needed here to build the payload, so it is fetched first and a
        // missing one returns without a log; emitEvent then repeats the lookup.
        ReactContext reactContext = reactApplication.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        if (reactContext == null) {
            return;
        }
        // The payload comes from ChromecastBridge with its flag set to true, so this event shares
        // that method's track-metadata shape.
        WritableMap payload = ChromecastBridge.buildPayloadWithTrackMetadata(reactContext, true);
        emitEvent(reactApplication, "RestartServiceWithDeferedState", payload);
    }

    public static void playerLoadError(final ReactApplication reactApplication, final String title, final String description) {
        // The description is sent under the key message, not description.
        final WritableMap data = new WritableNativeMap();
        data.putString("title", title);
        data.putString("message", description);
        emitEvent(reactApplication, "PlayerLoadError", data);
    }

    /**
     * Title, artist and art URI come from the media service's current metadata. All three stay
     * empty strings when the service or its metadata is missing, as with no current activity.
     */
    public static void playerDidLoadNewPlayerItem(final ReactApplication reactApplication) {
        // Returns with no event when there is no host or no current React context.
        final ReactContext reactContext = reactApplication.getReactNativeHost() == null ? null
                : reactApplication.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        if (reactContext == null) {
            return;
        }
        AppLogger logger = AppLogger.getInstance(reactContext);

        String title = "";
        String artist = "";
        String imageURL = "";

        DrawerActivity activity = null;
        try {
            // A null current activity casts to null and falls through to the empty strings. An
            // activity of another type throws ClassCastException, which is logged and rethrown to
            // the caller.
            activity = (DrawerActivity) reactContext.getCurrentActivity();
        }catch(Exception ex){
            logger.log("error", "PlayerBridge", "playerDidLoadNewPlayerItem " + ex.getMessage());
            throw ex;
        }
        MediaService svc = activity != null ? activity.getMediaService() : null;
        if (svc != null && svc.getMetadata() != null) {
            MediaMetadataCompat metadata = svc.getMetadata();
            // A key missing from metadata that is present makes getString return null, which then
            // goes into the map in place of the empty default.
            title = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
            artist = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
            imageURL = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
        }

        final WritableMap data = new WritableNativeMap();
        data.putString("title", title);
        data.putString("artist", artist);
        data.putString("imageURL", imageURL);
        emitEvent(reactApplication, "PlayerDidLoadNewPlayerItem", data);
    }

    public static void setPlayerRate(final ReactApplication reactApplication, final int rate) {
        final WritableMap data = new WritableNativeMap();
        data.putInt("rate", rate);
        emitEvent(reactApplication, "PlayerRateChanged", data);
    }

    public static void onSeekTo(final ReactApplication reactApplication, final long newTime) {
        final WritableMap data = new WritableNativeMap();
        // WritableMap has no long type, so the time is stored as a double, which is exact up to
        // 2^53.
        data.putDouble("newTime", newTime);
        emitEvent(reactApplication, "PlayerTimesUpdated", data);
    }

    public static void pictureInPictureStopped(final ReactApplication reactApplication) {
        // Sends null as the payload, as playerDidUnloadCurrentItem below also does; emitEvent
        // passes it to the emitter unchanged.
        emitEvent(reactApplication, "PictureInPictureStopped", null);
    }

    public static void playerDidUnloadCurrentItem(final ReactApplication reactApplication) {
        emitEvent(reactApplication, "PlayerDidUnloadCurrentItem", null);
    }

    public static void drmErrorTriggerLicenseRedownload(final ReactApplication reactApplication, final String trackID) {
        // do not emit drm error events when there is no react context
        if (reactApplication.getReactNativeHost().getReactInstanceManager().getCurrentReactContext() == null) {
            // Checking first means emitEvent's error log is not written when the context is
            // missing.
            return;
        }

        final WritableMap data = new WritableNativeMap();
        data.putString("track_id", trackID);
        emitEvent(reactApplication, "PlayerDrmErrorTriggerLicenseRedownload", data);
    }

    public static void updateCurrentTrackType(final ReactApplication reactApplication, final boolean isVideo) {
        final WritableMap data = new WritableNativeMap();
        data.putBoolean("isVideo", isVideo);
        emitEvent(reactApplication, "PlayerDeterminedIfTrackIsVideo", data);
    }
}
