/*
 * Drives a signed-in DrawerActivity under Robolectric with notification actions, view links and
 * DeeplinkingBridge calls. For each one it checks which activity is started or which URL is passed
 * to React Native. Setup signs in, resets BranchApi, launches the drawer and then clears the
 * started-activity queue, so that queue holds only what a test causes. deliver is the shared path,
 * and URLs sent to React Native are gathered by a listener registered around each test.
 */
package com.lorvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.lorvato.bridges.DeeplinkingBridge;


import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Notification actions and links that reach DrawerActivity, and the deep-link bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * Holds the url field of each "url" event in the order it was emitted; JUnit makes a new test
     * object per test method, so each test starts with an empty list.
     */
    private final List<String> urlsToReact = new ArrayList<>();
    /**
     * Events with other names are ignored; a url event's payload is cast to ReadableMap and its
     * "url" string appended.
     */
    private final DeviceEventManagerModule.RCTDeviceEventEmitter listener = (name, data) -> {
        if ("url".equals(name)) {
            urlsToReact.add(((ReadableMap) data).getString("url"));
        }
    };
    private ActivityController<DrawerActivity> drawer;

    @BeforeClass
    public static void startServer() {
        TestSupport.startServer();
    }

    @Before
    public void signInAndLaunch() {
        TestSupport.bindMediaService(app);
        TestSupport.signIn(app, TestSupport.DEMO_EMAIL, TestSupport.DEMO_PASSWORD);
        BranchApi.startAfresh(app);
        drawer = Robolectric.buildActivity(DrawerActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // Drops whatever the launch itself started, so a test's first getNextStartedActivity
        // returns only an activity that test triggered.
        shadowOf(app).clearNextStartedActivities();
        DeviceEventManagerModule.addListener(listener);
    }

    /**
     * addListener is a static call, so without this a listener from an earlier test object would
     * stay registered during later tests.
     */
    @After
    public void stopListening() {
        DeviceEventManagerModule.removeListener(listener);
    }

    /**
     * Hands the intent to the running drawer and lets three seconds of virtual time pass for
     * posted work. It then pops the next started activity, or null if none was started, which
     * several tests assert.
     */
    private Intent deliver(Intent intent) {
        drawer.newIntent(intent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return shadowOf(app).getNextStartedActivity();
    }

    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void notificationActionsOpenTheirScreens() {
        deliver(new Intent("com.lorvato.action.download_notification"));
        // The intent returned for the download action is not checked; its effect is the fragment
        // placed in content_fragment.
        Fragment shown = drawer.get().getSupportFragmentManager().findFragmentById(R.id.content_fragment);
        assertTrue(shown instanceof ReactNativeViewerFragment);
        assertEquals("audiolibrary", shown.getArguments().getString("EXTRA_REACT_MODULE_NAME"));

        assertEquals(Uri.parse("sermonapp://read/devo/meditate"),
                deliver(new Intent("com.sermonapp.action.devo_notification")).getData());

        Intent video = deliver(new Intent("ACTION_LEAVE_PIP"));
        assertEquals(VideoViewActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("ACTION_LEAVE_PIP", video.getAction());
    }

    @Test
    public void browserOnlyLinkFallsBackToTheBrowserWithoutChrome() {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        // Registers a browser activity whose filter takes VIEW intents with the https scheme in
        // the default category; with checkActivities on, startActivity throws for any intent no
        // registered activity resolves.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        shadowOf(app).checkActivities(true);

        Intent opened = deliver(link("https://www.sermonapp.example/donate"));

        assertEquals(Uri.parse("https://www.sermonapp.example/donate"), opened.getData());
        // No package and no component mean the link was opened as a plain implicit VIEW intent,
        // left for the registered browser to resolve.
        assertNull(opened.getPackage());
        assertNull(opened.getComponent());
    }

    @Test
    public void linksGoToTheirTargets() {
        // The redirect target travels URL-encoded in the url query parameter; the decoded target
        // is what gets opened.
        assertEquals(Uri.parse("https://example.org/page"),
                deliver(link("https://www.sermonapp.example/redirect?url=https%3A%2F%2Fexample.org%2Fpage")).getData());

        // The gift-code link starts nothing; the list below shows it reaching React Native
        // rewritten as an app-scheme confirm link with the same code.
        assertNull(deliver(link("https://www.sermonapp.example/account/giftcode/GIFT42")));
        deliver(link("sermonapp://library/sermon/7"));
        // An empty target is no redirect: the link goes to React Native, as one without "url" does
        shadowOf(app).checkActivities(true);
        assertNull(deliver(link("https://sampleapp.app.example/redirect?url=")));
        // Only links handed to React Native appear, in delivery order; the redirect with a real
        // target is absent because it opened an activity.
        assertEquals(List.of("sermonapp://account/giftcode/confirm/GIFT42", "sermonapp://library/sermon/7",
                "https://sampleapp.app.example/redirect?url="), urlsToReact);
    }

    @Test
    public void deeplinkingBridge() throws Exception {
        DeeplinkingBridge bridge = drawer.get().getReactInstanceManager().getCurrentReactContext()
                .getNativeModule(DeeplinkingBridge.class);
        PromiseImpl params = new PromiseImpl();
        bridge.getBranchObjectForCurrentSession(params);
        assertTrue(params.getValue() instanceof ReadableMap);

        // processDeepLink restarts DrawerActivity with the path in the branch extra rather than
        // emitting a url event.
        bridge.processDeepLink("library/sermon/7");
        Intent again = shadowOf(app).getNextStartedActivity();
        assertEquals(DrawerActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("library/sermon/7", again.getStringExtra("branch"));
        // A Branch intent re-initialises the session instead of being handled as a link
        assertNull(deliver(again));
        assertTrue(urlsToReact.isEmpty());

        bridge.processInternalDeepLink("sermonapp://account/credits");
        assertEquals(Uri.parse("sermonapp://account/credits"), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void branchLinkOpensItsAndroidDeepLinkPath() {
        BranchApi.install();
        try {
            drawer.get().getReactInstanceManager().getCurrentReactContext().getNativeModule(DeeplinkingBridge.class)
                    .processDeepLink(BranchApi.LINK);
            // The drawer restart recorded by processDeepLink is fed back as a new intent; the
            // link's deep-link path then arrives through an asynchronous callback.
            drawer.newIntent(shadowOf(app).getNextStartedActivity());
            // The one-element array lets the polling lambda keep the intent it popped, since a
            // lambda can only capture effectively final locals.
            Intent[] opened = new Intent[1];
            TestSupport.waitFor("Branch's callback", () -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null);

            assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
            assertEquals(Uri.parse("sermonapp://library/sermon/7"), opened[0].getData());
        } finally {
            BranchApi.uninstall(app);
        }
    }
}
