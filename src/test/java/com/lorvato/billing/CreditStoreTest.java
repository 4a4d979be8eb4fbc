/*
 * Checks the credits store that InAppPurchaseBridge opens in DrawerActivity. With the app's own
 * billing client, the store shows only the server's balance. With PlayStoreDouble installed, it
 * lists three packs, credits a paid purchase, holds a pending one, disables buying while
 * disconnected and buys nothing offline. openStore sets the drawer field that text, rows and buy
 * read, so those helpers work only after it has run. The listener added in setUp collects native
 * event names into events.
 */
package com.lorvato.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.android.billingclient.api.BillingResult;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.lorvato.DrawerActivity;
import com.lorvato.R;
import com.lorvato.TestSupport;
import com.lorvato.bridges.InAppPurchaseBridge;
import com.lorvato.fragments.PurchaseFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The credits store that the React Native app opens through InAppPurchaseBridge. */
@RunWith(RobolectricTestRunner.class)
public class CreditStoreTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private final List<String> events = new ArrayList<>();
    /**
     * Records only the event name and drops the payload, so tests can assert that an event was
     * sent but not what it carried.
     */
    private final DeviceEventManagerModule.RCTDeviceEventEmitter listener = (name, data) -> events.add(name);
    private DrawerActivity drawer;

    @BeforeClass
    public static void startServer() {
        TestSupport.startServer();
    }

    @Before
    public void setUp() {
        // Binding first ends the previous test's MediaService; resetSingletons then clears
        // BillingManager and AppLogger so they are rebuilt for this test's application.
        TestSupport.bindMediaService(app);
        TestSupport.resetSingletons();
        DeviceEventManagerModule.addListener(listener);
    }

    @After
    public void tearDown() {
        DeviceEventManagerModule.removeListener(listener);
        // Runs after both tests and puts back the billing client factory that PlayStoreDouble
        // saved, so later tests get the app's own client.
        PlayStoreDouble.uninstall();
    }

    /** Opens the store as the JS app does, once the remote config has come. */
    private PurchaseFragment openStore() {
        drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        ReactContext react = drawer.getReactInstanceManager().getCurrentReactContext();
        react.getNativeModule(InAppPurchaseBridge.class).launchCreditsPurchaseFlow();
        // Runs the APIService calls that opening the store started and delivers their results
        // before the fragment is read; the cast expects the store to be the content fragment by
        // then.
        TestSupport.runApiRequests(app);
        return (PurchaseFragment) drawer.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }

    private String text(int id) {
        return ((TextView) drawer.findViewById(id)).getText().toString();
    }

    private LinearLayout rows() {
        return drawer.findViewById(R.id.sku_list);
    }

    private Button buy(int row) {
        return rows().getChildAt(row).findViewById(R.id.buy_button);
    }

    @Test
    public void withoutPlayBillingTheStoreShowsTheBalanceAndNoProducts() {
        TestSupport.signIn(app, TestSupport.DEMO_EMAIL, TestSupport.DEMO_PASSWORD);
        openStore();

        TestSupport.waitFor("6 credits", () -> text(R.id.credit_text_view).equals("6 credits available"));
        // No rows, because without the double BillingService's own client offers no products.
        assertEquals(0, rows().getChildCount());
        assertTrue(events.contains("NativeCreditBalanceUpdated"));
    }

    @Test
    public void aPaidPurchaseAddsItsCreditsAPendingOneWaitsAndOfflineNothingIsBought() {
        // Installed before the store opens, so the BillingService it starts builds a double;
        // signUp makes a new user with 0 credits.
        PlayStoreDouble.install();
        TestSupport.signUp(app);
        openStore();
        TestSupport.waitFor("0 credits", () -> text(R.id.credit_text_view).equals("0 credits available"));
        PlayStoreDouble store = PlayStoreDouble.clients.get(PlayStoreDouble.clients.size() - 1);

        assertEquals("Prices in USD", text(R.id.currency_text_view));
        assertEquals(3, rows().getChildCount());
        // Rows run 1, 10, 25 although the double lists them reversed. Row 1 is 10 credits at
        // 900,000 micros each, 9,000,000 micros, shown as $9.00; row 2 at 0.90 a credit against
        // 1.00 shows the 10% saving.
        assertEquals("1 Credits (Sermons)", ((TextView) rows().getChildAt(0).findViewById(R.id.title_text_view)).getText());
        assertEquals("$9.00", ((TextView) rows().getChildAt(1).findViewById(R.id.price_text_view)).getText());
        assertEquals("Save 10%", ((TextView) rows().getChildAt(2).findViewById(R.id.discount_text_view)).getText());

        // Clearing first means the contains check below proves the purchase itself sent the
        // balance event.
        events.clear();
        store.answer("com.lorvato.credits.10", 0);
        buy(1).performClick();
        TestSupport.waitFor("10 credits", () -> text(R.id.credit_text_view).equals("10 credits available"));
        assertEquals(1, store.consumed.size());
        assertTrue(events.contains("NativeCreditBalanceUpdated"));

        // purchaseState 4 is pending: a dialog says so, and the consumed count stays at 1.
        store.answer("com.lorvato.credits.1", 4);
        buy(0).performClick();
        shadowOf(drawer.getMainLooper()).idle();
        Dialog pending = ShadowDialog.getLatestDialog();
        assertEquals(drawer.getString(R.string.title_pending_payment),
                ((TextView) pending.findViewById(android.R.id.message)).getText().toString());
        assertEquals(1, store.consumed.size());

        // Drives the client's listener directly, as Play would on a drop and a reconnect; the buy
        // buttons follow that state.
        store.connection.onBillingServiceDisconnected();
        assertFalse(buy(0).isEnabled());
        store.connection.onBillingSetupFinished(BillingResult.newBuilder().setResponseCode(0).build());
        assertTrue(buy(0).isEnabled());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection, so the third click shows the
        // no-connection dialog and launched stays at 2.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        store.answer("com.lorvato.credits.25", 0);
        buy(2).performClick();
        shadowOf(drawer.getMainLooper()).idle();
        assertEquals(drawer.getString(R.string.dialog_no_connection_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(2, store.launched);
    }
}
