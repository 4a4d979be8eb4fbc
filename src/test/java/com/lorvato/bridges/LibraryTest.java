/*
 * Tests the on-device library kept in the default Realm. `UserLibraryBridge` stores the items the
 * JS app sends, and `LibraryMigrationBridge` pages them back out and switches the root React
 * module when migration completes. `LibraryLoadTask` syncs the store with the server `TestSupport`
 * starts, and the settings screen reloads the library behind a progress dialog. Each test binds
 * `MediaService`, signs in with the demo account and starts with an empty store, which is emptied
 * again afterwards. Small helpers build React Native maps and arrays from key–value pairs, and
 * count or look up Realm rows, each with its own Realm instance. Other helpers open the settings
 * screen and confirm its reload.
 */
package com.lorvato.bridges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.test.core.app.ApplicationProvider;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.lorvato.DrawerActivity;
import com.lorvato.MainApplication;
import com.lorvato.R;
import com.lorvato.TestSupport;
import com.lorvato.fragments.SettingsFragment;
import com.lorvato.helpers.AppUtils;
import com.lorvato.models.Sermon;
import com.lorvato.models.Track;
import com.lorvato.services.AccountHelper;
import com.lorvato.tasks.LibraryLoadTask;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.time.Duration;

import io.reactivex.observers.TestObserver;
import io.realm.Realm;

