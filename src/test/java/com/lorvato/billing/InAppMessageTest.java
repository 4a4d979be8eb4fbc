/*
 * Checks that a new user's remote config makes DrawerActivity show an in-app message dialog whose
 * button opens its link, after which the store starts with the configured SKUs. It also checks
 * that the message returns each fresh day until the server records it as acknowledged.
 * PlayStoreDouble is installed for every test so the started store can be inspected through its
 * clients.
 */
package com.lorvato.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Button;

import androidx.test.core.app.ApplicationProvider;

import com.lorvato.DrawerActivity;
import com.lorvato.TestSupport;
import com.lorvato.helpers.BillingManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** DrawerActivity's in-app message from the remote config, and the store it starts after it. */
@RunWith(RobolectricTestRunner.class)
public class InAppMessageTest {
    private final Application app = ApplicationProvider.getApplicationContext();

    @BeforeClass
    public static void startServer() {
        TestSupport.startServer();
    }

    @Before
    public void setUp() {
        TestSupport.bindMediaService(app);
        TestSupport.resetSingletons();
        PlayStoreDouble.install();
    }

    @After
    public void tearDown() {
        PlayStoreDouble.uninstall();
    }

    private static DialogFragment message(DrawerActivity drawer) {
        // Found by tag in the framework FragmentManager; null when no message is showing.
        return (DialogFragment) drawer.getFragmentManager().findFragmentByTag("InAppMessageDialog");
    }

    private static void freshDay(DrawerActivity drawer) {
        DialogFragment shown;
        // Removes every message dialog, not just one, so a later check sees only what the fresh
        // day adds. It then sets daily_fresh and runs the main looper so the activity's response
        // happens before the caller looks.
        while ((shown = message(drawer)) != null) {
            drawer.getFragmentManager().beginTransaction().remove(shown).commitNow();
        }
        PreferenceManager.getDefaultSharedPreferences(drawer).edit().putBoolean("daily_fresh", true).commit();
        shadowOf(drawer.getMainLooper()).idle();
    }

    @Test
    public void theMessageShowsUntilAcknowledgedAndTheStoreStarts() {
        TestSupport.signUp(app);
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        // Runs the config fetch that the activity started, which brings the message.
        TestSupport.runApiRequests(app);

        AlertDialog dialog = (AlertDialog) message(drawer).getDialog();
        Button cta = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("See what's new", cta.getText().toString());
        cta.performClick();
        // Lets the click's work run before reading the started activity.
        shadowOf(drawer.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://wv.sampleapp.example/whats-new", opened.getDataString());
        // then the store starts with the configured products
        assertEquals(List.of("com.lorvato.credits.1", "com.lorvato.credits.10", "com.lorvato.credits.25"),
                PlayStoreDouble.clients.get(0).queriedSkus);

        // a fresh day shows the message held again
        freshDay(drawer);
        // The message has not been acknowledged yet, so it shows again.
        assertNotNull(message(drawer));

        // acknowledged with its slug: the user's next config has none, and a fresh day shows nothing
        TestSupport.waitFor("the acknowledged message", () -> {
            // Each poll fetches the config again and runs its request. This repeats until the
            // acknowledgement has reached the server and the config no longer carries
            // in_app_message, or until waitFor's 15 s limit fails the test.
            BillingManager.getInstance().fetch(drawer);
            TestSupport.runApiRequests(app);
            return BillingManager.getInstance().getValue("in_app_message") == null;
        });
        freshDay(drawer);
        assertNull(message(drawer));
    }
}
