/*
 * Translates the app theme setting between Android preference values, read from string resources,
 * and the codes "0", "1" and "2" used by JS. It keeps both directions in one bidirectional map.
 * getCurrentThemeSetting reads the stored preference and resolves its JS code. setTheme maps a JS
 * code back, stores it under "app_theme" and applies it. The static appearanceChanged emits the
 * current color styles to JS as "TTMAppearanceStateChanged".
 */
package com.lorvato.bridges;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.lorvato.DrawerActivity;
import com.lorvato.R;
import com.lorvato.services.AccountHelper;
import com.lorvato.services.ThemeStyles;

public class AppearanceBridge extends ReactContextBaseJavaModule {
    private static final String THEME_LIGHT_RN = "0";
    private static final String THEME_DARK_RN = "1";
    private static final String THEME_SYSTEM_RN = "2";

    /**
     * Built at field initialization, which runs after super(reactContext), so the context used by
     * createThemeMap already exists.
     */
    BiMap<String, String> themeValueMap = createThemeMap();

    public AppearanceBridge(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "AppearanceBridge";
    }

    @ReactMethod
    public void getCurrentThemeSetting(Promise promise) {
        ReactApplicationContext context = getReactApplicationContext();
        String storedTheme = AccountHelper.getThemePreference(context);
        // A stored value that is not in the map resolves to null.
        String currentTheme =  themeValueMap.get(storedTheme);

        promise.resolve(currentTheme);
    }

    @ReactMethod
    public void emptyMethod() { }

    /**
     * Keys are preference values and values are JS codes. HashBiMap rejects a second key for an
     * existing value, and resource strings with equal text would replace each other's entry. For
     * example, the dark preference value maps to "1".
     */
    private BiMap createThemeMap() {
        Context context = getReactApplicationContext();
        BiMap<String, String> map = HashBiMap.create();

        map.put(context.getString(R.string.pref_theme_value_light), THEME_LIGHT_RN);
        map.put(context.getString(R.string.pref_theme_value_dark), THEME_DARK_RN);
        map.put(context.getString(R.string.pref_theme_value_default), THEME_SYSTEM_RN);

        return map;
    }

    @ReactMethod
    public void setTheme(String value) {
        Activity activity = getCurrentActivity();
        // The inverse map turns a JS code back into a preference value, e.g. "2" gives the
        // system-default value; an unknown code gives null.
        String themeValue = themeValueMap.inverse().get(value);

        // commit writes synchronously, so the preference is stored before the theme is applied.
        PreferenceManager.getDefaultSharedPreferences(activity)
                .edit()
                .putString("app_theme", themeValue)
                .commit();

        AccountHelper.applyTheme(activity, themeValue);
    }

    /**
     * Only a DrawerActivity can emit. Nothing is sent if its instance manager or React context
     * does not exist yet, and exceptions are printed, not thrown.
     */
    public static void appearanceChanged(Activity activity) {
        try {
            DrawerActivity drawerActivity = (DrawerActivity) activity;
            if (drawerActivity.getReactInstanceManager() != null) {
                ReactContext reactContext = drawerActivity.getReactInstanceManager().getCurrentReactContext();
                if (reactContext != null) {
                    ThemeStyles themeStyles = new ThemeStyles(drawerActivity);
                    WritableMap styles = themeStyles.getColorStylesMap();
                    WritableMap params = Arguments.createMap();
                    params.putMap("colorStyles", styles);
                    // The payload holds one map under "colorStyles", built from the activity's
                    // current theme.
                    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("TTMAppearanceStateChanged", params);
                }
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
