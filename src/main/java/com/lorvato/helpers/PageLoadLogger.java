package com.lorvato.helpers;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs how long web pages take to load: pageStarted(url) marks the start, pageFinished(url) logs
 * the time since then for that URL. A page finished without a start (or twice) is logged without
 * a time.
 */
public final class PageLoadLogger {
    private static final String TAG = PageLoadLogger.class.getSimpleName();
    private static final Map<String, Long> startTimes = new HashMap<>();

    private PageLoadLogger() {
    }

    public static synchronized void pageStarted(String url) {
        startTimes.put(url, SystemClock.elapsedRealtime());
        Log.d(TAG, "Loading " + url);
    }

    public static synchronized void pageFinished(String url) {
        Long start = startTimes.remove(url);
        if (start != null) {
            Log.d(TAG, "Loaded " + url + " in " + (SystemClock.elapsedRealtime() - start) + " ms");
        } else {
            Log.d(TAG, "Loaded " + url);
        }
    }
}
