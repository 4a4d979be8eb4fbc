/*
 * Tests the read screen and the web view screen of a signed-in drawer activity. The WebView's
 * client callbacks, chrome client and JavaScript interface are called directly, because no page
 * ever loads. Before each test the drawer is launched signed in, the app navigates to "read", and
 * the screen's WebView is kept. Each test then fires load errors, connectivity broadcasts, a pull
 * to refresh, link taps, new-window requests or bridge calls. It checks the URLs loaded, the views
 * shown, the dialogs raised and the activities started.
 */
package com.lorvato.fragments;

import static com.lorvato.TestSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.core.app.ApplicationProvider;

import com.lorvato.DrawerActivity;
import com.lorvato.R;
import com.lorvato.TestSupport;
import com.lorvato.ui.JsInterface;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;

/** The read and web view screens; Robolectric loads no page, so the test acts as the page and WebView would. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    /**
     * The read screen must load this URL first. The error test adds a query to it so it can check
     * that the failed URL itself is what gets reloaded, and not this base URL.
     */
    private static final String READ = "https://wv.sampleapp.example/read";
    private final Application app = ApplicationProvider.getApplicationContext();
    private DrawerActivity activity;
    /**
     * This is the read screen's WebView, found by id during setup. The JavaScript interface test
     * looks the id up again, because the testimony screen brings its own WebView.
     */
    private WebView webView;

    /**
     * Starts the shared server once for the class, before any signed-in launch needs it.
     */
    @BeforeClass
    public static void startServer() {
        TestSupport.startServer();
    }

    @Before
    public void openRead() {
        activity = TestSupport.launchSignedIn(app).get();
        activity.getNavigator().navigateTo("read", null);
        // Fails at once if navigation did not put a ReadWebFragment on screen, so the id lookup on
        // the next line finds that screen's WebView.
        assertTrue(shown(activity) instanceof ReadWebFragment);
        webView = activity.findViewById(R.id.today_web_view);
    }

    @Test
    public void readPageLoadsShowsTheEmptyViewOnErrorAndReloads() throws Exception {
        assertEquals(READ, shadowOf(webView).getLastLoadedUrl());
        assertEquals("Read", activity.getTitle());
        // Checks the WebView settings the screen applies: JavaScript, DOM storage and multiple
        // windows must all be on.
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(webView.getSettings().supportMultipleWindows());

        View empty = activity.findViewById(R.id.empty_view);
        // Reports a host-lookup error for a URL other than READ. The screen must hide the WebView,
        // show the empty view in its place and remember the failing URL.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP,
                "offline", READ + "?day=2");
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        // A connectivity broadcast plays the network coming back. Idling the main looper delivers
        // it, and after that the failed URL (READ + "?day=2") must be the one loaded again, with
        // the WebView visible and the empty view hidden.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(READ + "?day=2", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertTrue(empty.getVisibility() != View.VISIBLE);

        // Pull to refresh
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipeRefreshLayout);
        // The refresh listener is held in a private field, so it is read by reflection and called
        // the way a finished pull gesture would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // Exactly one reload, with the spinner already off, shows that the refresh handler reloads
        // the page and clears the refreshing state itself.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void linksAndNewWindowsAreHandedOnAsWritten() {
        while (shadowOf(app).getNextStartedActivity() != null) ;
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A link with the app's own scheme is consumed and handed to the system as an ACTION_VIEW
        // intent with the same URI. The local Intent named app hides the field of that name, which
        // is why the field is reached through this.app.
        assertTrue(client.shouldOverrideUrlLoading(webView, "sampleapp://read/devo"));
        Intent app = shadowOf(this.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        assertEquals("sampleapp://read/devo", app.getDataString());

        // A link on the app host is consumed and reopens DrawerActivity. The URL goes in the
        // "branch" extra and the flag branch_force_new_session is set.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://sampleapp.app.example/gift"));
        Intent branch = shadowOf(this.app).getNextStartedActivity();
        assertEquals(DrawerActivity.class.getName(), branch.getComponent().getClassName());
        assertEquals("https://sampleapp.app.example/gift", branch.getStringExtra("branch"));
        assertTrue(branch.getBooleanExtra("branch_force_new_session", false));

        // A mailto link is consumed, and a link on the WebView's own host returns false so the
        // WebView loads it in place. The null on the next check shows that neither link started an
        // activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:pastor@example.org"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://wv.sampleapp.example/read/2"));
        assertNull(shadowOf(this.app).getNextStartedActivity());

        // A link to another site asks first, then opens in the browser, not here
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/page"));
        assertNull(shadowOf(this.app).getNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://example.org/page", shadowOf(this.app).getNextStartedActivity().getDataString());

        // A script's new window names no link: nothing is offered
        int dialogs = ShadowDialog.getShownDialogs().size();
        // With an UNKNOWN_TYPE hit test and no extra there is no link to offer. onCreateWindow
        // returns false and the number of shown dialogs stays the same.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        assertFalse(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, null));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // A link opening a new window asks first
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE,
                "https://example.org/sermon"));
        // An anchor hit together with a user gesture (the third argument, true) raises the
        // confirmation dialog. No activity starts until its positive button is pressed.
        assertFalse(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, null));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNull(shadowOf(this.app).getNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(this.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/sermon", browser.getDataString());

        // nor when a script opens it later, with the earlier tap's link still in the hit test
        dialogs = ShadowDialog.getShownDialogs().size();
        // With isUserGesture false, no dialog appears even though the earlier anchor is still in
        // the hit test. The gesture flag gates the prompt as well as the hit test.
        assertFalse(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, false, null));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void theJsInterfaceOpensATestimonyScreen() throws Exception {
        // This is the object registered on the WebView under the name "jsInterface", which page
        // scripts call.
        JsInterface js = (JsInterface) shadowOf(webView).getJavascriptInterface("jsInterface");
        // The page calls it on WebView's JavaBridge thread
        Thread bridge = new Thread(() -> {
            js.logScreenView("Read");
            js.openTestimony("https://wv.sampleapp.example/testimonies/7", "Testimony", "testimonies");
        });
        bridge.start();
        // Joining waits until both bridge calls have returned, and only then does the test check
        // the screen.
        bridge.join();

        // Compares the exact class, so a ReadWebFragment still on screen would fail here.
        assertEquals(WebViewFragment.class, shown(activity).getClass());
        WebView testimony = activity.findViewById(R.id.today_web_view);
        assertEquals("https://wv.sampleapp.example/testimonies/7", shadowOf(testimony).getLastLoadedUrl());
        assertEquals("Testimony", activity.getTitle());
        // Back removes the testimony screen. The read screen's WebView, found again by id, must
        // once more have READ as its last loaded URL.
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof ReadWebFragment);
        assertEquals(READ, shadowOf((WebView) activity.findViewById(R.id.today_web_view)).getLastLoadedUrl());
    }
}
