package com.lorvato.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Reaches the hidden members of android.preference.PreferenceManager by reflection, so that
 * PreferenceFragment (an androidx Fragment) can own a framework preference hierarchy the way the
 * framework PreferenceFragment does. A member that cannot be reached is logged and answered with
 * null or false; an exception thrown by the member itself is passed on.
 */
final class PreferenceManagerHelper {
    private static final String TAG = PreferenceManagerHelper.class.getSimpleName();

    /** Receives the manager's tree clicks (the hidden PreferenceManager.OnPreferenceTreeClickListener). */
    interface OnPreferenceScreenListener {
        boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference);
    }

    private PreferenceManagerHelper() {
    }

    /** A manager bound to the activity; request codes for preference intents start at firstRequestCode. */
    static PreferenceManager newPreferenceManager(Activity activity, int firstRequestCode) {
        try {
            Constructor<PreferenceManager> constructor =
                    PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            constructor.setAccessible(true);
            return constructor.newInstance(activity, firstRequestCode);
        } catch (InvocationTargetException e) {
            throw rethrow(e);
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, "Couldn't create PreferenceManager", e);
            return null;
        }
    }

    /** Routes the manager's tree clicks to listener; null removes the current one. */
    static void setOnPreferenceTreeClickListener(PreferenceManager manager, final OnPreferenceScreenListener listener) {
        try {
            Class<?> type = Class.forName("android.preference.PreferenceManager$OnPreferenceTreeClickListener");
            Object proxy = null;
            if (listener != null) {
                proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
                    switch (method.getName()) {
                        case "onPreferenceTreeClick":
                            return listener.onPreferenceTreeClick((PreferenceScreen) args[0], (Preference) args[1]);
                        case "equals":
                            return self == args[0];
                        case "hashCode":
                            return System.identityHashCode(self);
                        default:
                            return listener.toString();
                    }
                });
            }
            invoke(manager, "setOnPreferenceTreeClickListener", new Class<?>[]{type}, proxy);
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "Couldn't find OnPreferenceTreeClickListener", e);
        }
    }

    static void dispatchActivityResult(PreferenceManager manager, int requestCode, int resultCode, Intent data) {
        invoke(manager, "dispatchActivityResult", new Class<?>[]{int.class, int.class, Intent.class},
                requestCode, resultCode, data);
    }

    static void dispatchActivityStop(PreferenceManager manager) {
        invoke(manager, "dispatchActivityStop", new Class<?>[0]);
    }

    static void dispatchActivityDestroy(PreferenceManager manager) {
        invoke(manager, "dispatchActivityDestroy", new Class<?>[0]);
    }

    static PreferenceScreen getPreferenceScreen(PreferenceManager manager) {
        return (PreferenceScreen) invoke(manager, "getPreferenceScreen", new Class<?>[0]);
    }

    /** Makes screen the manager's root; true when it differs from the previous root. */
    static boolean setPreferences(PreferenceManager manager, PreferenceScreen screen) {
        Object changed = invoke(manager, "setPreferences", new Class<?>[]{PreferenceScreen.class}, screen);
        return changed != null && (Boolean) changed;
    }

    /** Inflates the XML resource into rootPreferences (a new screen when null) and returns the root. */
    static PreferenceScreen inflateFromResource(PreferenceManager manager, Activity activity, int resId,
                                                PreferenceScreen rootPreferences) {
        return (PreferenceScreen) invoke(manager, "inflateFromResource",
                new Class<?>[]{Context.class, int.class, PreferenceScreen.class}, activity, resId, rootPreferences);
    }

    private static Object invoke(PreferenceManager manager, String name, Class<?>[] types, Object... args) {
        if (manager == null) {
            return null;
        }
        try {
            Method method = PreferenceManager.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(manager, args);
        } catch (InvocationTargetException e) {
            throw rethrow(e);
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, "Couldn't call PreferenceManager." + name, e);
            return null;
        }
    }

    private static RuntimeException rethrow(InvocationTargetException e) {
        Throwable cause = e.getCause();
        if (cause instanceof RuntimeException) throw (RuntimeException) cause;
        if (cause instanceof Error) throw (Error) cause;
        return new RuntimeException(cause);
    }
}
