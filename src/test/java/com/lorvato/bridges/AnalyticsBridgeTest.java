package com.lorvato.bridges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.facebook.react.bridge.WritableNativeMap;
import com.lorvato.DrawerActivity;
import com.lorvato.TestSupport;
import com.lorvato.helpers.AppLogger;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.PrefHelper;
import io.branch.referral.network.BranchRemoteInterface;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsBridgeTest {
    private final Application app = ApplicationProvider.getApplicationContext();

    @BeforeClass
    public static void startServer() {
        TestSupport.startServer();
    }

    private AnalyticsBridge bridge() {
        TestSupport.bindMediaService(app);
        TestSupport.signIn(app, TestSupport.DEMO_EMAIL, TestSupport.DEMO_PASSWORD);
        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class, new Intent(Intent.ACTION_MAIN))
                .setup().get();
        return activity.getReactInstanceManager().getCurrentReactContext().getNativeModule(AnalyticsBridge.class);
    }

    @Test
    public void logsGoToTheAppLog() {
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

    /** Branch's API in place of its servers, through the SDK's own network hook: the purchase event that it is sent. */
    @Test
    public void aSkuPurchaseReachesBranchAsAPurchaseEvent() throws Exception {
        // Branch is one per process, made with the JVM's first application: it starts afresh with this one.
        ReflectionHelpers.setStaticField(Branch.class, "branchReferral_", null);
        ReflectionHelpers.setStaticField(Branch.class, "isActivityLifeCycleCallbackRegistered_", false);
        Branch.getAutoInstance(app);
        List<JSONObject> events = new CopyOnWriteArrayList<>();
        Branch.getInstance().setBranchRemoteInterface(new BranchRemoteInterface() {
            @Override
            public BranchResponse doRestfulGet(String url) throws BranchRemoteException {
                throw new BranchRemoteException(BranchError.ERR_BRANCH_NO_CONNECTIVITY);
            }

            @Override
            public BranchResponse doRestfulPost(String url, JSONObject request) {
                if (url.contains("/v2/event/")) {
                    events.add(request);
                }
                return new BranchResponse("{\"session_id\": \"s1\", \"identity_id\": \"i1\", \"device_fingerprint_id\": \"d1\","
                        + " \"link\": \"https://sermonapp.app.link/?%24identity_id=i1\", \"data\": \"{}\"}", 200);
            }
        });
        try {
            AnalyticsBridge bridge = bridge();
            WritableNativeMap sku = new WritableNativeMap();
            sku.putString("id", "42");
            WritableNativeMap product = new WritableNativeMap();
            product.putString("product_url", "https://www.sermonapp.example/sermons/42");
            product.putString("title", "Grace in Hard Times");
            bridge.logSkuPurchase(sku, product);
            TestSupport.waitFor("Branch's purchase event", () -> !events.isEmpty());

            JSONObject item = events.get(0).getJSONArray("content_items").getJSONObject(0);
            assertEquals("PURCHASE", events.get(0).getString("name"));
            assertEquals("sku/42", item.getString("$canonical_identifier"));
            assertEquals("42", item.getString("$sku"));
            assertEquals("Grace in Hard Times", item.getString("$og_title"));
        } finally {
            Branch.getInstance().setBranchRemoteInterface(BranchRemoteInterface.getDefaultBranchRemoteInterface(app));
            Branch.getInstance().resetUserSession();
            PrefHelper.getInstance(app).setSessionParams(PrefHelper.NO_STRING_VALUE);
        }
    }
}
