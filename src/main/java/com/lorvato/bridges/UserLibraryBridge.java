/*
 * Keeps JavaScript in step with the native download and library layers. Static methods called by
 * download code send AssetDownloadStateUpdate events keyed by asset_id, with a status of
 * downloading, pending, error, cancelled, downloaded or license_downloaded; a separate one sends
 * ServerSideLibraryUpdate. React methods start, cancel and remove downloads through the download
 * tracker owned by MainApplication, re-download offline licenses, store new library items in Realm
 * and drive DrawerActivity navigation. Several take a JSON string describing a downloaded asset
 * and read manifest_url, track_id or data from it.
 */
package com.lorvato.bridges;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.bumptech.glide.Glide;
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
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorvato.DrawerActivity;
import com.lorvato.MainApplication;
import com.lorvato.helpers.AppLogger;
import com.lorvato.helpers.AppUtils;
import com.lorvato.tasks.RemoveDownloadTask;
import com.lorvato.tasks.LibraryLoadTask;
import com.lorvato.models.Sermon;
import com.lorvato.services.DownloadCallback;
import com.lorvato.services.NavigationHelper;
import com.lorvato.services.AccountHelper;

import io.realm.Realm;

public class UserLibraryBridge extends ReactContextBaseJavaModule {

    // tag for debug log filtering
    private final static String LOG_TAG = "UserLibraryBridge";

    public UserLibraryBridge(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "UserLibraryBridge";
    }

    /**
     * Unlike PlayerBridge.emitEvent, a missing host, instance manager or React context drops the
     * update with no log.
     */
    private static void assetDownloadStateUpdate(ReactApplication reactApplication, WritableMap data) {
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

        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("AssetDownloadStateUpdate", data);
    }

    /**
     * progress arrives as a percentage and is sent as a fraction: 45 becomes 0.45, and any
     * negative value is replaced by 0.1 and so sent as 0.001.
     */
    public static void downloadProgress(final ReactApplication reactApplication, final String assetID, double progress) {
        if (progress < 0) {
            progress = 0.1;
        }
        final WritableMap data = new WritableNativeMap();
        data.putString("asset_id", assetID);
        data.putString("status", "downloading");
        data.putDouble("progress", progress / 100);
        assetDownloadStateUpdate(reactApplication, data);
    }

    public static void downloadPending(final ReactApplication reactApplication, final String assetID) {
        final WritableMap data = new WritableNativeMap();
        data.putString("asset_id", assetID);
        data.putString("status", "pending");
        assetDownloadStateUpdate(reactApplication, data);
    }

    public static void downloadError(final ReactApplication reactApplication, final String assetID, final String error) {
        final WritableMap data = new WritableNativeMap();
        data.putString("asset_id", assetID);
        data.putString("status", "error");
        data.putString("error", error);
        assetDownloadStateUpdate(reactApplication, data);
    }

    public static void downloadCancelled(final ReactApplication reactApplication, final String assetID) {
        final WritableMap data = new WritableNativeMap();
        data.putString("asset_id", assetID);
        data.putString("status", "cancelled");
        assetDownloadStateUpdate(reactApplication, data);
    }

    /**
     * Only this status carries the final size and location.
     */
    public static void downloadComplete(final ReactApplication reactApplication, final String assetID, final double assetSize, final String assetLocation) {
        final WritableMap data = new WritableNativeMap();
        data.putString("asset_id", assetID);
        data.putString("status", "downloaded");
        data.putDouble("asset_size", assetSize);
        data.putString("asset_location", assetLocation);
        assetDownloadStateUpdate(reactApplication, data);
    }

    /**
     * Shares the download status event; the license data string travels under data.
     */
    public static void updateTrackOfflineLicenseData(final ReactApplication reactApplication, final String assetID, final String data) {
        final WritableMap event = new WritableNativeMap();
        event.putString("asset_id", assetID);
        event.putString("status", "license_downloaded");
        event.putString("data", data);
        assetDownloadStateUpdate(reactApplication, event);
    }

