package com.lorvato.bridges;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.facebook.react.bridge.WritableNativeMap;
import com.lorvato.DrawerActivity;
import com.lorvato.TestSupport;
import com.lorvato.helpers.AppLogger;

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

    /** Firebase Analytics and Branch take them offline; a bridge that breaks on its maps fails here. */
    @Test
    public void eventsGoToAnalyticsAndBranch() {
        AnalyticsBridge bridge = bridge();
        bridge.logEvent("sermon_shared", "share", "Grace in Hard Times", "1");
        bridge.logScreenView("Library");
        WritableNativeMap sku = new WritableNativeMap();
        sku.putString("id", "42");
        WritableNativeMap product = new WritableNativeMap();
        product.putString("product_url", "https://www.sermonapp.example/sermons/42");
        product.putString("title", "Grace in Hard Times");
        product.putDouble("price", 3);
        bridge.logSkuPurchase(sku, product);
    }
}
