/*
 * Links credit purchases between native code and JavaScript. Native code tells JavaScript that the
 * credit balance changed through an event with no data. JavaScript opens the purchase-credits
 * screen through the DrawerActivity navigator.
 */
package com.lorvato.bridges;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.lorvato.DrawerActivity;

public class InAppPurchaseBridge extends ReactContextBaseJavaModule {

    public InAppPurchaseBridge(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "InAppPurchaseBridge";
    }

    static public void nativeCreditBalanceUpdated(ReactApplicationContext context) {
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("NativeCreditBalanceUpdated", null);
    }

    @ReactMethod
    public void launchCreditsPurchaseFlow() {
        // The current activity must be a DrawerActivity; otherwise the cast or the getNavigator
        // call throws.
        DrawerActivity drawerActivity = (DrawerActivity) getCurrentActivity();
        drawerActivity.getNavigator().navigateTo("nav_purchase_credits", null);
    }
}
