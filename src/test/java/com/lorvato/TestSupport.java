package com.lorvato;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.android.exoplayer2.Player;
import com.lorvato.bridges.PlayerBridge;
import com.lorvato.helpers.AppLogger;
import com.lorvato.helpers.AuthUtils;
import com.lorvato.helpers.BillingManager;
import com.lorvato.helpers.MyResultReceiver;
import com.lorvato.server.ApiServer;
import com.lorvato.services.APIService;
import com.lorvato.services.MediaService;
import com.squareup.picasso.PicassoProvider;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the tests and the start command share: the API server stand-in, signing in as the login
 * screen does, and a text picture of a screen.
 */
public final class TestSupport {
    public static final String DEMO_EMAIL = "demo@sermonapp.example";
    public static final String DEMO_PASSWORD = "demo-password";

    private TestSupport() {
    }

    public static void startServer() {
        try {
            ApiServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static MediaService boundService;

    /**
     * Lets activities bind MediaService, as the system would: a created service hands its binder.
     * Also starts Picasso's provider, which the system starts with the app and Robolectric does not.
     */
    public static MediaService bindMediaService(Application app) {
        // The last test's service ends with its app, as the system ends it; else its ticks reach this test.
        if (boundService != null && boundService.getApplication() != app) {
            try {
                boundService.onDestroy();
            } catch (IllegalArgumentException receiverAlreadyGone) {
                // Robolectric dropped the old app's receivers before onDestroy's last step unregisters one.
            }
        }
        Robolectric.setupContentProvider(PicassoProvider.class);
        MediaService service = boundService = Robolectric.buildService(MediaService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class),
                service.onBind(null));
        return service;
    }

    /** Runs the IntentServices that the app started, as the system would, then what they posted. */
    public static void runStartedServices(Application app) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue;
            }
            try {
                Class<?> service = Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(service)) {
                    Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent)
                            .create().handleIntent().destroy();
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the service the intents started for its class since, in order, as the system would. */
    public static void deliverStartedServices(Application app, Service service) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && service.getClass().getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drops the app's process-wide singletons that hold a context or fetched state, since a JVM
     * runs many tests (each with its own application) as one process.
     */
    public static void resetSingletons() {
        for (Class<?> type : new Class<?>[] {BillingManager.class, AppLogger.class}) {
            try {
                Field instance = type.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * A controller of the service's media session, as the system's media controls (notification,
     * lock screen) hold one. Robolectric's framework controller reaches no session, so this takes
     * the session's own token, which carries its binder.
     */
    public static MediaControllerCompat sessionOf(MediaService service) {
        return new MediaControllerCompat(service, ReflectionHelpers.<MediaSessionCompat>getField(service, "mediaSession")
                .getSessionToken());
    }

    /** What the JS app hands PlayerBridge.loadURL for a stream without a licence. */
    public static WritableNativeMap stream(boolean audioOnly, String url) {
        WritableNativeMap data = new WritableNativeMap();
        data.putBoolean("audio_only", audioOnly);
        data.putString("endpoint_url", url);
        data.putString("license_url", null);
        data.putString("license_auth_token", null);
        return data;
    }

    /**
     * Streams sermon-N (a 2 s WAV) of the server stand-in as the JS app asks PlayerBridge to, and
     * runs it until its player is ready, or already at its end.
     */
    public static void playSermon(Application app, MediaService service, int n, String title, String artist) {
        while (shadowOf(app).getNextStartedService() != null) {
            // Bind intents, which Robolectric lists as started, and what the app left behind.
        }
        WritableNativeMap data = stream(true, "https://api2.sermonapp.example/media/sermon-" + n + ".wav");
        ((MainApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext()
                .getNativeModule(PlayerBridge.class)
                .loadURL(data, title, artist, "https://api2.sermonapp.example/media/sermon-" + n + ".png", 0);
        deliverStartedServices(app, service);
        waitFor("the player", () -> service.getPlayer().getPlaybackState() >= Player.STATE_READY);
    }

    /** Runs the main looper until the condition holds, for work that other threads finish (15 s at most). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Logs in through APIService and keeps the account, as LoginRegisterActivity does. */
    public static Bundle signIn(Context context, String email, String password) {
        return keepAccount(context, email, new Intent(context, APIService.class)
                .putExtra("API_QUERY_KEY", "API_ATTEMPT_LOG_IN")
                .putExtra("email", email)
                .putExtra("password", password));
    }

    /** Registers a new user through APIService and keeps the account: a user the server knows nothing of yet. */
    public static Bundle signUp(Context context) {
        String email = "user" + System.nanoTime() + "@sermonapp.example";
        return keepAccount(context, email, new Intent(context, APIService.class)
                .putExtra("API_QUERY_KEY", "API_REGISTER_NEW_ACCOUNT")
                .putExtra("email", email)
                .putExtra("password", "new-password")
                .putExtra("firstName", "New")
                .putExtra("lastName", "User")
                .putExtra("newsletters", new String[0]));
    }

    private static Bundle keepAccount(Context context, String email, Intent intent) {
        Bundle[] reply = new Bundle[1];
        intent.putExtra("RESULT_RECEIVER_KEY", new MyResultReceiver(new Handler(Looper.getMainLooper()),
                (code, data) -> reply[0] = code == 1 ? data : null));
        IntentServiceController<APIService> controller = Robolectric.buildIntentService(APIService.class, intent);
        controller.create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(email, reply[0].getString("email"));
        AuthUtils.saveUserData(context, reply[0]);
        return reply[0];
    }

    /** Runs the APIService requests that the app has started, in order, as the system would, and delivers their results. */
    public static void runApiRequests(Application app) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && APIService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildIntentService(APIService.class, intent).create().handleIntent().destroy();
            }
            settle();
        }
    }

    /** Runs the main looper for 50 ms of its clock, frames included (also when the test pauses them). */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Signs in as the demo user and starts the main screen. */
    public static ActivityController<DrawerActivity> launchSignedIn(Application app) {
        bindMediaService(app);
        signIn(app, DEMO_EMAIL, DEMO_PASSWORD);
        return Robolectric.buildActivity(DrawerActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    /** The screen in DrawerActivity's content container, once pending work has run. */
    public static Fragment shown(DrawerActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }

    /** One line a view, indented by depth: its class, id, and text or React Native module. */
    public static String describe(View view) {
        StringBuilder out = new StringBuilder();
        describe(view, "", out);
        return out.toString();
    }

    private static void describe(View view, String indent, StringBuilder out) {
        out.append(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID && view.getId() != 0) {
            try {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                out.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof ReactRootView) {
            out.append(" [React Native: ").append(((ReactRootView) view).getJSModuleName()).append(']');
        }
        if (view.getVisibility() != View.VISIBLE) {
            out.append(" (hidden)");
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), indent + "  ", out);
            }
        }
    }
}
