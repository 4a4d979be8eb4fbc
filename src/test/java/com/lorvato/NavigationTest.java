/*
 * Drives a signed-in DrawerActivity through its navigator, React Native bridges and new intents.
 * After each step it checks which fragment TestSupport.shown reports, what the action bar shows
 * and how back and Up unwind the fragment back stack. React Native screens are read through the
 * ReactRootView inside the viewer fragment, whose module name and appProperties name the screen
 * and carry its props. @Before launches a fresh activity for each test.
 */
package com.lorvato;

import static com.lorvato.TestSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.NativeModule;
import com.google.android.material.tabs.TabLayout;
import com.lorvato.bridges.InAppPurchaseBridge;
import com.lorvato.bridges.UserLibraryBridge;
import com.lorvato.fragments.PurchaseFragment;
import com.lorvato.fragments.ReadWebFragment;
import com.lorvato.fragments.SettingsFragment;
import com.lorvato.fragments.WebViewFragment;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** NavigationHelper's screens in DrawerActivity, the back stack, the toolbar and the React Native viewer. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * The controller is kept for sending new intents to the running activity; both fields are
     * replaced before every test.
     */
    private ActivityController<DrawerActivity> controller;
    private DrawerActivity activity;

    @BeforeClass
    public static void startServer() {
        TestSupport.startServer();
    }

    @Before
    public void launch() {
        controller = TestSupport.launchSignedIn(ApplicationProvider.getApplicationContext());
        activity = controller.get();
    }

    private <T extends NativeModule> T module(Class<T> type) {
        // Looks the bridge up in the activity's current React context, which the launch must
        // already have created.
        return activity.getReactInstanceManager().getCurrentReactContext().getNativeModule(type);
    }

    private static ReactRootView rootOf(Fragment fragment) {
        // Asserting the type first makes a wrong screen fail with an assertion rather than a
        // ClassCastException; the root view is the first child of react_view_container.
        assertTrue(fragment instanceof ReactNativeViewerFragment);
        return (ReactRootView) ((ViewGroup) fragment.getView().findViewById(R.id.react_view_container)).getChildAt(0);
    }

    @Test
    public void nativeScreensOpenOnTheBackStackAndUpGoesBack() {
        activity.getNavigator().navigateTo("settings", null);
        assertTrue(shown(activity) instanceof SettingsFragment);
        ActionBar bar = activity.getSupportActionBar();
        // DISPLAY_HOME_AS_UP is one bit of the display options, so it is masked rather than
        // compared.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(activity.getString(R.string.title_activity_settings), bar.getTitle());

        activity.getNavigator().navigateTo("read", null);
        assertTrue(shown(activity) instanceof ReadWebFragment);
        Bundle page = new Bundle();
        page.putString("url", "https://wv.sampleapp.example/page");
        page.putString("title", "Page");
        activity.getNavigator().navigateTo("webview", page);
        // Exact class, not instanceof, so a subclass of WebViewFragment would not pass.
        assertEquals(WebViewFragment.class, shown(activity).getClass());
        assertEquals("Page", activity.getTitle());
        // The purchase screen is opened through the bridge and still adds a back-stack entry.
        module(InAppPurchaseBridge.class).launchCreditsPurchaseFlow();
        assertTrue(shown(activity) instanceof PurchaseFragment);
        activity.getNavigator().navigateTo("read", null);
        assertTrue(shown(activity) instanceof ReadWebFragment);
        // Five entries: settings, read, webview, purchase and read again.
        assertEquals(5, activity.getSupportFragmentManager().getBackStackEntryCount());

        // Back passes over the purchase screen
        activity.onBackPressed();
        assertEquals(WebViewFragment.class, shown(activity).getClass());
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof ReadWebFragment);
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof SettingsFragment);
        // The toolbar's Up button
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Up is found as the toolbar's ImageButton child rather than by id; after the click no
        // screen of these remains shown.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertNull(shown(activity));
    }

    @Test
    public void reactNativeScreensShowTheirModuleWithThemeAndArguments() {
        // The same screen twice in a row: the second takes the shared root view from the first
        String[][] routes = {{"com.lorvato.action.download_notification", "audiolibrary"},
                {"com.lorvato.action.download_notification", "audiolibrary"},
                {"com.lorvato.action.videostream_download_notification", "videostreamlibrary"},
                {"com.sermonapp.action.feedback_screen", "feedback"}};
        // Each route arrives as a new intent to the running activity, as a tapped notification
        // would.
        for (String[] route : routes) {
            controller.newIntent(new Intent(route[0]));
            assertEquals(route[1], rootOf(shown(activity)).getJSModuleName());
        }
        // Two searches in a row: both stay on the back stack, and the shown one carries the second
        // keyword.
        module(UserLibraryBridge.class).navigateToLibrary("sermons", "hope");
        module(UserLibraryBridge.class).navigateToLibrary("sermons", "grace");
        ReactRootView root = rootOf(shown(activity));
        assertEquals("nav_search_results", root.getJSModuleName());
        // customProps is a Bundle nested in appProperties; besides keyword and tab it holds
        // colorStyles and textStyles bundles, checked only for being filled.
        Bundle props = root.getAppProperties().getBundle("customProps");
        assertEquals("grace", props.getString("keyword"));
        assertEquals("sermons", props.getString("search_tab"));
        assertNotNull(props.getBundle("colorStyles").getString("background"));
        assertTrue(props.getBundle("textStyles").getBundle("large").getFloat("fontSize") > 0);

        // Back shows each earlier module again, then the app's root, then leaves
        activity.onBackPressed();
        assertEquals("nav_search_results", rootOf(shown(activity)).getJSModuleName());
        // With four routes this shows feedback, videostreamlibrary, then audiolibrary twice, which
        // proves the repeated screen was stacked twice.
        for (int i = routes.length - 1; i >= 0; i--) {
            activity.onBackPressed();
            assertEquals(routes[i][1], rootOf(shown(activity)).getJSModuleName());
        }
        // One more back leaves no fragment shown, and the next finishes the activity.
        activity.onBackPressed();
        assertNull(shown(activity));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void introductionComesBackWholeFromTheBackStack() {
        activity.getNavigator().navigateTo("introduction", null);
        shown(activity);
        ViewPager pager = activity.findViewById(R.id.intro_view_pager);
        ProgressBar progress = activity.findViewById(R.id.page_progress_bar);
        // Five pages, each with a dot tab; progress counts pages from 1, so page index 3 shows 4
        // of 5.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(5, ((TabLayout) activity.findViewById(R.id.tabDots)).getTabCount());
        assertEquals(1, progress.getProgress());
        assertEquals(5, progress.getMax());
        pager.setCurrentItem(3);
        assertEquals(4, progress.getProgress());

        activity.getNavigator().navigateTo("settings", null);
        shown(activity);
        // Going to settings and back must rebuild the intro whole: all five pages, the dots and
        // the image, not an empty pager.
        activity.onBackPressed();
        shown(activity);
        assertEquals(5, ((ViewPager) activity.findViewById(R.id.intro_view_pager)).getAdapter().getCount());
        assertEquals(5, ((TabLayout) activity.findViewById(R.id.tabDots)).getTabCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.intro_image_view).getVisibility());
    }
}
