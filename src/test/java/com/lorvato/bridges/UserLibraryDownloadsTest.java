/*
 * Robolectric tests drive UserLibraryBridge the way the JS library does, then pass each intent it
 * sends to VideostreamDownloadService into a service controller. Results are read from three
 * places: the ExoPlayer download index, the "AssetDownloadStateUpdate" events a device-event
 * listener collects, and the notifications the app posts. Before each test, the app is signed in
 * and the media service is bound. The active network is marked validated and DrawerActivity is set
 * up. After each test, the download manager and cache are released and ExoPlayer's static helper
 * map is cleared, so the next test builds a new manager.
 */
package com.lorvato.bridges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;

import androidx.test.core.app.ApplicationProvider;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.lorvato.DrawerActivity;
import com.lorvato.MainApplication;
import com.lorvato.TestSupport;
import com.lorvato.models.Track;
import com.lorvato.server.Media;
import com.lorvato.services.VideostreamDownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class UserLibraryDownloadsTest {
    /**
     * Base of every stream and artwork URL the tests hand to the bridge; the paths come from
     * Media.
     */
    private static final String HOST = "https://api2.ministry.example";
    private final Application app = ApplicationProvider.getApplicationContext();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    /**
     * A copy-on-write list, so that has() can iterate inside a waitFor poll without failing when
     * an event is added meanwhile.
     */
    private final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();
    /**
     * Keeps only download-state events and stores each one as a plain map, so assertions can read
     * "asset_id", "status" and "asset_location" by key.
     */
    private final DeviceEventManagerModule.RCTDeviceEventEmitter listener = (name, data) -> {
        if (name.equals("AssetDownloadStateUpdate")) {
            events.add(((ReadableMap) data).toHashMap());
        }
    };
    private ActivityController<DrawerActivity> drawer;
    private UserLibraryBridge bridge;
    /**
     * Stays null until the first initiateDownload(), which builds and creates the service; later
     * requests reuse this controller.
     */
    private ServiceController<VideostreamDownloadService> service;

    @BeforeClass
    public static void startServer() {
        TestSupport.startServer();
    }

    @Before
    public void openTheLibrary() {
        // The bridge's calls are made as a signed-in user with the media service bound.
        TestSupport.signIn(app, TestSupport.DEMO_EMAIL, TestSupport.DEMO_PASSWORD);
        TestSupport.bindMediaService(app);
        // A network with validated internet access, which ExoPlayer's downloads require.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Applies the validated capabilities to the currently active network, so the download
        // manager's requirements are met.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        drawer = Robolectric.buildActivity(DrawerActivity.class).setup();
        // The bridge is the module instance registered in the live React context, so its events
        // reach the listener added below.
        bridge = ((MainApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext()
                .getNativeModule(UserLibraryBridge.class);
        // Added only after the bridge exists; @After removes it, so events from one test never
        // reach another test's list.
        DeviceEventManagerModule.addListener(listener);
    }

    /** ExoPlayer keeps one manager per service class for the process: each test starts afresh. */
    @After
    public void releaseTheDownloads() throws Exception {
        // The listener goes first, so that releasing the manager cannot add events to this test's
        // list.
        DeviceEventManagerModule.removeListener(listener);
        ((MainApplication) app).getDownloadManager().release();
        ((MainApplication) app).getDownloadCache().release();
        // Reads ExoPlayer's private static map by reflection, so the field name must match the
        // library's.
        Field helpers = com.google.android.exoplayer2.offline.DownloadService.class
                .getDeclaredField("downloadManagerHelpers");
        helpers.setAccessible(true);
        ((Map<?, ?>) helpers.get(null)).clear();
    }

    /** As the JS library asks for a video: the service gets the request the tracker sends. */
    private void initiateDownload(String assetId) throws Exception {
        WritableNativeMap data = new WritableNativeMap();
        data.putString("endpoint_url", HOST + Media.STREAM_PATH);
        data.putString("license_auth_token", "");
        data.putString("license_url", "");
        // The title passed here, "Sermon v1" for v1, is the text the first test expects in the
        // foreground notification.
        bridge.initiateDownload(data, assetId, "Sermon " + assetId, HOST + "/media/art/" + assetId + ".png");
        // The bridge does not run the download itself; it starts the service with an intent, which
        // is collected here.
        Intent add = nextDownloadIntent();
        // The first request creates the service with start id 1; each later one is fed through the
        // same controller with start id 2.
        if (service == null) {
            service = Robolectric.buildService(VideostreamDownloadService.class, add).create().startCommand(0, 1);
        } else {
            service.withIntent(add).startCommand(0, 2);
        }
    }

    private DownloadManager manager() {
        return ((MainApplication) app).getDownloadManager();
    }

    /**
     * Returns null when the index has no download with this id, which the removal tests wait for.
     * The IOException is wrapped so the method can be called inside waitFor lambdas.
     */
    private Download download(String id) {
        try {
            return manager().getDownloadIndex().getDownload(id);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Whether the manager's main-thread view, which the notification's cancel reads, shows the download running. */
    private boolean downloading(String id) {
        // Reads the manager's in-memory list rather than the index, so a download counts only
        // while it is actually in STATE_DOWNLOADING.
        for (Download download : manager().getCurrentDownloads()) {
            if (download.request.id.equals(id) && download.state == Download.STATE_DOWNLOADING) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if any event collected so far matches both the asset and the status; the order of
     * events is not checked.
     */
    private boolean has(String assetId, String status) {
        for (Map<String, Object> event : events) {
            if (assetId.equals(event.get("asset_id")) && status.equals(event.get("status"))) {
                return true;
            }
        }
        return false;
    }

    /** The next intent that the app sent to VideostreamDownloadService; other services' are skipped. */
    private Intent nextDownloadIntent() throws Exception {
        // A one-element array, because the lambda cannot assign a local variable.
        Intent[] next = new Intent[1];
        TestSupport.waitFor("the next download intent", () -> {
            // Drains the started-service queue; intents for other services are consumed and
            // dropped, and the loop resumes on the next poll.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (intent.getComponent() != null
                        && intent.getComponent().getClassName().equals(VideostreamDownloadService.class.getName())) {
                    next[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return next[0];
    }

    private String foregroundText() {
        // Reads the notification with id 3 as the foreground one; returns "" when none is posted,
        // so callers can test isEmpty().
        Notification notification = notifications.getNotification(3);
        return notification == null ? "" : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void aStreamDownloadsWholeReactNativeHearsOfItAndRemovingDeletesIt() throws Exception {
        initiateDownload("v1");

        String[] shown = {""};
        TestSupport.waitFor("the end of the download", () -> {
            // Keeps the last non-empty text, because the foreground notification may be gone by
            // the time the "downloaded" event arrives.
            shown[0] = foregroundText().isEmpty() ? shown[0] : foregroundText();
            return has("v1", "downloaded");
        });
        assertEquals("Sermon v1", shown[0]);
        assertTrue(has("v1", "downloading"));
        Download done = download("v1");
        assertEquals(Download.STATE_COMPLETED, done.state);
        assertEquals(100f, done.getPercentDownloaded(), 0.01);
        // The stored bytes must cover every segment. For example, SEGMENTS segments of
        // SEGMENT_BYTES each give the lower bound.
        assertTrue(done.getBytesDownloaded() >= Media.SEGMENTS * Media.SEGMENT_BYTES);
        // Per-asset notifications use the asset id's hashCode plus 4 as their id; the error test
        // looks up the same id.
        Notification completed = notifications.getNotification("v1".hashCode() + 4);
        assertNotNull(completed);

        // Tapping the completion notification is simulated by delivering its saved content intent
        // to the running activity.
        drawer.newIntent(shadowOf(completed.contentIntent).getSavedIntent());
        TestSupport.waitFor("the video library", 
                () -> drawer.get().getSupportFragmentManager().findFragmentByTag("videostreamlibrary") != null);

        // JS removes the video by the location it was told of: the download and its bytes go
        String location = null;
        // Takes the location from the last "downloaded" event, which is the location JS would
        // hold.
        for (Map<String, Object> event : events) {
            if ("downloaded".equals(event.get("status"))) location = (String) event.get("asset_location");
        }
        bridge.removeDownloadedAssetAtPath(location, "{\"track_id\":\"v1\"}");
        // Removal reaches the download manager only through another service intent, so it is fed
        // to the service here.
        service.withIntent(nextDownloadIntent()).startCommand(0, 2);
        TestSupport.waitFor("v1's removal", () -> download("v1") == null);
        // An empty set of cache keys shows that the downloaded bytes were deleted, not just the
        // index entry.
        assertTrue(((MainApplication) app).getDownloadCache().getKeys().isEmpty());
    }

    @Test
    public void aMissingStreamFailsAndReactNativeHearsTheError() throws Exception {
        WritableNativeMap data = new WritableNativeMap();
        data.putString("endpoint_url", HOST + "/media/dash/missing.mpd");
        data.putString("license_auth_token", "");
        data.putString("license_url", "");
        // Points the bridge at a manifest path the test server does not serve, so the download has
        // to fail.
        bridge.initiateDownload(data, "v0", "Missing", HOST + "/media/art/v0.png");
        service = Robolectric.buildService(VideostreamDownloadService.class, nextDownloadIntent()).create()
                .startCommand(0, 1);

        TestSupport.waitFor("the error", () -> has("v0", "error"));
        assertNotNull(notifications.getNotification("v0".hashCode() + 4));
    }

    @Test
    public void cancellingStopsAndRemovesTheDownloadFromJsOrTheNotification() throws Exception {
        initiateDownload("v1");
        // Waits until the download is active, so the cancel interrupts a running download instead
        // of a queued one.
        TestSupport.waitFor("v1 downloading", () -> downloading("v1"));
        bridge.cancelDownloadForAssetID("v1", "{\"manifest_url\":\"" + HOST + Media.STREAM_PATH + "\"}");
        // The cancel, like removal, arrives as a service intent and needs its own start command.
        service.withIntent(nextDownloadIntent()).startCommand(0, 3);

        TestSupport.waitFor("v1's removal", () -> download("v1") == null);
        assertTrue(has("v1", "cancelled"));

        initiateDownload("v2");
        // Also waits for the foreground notification, because its first action is the cancel
        // tapped next.
        TestSupport.waitFor("v2 downloading", () -> downloading("v2") && notifications.getNotification(3) != null);
        Notification.Action cancel = notifications.getNotification(3).actions[0];
        // The action's saved intent goes to DrawerActivity, which then sends the service intent
        // collected below.
        drawer.newIntent(shadowOf(cancel.actionIntent).getSavedIntent());
        service.withIntent(nextDownloadIntent()).startCommand(0, 4);

        TestSupport.waitFor("v2's removal", () -> download("v2") == null);
        assertTrue(has("v2", "cancelled"));
        // Neither cancelled download may have reached "downloaded" before it was stopped.
        assertFalse(has("v1", "downloaded") || has("v2", "downloaded"));

        // A download started after the notification's cancel still runs to its end
        initiateDownload("v3");
        TestSupport.waitFor("v3's end", () -> has("v3", "downloaded"));
        assertEquals(Download.STATE_COMPLETED, download("v3").state);
    }

    @Test
    public void removingDeletesTheFileAndFreeBytesAreReported() throws Exception {
        File file = new File(app.getFilesDir(), "t1.wav");
        assertTrue(file.createNewFile());
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // The store outlives a test class: a "t1" left by another one would be found first.
        realm.deleteAll();
        Track track = new Track();
        track.setIdentifier("t1");
        track.setLocalUrl(file.getPath());
        // The managed copy is kept so the wait below can see the local URL that the removal
        // clears.
        Track stored = realm.copyToRealm(track);
        realm.commitTransaction();

        bridge.removeDownloadedAssetAtPath(file.getPath(), "{\"track_id\":\"t1\"}");
        // Removal has to both delete the file and clear the track's local URL before the wait
        // ends.
        TestSupport.waitFor("the file's removal", () -> !file.exists() && stored.getLocalUrl() == null);
        realm.close();

        // Registers 1000 total blocks, 800 free and 700 available; the expected value uses the 700
        // available blocks, not the 800 free ones.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 800, 700);
        // A synchronous method, as a value reaches JS only from one.
        assertTrue(UserLibraryBridge.class.getMethod("getRemainingFreeBytesOnDevice")
                .getAnnotation(ReactMethod.class).isBlockingSynchronousMethod());
        // Expects 700 × ShadowStatFs.BLOCK_SIZE bytes, with zero tolerance.
        assertEquals(700.0 * ShadowStatFs.BLOCK_SIZE, bridge.getRemainingFreeBytesOnDevice(), 0);
    }

    @Test
    public void aLicenceRedownloadRejectsWith1000WithoutWidevineOrANetwork() throws Exception {
        PromiseImpl promise = new PromiseImpl();
        // Turns the protected stream's "/dash-hq/" path into "/dash/" and passes a licence URL and
        // token; the promise is expected to reject with code "1000".
        bridge.downloadOfflineLicenseData("v1", HOST + Media.PROTECTED_STREAM_PATH.replace("/dash-hq/", "/dash/"),
                "https://wv.sampleapp.example/licenses", "token", "{\"track_id\":\"v1\"}", promise);
        // The first rejection arrives asynchronously, so the test waits for the promise to settle.
        TestSupport.waitFor("the licence answer", promise::isSettled);
        assertEquals("1000", promise.getCode());

        // Clearing the active network info leaves the device without a network for the second
        // request.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PromiseImpl offline = new PromiseImpl();
        bridge.downloadOfflineLicenseData("v1", HOST + Media.STREAM_PATH, "https://wv.sampleapp.example/licenses",
                "token", "{\"track_id\":\"v1\"}", offline);
        // Checked without waiting: with no network, the rejection must already have happened by
        // the time the call returns.
        assertEquals("1000", offline.getCode());
    }
}