/**
 * The local library: items added by the JS app, the migration bridge, loads from the server
 * stand-in, and the settings' "reload library".
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private final Application app = ApplicationProvider.getApplicationContext();

    @BeforeClass
    public static void startServer() {
        TestSupport.startServer();
    }

    @Before
    public void signedInWithAnEmptyStore() {
        TestSupport.bindMediaService(app);
        TestSupport.signIn(app, TestSupport.DEMO_EMAIL, TestSupport.DEMO_PASSWORD);
        emptyStore();
    }

    /** Other test classes share the in-memory store: leave it empty. */
    @After
    public void leaveTheStoreEmpty() {
        emptyStore();
    }

    /**
     * Realm accepts writes only inside a transaction, so `deleteAll` runs through
     * `executeTransaction`. The instance is closed so none stays open between tests.
     */
    private static void emptyStore() {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(Realm::deleteAll);
        realm.close();
    }

    /**
     * Builds the activity with a MAIN/LAUNCHER intent, as the home screen would. `setup` takes it
     * through create, start and resume before it is returned.
     */
    private static DrawerActivity launch() {
        return Robolectric.buildActivity(DrawerActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    private ReactContext reactContext() {
        return ((MainApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    }

    /**
     * The React root view is the first child of the content container. Its module name shows which
     * JS entry point the activity is showing.
     */
    private static String rootModule(DrawerActivity activity) {
        FrameLayout container = activity.findViewById(R.id.content_fragment);
        return ((ReactRootView) container.getChildAt(0)).getJSModuleName();
    }

    /**
     * Counts every row of the given model type. The instance is closed in finally, even when the
     * query throws.
     */
    private static long count(Class<? extends io.realm.RealmModel> type) {
        Realm realm = Realm.getDefaultInstance();
        try {
            return realm.where(type).findAll().size();
        } finally {
            realm.close();
        }
    }

    /**
     * Returns the first `Sermon` whose `associatedSku` equals the argument, or null when none
     * does.
     */
    private static Sermon sermon(String sku) {
        Realm realm = Realm.getDefaultInstance();
        try {
            return realm.where(Sermon.class).equalTo("associatedSku", sku).findFirst();
        } finally {
            realm.close();
        }
    }

    /**
     * Reads the arguments as key, value pairs. String and Integer values are put as such, and any
     * other value is cast to `ReadableArray`. An odd count fails with an index exception, and
     * another value type fails with a cast exception. For example, `map("track", 1)` puts the int
     * 1 under "track".
     */
    private static WritableNativeMap map(Object... pairs) {
        WritableNativeMap map = new WritableNativeMap();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value instanceof String) map.putString((String) pairs[i], (String) value);
            else if (value instanceof Integer) map.putInt((String) pairs[i], (Integer) value);
            else map.putArray((String) pairs[i], (ReadableArray) value);
        }
        return map;
    }

    /**
     * Pushes the maps in argument order, so indexes in the result match the order written in the
     * call.
     */
    private static WritableNativeArray array(ReadableMap... maps) {
        WritableNativeArray array = new WritableNativeArray();
        for (ReadableMap map : maps) array.pushMap(map);
        return array;
    }

    /** Two sermons as the JS app hands them over, with a malformed one between them. */
    private void addItems(UserLibraryBridge bridge) {
        // "SKU-A" is complete, with two tracks, a category and a visual. "SKU-BAD" has a
        // published_date that is not a date, and no title or tracks. "SKU-B" has no date,
        // categories or visuals, and its only track has no title.
        bridge.addNewItemsToLibrary(array(
                map("associated_sku", "SKU-A", "product_identifier", "com.a", "title", "Series A", "type", "audio-series",
                        "published_date", "2024-01-07 09:00:00",
                        "tracks", array(map("identifier", "a-1", "track", 1, "title", "One"),
                                map("identifier", "a-2", "track", 2, "title", "Two")),
                        "categories", array(map("id", 3, "name", "Grace", "slug", "grace")),
                        "visuals", array(map("id", 31, "imageCdnUrl", "https://x.example/a.png"))),
                map("associated_sku", "SKU-BAD", "type", "audio-sermon", "published_date", "next week"),
                map("associated_sku", "SKU-B", "title", "Video B", "type", "video-series",
                        "tracks", array(map("identifier", "b-1", "track", 1)))));
    }

    @Test
    public void addNewItemsToLibraryStoresEachSermonAndSkipsAMalformedOne() throws Exception {
        launch();
        addItems(reactContext().getNativeModule(UserLibraryBridge.class));

        // Only the two well-formed items are stored. The bad one is dropped without stopping the
        // item after it.
        assertEquals(2, count(Sermon.class));
        assertNull(sermon("SKU-BAD"));
        Sermon a = sermon("SKU-A");
        // Series types are stored as sermon types: audio-series becomes "audio-sermon", and
        // video-series becomes "video-sermon".
        assertEquals("audio-sermon", a.getType());
        assertEquals("video-sermon", sermon("SKU-B").getType());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-01-07 09:00:00"), a.getPublishedDate());
        assertEquals("Grace", a.getCategories().get(0).getName());
        assertEquals(1, a.getVisuals().size());
        // Two tracks from "SKU-A" plus one from "SKU-B" make three.
        assertEquals(3, count(Track.class));
    }

    @Test
    public void migrationBridgeHandsThePagesOverAndCompletionShowsTheApp() throws Exception {
        // The items are stored through a bridge built on a bare context before any activity
        // exists. The launch then shows the DatabaseMigration module instead of the app.
        addItems(new UserLibraryBridge(new ReactApplicationContext(app)));
        DrawerActivity drawer = launch();
        assertEquals("DatabaseMigration", rootModule(drawer));
        LibraryMigrationBridge bridge = reactContext().getNativeModule(LibraryMigrationBridge.class);

        PromiseImpl count = new PromiseImpl();
        // The count resolves to the two stored sermons. Pages are then read by offset and size.
        bridge.getLibraryItemCount(count);
        assertEquals(2, count.getValue());
        PromiseImpl first = new PromiseImpl();
        // Offset 0 and size 1 return only "SKU-A". The later request at offset 1 with size 5 gets
        // the one item left, "SKU-B".
        bridge.getNativeLibraryItems(0, 1, first);
        ReadableArray page = (ReadableArray) first.getValue();
        assertEquals(1, page.size());
        ReadableMap item = page.getMap(0);
        assertEquals("com.a", item.getString("product_identifier"));
        // On the way out the stored audio sermon is reported as "audio-series" again, while the
        // second item's type is checked as "video-sermon".
        assertEquals("audio-series", item.getString("type"));
        // `published_date` comes back as seconds since the epoch in a double. The parsed date's
        // milliseconds are therefore divided by 1000, and the double is cast to long before
        // comparing.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-01-07 09:00:00").getTime() / 1000,
                (long) item.getDouble("published_date"));
        ReadableMap track = item.getArray("tracks").getMap(1);
        assertEquals("a-2", track.getString("identifier"));
        assertEquals(2, track.getInt("track"));
        // Fields the JS app never sent come back with defaults: elapsed 0 and a null offline
        // licence.
        assertEquals(0, track.getInt("elapsed"));
        assertTrue(track.isNull("offline_license_data"));
        PromiseImpl rest = new PromiseImpl();
        bridge.getNativeLibraryItems(1, 5, rest);
        assertEquals("video-sermon", ((ReadableArray) rest.getValue()).getMap(0).getString("type"));

        bridge.sendMigrationCompleteEvent();
        // Moves the main clock 1.5 s ahead for the work the completion event schedules. The test
        // then polls until React reports a different current activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        TestSupport.waitFor("another activity", () -> reactContext().getCurrentActivity() != drawer);

        // Completion empties the store, and the new activity shows the App module.
        assertEquals(0, count(Sermon.class));
        assertEquals("App", rootModule((DrawerActivity) reactContext().getCurrentActivity()));
        // A library loaded afterwards is not migrated again.
        addItems(reactContext().getNativeModule(UserLibraryBridge.class));
        // After completion the migration check stays false, even once new items are stored.
        assertFalse(AppUtils.needsDatabaseMigration(app));
    }

    @Test
    public void loadFetchesWhatIsMissingAndRemovesWhatWasRevoked() throws Exception {
        // Seeds two sermons by sku only. After the load, "SKU-REVOKED" is gone, "SKU-SHEPHERD" is
        // still there, and two others are fetched, making three.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealm(new Sermon()).setAssociatedSku("SKU-REVOKED");
        realm.copyToRealm(new Sermon()).setAssociatedSku("SKU-SHEPHERD");
        realm.commitTransaction();
        realm.close();
        // The task is built for the user id stored on the signed-in account.
        LibraryLoadTask task = LibraryLoadTask.LibraryLoadTaskFactory.create(AccountHelper.getUserId(app));

        TestObserver<Boolean> load = task.load().test();
        // The load finishes off the test thread, so the test polls until the observer has
        // completed or failed.
        TestSupport.waitFor("the load", load::isTerminated);

        // Two emitted values match a total and a progress of 2. The three tracks asserted
        // afterwards all come from the server's listing, since the seeded rows have none.
        load.assertComplete().assertValueCount(2);
        assertEquals(2, task.getTotal());
        assertEquals(2, task.getProgress());
        assertNull(sermon("SKU-REVOKED"));
        assertEquals(3, count(Sermon.class));
        assertEquals("Grace Given", sermon("SKU-GRACE").getTracks().get(1).getTitle());
        assertEquals(3, count(Track.class));
    }

    /**
     * Navigates by tag and idles so that the fragment transaction is committed before the lookup
     * by the same tag.
     */
    private SettingsFragment settings(DrawerActivity drawer) {
        drawer.getNavigator().navigateTo("settings", null);
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment) drawer.getSupportFragmentManager().findFragmentByTag("settings");
    }

    /** Taps "reload library" and confirms; returns the progress dialog. */
    private static Dialog reload(SettingsFragment settings) {
        // Calls the preference's click listener directly, as a tap would, then presses the confirm
        // dialog's positive button.
        Preference reload = settings.findPreference("reload_library");
        reload.getOnPreferenceClickListener().onPreferenceClick(reload);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming must open a new dialog. That dialog is the progress dialog returned.
        assertTrue(ShadowDialog.getLatestDialog() != confirm);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void reloadLibraryEmptiesTheStoreAndLoadsItWithProgress() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealm(new Sermon()).setAssociatedSku("SKU-STALE");
        realm.commitTransaction();
        realm.close();
        DrawerActivity drawer = launch();
        ((MainApplication) app).getLibraryCache().put("SKU-STALE", new Sermon());

        Dialog progress = reload(settings(drawer));
        // The reload runs in the background, and the dialog stops showing when it ends.
        TestSupport.waitFor("the progress's end", () -> !progress.isShowing());

        assertTrue(((MainApplication) app).getLibraryCache().isEmpty());
        assertNull(sermon("SKU-STALE"));
        assertEquals(3, count(Sermon.class));
        // The progress text ends at "3/3" once all three sermons from the server are loaded.
        assertTrue(TestSupport.describe(progress.getWindow().getDecorView()).contains("\"3/3\""));
    }

    @Test
    public void aFailedReloadClosesTheDialogAndLogs() throws Exception {
        DrawerActivity drawer = launch();
        AccountManager accounts = AccountManager.get(app);
        // The user id on the account is replaced with one the server does not know. The reload
        // then fails, and its exception message contains "404".
        accounts.setUserData(AccountHelper.getAccount(app), "userId", "999");

        Dialog progress = reload(settings(drawer));
        TestSupport.waitFor("the progress's end", () -> !progress.isShowing());

        // A failed reload still closes the dialog. It leaves the activity running and logs the
        // exception under the `SettingsFragment` tag.
        assertFalse(drawer.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("SettingsFragment").stream()
                .anyMatch(log -> log.throwable != null && log.throwable.getMessage().contains("404")));
    }

    @Test
    public void userLibraryBridgeRefreshesAndNavigates() throws Exception {
        DrawerActivity drawer = launch();
        UserLibraryBridge bridge = reactContext().getNativeModule(UserLibraryBridge.class);

        // The refresh loads in the background, so the test polls until the three sermons the
        // server lists are stored.
        bridge.notifyUserLibraryUpdated();
        TestSupport.waitFor("three sermons", () -> count(Sermon.class) == 3);

        FragmentManager fragments = drawer.getSupportFragmentManager();
        // The first argument ends up as the fragment's search_tab and the second as its keyword.
        bridge.navigateToLibrary("audio", "grace");
        shadowOf(Looper.getMainLooper()).idle();
        Fragment results = fragments.findFragmentByTag("nav_search_results");
        assertEquals("grace", results.getArguments().getString("keyword"));
        assertEquals("audio", results.getArguments().getString("search_tab"));

        // The redeem and redeemed screens are pushed on top of the search results. Completing the
        // redemption pops them, leaving the search results as the only back-stack entry.
        drawer.getNavigator().navigateTo("nav_redeem_gift_card", null);
        drawer.getNavigator().navigateTo("nav_gift_card_redeemed", null);
        shadowOf(Looper.getMainLooper()).idle();
        bridge.giftCardRedemptionComplete();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, fragments.getBackStackEntryCount());
        assertEquals("nav_search_results", fragments.getBackStackEntryAt(0).getName());
    }
}
