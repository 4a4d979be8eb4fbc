/*
 * Gives React Native the app's native modules and view managers when the bridge builds its
 * registry, with each call making new instances. The modules get the React application context;
 * the view managers take no context.
 */
package com.lorvato.bridges;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.lorvato.ui.CreditHistoryReportManager;
import com.lorvato.ui.DevoReminderSettingManager;
import com.lorvato.ui.MediaPlayerManager;
import com.lorvato.ui.MediaPlayerModule;

import java.util.Arrays;
import java.util.List;

/**
 * The app's native modules and views, as the React Native app finds them by name.
 */
public class AppReactPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The list comes from Arrays.asList, so it has a fixed size. MediaPlayerModule pairs with
        // MediaPlayerManager in createViewManagers, one as a module and one as a view.
        return Arrays.asList(
                new AnalyticsBridge(reactContext),
                new AppearanceBridge(reactContext),
                new ChromecastBridge(reactContext),
                new DeeplinkingBridge(reactContext),
                new DevoBridge(reactContext),
                new InAppPurchaseBridge(reactContext),
                new LibraryMigrationBridge(reactContext),
                new PlayerBridge(reactContext),
                new UserAccountBridge(reactContext),
                new UserLibraryBridge(reactContext),
                new MediaPlayerModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Views here can be made on the JavaScript side under the names their managers report.
        return Arrays.asList(
                new MediaPlayerManager(),
                new DevoReminderSettingManager(),
                new CreditHistoryReportManager());
    }
}