    /**
     * context serves only for logging; with a null context the same checks run silently.
     */
    public static void serverSideLibraryUpdateTriggered(final ReactApplication reactApplication, Context context,
                                                        WritableMap data) {
        AppLogger logger = null;
        if (context != null) {
            logger = AppLogger.getInstance(context);
        }

        ReactNativeHost reactNativeHost = reactApplication.getReactNativeHost();
        if (reactNativeHost == null) {
            if (logger != null) {
                logger.log("error", "UserLibraryBridge", "serverSideLibraryUpdateTriggered but reactNativeHost is null");
            }
            return;
        }
        ReactInstanceManager reactInstanceManager = reactNativeHost.getReactInstanceManager();
        if (reactInstanceManager == null) {
            if (logger != null) {
                logger.log("error", "UserLibraryBridge", "serverSideLibraryUpdateTriggered but reactInstanceManager is null");
            }
            return;
        }
        ReactContext reactContext = reactInstanceManager.getCurrentReactContext();
        if (reactContext == null) {
            if (logger != null) {
                logger.log("error", "UserLibraryBridge", "serverSideLibraryUpdateTriggered but context (reactContext) is null");
            }
            return;
        }

        if (logger != null) {
            logger.log("info", "UserLibraryBridge", "Calling ServerSideLibraryUpdate");
        }
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("ServerSideLibraryUpdate", data);
    }

    // react native methods

    @ReactMethod
    public void initiateDownload(ReadableMap data, String assetID, String filename, String imageURL) {
        // String.replace rewrites every /dash/ segment, so a path /dash/x.mpd becomes
        // /dash-hq/x.mpd; downloadOfflineLicenseData applies the same rewrite.
        String endpointURL = data.getString("endpoint_url").replace("/dash/", "/dash-hq/");
        String authToken = data.getString("license_auth_token");
        String licenseURLString = data.getString("license_url");
        Uri licenseUrl = Uri.parse(licenseURLString);
        // The tracker is reached through the current activity's Application, cast to
        // MainApplication.
        MainApplication app = (MainApplication) getCurrentActivity().getApplication();

        // The type mpd passed here is also passed to cancelDownload and remove.
        app.getDownloadTracker().startDownload(
                getCurrentActivity(), assetID, Uri.parse(endpointURL), "mpd", filename, authToken, licenseUrl);

        // store the thumbnail in glide cache so that the download notification can display the thumbnail
        Glide.with(getReactApplicationContext())
                .downloadOnly()
                .load(imageURL)
                .submit();
    }

    @ReactMethod
    public void cancelDownloadForAssetID(String assetID, String downloadedAssetID) {
        // Both ids are required; with either one null nothing is cancelled and no event is sent.
        if (assetID == null || downloadedAssetID == null) {
            return;
        }

        JsonParser parser = new JsonParser();
        JsonElement parsed = parser.parse(downloadedAssetID);

        String manifest_url = "";
        // A value that is not a JSON object leaves manifest_url empty, and the empty string is
        // still passed to cancelDownload. An object lacking manifest_url makes get return null, so
        // getAsString throws back to the caller.
        if (parsed.isJsonObject()) {
            //de serialize the downloadedAssetID
            JsonObject parsedDownloadedAssetID = parsed.getAsJsonObject();
            manifest_url = parsedDownloadedAssetID.get("manifest_url").getAsString();
        }


        MainApplication app = ((MainApplication) getReactApplicationContext().getApplicationContext());
        // The cancelled event follows the tracker call, with the application itself serving as the
        // ReactApplication.
        app.getDownloadTracker().cancelDownload(assetID, "mpd", manifest_url);

        // send out an event to the react layer saying user has cancelled the download
        downloadCancelled(app, assetID);
    }

    @ReactMethod
    public void removeDownloadedAssetAtPath(String path, String assetID) {
        JsonParser parser = new JsonParser();
        // assetID here is a JSON string, not a plain id; only its track_id is used.
        JsonElement parsed = parser.parse(assetID);

        String trackID = "";
        if (!parsed.isJsonObject()) {
            // no valid json found
            return;
        }
        //de serialize the assetID
        JsonObject parsedDownloadedAssetID = parsed.getAsJsonObject();
        trackID = parsedDownloadedAssetID.get("track_id").getAsString();

        ((MainApplication) getReactApplicationContext().getApplicationContext()).getDownloadTracker().remove(trackID, "mpd");
        // The tracker entry is removed first, then RemoveDownloadTask runs with the path and
        // trackID as its arguments.
        new RemoveDownloadTask(getCurrentActivity()).execute(path, trackID);
    }


    // Synchronous, so that its value reaches JavaScript; the bridge carries numbers as doubles.
    @ReactMethod(isBlockingSynchronousMethod = true)
    public double getRemainingFreeBytesOnDevice() {
        return AppUtils.getFreeBytesOnDevice();
    }

    @ReactMethod
    public void notifyUserLibraryUpdated() {
        String userId = AccountHelper.getUserId(getCurrentActivity());
        // A loader is created for the current account's user id and refreshed.
        LibraryLoadTask loader = LibraryLoadTask.LibraryLoadTaskFactory.create(userId);
        loader.refresh();
    }

