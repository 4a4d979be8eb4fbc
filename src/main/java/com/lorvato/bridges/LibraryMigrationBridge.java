/*
 * Lets JavaScript copy the old Realm library page by page and then wipe it. JavaScript reads the
 * item count, then calls getNativeLibraryItems with a start and count to get sermons flattened
 * into maps with their tracks. Finally it calls sendMigrationCompleteEvent, which deletes every
 * Realm object and recreates the DrawerActivity after a delay. The count comes from DataSpecReader
 * while the pages come from a Realm findAll query, and pages follow that query's order.
 */
package com.lorvato.bridges;

import android.os.Handler;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.lorvato.DrawerActivity;
import com.lorvato.helpers.AppLogger;
import com.lorvato.models.Sermon;
import com.lorvato.models.Track;
import com.lorvato.services.DataSpecReader;

import io.realm.Realm;
import io.realm.RealmResults;

import java.sql.Timestamp;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LibraryMigrationBridge extends ReactContextBaseJavaModule {

    /**
     * Stays null if AppLogger.getInstance threw, so every use checks it first.
     */
    AppLogger logHelper;

    public LibraryMigrationBridge(ReactApplicationContext reactContext) {
        super(reactContext);
        try {
            logHelper = AppLogger.getInstance(reactContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getName() {
        return "LibraryMigrationBridge";
    }

    @ReactMethod
    public void getLibraryItemCount(Promise promise) {
        // The long count is narrowed to int.
        int count = (int) DataSpecReader.countItems();
        if (logHelper != null) {
            logHelper.log("info", "LibraryMigrationBridge", "Migrations: getLibraryItemCount "+count);
        }
        promise.resolve(count);
    }

    @ReactMethod
    public void getNativeLibraryItems(int start, int count, Promise promise) {
        WritableNativeArray items = new WritableNativeArray();

        Realm realmInstance = Realm.getDefaultInstance();
        // One Realm instance serves the whole call and is closed before each resolve. The live
        // Sermon objects are read into maps before that close.
        RealmResults<Sermon> sermons = realmInstance.where(Sermon.class).findAll();

        // A start equal to size passes this check and gives an empty page through subList. Only a
        // start above size returns early.
        if (start > sermons.size()) {
            realmInstance.close();
            promise.resolve(items);
            return;
        }

        // Clamp the page to the end of the results
        if (start + count > sermons.size()) {
            // Example: with 25 sermons, start 20 and count 10, count becomes 5.
            count = sermons.size() - start;
        }

        // From here count is the exclusive end index, 25 in that example, not a length; the log
        // prints it as "to".
        count = start + count;

        List<Sermon> latestList = sermons.subList(start, count);

        if (logHelper != null) {
            logHelper.log("info", "LibraryMigrationBridge", "Migrations: Retreiving sermons from from " + start + " to " + count + ". Count: " + latestList.size());
        }

        for (Sermon sermon : latestList) {
            WritableNativeMap sermonMap = new WritableNativeMap();
            sermonMap.putString("product_identifier", sermon.getProductIdentifier());
            sermonMap.putString("associated_sku", sermon.getAssociatedSku());
            sermonMap.putString("title", sermon.getTitle());
            sermonMap.putBoolean("is_complimentary", sermon.isFree());
            sermonMap.putString("description", sermon.getDescription());
            sermonMap.putString("image_url", sermon.getImageUrl());
            sermonMap.putString("wide_image_url", sermon.getWideImageUrl());
            if (sermon.getPublishedDate() != null) {
                Timestamp ts = new Timestamp(sermon.getPublishedDate().getTime());
                // Unix seconds, with the millisecond part dropped by long division, stored as a
                // double.
                sermonMap.putDouble("published_date", ts.getTime() / 1000);
            }
            if (sermon.getPurchasedDate() != null) {
                Timestamp timestamp = new Timestamp(sermon.getPurchasedDate().getTime());
                sermonMap.putDouble("purchased_date", timestamp.getTime() / 1000);
            }

            WritableNativeArray tracks = new WritableNativeArray();
            for (Track track : sermon.getTracks()) {
                WritableNativeMap trackMap = new WritableNativeMap();
                trackMap.putString("identifier", track.getIdentifier());
                trackMap.putInt("track", track.getTrack());
                trackMap.putString("title", track.getTitle());
                trackMap.putString("artist", track.getArtist());
                trackMap.putString("downloaded_path", track.getLocalUrl());
                trackMap.putDouble("downloaded_asset_size", track.getDownloadedBytes());
                // A missing last-played value becomes an empty string, not null; otherwise the
                // value's toString form is sent.
                trackMap.putString("last_played_at", track.getLastPlayedAt() != null ? track.getLastPlayedAt().toString() : "");
                // Integer division turns a last position of 90500 ms into 90.
                trackMap.putInt("elapsed", track.getLastPosition() / 1000);

                // Only tracks with a non-empty local path get license data, packed as a JSON
                // string, not a nested map. Other tracks get an explicit null.
                if (track.getLocalUrl() != null && !track.getLocalUrl().isEmpty()) {
                    JSONObject offlineLicenseData = new JSONObject();
                    try {
                        offlineLicenseData.put("track_id", track.getIdentifier());
                        offlineLicenseData.put("manifest_url", track.getManifestUrl());
                        offlineLicenseData.put("license_url", track.getLicenseUrl());
                        offlineLicenseData.put("data", track.getLicenseData());
                        offlineLicenseData.put("resolution", String.valueOf(track.getLocalResolution()));
                    } catch (JSONException e) {
                        // A failed put still sends the JSON with the fields added so far.
                        e.printStackTrace();
                    }
                    trackMap.putString("offline_license_data", offlineLicenseData.toString());
                } else {
                    trackMap.putString("offline_license_data", null);
                }
                tracks.pushMap(trackMap);
            }
            sermonMap.putArray("tracks", tracks);
            String type = sermon.getType();
            // Sermons with more than one track have "-sermon" replaced in their type, so
            // "audio-sermon" becomes "audio-series".
            if (sermon.getTrackCount() > 1) {
                type = type.replace("-sermon", "-series");
            }
            sermonMap.putString("type", type);
            items.pushMap(sermonMap);
        }

        if (logHelper != null) {
            // Logs the whole page as one string, which grows with the page size.
            logHelper.log("info", "LibraryMigrationBridge", "Migrations: " + items.toString());
        }
        realmInstance.close();
        promise.resolve(items);
    }

    @ReactMethod
    public void sendMigrationCompleteEvent() {
        if (logHelper != null) {
            logHelper.log("info", "LibraryMigrationBridge", "Migrations: sendMigrationCompleteEvent");
        }
        // After a short delay, delete the realm and recreate the activity
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (logHelper != null) {
                    logHelper.log("info", "LibraryMigrationBridge", "Attempting to delete realm after migration");
                }
                // Every object in the default Realm is deleted in one transaction, and
                // try-with-resources closes the instance. A failure is only logged, so the
                // activity is still recreated.
                try (Realm instance = Realm.getDefaultInstance()) {
                    instance.executeTransaction(realm -> {
                        realm.deleteAll();
                    });
                } catch (Exception e) {
                    if (logHelper != null) {
                        logHelper.log("info", "LibraryMigrationBridge", "error while deleting realm. " + e.getMessage());
                    }
                }
                if (logHelper != null) {
                    logHelper.log("info", "LibraryMigrationBridge", "Recreating activity");
                }
                // Recreate the activity
                DrawerActivity activity = (DrawerActivity)getCurrentActivity();
                // recreate is moved to the UI thread because the handler runs on the calling
                // thread. The activity is the one current when the delay ends, not when the call
                // was made, and it must be a DrawerActivity.
                activity.runOnUiThread(() -> {
                    activity.recreate();
                });
            }
        }, 1500);


    }

}
