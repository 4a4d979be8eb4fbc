/*
 * Robolectric tests of the first screen a launcher start of DrawerActivity shows. Without an
 * account, the activity finishes and starts LoginRegisterActivity, which holds a LoginWebFragment.
 * Signed in, the React root view in the content container runs the "App" module. With a sermon
 * already in Realm, it runs "DatabaseMigration" instead. Each test binds MediaService first, and
 * the Realm library is emptied after each test, so a stored sermon never carries into the next
 * one.
 */
package com.lorvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.FrameLayout;

import androidx.test.core.app.ApplicationProvider;

import com.facebook.react.ReactRootView;
import com.lorvato.models.Sermon;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Application app = ApplicationProvider.getApplicationContext();

    @BeforeClass
    public static void startServer() {
        TestSupport.startServer();
    }

    @Before
    public void bindMediaService() {
        TestSupport.bindMediaService(app);
    }

    @After
    public void emptyTheLibrary() {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(Realm::deleteAll);
        realm.close();
    }

    private static ActivityController<DrawerActivity> launch() {
        // CATEGORY_LAUNCHER makes this intent the one a home-screen start sends.
        return Robolectric.buildActivity(DrawerActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    private static String rootModule(DrawerActivity activity) {
        FrameLayout container = activity.findViewById(R.id.content_fragment);
        // The React root must be the container's first child. If a native fragment's view is
        // there, this cast fails.
        return ((ReactRootView) container.getChildAt(0)).getJSModuleName();
    }

    @Test
    public void withoutAnAccountTheLoginScreenOpens() {
        ActivityController<DrawerActivity> drawer = launch();

        // isFinishing shows the activity closed itself during setup, because no account exists.
        assertTrue(drawer.get().isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginRegisterActivity.class.getName(), next.getComponent().getClassName());
        LoginRegisterActivity login = Robolectric.buildActivity(LoginRegisterActivity.class, next).setup().get();
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.login_register_root_view)
                instanceof LoginWebFragment);
    }

    @Test
    public void signedInTheReactNativeAppShows() {
        TestSupport.signIn(app, TestSupport.DEMO_EMAIL, TestSupport.DEMO_PASSWORD);

        assertEquals("App", rootModule(launch().get()));
    }

    @Test
    public void anOldLibraryShowsTheMigrationFirst() {
        TestSupport.signIn(app, TestSupport.DEMO_EMAIL, TestSupport.DEMO_PASSWORD);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // One empty Sermon is enough: any stored sermon makes the start show the migration.
        realm.copyToRealm(new Sermon());
        realm.commitTransaction();
        realm.close();

        assertEquals("DatabaseMigration", rootModule(launch().get()));
    }
}