    @ReactMethod
    public void downloadOfflineLicenseData(String trackID, String endpointUrl, String licenseUrl,
                                           String authToken, String downloadedAssetID, final Promise promise) {
        // Both failures reject with code 1000, so JavaScript can tell them apart only by message.
        if (!AppUtils.isNetworkAvailable(getReactApplicationContext())) {
            promise.reject("1000", "Could not re-download license data. " +
                    "No network available");
            return;
        }
        // Same /dash/ to /dash-hq/ rewrite as in initiateDownload, so both requests use the same
        // form of the URL.
        String downloadableUrl = endpointUrl.replace("/dash/", "/dash-hq/");
        ((MainApplication) getReactApplicationContext().getApplicationContext()).getDownloadTracker()
                .requestLicenseRedownload(trackID, downloadableUrl, licenseUrl, authToken, new DownloadCallback() {
                    @Override
                    public void onSuccess(Bundle data) {
                        String licenseDataString = data.getString("data");
                        // The new license string replaces the data field of the asset JSON, and
                        // the merged JSON is resolved as a string. For example,
                        // {"track_id":"t1","data":"old"} resolves as
                        // {"track_id":"t1","data":"new"}.
                        JsonObject jsonData = new JsonParser().parse(downloadedAssetID).getAsJsonObject();
                        jsonData.addProperty("data", licenseDataString);
                        promise.resolve(jsonData.toString());
                        return;
                    }

                    @Override
                    public void onError(Exception error) {
                        promise.reject("1000", "Could not re-download license data. " +
                                "An error occured");
                    }
                });
    }


    @ReactMethod
    public void addNewItemsToLibrary(ReadableArray newLibraryItems){
        // A null or empty array returns before any logging or Realm work.
        if (newLibraryItems == null || newLibraryItems.size() == 0){
            return;
        }
        // Date values are parsed from strings in this pattern while entries are converted.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        try{
            AppLogger logger = AppLogger.getInstance(getCurrentActivity());
            if (logger != null) {
                logger.log("info", "UserLibraryBridge", "addNewItemsToLibrary called with "+newLibraryItems.toString());
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }

        // Each entry is handled on its own: a failure while converting or storing one is printed
        // and the loop moves on to the next.
        for(int i=0;i< newLibraryItems.size();i+=1){
            try {
                ReadableMap entry = newLibraryItems.getMap(i);
                // Each entry goes from map to JSON tree to Sermon, so the map's keys have to match
                // the names Gson maps onto Sermon's fields.
                JsonElement jsonData = gson.toJsonTree(entry.toHashMap());
                Sermon sermon = gson.fromJson(jsonData.getAsJsonObject(), Sermon.class);

                // convert from audio-series to audio-sermon (and video likewise) when storing locally
                if(sermon.getType().equals("audio-series")){ sermon.setType("audio-sermon"); }
                else if(sermon.getType().equals("video-series")){ sermon.setType("video-sermon"); }

                // A Realm instance is opened and closed separately for each item, also when storing
                // it throws: closing rolls back the transaction it left open.
                Realm realm = Realm.getDefaultInstance();
                try {
                    realm.beginTransaction();
                    // copyToRealm inserts a new managed copy of the sermon within the open
                    // transaction.
                    realm.copyToRealm(sermon);
                    realm.commitTransaction();
                } finally {
                    realm.close();
                }
            } catch (IllegalStateException ex){
                ex.printStackTrace();
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    @ReactMethod
    public void navigateToLibrary(String screenName, String initialFilter) {
        DrawerActivity activity = null;
        try {
            // A current activity of another type ends the call here.
            activity = (DrawerActivity) getCurrentActivity();
        }catch(ClassCastException ex){
            ex.printStackTrace();
            return;
        }

        NavigationHelper navigator = activity.getNavigator();
        // The library screen is reached as search results, with initialFilter as the keyword and
        // screenName as the tab.
        Bundle arguments = new Bundle();
        arguments.putString("keyword", initialFilter);
        arguments.putString("search_tab", screenName);
        navigator.navigateTo("nav_search_results", arguments);
    }

    @ReactMethod
    public void giftCardRedemptionComplete() {
        DrawerActivity activity = null;
        try {
            activity = (DrawerActivity) getCurrentActivity();
        }catch(ClassCastException ex){
            ex.printStackTrace();
            return;
        }
        try {
            // popBackStack only queues each pop, so the two calls remove the top two entries once
            // the manager runs them; any exception is logged under LOG_TAG.
            activity.getSupportFragmentManager().popBackStack();
            activity.getSupportFragmentManager().popBackStack();
        } catch (Exception ex) {
            Log.e(LOG_TAG, ex.getMessage());
        }
    }
}
