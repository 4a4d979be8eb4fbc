/*
 * Lets native code push two events to JavaScript: a refresh request, and a theme change carrying
 * the dark flag. Both static methods reach the React context through the given activity, which is
 * cast to DrawerActivity. They skip emitting when no instance manager or context is ready. The one
 * React method only logs.
 */
package com.lorvato.bridges;

import android.app.Activity;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.lorvato.DrawerActivity;

public class DevoBridge extends ReactContextBaseJavaModule {

    public DevoBridge(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "DevoBridge";
    }

    @ReactMethod
    public void emptyMethodToMakeSureBridgeIsInitialized(String str) {
        Log.d("TTT", "emptyMethodForTesting: ");
    }

    public static void devoNeedsRefresh(Activity activity) {
        try {
            DrawerActivity drawerActivity = (DrawerActivity) activity;
            if (drawerActivity.getReactInstanceManager() != null) {
                ReactContext reactContext = drawerActivity.getReactInstanceManager().getCurrentReactContext();
                if (reactContext != null) {
                    // The event carries no data.
                    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("DevoNeedsRefresh", null);
                }
            }
        } catch (ClassCastException cce) {
            cce.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void devoThemeChanged(Activity activity, boolean isDark) {
        try {
            DrawerActivity drawerActivity = (DrawerActivity) activity;
            if (drawerActivity.getReactInstanceManager() != null) {
                ReactContext reactContext = drawerActivity.getReactInstanceManager().getCurrentReactContext();
                if (reactContext != null) {
                    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("DevoThemeUpdated", isDark);
                }
            }
        } catch (ClassCastException cce) {
            cce.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
