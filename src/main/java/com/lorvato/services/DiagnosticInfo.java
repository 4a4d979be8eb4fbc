package com.lorvato.services;

import android.content.Context;
import android.os.Build;

import com.lorvato.helpers.AppLogger;
import com.lorvato.helpers.AppUtils;

/**
 * What a support request carries: the app's log and a description of the device.
 */
public class DiagnosticInfo {
    private final Context context;

    public DiagnosticInfo(Context context) {
        this.context = context;
    }

    /**
     * The kept lines of the app's log (AppLogger), oldest first.
     */
    public String getLogs() {
        return AppLogger.getInstance(context).getLogs();
    }

    /**
     * One "key: value" line each for the app version, the device and its Android version, the
     * free storage and the network.
     */
    public String getDeviceInfo() {
        return "App version: " + AppUtils.getVersionName(context) + " (" + AppUtils.getVersionCode(context) + ")\n"
                + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
                + "Free storage: " + AppUtils.getFreeBytesOnDevice() + " bytes\n"
                + "Network available: " + AppUtils.isNetworkAvailable(context) + "\n";
    }
}
