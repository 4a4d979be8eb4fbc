/*
 * Tests the credit-transaction history both as the "creditshistory" fragment and as the React
 * Native view that CreditHistoryReportManager creates, for the demo account on the test server.
 * Both must render the same rows, compared as the text built by rows(). Further tests cover the
 * list's empty view following inserts and removals, the spinner on a failed request, and the end
 * of per-frame layout once the screen is left.
 */
package com.lorvato.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.lorvato.DrawerActivity;
import com.lorvato.R;
import com.lorvato.TestSupport;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

/** The credit history: the "creditshistory" screen and the React Native view "CreditHistoryReport". */
@RunWith(RobolectricTestRunner.class)
public class CreditHistoryTest {
    /**
     * Expected output of rows(): a header row is just its date, an item row its title and
     * description joined by " | ", each ended by a newline. Dates run newest first; the double
     * space before each credit count is part of the expected title text.
     */
    private static final String DEMO_HISTORY = "2024-02-02\n"
            + "The Lord Is My Shepherd -  1 credit | Credits redeemed\n"
            + "2024-01-20\n"
            + "Grace in Hard Times -  3 credits | Credits redeemed\n"
            + "2024-01-05\n"
            + "10 credits | Credits purchased\n";

    private final Application app = ApplicationProvider.getApplicationContext();
    private DrawerActivity drawer;

    @BeforeClass
    public static void startServer() {
        TestSupport.startServer();
    }

    @Before
    public void setUp() {
        // frames only as the clock moves (idleFor): the fragment lays its container out again on
        // every frame, so that idle() would never end
        ShadowChoreographer.setPaused(true);
        // Signed in to the demo account before the drawer starts, so the screen's request has an
        // account to use.
        TestSupport.bindMediaService(app);
        TestSupport.signIn(app, TestSupport.DEMO_EMAIL, TestSupport.DEMO_PASSWORD);
        drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
    }

    /** The rows shown: a header's date, or an item's title | description. */
    private String rows(View root) {
        // Advances the paused clock 100 ms so frames run and the RecyclerView attaches its rows;
        // only attached children are read, so rows scrolled off screen would not appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = root.findViewById(R.id.point_transactions_recycler_view);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView date = row.findViewById(R.id.date);
            // A row with a date view counts as a header; any other row must have both title and
            // description views, or the cast or getText throws.
            rows.append(date != null ? date.getText()
                    : ((TextView) row.findViewById(R.id.title)).getText() + " | " + ((TextView) row.findViewById(R.id.description)).getText())
                    .append('\n');
        }
        return rows.toString();
    }

    private static int spinner(View root) {
        // Returns the raw visibility constant, such as View.VISIBLE or View.GONE.
        return root.findViewById(R.id.loading_progress_bar).getVisibility();
    }

    @Test
    public void theScreenAndTheReactNativeViewListTheTransactionsNewestFirst() {
        drawer.getNavigator().navigateTo("creditshistory", null);
        // Lets the navigation's fragment transaction and first frames run before the fragment's
        // view is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View screen = drawer.getSupportFragmentManager().findFragmentByTag("creditshistory").getView();
        // The spinner stays up until the pending API requests are run below.
        assertEquals(View.VISIBLE, spinner(screen));
        TestSupport.runApiRequests(app);
        assertEquals(View.GONE, spinner(screen));
        assertEquals(DEMO_HISTORY, rows(screen));

        // A themed context over the live React context, with the drawer as its activity, stands in
        // for the one React Native hands a view manager.
        ThemedReactContext context = new ThemedReactContext(
                (ReactApplicationContext) drawer.getReactInstanceManager().getCurrentReactContext(), drawer);
        CreditHistoryReportManager manager = new CreditHistoryReportManager();
        // The report is then attached to the drawer's content so that it is in a window and can
        // lay out its rows.
        View report = manager.createViewInstance(context);
        ((FrameLayout) drawer.findViewById(R.id.content_fragment)).addView(report,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The report issues a request of its own, so requests are run again.
        TestSupport.runApiRequests(app);
        assertEquals(DEMO_HISTORY, rows(report));

        // Mounted again while the first mount still holds it: the view moves to the new mount.
        FrameLayout again = new FrameLayout(drawer);
        // A second createViewInstance while the first view is attached must return that same
        // instance, now re-parented into again, so the manager hands out one shared view rather
        // than a new one.
        again.addView(manager.createViewInstance(context));
        assertSame(again, report.getParent());
    }

    @Test
    public void theListsEmptyViewFollowsItemsInsertedAndRemoved() {
        RecyclerListView list = new RecyclerListView(app);
        View empty = new View(app);
        list.setEmptyView(empty);
        // A one-element array, so the anonymous adapter can read a count the test changes.
        int[] count = {0};
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(app)) {};
            }

            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            public int getItemCount() {
                return count[0];
            }
        };
        list.setAdapter(adapter);
        // An adapter with no items at attach time shows the empty view.
        assertEquals(View.VISIBLE, empty.getVisibility());
        count[0] = 2;
        // Only range notifications are sent, never notifyDataSetChanged, so the list must watch
        // inserts and removals for its empty view to follow.
        adapter.notifyItemRangeInserted(0, 2);
        assertEquals(View.GONE, empty.getVisibility());
        count[0] = 0;
        adapter.notifyItemRangeRemoved(0, 2);
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void leavingTheScreenEndsItsLayoutOnEveryFrame() {
        drawer.getNavigator().navigateTo("creditshistory", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View screen = drawer.getSupportFragmentManager().findFragmentByTag("creditshistory").getView();
        // Pops the screen immediately; the test keeps its now detached view.
        drawer.getSupportFragmentManager().popBackStackImmediate();

        int[] layouts = {0};
        // Counts global layouts of the detached view over 100 ms of frames; any count above zero
        // means the per-frame layout outlived the screen.
        screen.getViewTreeObserver().addOnGlobalLayoutListener(() -> layouts[0]++);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, layouts[0]);
    }

    @Test
    public void aFailedRequestStopsTheSpinner() {
        AccountManager accounts = AccountManager.get(app);
        // Replaces the first app account's stored auth token, so the history request fails; signIn
        // must have created that account.
        accounts.setAuthToken(accounts.getAccountsByType(app.getString(R.string.app_account_type))[0], "authToken", "revoked");

        drawer.getNavigator().navigateTo("creditshistory", null);
        TestSupport.runApiRequests(app);

        View screen = drawer.getSupportFragmentManager().findFragmentByTag("creditshistory").getView();
        assertEquals(View.GONE, spinner(screen));
        // On failure no rows are attached, so rows() returns the empty string.
        assertEquals("", rows(screen));
    }
}
