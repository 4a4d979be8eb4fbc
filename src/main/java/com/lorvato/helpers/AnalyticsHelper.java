package com.lorvato.helpers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The app's analytics events, sent through Firebase Analytics. The context may be null (React has
 * no current activity); the events are then dropped.
 */
public class AnalyticsHelper {
    private final Context context;
    private final FirebaseAnalytics analytics;

    public AnalyticsHelper(Context context) {
        this.context = context;
        this.analytics = context == null ? null : FirebaseAnalytics.getInstance(context);
    }

    /**
     * A generic event from the React Native app: its name, with the action, label and value.
     */
    public void logEvent(String event, String action, String label, String value) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("label", label);
        params.putString(FirebaseAnalytics.Param.VALUE, value);
        log(event, params);
    }

    /**
     * The screen now shown. Firebase binds a screen to an activity, so this needs one.
     */
    public void trackScreen(String screenName) {
        if (analytics == null || !(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;
        activity.runOnUiThread(() -> analytics.setCurrentScreen(activity, screenName, null));
    }

    public void trackCastStarted(String trackId) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, trackId);
        log("cast_started", params);
    }

    public void trackPlaybackSpeed(String speed) {
        Bundle params = new Bundle();
        params.putString("speed", speed);
        log("playback_speed_changed", params);
    }

    public void trackBuyClick(String sku) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, sku);
        log(FirebaseAnalytics.Event.BEGIN_CHECKOUT, params);
    }

    public void trackPurchaseFailure(String sku, String responseCode) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, sku);
        params.putString("response_code", responseCode);
        log("purchase_failed", params);
    }

    /**
     * A completed purchase of sku for price (whole units of currency). restored marks a purchase
     * made before and only found again, not a new one.
     */
    public void trackPurchase(long price, String currency, String sku, boolean restored) {
        Bundle params = new Bundle();
        params.putDouble(FirebaseAnalytics.Param.VALUE, price);
        params.putString(FirebaseAnalytics.Param.CURRENCY, currency);
        params.putString(FirebaseAnalytics.Param.ITEM_ID, sku);
        params.putBoolean("restored", restored);
        log(FirebaseAnalytics.Event.PURCHASE, params);
    }

    /**
     * The daily devotional notification was shown; title is the devotional's.
     */
    public void logDevoNotification(String title) {
        Bundle params = new Bundle();
        params.putString("title", title);
        log("devo_notification", params);
    }

    public void logReminderEnabled() {
        log("devo_reminder_enabled", new Bundle());
    }

    private void log(String event, Bundle params) {
        if (analytics != null) {
            analytics.logEvent(event, params);
        }
    }
}
