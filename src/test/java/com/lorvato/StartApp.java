package com.lorvato;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: boots the app in Robolectric against the API server stand-in,
 * launches the launcher activity and prints what the screen shows, first with no account (the
 * login screen), then signed in as the server's demo user (the React Native app).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Application app = ApplicationProvider.getApplicationContext();
        TestSupport.startServer();
        TestSupport.bindMediaService(app);

        show("Launcher, no account", launch());
        Intent next = shadowOf(app).getNextStartedActivity();
        show("Then", Robolectric.buildActivity(LoginRegisterActivity.class, next).setup().get());

        TestSupport.signIn(app, TestSupport.DEMO_EMAIL, TestSupport.DEMO_PASSWORD);
        show("Launcher, signed in as " + TestSupport.DEMO_EMAIL, launch());
    }

    private static Activity launch() {
        return Robolectric.buildActivity(DrawerActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    private static void show(String title, Activity activity) {
        System.out.println("=== " + title + ": " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finished, it started another screen)" : ""));
        if (!activity.isFinishing()) {
            System.out.print(TestSupport.describe(activity.getWindow().getDecorView()));
        }
    }
}
