package com.lorvato.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorvato.helpers.AppLogger;
import com.lorvato.services.ConnectionStateListener;
import com.lorvato.services.CreditListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The credit store over Play Billing: connects to the Play store, looks up the configured SKUs
 * (one-time products), launches purchases and hands every completed purchase to the app's server,
 * which checks it with Google and grants the credits; the app itself never grants anything. A
 * purchase the server accepted is consumed, so that the pack can be bought again; one it did not
 * accept stays unconsumed and is offered to it again on the next start(). Without a Play store the
 * connection ends in BILLING_UNAVAILABLE: no SKUs, nothing can be bought. Billing calls and all
 * listeners run on the main thread.
 */
public class BillingService {
    private static final String TAG = BillingService.class.getSimpleName();

    /** Takes {"inapp_purchase_data", "inapp_data_signature"}, answers {"data":{"credits":n}}. */
    static final String VERIFY_URL = "https://api2.store.example/v2/store/purchases/verify";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final String token;
    private final Activity activity;
    private final List<String> skus;
    private final BillingClient billingClient;
    private final OkHttpClient httpClient = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AppLogger logger;

    private final Map<String, SkuDetails> skuDetails = new HashMap<>();
    /** Purchase tokens the server is checking right now. */
    private final Set<String> verifying = new HashSet<>();
    private boolean connecting;
    private boolean wasConnected;

    private final List<PurchasesUpdatedListener> purchasesUpdatedListeners = new ArrayList<>();
    private final List<CreditListener> creditListeners = new ArrayList<>();
    private final List<SkuDetailsResponseListener> skuDetailsListeners = new ArrayList<>();
    private final List<ConnectionStateListener> connectionStateListeners = new ArrayList<>();

    /** Builds the Play billing client that tells purchases to the listener; tests may put a double here. */
    static BiFunction<Activity, PurchasesUpdatedListener, BillingClient> clients = (activity, listener) ->
            BillingClient.newBuilder(activity).setListener(listener).enablePendingPurchases().build();

    public static class BillingServiceFactory {
        /**
         * @param token    the user's API token, sent with each purchase to the server
         * @param activity the activity the purchase screen is launched from
         * @param skus     the product identifiers from the remote configuration
         */
        public static BillingService create(String token, Activity activity, List<String> skus) {
            return new BillingService(token, activity, skus);
        }
    }

    private BillingService(String token, Activity activity, List<String> skus) {
        this.token = token != null ? token : "";
        this.activity = activity;
        this.skus = new ArrayList<>(skus);
        this.logger = AppLogger.getInstance(activity);
        this.billingClient = clients.apply(activity, this::onPurchasesUpdated);
    }

