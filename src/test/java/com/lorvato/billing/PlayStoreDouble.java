/*
 * install replaces BillingService's client factory with one that builds a double on each call and
 * appends it to clients; uninstall puts back the factory saved when this class loaded. A double
 * answers setup, SKU queries, owned-purchase queries and consumption at once on the calling
 * thread. It reports purchases to the listener that BillingService handed the factory. answer()
 * sets the SKU and state that launchBillingFlow reports, and they stay for later launches until
 * changed. Tests read queriedSkus, consumed, launched and connection to see what the app did.
 */
package com.lorvato.billing;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

/**
 * A Play store that answers as a paid one, for tests only (the app's own billing answers
 * BILLING_UNAVAILABLE): it connects, knows every SKU asked for (com.lorvato.credits.N is "N Credits",
 * 1.00 USD for one, 0.90 a credit in bigger packs), and completes the next purchase with the SKU and state
 * given to answer(). Installed into BillingService until uninstall().
 */
class PlayStoreDouble extends BillingClient {
    static final List<PlayStoreDouble> clients = new ArrayList<>();
    /**
     * Read when the class initialises, which is before install can run, so it holds the factory
     * that was in place beforehand.
     */
    private static final BiFunction<Activity, PurchasesUpdatedListener, BillingClient> PLAY = BillingService.clients;

    final List<String> queriedSkus = new ArrayList<>();
    final List<String> consumed = new ArrayList<>();
    /**
     * Counts every launchBillingFlow call, whatever purchase follows.
     */
    int launched;
    /**
     * The listener from the last startConnection; non-null means connected, and tests call it to
     * simulate drops and reconnects.
     */
    BillingClientStateListener connection;
    private final PurchasesUpdatedListener purchases;
    private String nextSku;
    private int nextState;

    private PlayStoreDouble(PurchasesUpdatedListener purchases) {
        this.purchases = purchases;
    }

    static void install() {
        // Cleared so that index 0 and the last element refer to this test's clients only.
        clients.clear();
        BillingService.clients = (activity, listener) -> {
            PlayStoreDouble client = new PlayStoreDouble(listener);
            clients.add(client);
            return client;
        };
    }

    static void uninstall() {
        BillingService.clients = PLAY;
    }

    /** The next purchase: its SKU and its JSON purchaseState (0 paid, 4 pending). */
    void answer(String sku, int purchaseState) {
        nextSku = sku;
        nextState = purchaseState;
    }

    private static BillingResult ok() {
        return BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        connection = listener;
        // Setup completes synchronously inside startConnection, before it returns.
        listener.onBillingSetupFinished(ok());
    }

    @Override
    public boolean isReady() {
        // Stays true after a drop simulated through the listener; only endConnection clears it.
        return connection != null;
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        queriedSkus.addAll(params.getSkusList());
        List<SkuDetails> details = new ArrayList<>();
        try {
            // in reverse order: Play gives no order
            for (int i = params.getSkusList().size() - 1; i >= 0; i--) {
                String sku = params.getSkusList().get(i);
                // The credit count is the text after the last dot, so a SKU without a numeric
                // suffix makes parseInt throw. For com.lorvato.credits.25: 25 × 900,000 =
                // 22,500,000 micros, shown as $22.50; credits.1 costs 1,000,000 micros, shown as
                // $1.00.
                int credits = Integer.parseInt(sku.substring(sku.lastIndexOf('.') + 1));
                long micros = credits * (credits > 1 ? 900_000L : 1_000_000L);
                details.add(new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"title\":\"" + credits
                        + " Credits (Sermons)\",\"price\":\"" + String.format("$%.2f", micros / 1e6)
                        + "\",\"price_amount_micros\":" + micros + ",\"price_currency_code\":\"USD\"}"));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        listener.onSkuDetailsResponse(ok(), details);
    }

    @Override
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        // Reports no owned purchases, so the app finds no earlier ones.
        listener.onQueryPurchasesResponse(ok(), new ArrayList<>());
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        launched++;
        try {
            // nanoTime makes each order id and token distinct, so consumed can tell purchases
            // apart.
            Purchase purchase = new Purchase("{\"orderId\":\"GPA." + System.nanoTime() + "\",\"productId\":\"" + nextSku
                    + "\",\"purchaseState\":" + nextState + ",\"purchaseToken\":\"token-" + System.nanoTime() + "\"}", "signature");
            // Activity.runOnUiThread runs the update at once on the UI thread and posts it
            // otherwise, so the listener always hears it on the main thread; the method still
            // returns OK.
            activity.runOnUiThread(() -> purchases.onPurchasesUpdated(ok(), List.of(purchase)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return ok();
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        consumed.add(params.getPurchaseToken());
        // Records the token, then confirms at once with the same token.
        listener.onConsumeResponse(ok(), params.getPurchaseToken());
    }

    @Override
    public int getConnectionState() {
        return connection != null ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
    }

    @Override
    public void endConnection() {
        // Afterwards isReady is false and getConnectionState reports DISCONNECTED until
        // startConnection runs again.
        connection = null;
    }

    // not called by BillingService
    @Override
    public BillingResult isFeatureSupported(String feature) { throw new UnsupportedOperationException(); }
    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) { throw new UnsupportedOperationException(); }
    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) { throw new UnsupportedOperationException(); }
    @Override
    public void launchPriceChangeConfirmationFlow(Activity a, PriceChangeFlowParams p, PriceChangeConfirmationListener l) { throw new UnsupportedOperationException(); }
    @Override
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener l) { throw new UnsupportedOperationException(); }
}
