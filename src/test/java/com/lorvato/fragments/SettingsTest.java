/*
 * Robolectric tests open the Settings screen in a signed-in DrawerActivity, tap its rows through
 * the list view, and check what each row shows or opens. The theme tests cover the "app_theme"
 * preference, AppCompatDelegate's default night mode, the resolved configuration, and the
 * background colours of the "TTMAppearanceStateChanged" events a listener records. @After removes
 * the listener and restores follow-system night mode. The default night mode is static, so without
 * that reset one test's theme would carry into the next.
 */
package com.lorvato.fragments;

import static com.lorvato.TestSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.test.core.app.ApplicationProvider;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.lorvato.DrawerActivity;
import com.lorvato.R;
import com.lorvato.TestSupport;
import com.lorvato.bridges.AppearanceBridge;
import com.lorvato.services.AccountHelper;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The Settings screen's items, and the theme as Settings and React Native choose it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final List<String> backgrounds = new ArrayList<>();
    /**
     * Records only the "background" entry of each event's "colorStyles" map; the tests check how
     * many arrive and their format.
     */
    private final DeviceEventManagerModule.RCTDeviceEventEmitter listener = (name, data) -> {
        if ("TTMAppearanceStateChanged".equals(name)) {
            backgrounds.add(((ReadableMap) data).getMap("colorStyles").getString("background"));
        }
    };

    @BeforeClass
    public static void startServer() {
        TestSupport.startServer();
    }

    @After
    public void followSystem() {
        DeviceEventManagerModule.removeListener(listener);
        // Restores follow-system mode, which both tests that pick "dark" and the next-start test
        // change.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private static SettingsFragment openSettings(DrawerActivity activity) {
        // Navigation shows the fragment; shown() returns the displayed one, cast here to
        // SettingsFragment.
        activity.getNavigator().navigateTo("settings", null);
        return (SettingsFragment) shown(activity);
    }

    /** Taps the row of the preference, as a user does. */
    private static void tap(SettingsFragment settings, String key) {
        ListView list = settings.getListView();
        // Searches the adapter, not the preference screen, so the click goes to the row's actual
        // position; the position doubles as the item id.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Fails the test when no row has this key, rather than silently clicking nothing.
        fail("no row " + key);
    }

    @Test
    public void itemsShowStorageAndVersionAndOpenTheirScreens() throws Exception {
        try (FileOutputStream out = new FileOutputStream(app.getFilesDir() + "/sermon.mp3")) {
            // 3 << 20 is 3,145,728 bytes, which the storage row must show as "Downloaded: 3.0 MB".
            out.write(new byte[3 << 20]);
        }
        DrawerActivity activity = TestSupport.launchSignedIn(app).get();
        SettingsFragment settings = openSettings(activity);

        Preference storage = settings.findPreference("storage_usage");
        // Polls up to 100 times with 50 ms sleeps, idling the main looper each time, because the
        // title changes only after posted work runs.
        for (int i = 0; i < 100 && !storage.getTitle().toString().startsWith("Downloaded"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Downloaded: 3.0 MB", storage.getTitle().toString());
        assertEquals("Version 1.0 (1)", settings.findPreference("version").getTitle().toString());

        tap(settings, "open_source_licenses");
        // The licences row starts an activity instead of opening a fragment, so it is read from
        // the started-activity queue.
        Intent licences = shadowOf(app).getNextStartedActivity();
        assertEquals(OssLicensesMenuActivity.class.getName(), licences.getComponent().getClassName());
        assertEquals("Open source licenses", licences.getStringExtra("title"));

        // Without idling the looper: the credit history's frame callback posts itself for ever
        tap(settings, "credits_purchase_history");
        // Runs only the pending fragment transactions, which shows the history fragment without
        // idling the looper.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_fragment)
                instanceof CreditHistoryFragment);
    }

    @Test
    public void withoutAnAccountSettingsFinishes() {
        DrawerActivity activity = TestSupport.launchSignedIn(app).get();
        // The account is cleared after launch, so only opening Settings meets its absence.
        AccountHelper.clearAccount(app);

        openSettings(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void themeCodesResolveAsWritten() {
        DrawerActivity activity = TestSupport.launchSignedIn(app).get();
        AppearanceBridge bridge = activity.getReactInstanceManager().getCurrentReactContext()
                .getNativeModule(AppearanceBridge.class);
        // Each case pairs a stored value with the code the bridge must resolve. A null first entry
        // means nothing is written, so an unset preference gives "2"; "sepia" gives null.
        String[][] cases = {{null, "2"}, {"light", "0"}, {"dark", "1"}, {"default", "2"}, {"sepia", null}};
        for (String[] c : cases) {
            // Null skips the write; that only tests the unset case because it comes first, before
            // any value is stored.
            if (c[0] != null) prefs.edit().putString("app_theme", c[0]).commit();
            PromiseImpl promise = new PromiseImpl();
            bridge.getCurrentThemeSetting(promise);
            // The promise must resolve synchronously within getCurrentThemeSetting().
            assertTrue(promise.isResolved());
            assertEquals(c[1], promise.getValue());
        }
    }

    @Test
    public void pickingAThemeInSettingsStoresAndAppliesIt() {
        SettingsFragment settings = openSettings(TestSupport.launchSignedIn(app).get());

        tap(settings, "app_theme");
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Row 1 of the theme dialog is expected to store "dark".
        dialog.getListView().performItemClick(null, 1, 1);
        // The list closes its dialog from a runnable posted to the dialog's window, which does not run under Robolectric.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("dark", prefs.getString("app_theme", null));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void theStoredThemeIsAppliedAtTheNextStart() {
        prefs.edit().putString("app_theme", "dark").commit();
        // A new process: night mode unset
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        DrawerActivity activity = TestSupport.launchSignedIn(app).get();
        // Masks uiMode to its night bits, so other configuration bits cannot affect the
        // comparison.
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    @Test
    public void aNightModeChangeAfterARotationIsHeard() {
        ActivityController<DrawerActivity> controller = TestSupport.launchSignedIn(app);
        // The listener is added after launch, so no event emitted during startup is counted.
        DeviceEventManagerModule.addListener(listener);
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        RuntimeEnvironment.setQualifiers("+night");
        controller.configurationChange();
        // Exactly one event: the rotation alone must not emit one, and the night change made after
        // it must emit one.
        assertEquals(1, backgrounds.size());
    }

    @Test
    public void reactStoresAndAppliesTheThemeAndHearsTheColours() {
        DrawerActivity activity = TestSupport.launchSignedIn(app).get();
        DeviceEventManagerModule.addListener(listener);

        activity.getReactInstanceManager().getCurrentReactContext().getNativeModule(AppearanceBridge.class)
                .setTheme("1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("dark", prefs.getString("app_theme", null));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // Only the newest event is checked, and only that its background is a "#" colour string.
        assertTrue(backgrounds.get(backgrounds.size() - 1).startsWith("#"));
    }
}
