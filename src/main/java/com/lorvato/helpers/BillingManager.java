package com.lorvato.helpers;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorvato.services.APIService;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the remote configuration that APIService fetches with "API_GET_CONFIG" (for the signed-in
 * user when there is one): in-app message, store product identifiers, web login start URL. Its
 * listeners are told each time a configuration arrives; one that registers after that is told at
 * once, and one that registers while nothing is fetched starts the fetch. Everything runs on the
 * main thread, and listeners are told from a posted message, never from inside the call that
 * registered them.
 */
public class BillingManager {
    private static final String TAG = BillingManager.class.getSimpleName();

    private static BillingManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BillingConnectionListener> listeners = new ArrayList<>();
    private Context appContext;
    private JsonObject config;
    private boolean fetching;

    public static synchronized BillingManager getInstance() {
        if (instance == null) {
            instance = new BillingManager();
        }
        return instance;
    }

    /**
     * Fetches the configuration again (a fetch already under way is not doubled) and tells every
     * listener when it arrives. A failed fetch keeps the last configuration and tells no one.
     */
    public void fetch(Context context) {
        appContext = context.getApplicationContext();
        if (fetching) {
            return;
        }
        fetching = true;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null, appContext, APIService.class);
        intent.putExtra("API_QUERY_KEY", "API_GET_CONFIG");
        intent.putExtra("RESULT_RECEIVER_KEY", new MyResultReceiver(mainHandler, (resultCode, resultData) -> {
            // 0 only says that the request is under way
            if (resultCode == 0) {
                return;
            }
            fetching = false;
            if (resultCode != 1 || resultData == null || resultData.getString("config") == null) {
                Log.e(TAG, "Failed to fetch the configuration: "
                        + (resultData != null ? resultData.getString("errors") : null));
                return;
            }
            try {
                config = parse(resultData.getString("config"));
            } catch (RuntimeException e) {
                Log.e(TAG, "Unreadable configuration", e);
                return;
            }
            for (BillingConnectionListener listener : new ArrayList<>(listeners)) {
                notifyListener(listener);
            }
        }));
        try {
            appContext.startService(intent);
        } catch (IllegalStateException e) {
            // the app is in the background: the next fetch or listener tries again
            fetching = false;
            Log.e(TAG, "Couldn't start the configuration fetch", e);
        }
    }

    public void addListener(BillingConnectionListener listener) {
        if (listener == null || listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);

        if (config != null) {
            // a late listener gets the configuration already held
            mainHandler.post(() -> {
                if (listeners.contains(listener)) {
                    notifyListener(listener);
                }
            });
        } else if (!fetching) {
            Context context = appContext;
            if (context == null && listener instanceof Context) {
                context = (Context) listener;
            } else if (context == null && listener instanceof Fragment) {
                context = ((Fragment) listener).getContext();
            }
            if (context != null) {
                fetch(context);
            }
        }
    }

    public void removeListener(BillingConnectionListener listener) {
        listeners.remove(listener);
    }

    /**
     * The value of a configuration key, or null when there is no configuration yet or the key is
     * missing or null.
     */
    public JsonElement getValue(String key) {
        if (config == null) {
            return null;
        }
        JsonElement value = config.get(key);
        return value == null || value.isJsonNull() ? null : value;
    }

    /** The configuration object; the server may wrap it as {"data": {...}} like its other answers. */
    private static JsonObject parse(String body) {
        JsonObject root = new JsonParser().parse(body).getAsJsonObject();
        JsonElement data = root.get("data");
        return data != null && data.isJsonObject() ? data.getAsJsonObject() : root;
    }

    private static void notifyListener(BillingConnectionListener listener) {
        listener.onConnected();
        listener.fetchPurchaseProducts();
        listener.loadSkuDetails();
    }

    /**
     * Told that the configuration has arrived. Its three methods are that one event under the names
     * its listeners use (LoginWebFragment, DrawerActivity and PurchaseFragment); all three are
     * called, and each listener overrides the one it needs.
     */
    public interface BillingConnectionListener {
        default void onConnected() {
        }

        default void fetchPurchaseProducts() {
        }

        default void loadSkuDetails() {
        }
    }
}
