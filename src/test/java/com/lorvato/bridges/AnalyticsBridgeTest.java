/*
 * Tests the analytics native module under Robolectric, taking it from the React context of a
 * freshly built drawer activity. Each test first binds the media service and signs in with the
 * demo account through `bridge()`. One test checks that a log line reaches the app's own logger.
 * One only checks that event and screen calls accept their arguments without throwing. One records
 * the event Branch sends through `BranchApi` and checks its name and content item fields.
 */
package com.lorvato.bridges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.facebook.react.bridge.WritableNativeMap;
import com.lorvato.BranchApi;
import com.lorvato.DrawerActivity;
import com.lorvato.TestSupport;
import com.lorvato.helpers.AppLogger;

import io.branch.referral.Branch;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class AnalyticsBridgeTest {
    private final Application app = ApplicationProvider.getApplicationContext();

    @BeforeClass
    public static void startServer() {
        TestSupport.startServer();
    }

    /**
     * The service is bound and the user signed in before the activity is built, so the activity
     * starts signed in. Each call builds a new activity and returns the module from that
     * activity's current React context.
     */
    private AnalyticsBridge bridge() {
        TestSupport.bindMediaService(app);
        TestSupport.signIn(app, TestSupport.DEMO_EMAIL, TestSupport.DEMO_PASSWORD);
        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class, new Intent(Intent.ACTION_MAIN))
                .setup().get();
        return activity.getReactInstanceManager().getCurrentReactContext().getNativeModule(AnalyticsBridge.class);
    }

    @Test
    public void logsGoToTheAppLog() {
        // The second argument is the level string, here "warn". The assert only checks that the
        // message text appears somewhere in the collected logs.
        bridge().log("Library screen opened", "warn");

        assertTrue(AppLogger.getInstance(app).getLogs().contains("Library screen opened"));
    }

    /** Firebase Analytics takes them offline, unobservable here; a bridge that breaks on its arguments fails here. */
    @Test
    public void eventsGoToAnalytics() {
        AnalyticsBridge bridge = bridge();
        bridge.logEvent("sermon_shared", "share", "Grace in Hard Times", "1");
        bridge.logScreenView("Library");
    }

    /** The purchase event as Branch's API gets it. */
    @Test
    public void aSkuPurchaseReachesBranchAsAPurchaseEvent() throws Exception {
        // `startAfresh` resets Branch state and `install` sets up the recorder whose events list
        // is read below. The finally block uninstalls it even when an assert fails, so later tests
        // don't see it.
        BranchApi.startAfresh(app);
        BranchApi api = BranchApi.install();
        try {
            AnalyticsBridge bridge = bridge();
            WritableNativeMap sku = new WritableNativeMap();
            sku.putString("id", "42");
            WritableNativeMap product = new WritableNativeMap();
            product.putString("product_url", "https://www.sermonapp.example/sermons/42");
            product.putString("title", "Grace in Hard Times");
            bridge.logSkuPurchase(sku, product);
            // The purchase is not recorded synchronously, so the test polls until one event exists
            // before reading index 0.
            TestSupport.waitFor("Branch's purchase event", () -> !api.events.isEmpty());

            JSONObject item = api.events.get(0).getJSONArray("content_items").getJSONObject(0);
            assertEquals("PURCHASE", api.events.get(0).getString("name"));
            // The canonical identifier is "sku/" followed by the sku map's id, so id "42" gives
            // "sku/42". `$sku` carries the bare id and `$og_title` the product's title.
            assertEquals("sku/42", item.getString("$canonical_identifier"));
            assertEquals("42", item.getString("$sku"));
            assertEquals("Grace in Hard Times", item.getString("$og_title"));
        } finally {
            BranchApi.uninstall(app);
        }
    }
}