    /**
     * Connects; once connected, loads the SKU details (to the SkuDetailsResponseListeners) and hands
     * the purchases not yet consumed to the server. Called again while connected, it reloads both.
     */
    public void start() {
        if (billingClient.isReady()) {
            loadSkuDetails();
            verifyOwnedPurchases();
            return;
        }
        if (connecting) {
            return;
        }
        connecting = true;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                connecting = false;
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    logger.log("error", TAG, "Billing unavailable: " + result.getResponseCode() + " " + result.getDebugMessage());
                    for (ConnectionStateListener listener : new ArrayList<>(connectionStateListeners)) {
                        listener.onDisconnected();
                    }
                    // no store, no SKUs
                    for (SkuDetailsResponseListener listener : new ArrayList<>(skuDetailsListeners)) {
                        listener.onSkuDetailsResponse(result, new ArrayList<>());
                    }
                    return;
                }
                for (ConnectionStateListener listener : new ArrayList<>(connectionStateListeners)) {
                    if (wasConnected) listener.onReconnected(); else listener.onConnected();
                }
                wasConnected = true;
                loadSkuDetails();
                verifyOwnedPurchases();
            }

            @Override
            public void onBillingServiceDisconnected() {
                connecting = false;
                for (ConnectionStateListener listener : new ArrayList<>(connectionStateListeners)) {
                    listener.onDisconnected();
                }
            }
        });
    }

    /**
     * Opens Google Play's purchase screen for the SKU. The outcome reaches the
     * PurchasesUpdatedListeners; an unknown SKU or a missing connection is reported to them as a
     * failure.
     */
    public void launchPurchase(String sku) {
        SkuDetails details = skuDetails.get(sku);
        BillingResult result;
        if (!billingClient.isReady()) {
            result = failure(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "Not connected to the Play store");
        } else if (details == null) {
            result = failure(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "Unknown SKU " + sku);
        } else {
            result = billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details).build());
        }
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            onPurchasesUpdated(result, null);
        }
    }

    public void addPurchasesUpdatedListener(PurchasesUpdatedListener listener) {
        if (!purchasesUpdatedListeners.contains(listener)) purchasesUpdatedListeners.add(listener);
    }

    public void removePurchasesUpdatedListener(PurchasesUpdatedListener listener) {
        purchasesUpdatedListeners.remove(listener);
    }

    public void addCreditListener(CreditListener listener) {
        if (!creditListeners.contains(listener)) creditListeners.add(listener);
    }

    public void removeCreditListener(CreditListener listener) {
        creditListeners.remove(listener);
    }

    public void addSkuDetailsListener(SkuDetailsResponseListener listener) {
        if (!skuDetailsListeners.contains(listener)) skuDetailsListeners.add(listener);
    }

    public void removeSkuDetailsListener(SkuDetailsResponseListener listener) {
        skuDetailsListeners.remove(listener);
    }

    public void addConnectionStateListener(ConnectionStateListener listener) {
        if (!connectionStateListeners.contains(listener)) connectionStateListeners.add(listener);
    }

    public void removeConnectionStateListener(ConnectionStateListener listener) {
        connectionStateListeners.remove(listener);
    }

    /** The details come in the order the configuration lists the SKUs. */
    private void loadSkuDetails() {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skus)
                .setType(BillingClient.SkuType.INAPP)
                .build();
        billingClient.querySkuDetailsAsync(params, (result, list) -> {
            List<SkuDetails> details = list != null ? new ArrayList<>(list) : new ArrayList<>();
            details.sort((a, b) -> Integer.compare(skus.indexOf(a.getSku()), skus.indexOf(b.getSku())));
            skuDetails.clear();
            for (SkuDetails detail : details) {
                skuDetails.put(detail.getSku(), detail);
            }
            for (SkuDetailsResponseListener listener : new ArrayList<>(skuDetailsListeners)) {
                listener.onSkuDetailsResponse(result, details);
            }
        });
    }

    /** Purchases made earlier and not consumed (server unreachable then, or completed while away). */
    private void verifyOwnedPurchases() {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (result, purchases) -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    verify(purchase);
                }
            }
        });
    }

    private void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        for (PurchasesUpdatedListener listener : new ArrayList<>(purchasesUpdatedListeners)) {
            listener.onPurchasesUpdated(result, purchases);
        }
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                verify(purchase);
            }
        }
    }

    /**
     * Sends a completed purchase to the server. Pending ones wait: Play reports them again once
     * paid.
     */
    private void verify(final Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED
                || !verifying.add(purchase.getPurchaseToken())) {
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("inapp_purchase_data", purchase.getOriginalJson());
        body.addProperty("inapp_data_signature", purchase.getSignature());
        Request request = new Request.Builder()
                .url(VERIFY_URL)
                .header("X-JP-ACCESS-TOKEN", token)
                .post(RequestBody.create(body.toString(), JSON))
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                rejected(purchase, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String answer = response.body() != null ? response.body().string() : "";
                if (!response.isSuccessful()) {
                    rejected(purchase, response.code() + " " + answer);
                    return;
                }
                final int credits;
                try {
                    credits = new JsonParser().parse(answer).getAsJsonObject()
                            .get("data").getAsJsonObject().get("credits").getAsInt();
                } catch (RuntimeException e) {
                    rejected(purchase, "unreadable answer " + answer);
                    return;
                }
                mainHandler.post(() -> granted(purchase, credits));
            }
        });
    }

    private void granted(Purchase purchase, int credits) {
        logger.log("info", TAG, "Purchase of " + purchase.getSkus() + " verified, credits: " + credits);
        for (CreditListener listener : new ArrayList<>(creditListeners)) {
            listener.onCreditsChanged(credits);
        }
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.consumeAsync(params, (result, purchaseToken) -> {
            verifying.remove(purchaseToken);
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                logger.log("error", TAG, "Failed to consume purchase: " + result.getResponseCode() + " " + result.getDebugMessage());
            }
        });
    }

    private void rejected(Purchase purchase, String reason) {
        logger.log("error", TAG, "Failed to verify purchase of " + purchase.getSkus() + ": " + reason);
        mainHandler.post(() -> verifying.remove(purchase.getPurchaseToken()));
    }

    private static BillingResult failure(int responseCode, String message) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(message).build();
    }
}
