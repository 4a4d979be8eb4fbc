/*
 * React Native module "AnalyticsBridge" that forwards JS logging and analytics calls to native
 * code. Plain log lines go to AppLogger under the "ReactNative" tag. Events and screen views go to
 * an AnalyticsHelper built on each call from the current activity. SKU purchases are logged to
 * Branch as a PURCHASE event with one commerce-product content item.
 */
package com.lorvato.bridges;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.lorvato.helpers.AnalyticsHelper;
import com.lorvato.helpers.AppLogger;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.util.BRANCH_STANDARD_EVENT;
import io.branch.referral.util.BranchContentSchema;
import io.branch.referral.util.BranchEvent;
import io.branch.referral.util.ContentMetadata;

public class AnalyticsBridge extends ReactContextBaseJavaModule {
    private AppLogger mLogHelper;

    public AnalyticsBridge(ReactApplicationContext reactContext) {
        super(reactContext);
        mLogHelper = AppLogger.getInstance(reactContext);
    }

    @Override
    public String getName() {
        return "AnalyticsBridge";
    }

    @ReactMethod
    public void log(String message, String level) {
        // Without a logger the call is dropped.
        if (mLogHelper == null) return;

        // JS passes message first and level second; AppLogger takes level, tag, message.
        mLogHelper.log(level, "ReactNative", message);
    }

    @ReactMethod
    public void logEvent(String event, String action, String label, String value) {
        // A new helper is built per call from whichever activity is current at that moment.
        AnalyticsHelper analyticsHelper = new AnalyticsHelper(getCurrentActivity());
        analyticsHelper.logEvent(event, action, label, value);
    }

    @ReactMethod
    public void logScreenView(String screenView) {
        AnalyticsHelper analyticsHelper = new AnalyticsHelper(getCurrentActivity());
        analyticsHelper.trackScreen(screenView);
    }

    @ReactMethod
    public void logSkuPurchase(ReadableMap sku, ReadableMap product) {
        // Reads "id" from the sku map and "product_url" and "title" from the product map.
        BranchUniversalObject buo = new BranchUniversalObject();
        // The canonical identifier is the sku id prefixed with "sku/", for example "sku/42".
        buo.setCanonicalIdentifier("sku/" + sku.getString("id"));

        buo.setCanonicalUrl(product.getString("product_url"));
        buo.setTitle(product.getString("title"));

        buo.setContentMetadata(new ContentMetadata()
                .setContentSchema(BranchContentSchema.COMMERCE_PRODUCT)
                .setSku(sku.getString("id")));

        BranchEvent purchaseEvent = new BranchEvent(BRANCH_STANDARD_EVENT.PURCHASE);

        purchaseEvent.addContentItems(buo);
        // Sent with the application context, so a current activity is not needed.
        purchaseEvent.logEvent(getReactApplicationContext());
    }
}
