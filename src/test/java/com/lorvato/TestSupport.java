package com.lorvato;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.ReactRootView;
import com.lorvato.helpers.AuthUtils;
import com.lorvato.helpers.BillingManager;
import com.lorvato.helpers.MyResultReceiver;
import com.lorvato.server.ApiServer;
import com.lorvato.services.APIService;
import com.lorvato.services.MediaService;
import com.squareup.picasso.PicassoProvider;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;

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

    /**
     * Creates the manifest's content providers, as the system does when the app's process starts
     * and Robolectric does not: Picasso takes its context from its provider.
     */
    public static void startProviders() {
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** Lets activities bind MediaService, as the system would: a created service hands its binder. */
    public static MediaService bindMediaService(Application app) {
        MediaService service = Robolectric.buildService(MediaService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class),
                service.onBind(null));
        return service;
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

    /** Runs the main looper until the condition holds (answers of the network arrive from other threads), at most 10 s. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * A new remote-config holder, as a new process has: BillingManager outlives a test in
     * Robolectric's class loader, with the fetch of a test whose APIService request never ran
     * still counted as under way.
     */
    public static void resetRemoteConfig() {
        try {
            Field instance = BillingManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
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
