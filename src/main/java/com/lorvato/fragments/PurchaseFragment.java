/*
 * Shows the credit purchase screen. It loads product details through a billing service, lists one
 * row per product with its price, discount and buy button, and shows the user's credit balance
 * fetched from a server. onCreate starts the BillingManager fetch and registers the fragment, and
 * its loadSkuDetails callback creates the BillingService and attaches the SKU, credit, purchase
 * and connection listeners. SKU details fill in the currency and rows, then trigger the credit
 * request. Buy clicks launch purchases, and purchase and credit updates are logged, tracked and
 * passed to the React side. The instance is retained, so service, adapter and SKU list outlive
 * view recreation while onCreateView rebinds the views.
 */
package com.lorvato.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.lorvato.DrawerActivity;
import com.lorvato.R;
import com.lorvato.billing.BillingService;
import com.lorvato.bridges.InAppPurchaseBridge;
import com.lorvato.helpers.AnalyticsHelper;
import com.lorvato.helpers.AppLogger;
import com.lorvato.helpers.AppUtils;
import com.lorvato.helpers.BillingManager;
import com.lorvato.helpers.NetworkInterceptor;
import com.lorvato.listeners.OnBuyClickListener;
import com.lorvato.services.ConnectionStateListener;
import com.lorvato.services.CreditListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PurchaseFragment extends ItemBaseFragment implements BillingManager.BillingConnectionListener {
    private final static String TAG = PurchaseFragment.class.getSimpleName();

    static {
        MediaType.parse("application/json; charset=utf-8");
    }

    private boolean networkReceiverRegistered;
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppUtils.isNetworkAvailable(getContext())) {
                if (hasNetwork) {
                }
            }
        }
    };
    private BillingService billingService;
    private CreditAdapter adapter;
    private RelativeLayout emptyView;
    private TextView creditText;
    private TextView currencyText;
    private ProgressBar progressBar;
    /**
     * This is the latest list from the SKU details callback. Purchase updates look up their SKU in
     * it, so it must be set before a purchase result arrives.
     */
    private List<SkuDetails> skuList;
    private LinearLayout skuListLayout;
    private String authToken;
    /**
     * Built in onCreate with a network interceptor and used by fetchCredits().
     */
    private OkHttpClient httpClient;
    private AnalyticsHelper purchaseTracker;
    private AppLogger appLogger;
    private boolean hasNetwork;

    /**
     * A row's buy button calls this with the row position. With network, the position is mapped to
     * its SKU through the adapter and a purchase is launched; a null item falls back to the
     * literal "Unknown SKU" id. Without network, a dialog offers the system settings instead.
     */
    private OnBuyClickListener buyClickListener = new OnBuyClickListener() {
        @Override
        public void onBuyClick(View view, int selectedIndex) {
            if (adapter == null) return;
            if (AppUtils.isNetworkAvailable(getContext())) {
                SkuDetails selectedItem = adapter.getItem(selectedIndex);
                String skuId = "Unknown SKU";
                if (selectedItem != null) {
                    skuId = selectedItem.getSku();
                }
                // No purchase can be launched until loadSkuDetails() has created the service.
                if (billingService == null) {
                    Log.d(TAG, "mInAppPurchaseService is not initialized");
                    return;
                }
                billingService.launchPurchase(skuId);
                purchaseTracker.trackBuyClick(skuId);
            } else {
                showNoConnectionDialog();
            }
        }
    };

    private SkuDetailsResponseListener skuDetailsListener = new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                    // The callback can arrive after the activity has begun finishing, and the
                    // views are then left alone.
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }

                    // The list is stored even when null or empty, but currency and rows change
                    // only for a non-empty one, with the currency code taken from the first SKU.
                    // The balance is requested in both cases.
                    skuList = list;
                    if (skuList != null && skuList.size() > 0) {
                        currencyText.setText(String.format(getString(R.string.currency), skuList.get(0).getPriceCurrencyCode()));
                        populateSkuList();
                    }

                    fetchCredits();
                }
            };

    private CreditListener creditListener = new CreditListener() {
                @Override
                public void onCreditsChanged(int credits) {
                    // Called when the billing service reports a new balance. The text shows it and
                    // the React side is told to read it again.
                    creditText.setText(String.format(getString(R.string.credit_available), credits));
                    notifyCreditBalance();
                }
            };

    private PurchasesUpdatedListener purchaseUpdateListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            Log.d(TAG, "onPurchasesUpdated: ");
            // Any response code other than 0, OK in the billing library, counts as a failure. It
            // is logged, and each returned purchase is tracked as failed under its first SKU id,
            // or an empty id for a null entry.
            if (billingResult.getResponseCode() != 0) {
                appLogger.log("error", TAG, "Failed to purchase. response code: " + billingResult.getResponseCode() + " debug message: " + billingResult.getDebugMessage());
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        purchaseTracker.trackPurchaseFailure(purchase != null ? purchase.getSkus().get(0) : "", billingResult.getResponseCode() + "");
                    }
                }

                return;
            }
            if (purchases == null) {
                appLogger.log("error", TAG, "Purchase details null");
                return;
            }

            for (Purchase purchase : purchases) {
                SkuDetails skuDetails = null;
                // Finds the SkuDetails whose id equals the purchase's first SKU id, and the last
                // match wins.
                for (SkuDetails skuInList : skuList) {
                    if (skuInList.getSku().equals(purchase.getSkus().get(0))) {
                        skuDetails = skuInList;
                    }
                }

                try {
                    // The price is tracked in whole units by integer division of micros, so
                    // 4,990,000 micros becomes 4.
                    purchaseTracker.trackPurchase(skuDetails.getPriceAmountMicros() / 1000000, skuDetails.getPriceCurrencyCode(), skuDetails.getSku(), false);
                } catch (NumberFormatException exp) {
                    exp.printStackTrace();
                }

                // purchase state 2: pending
                if (purchase.getPurchaseState() == 2) {
                    appLogger.log("info", TAG, "Pending purchase " + skuDetails.getPriceCurrencyCode() + skuDetails.getPrice());
                    showPendingPaymentDialog();
                } else {
                    appLogger.log("info", TAG, "Successful purchased product of " + skuDetails.getPriceCurrencyCode() + skuDetails.getPrice() + " purchase state: " + purchase.getPurchaseState());
                }
            }
        }
    };

    private ConnectionStateListener connectionListener = new ConnectionStateListener() {
        @Override
        public void onConnected() {
            // setBuyButtonsEnabled takes a disabled flag. Connecting or reconnecting therefore
            // enables the buy buttons and disconnecting disables them.
            setBuyButtonsEnabled(false);
        }

        @Override
        public void onDisconnected() {
            setBuyButtonsEnabled(true);
        }

        @Override
        public void onReconnected() {
            setBuyButtonsEnabled(false);
        }
    };

    /**
     * Adapter over the SKU list whose rows are built once and cached by position, so later getView
     * calls return the same views and buy buttons. A button reads buyListener when clicked, so the
     * listener may be set after the rows exist.
     */
    private static class CreditAdapter extends ArrayAdapter<SkuDetails> {
        private Context context;
        private int layoutResId;
        private List<SkuDetails> skus;
        private List<View> viewCache;
        private OnBuyClickListener buyListener;

        public CreditAdapter(Context context, int layoutResId) {
            super(context, layoutResId);
            this.context = context;
            this.layoutResId = layoutResId;
            this.viewCache = new ArrayList<>();
        }

        @Override
        public int getCount() {
            // skus stays null until setSkus(), which makes the count 0.
            return this.skus != null ? this.skus.size() : 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A cached row is returned whatever convertView is. notifyDataSetChanged() empties the
            // cache.
            if (this.viewCache != null && this.viewCache.size() > position) {
                return this.viewCache.get(position);
            }
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rootView = convertView;
            if (rootView == null) {
                rootView = inflater.inflate(layoutResId, parent, false);
            }
            final TextView titleTextView = rootView.findViewById(R.id.title_text_view);
            final TextView priceTextView = rootView.findViewById(R.id.price_text_view);
            final TextView discountTextView = rootView.findViewById(R.id.discount_text_view);
            final Button buyButton = rootView.findViewById(R.id.buy_button);
            SkuDetails sku = skus.get(position);
            if (titleTextView != null) titleTextView.setText(sku.getTitle());
            if (priceTextView != null) priceTextView.setText(sku.getPrice());
            SkuDetails smallestSku = skus.get(0);
            // The credit amount is the number before " Credit" in the title, so "10 Credits" gives
            // 10. A title without that word throws StringIndexOutOfBoundsException, and one
            // without a leading number throws NumberFormatException.
            int creditAmount = Integer.parseInt(sku.getTitle().substring(0, sku.getTitle().indexOf(" Credit")));
            long priceOfCredit = sku.getPriceAmountMicros() / creditAmount;
            // This is the percentage by which this SKU's price per credit is below the whole price
            // of the first SKU. With the first SKU at 1,000,000 micros and "10 Credits" at
            // 8,000,000, the price per credit is 800,000 and the result is (1,000,000 - 800,000) *
            // 100 / 1,000,000 = 20. A zero or negative value leaves the discount text unset.
            long discount = (smallestSku.getPriceAmountMicros() - priceOfCredit) * 100 / smallestSku.getPriceAmountMicros();
            if (discountTextView != null && discount > 0) {
                discountTextView.setText(String.format(this.context.getString(R.string.discount), (int) discount));
            }

            if (buyButton != null) {
                buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (buyListener != null) {
                            buyListener.onBuyClick(view, position);
                        }
                    }
                });
            }
            // add(position, ...) needs position to equal the cache size, so rows must first be
            // requested in the order 0, 1, 2, as populateSkuList() does.
            viewCache.add(position, rootView);
            return rootView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            viewCache = new ArrayList<>();
        }

        @Override
        public SkuDetails getItem(int position) {
            // An empty list gives null, but a non-empty one still throws on an out-of-range
            // position.
            if (this.skus.size() > 0) {
                return this.skus.get(position);
            }
            return null;
        }

        private void setSkus(List<SkuDetails> skus) {
            this.skus = skus;
            notifyDataSetChanged();
        }

        public void setBuyListener(OnBuyClickListener buyListener) {
            this.buyListener = buyListener;
        }
    }

    /**
     * Tells the React side that the balance changed. This happens only when the activity is a
     * DrawerActivity with a current React context, and any exception, such as a different activity
     * type, is printed and ignored.
     */
    private void notifyCreditBalance() {
        try {
            DrawerActivity activity = (DrawerActivity) getActivity();

            if (activity.getReactInstanceManager() != null) {
                ReactContext reactContext = activity.getReactInstanceManager().getCurrentReactContext();
                if (reactContext != null) {
                    InAppPurchaseBridge.nativeCreditBalanceUpdated((ReactApplicationContext) reactContext);
                }
            }
        } catch (ClassCastException exception) {
            exception.printStackTrace();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void fetchCredits() {
        // Requests the balance from the store server with the account token in a header. The call
        // is asynchronous and its callbacks run off the main thread, so view changes go through
        // runOnUiThread.
        String url = Uri.parse("https://api2.store.example/v2").buildUpon().appendEncodedPath("store/credits").build().toString();
        Request request = new Request.Builder().url(url).header("X-JP-ACCESS-TOKEN", authToken).get().build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failure is only logged, and the progress bar stays visible.
                appLogger.log("error", TAG, "Failed to retrieve user's credits");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                        appLogger.log("error", TAG, "Failed to retrieve user's credits: " + response.code() + " " + response.message());
                    }
                    return;
                }
                // Expects a JSON object whose data.credits field holds an integer.
                JsonElement json = new JsonParser().parse(response.body().charStream());
                final int credits = json.getAsJsonObject().get("data").getAsJsonObject().get("credits").getAsInt();
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The fragment may be detached between posting and running.
                            if (!isAdded()) return;
                            creditText.setText(String.format(getString(R.string.credit_available), credits));
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                    appLogger.log("info", TAG, "Received user's credit: " + credits);
                }
            }
        });
        // This runs right after enqueueing, before the response arrives, so the React side is
        // notified before the new balance is shown.
        notifyCreditBalance();
    }

    private void populateSkuList() {
        // Rows are added only once per view. onPause() clears them so onResume() can rebuild.
        if (skuListLayout.getChildCount() > 0) {
            return;
        }
        // The adapter is loaded only while empty. After onPause() the rows cached by getView() are
        // reattached instead of rebuilt.
        if (adapter.getCount() < 1) {
            adapter.setSkus(skuList);
        }
        if (skuListLayout.getChildCount() == 0) {
            for (int i = 0; i < adapter.getCount(); i++) {
                skuListLayout.addView(adapter.getView(i, null, skuListLayout));
                adapter.setBuyListener(buyClickListener);
            }
        }
    }

    /**
     * Shown when a buy click finds no network. It offers the system settings screen or cancel.
     */
    private void showNoConnectionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.dialog_no_connection_title);
        builder.setMessage(R.string.dialog_no_connection_message);
        builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registrations made in onCreate() and loadSkuDetails().
        BillingManager.getInstance().removeListener(this);

        if (billingService != null) {
            billingService.removeCreditListener(creditListener);
            billingService.removeConnectionStateListener(connectionListener);
            billingService.removeSkuDetailsListener(skuDetailsListener);
            billingService.removePurchasesUpdatedListener(purchaseUpdateListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The flag keeps unregister paired with the register in onResume(). Unregistering a receiver
        // that is not registered throws.
        if (networkReceiverRegistered) {
            getActivity().unregisterReceiver(networkReceiver);
            networkReceiverRegistered = false;
        }

        // The adapter keeps its cached rows, which onResume() adds back.
        if (skuListLayout != null) {
            skuListLayout.removeAllViews();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        purchaseTracker.trackScreen("Credit Purchase");

        // Registered on every onResume() and removed in onPause().
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(networkReceiver, intentFilter);
        networkReceiverRegistered = true;

        // Rebuilds the rows onPause() removed when SKUs were already loaded.
        if (skuList != null && skuList.size() > 0) {
            populateSkuList();
        }
    }

    /**
     * Shown for a purchase in the pending state, and OK only closes it.
     */
    protected void showPendingPaymentDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getString(R.string.title_pending_payment));

        builder.setPositiveButton(R.string.ok, (dialog, id) -> {
        });

        builder.create().show();
    }

    private void setBuyButtonsEnabled(boolean disabled) {
        // getView() returns the cached rows here, so this changes the buttons already on screen.
        for (int i = 0; i < adapter.getCount(); i++) {
            final Button buyButton = adapter.getView(i, null, skuListLayout).findViewById(R.id.buy_button);
            buyButton.setEnabled(!disabled);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps the billing service, adapter and SKU list across configuration changes.
        // The views are looked up again in onCreateView().
        setRetainInstance(true);
        this.appLogger = AppLogger.getInstance(getContext());
        this.purchaseTracker = new AnalyticsHelper(getActivity());
        this.adapter = new CreditAdapter(getContext(), R.layout.list_item_credit);
        // Starts loading the configuration that supplies the product ids. loadSkuDetails() is this
        // fragment's BillingConnectionListener callback.
        BillingManager.getInstance().fetch(getActivity());
        BillingManager.getInstance().addListener(this);
        this.httpClient = new OkHttpClient.Builder().addNetworkInterceptor(new NetworkInterceptor(getActivity())).build();
        this.authToken = getAuthToken();
        // Without a cached account token the credits cannot be requested, so the activity is
        // finished.
        if (this.authToken == null) {
            getActivity().finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the visible texts and visibilities that onCreateView() restores after recreation.
        if (creditText != null) {
            outState.putString("credit_text", creditText.getText().toString());
        }

        if (currencyText != null) {
            outState.putString("currency_text", currencyText.getText().toString());
        }

        if (progressBar != null) {
            outState.putBoolean("loadingVisible", progressBar.getVisibility() == View.VISIBLE);
        }
        if (emptyView != null) {
            outState.putBoolean("emptyVisible", emptyView.getVisibility() == View.VISIBLE);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void loadSkuDetails() {
        try {
            // Product ids come from the "iap_product_identifiers" entry, a JSON array of strings.
            // A missing or malformed entry throws and is caught below, leaving no service.
            JsonArray skuArray = BillingManager.getInstance().getValue("iap_product_identifiers").getAsJsonArray();
            List<String> skuList = new ArrayList<>();
            for (JsonElement sku : skuArray) {
                skuList.add(sku.getAsString());
            }

            // The service is created once per retained instance with four listeners, which
            // onDestroy() removes. start() runs on every call.
            if (billingService == null) {
                this.billingService = BillingService.BillingServiceFactory.create(getAuthToken(), getActivity(), skuList);
                this.billingService.addPurchasesUpdatedListener(purchaseUpdateListener);
                this.billingService.addCreditListener(creditListener);
                this.billingService.addSkuDetailsListener(skuDetailsListener);
                this.billingService.addConnectionStateListener(connectionListener);
            }

            this.billingService.start();
        } catch (Exception exp) {
            exp.printStackTrace();
        }

    }

    private String getAuthToken() {
        // Uses the first account of the app's type. peekAuthToken returns only a cached token, or
        // null, and never prompts.
        AccountManager accountManager = AccountManager.get(getContext());
        Account[] accounts = accountManager.getAccountsByType(getString(R.string.app_account_type));
        if (accounts.length > 0) {
            String authToken = accountManager.peekAuthToken(accounts[0], "authToken");
            if (authToken != null) {
                return authToken;
            }
        }

        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_purchase, container, false);
        Toolbar myToolbar = rootView.findViewById(R.id.toolbar);
        // Expects an AppCompatActivity host, and the layout's toolbar becomes its action bar with
        // an up arrow.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(myToolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setTitle(R.string.title_activity_purchase);

        emptyView = rootView.findViewById(R.id.empty_view);
        creditText = rootView.findViewById(R.id.credit_text_view);
        currencyText = rootView.findViewById(R.id.currency_text_view);
        progressBar = rootView.findViewById(R.id.loading_progress_bar);
        skuListLayout = rootView.findViewById(R.id.sku_list);

        // Restores the values saved by onSaveInstanceState(). A missing key gives false or null.
        if (savedInstanceState != null) {
            emptyView.setVisibility(savedInstanceState.getBoolean("emptyVisible") ? View.VISIBLE : View.GONE);
            progressBar.setVisibility(savedInstanceState.getBoolean("loadingVisible") ? View.VISIBLE : View.GONE);
            creditText.setText(savedInstanceState.getString("credit_text"));
            currencyText.setText(savedInstanceState.getString("currency_text"));
        }

        return rootView;
    }
}
