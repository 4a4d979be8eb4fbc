/*
 * Hosts the React Native app inside one activity and connects it to native services. On create it
 * sends the user to the login screen when no login or account is found; otherwise it mounts a
 * React root view, hands the stored account to crash reporting, routes the launching intent and
 * builds the Cast listeners. Lifecycle callbacks attach and detach work in matching pairs:
 * onStart/onStop for the Branch session and the MediaService binding, and onResume/onPause for the
 * Cast listeners, the preference listener, the connectivity receiver and the React host. Intents
 * are dispatched first by action to native screens or operations, then by data URI to a browser, a
 * redirect target or React. Remote configuration read through BillingManager drives an in-app
 * message dialog and the product list given to BillingService, while MediaService callbacks hand
 * playback to a CastPlayer.
 */
package com.lorvato;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.bugsnag.android.Bugsnag;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultTransform;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorvato.billing.BillingService;
import com.lorvato.bridges.AppearanceBridge;
import com.lorvato.bridges.ChromecastBridge;
import com.lorvato.bridges.DevoBridge;
import com.lorvato.bridges.PlayerBridge;
import com.lorvato.bridges.UserLibraryBridge;
import com.lorvato.fragments.InAppMessageDialog;
import com.lorvato.fragments.PurchaseFragment;
import com.lorvato.helpers.ActivityHost;
import com.lorvato.helpers.AnalyticsHelper;
import com.lorvato.helpers.AppLogger;
import com.lorvato.helpers.AppUtils;
import com.lorvato.helpers.AuthUtils;
import com.lorvato.helpers.BillingManager;
import com.lorvato.helpers.NetworkInterceptor;
import com.lorvato.services.AccountHelper;
import com.lorvato.services.CastPlayer;
import com.lorvato.services.DataSpecReader;
import com.lorvato.services.FeatureFlags;
import com.lorvato.services.MediaService;
import com.lorvato.services.NavigationHelper;
import com.lorvato.services.PushNotificationService;
import com.lorvato.services.ThemeStyles;

import io.branch.referral.Branch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Acts as the listener for preference changes, billing connection events, React back handling,
 * purchase updates and React permission requests. Fields declared further down (cast listeners,
 * media service, player, receivers) are shared between these callbacks and the lifecycle methods,
 * which attach and detach them.
 */
public class DrawerActivity extends AppCompatActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener, ActivityHost,
        BillingManager.BillingConnectionListener, DefaultHardwareBackBtnHandler, PurchasesUpdatedListener,
        PermissionAwareActivity {

    private static final String TAG = DrawerActivity.class.getSimpleName();

    // Utils
    private AccountManager accountManager;
    /**
     * First account of the app's account type, set in onCreate; when none exists, the activity
     * finishes instead of continuing setup.
     */
    private Account account;

    private FragmentManager fragmentManager;

    /**
     * Default shared preferences; the "daily_fresh" flag stored here gates both the devotional
     * refresh in onResume and the in-app message fetch in onSharedPreferenceChanged.
     */
    private SharedPreferences preferences;

    private AnalyticsHelper analyticsHelper;
    private NavigationHelper navigator;
    private CastContext castContext;

    /**
     * True between onResume and onPause; the connectivity receiver ignores broadcasts while it is
     * false.
     */
    private boolean resumed;
    /**
     * Set while an in-app message waits to be displayed; it is saved with the instance state and
     * consumed in onResume.
     */
    private boolean showInAppDialog;

    /**
     * Pending message as four strings in the order image URL, call-to-action text, call-to-action
     * URL and slug; showInAppMessage reads index 3 as the slug.
     */
    private String[] inAppData;

    /**
     * Taken lazily from the application's React Native host by ensureReactManager; it stays null
     * until a root view is requested and is cleared again in onDestroy.
     */
    private ReactInstanceManager reactInstanceManager;
    /**
     * Root views keyed by the module name passed to getReactRootView, so each module is started at
     * most once per activity instance.
     */
    private HashMap<String, ReactRootView> reactRootViews;
    private ProgressDialog progressDialog;

    private ThemeStyles themeStyles;

    /**
     * Updated by the cast state listener; true only while the reported state is CONNECTED.
     */
    private boolean castConnected;

    private FirebaseAnalytics analytics;
    private AppLogger logger;

    /**
     * Client carrying the network interceptor; used here for the in-app message acknowledgement
     * request.
     */
    private OkHttpClient httpClient;
    /**
     * -5555 marks that no value has been recorded yet; onConfigurationChanged tests for it before
     * comparing.
     */
    int lastUiMode = -5555;
    int lastOrientation = -5555;


    /**
     * Creation time in whole seconds; passIntentToReact compares against it to delay intents that
     * arrive shortly after start.
     */
    private Long startTime = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it is already in place when the activity's
        // views are inflated.
        AccountHelper.applyTheme(this, AccountHelper.getThemePreference(this));
        // Passing null instead of the saved state keeps the framework from restoring saved
        // fragments; only the two in-app message fields are restored from savedInstanceState
        // below.
        super.onCreate(null);

        startTime = System.currentTimeMillis() / 1000L;

        analytics = FirebaseAnalytics.getInstance(this);

        // Without a login the task is cleared and replaced by the login screen; returning here
        // skips the rest of setup, which is why several lifecycle methods check fields for null.
        if (!AuthUtils.isLoggedIn(this)) {
            final Intent intent = new Intent(this, LoginRegisterActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }
        // Only the night-mode bits of uiMode are kept, so later comparisons ignore other uiMode
        // changes.
        lastUiMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        lastOrientation = getResources().getConfiguration().orientation;
        logger = AppLogger.getInstance(this);

        if (savedInstanceState != null) {
            showInAppDialog = savedInstanceState.getBoolean("showInAppDialog");
            inAppData = savedInstanceState.getStringArray("inAppData");
        }

        // Built once per activity; every request sent through it passes through the
        // NetworkInterceptor.
        httpClient = new OkHttpClient.Builder().addNetworkInterceptor(new NetworkInterceptor(this)).build();

        // Starts loading remote configuration and registers this activity for BillingManager's
        // callbacks; the listener is removed again in onDestroy.
        BillingManager.getInstance().fetch(this);
        BillingManager.getInstance().addListener(this);

        fragmentManager = getSupportFragmentManager();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        analyticsHelper = new AnalyticsHelper(this);
        navigator = new NavigationHelper(fragmentManager, preferences, themeStyles);

        setContentView(R.layout.activity_drawer);

        FrameLayout container = findViewById(R.id.content_fragment);

        // A database migration module replaces the main React module when AppUtils reports that a
        // migration is needed; getReactRootView creates the React manager on first use.
        if (AppUtils.needsDatabaseMigration(this)) {
            container.addView(getReactRootView("DatabaseMigration"));
        } else {
            container.addView(getReactRootView("App"));
        }

        // Get our Authenticator reference if user is logged in
        accountManager = AccountManager.get(this);
        // Only the first account of the app's type is used; its user data fields feed crash
        // reporting and logging.
        Account[] accounts = accountManager.getAccountsByType(getString(R.string.app_account_type));
        if (accounts.length > 0) {
            account = accounts[0];

            FirebaseCrashlytics.getInstance().setUserId(accountManager.getUserData(account, "userId"));

            String userId = accountManager.getUserData(account, "userId");
            String email = accountManager.getUserData(account, "email");
            String first = accountManager.getUserData(account, "firstName");
            String last = accountManager.getUserData(account, "lastName");

            String message = String.format("User ID: %s \n First Name: %s \n Last Name: %s \n Email: %s", userId, first, last, email);
            logger.log("info", TAG, "Logged in user \n" + message);

            // Bugsnag receives the user id, the email and a display name built by joining first
            // and last name with a space.
            Bugsnag.setUser(userId, email, first + " " + last);

        } else {
            // An account-less state also sends the user to login and finishes, but unlike the
            // check above it does not clear the task.
            startActivity(new Intent(this, LoginRegisterActivity.class));
            finish();
            return;
        }

        // The styles were already built inside getReactRootView above, so this call only makes
        // sure they exist.
        ensureThemeStyles();

        // Intent handling runs before setupCast and before onResume sets castContext, so an
        // ACTION_STOP_CAST delivered at launch finds castContext null and does nothing.
        handleIntent(getIntent());
        // Only creates the listener objects; they are attached to the CastContext in onResume and
        // removed in onPause.
        setupCast();

        // The FCM token is fetched asynchronously and handed to the push service with the
        // application context; a failed fetch is only logged.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                    return;
                }

                String token = task.getResult();
                PushNotificationService.Companion.registerToken(getApplicationContext(), token);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the React host for this activity and asks the application to release its React
        // Native host, so a later ensureReactManager call has to obtain the host again.
        if (reactInstanceManager != null) {
            reactInstanceManager.onHostDestroy(this);
            reactInstanceManager = null;
            ((MainApplication) this.getApplication()).releaseReactNativeHost();
        }

        // Each cached root view is unmounted before the map is dropped, detaching it from the
        // React instance.
        if (reactRootViews != null && reactRootViews.size() > 0) {
            for (String key : reactRootViews.keySet()) {
                ReactRootView reactRootView = reactRootViews.get(key);
                reactRootView.unmountReactApplication();
            }
            reactRootViews = null;
        }

        BillingManager.getInstance().removeListener(this);

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // MediaService is stopped only when there is no player or the player is not set to play,
        // so active playback outlives the activity; any error here is printed and ignored.
        try {
            if (player == null || !player.getPlayWhenReady()) {
                Intent intent = new Intent(this, MediaService.class);
                stopService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    // Reports only night mode changes; configuration changes that come with a new orientation are ignored
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int currentUiMode = this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        int currentOrientation = this.getResources().getConfiguration().orientation;
        // Example: rotating the device while night mode also flips skips the report because the
        // orientation differs, and lastUiMode keeps its old value; the next change without
        // rotation sees the different night mode and reports it then.
        if (lastOrientation != -5555 && lastOrientation == currentOrientation) {
            if (lastUiMode == -5555 || currentUiMode != lastUiMode) {
                lastUiMode = currentUiMode;
                AppearanceBridge.appearanceChanged(this);
            }
        }
        // Recorded after every change, reported or not, so the next change compares against the
        // current orientation.
        lastOrientation = currentOrientation;
    }

    @Override
    public void onBackPressed() {
        // When React is attached it decides what back does; if its JavaScript does not handle the
        // event, React calls invokeDefaultOnBackPressed for the platform behaviour.
        if (reactInstanceManager != null) {
            reactInstanceManager.onBackPressed();
        } else {
            super.onBackPressed();
        }
        // Runs after either branch above, so a PurchaseFragment in the content container receives
        // an extra default back press.
        handlePurchaseBack();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key opens the React developer options dialog whenever a React manager exists;
        // other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU && reactInstanceManager != null) {
            reactInstanceManager.showDevOptionsDialog();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, such as the Branch setup in onStart, see this new
        // intent instead of the launching one.
        setIntent(intent);

        // A Branch intent arriving while the activity is running re-initialises the Branch session
        if (intent.getExtras() != null && intent.getExtras().get("branch") != null) {
            Branch.InitSessionBuilder branch = Branch.sessionBuilder(this);
            branch.withCallback(branchListener);
            branch.reInit();
        } else {
            handleIntent(intent);
        }
    }

    @Override
    protected void onPause() {
        // Cast listeners are removed first, mirroring onResume, which adds them again and replays
        // the current cast state.
        if (castContext != null) {
            castContext.removeCastStateListener(castStateListener);
            castContext.getSessionManager().removeSessionManagerListener(castSessionListener, CastSession.class);
        }
        super.onPause();
        // Clearing resumed makes the connectivity receiver ignore any broadcast still delivered
        // before it is unregistered below.
        resumed = false;

        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }

        // The flag prevents unregistering a receiver that was never registered, which the platform
        // rejects with an exception.
        if (receiverRegistered) {
            unregisterReceiver(connectivityReceiver);
            receiverRegistered = false;
        }

        if (reactInstanceManager != null) {
            try {
                reactInstanceManager.onHostPause(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to the listener saved by requestPermissions; that field is set only
        // there.
        this.permissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        // The application context is cast to FeatureFlags to obtain the CastContext; every use
        // below checks it for null.
        castContext = ((FeatureFlags) getApplicationContext()).getCastContext();
        if (castContext != null && castStateListener != null) {
            castContext.addCastStateListener(castStateListener);
            // Pushing the current state right after registering sets castConnected without waiting
            // for the next state change.
            castStateListener.onCastStateChanged(castContext.getCastState());
            castContext.getSessionManager().addSessionManagerListener(castSessionListener, CastSession.class);
        }

        // The CastPlayer is created once per activity instance, on the first resume that finds a
        // CastContext, and reports through playerListener.
        if (castPlayer == null && castContext != null) {
            castPlayer = new CastPlayer(castContext);
            castPlayer.addListener(playerListener);
        }

        super.onResume();
        resumed = true;

        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on every resume and unregistered in onPause, with receiverRegistered
        // recording which of the two happened last.
        registerReceiver(connectivityReceiver, filter);
        receiverRegistered = true;

        // A message left pending, for example one restored from saved state, is shown once here
        // and then cleared.
        if (showInAppDialog) {
            showInAppMessage(inAppData, this);
            showInAppDialog = false;
        }

        if (reactInstanceManager != null) {
            try {
                // A ClassCastException from resuming the React host is printed and does not stop
                // the rest of onResume.
                reactInstanceManager.onHostResume(this, this);
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }

        // "daily_fresh" defaults to true, so the first resume triggers a devotional refresh;
        // commit writes synchronously, and the resulting change callback sees false, so no message
        // fetch follows.
        if (preferences != null && preferences.getBoolean("daily_fresh", true)) {
            DevoBridge.devoNeedsRefresh(this);
            preferences.edit().putBoolean("daily_fresh", false).commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the pending message state that onCreate restores, since restoring the rest of the
        // saved state is skipped there.
        outState.putBoolean("showInAppDialog", showInAppDialog);
        outState.putStringArray("inAppData", inAppData);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only a change of "daily_fresh" to true fetches the message; fetchInAppMessage itself
        // writes false again.
        if (key.equals("daily_fresh") && sharedPreferences.getBoolean(key, false)) {
            fetchInAppMessage();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A Branch session starts on every onStart using the current intent's data URI, with
        // results delivered to branchListener.
        Branch.InitSessionBuilder branch = Branch.sessionBuilder(this);
        branch.withCallback(branchListener);
        branch.withData(getIntent() != null ? getIntent().getData() : null);
        branch.init();

        Intent mediaIntent = new Intent(this, MediaService.class);
        // Binding creates MediaService if needed; serviceConnection sets mediaService and player
        // once connected, so both stay null until then.
        bindService(mediaIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    @Override
     protected void onStop() {
         super.onStop();
        // Unbinds the connection made in onStart and removes the playback listener added in
        // onServiceConnected.
        unbindService(serviceConnection);
        if (mediaService != null) {
            mediaService.removeListener(mediaServiceListener);
        }
     }

    /**
     * Provides a getter method to access the ReactInstanceManager from its child fragments.
     * Child fragments should call <code>getActivity()</code> to receive an instance of
     * the DrawerActivity and then call this method to obtain a reference to the ReactInstanceManager.
     *
     * @return reactInstanceManager
     */
    public ReactInstanceManager getReactInstanceManager() {
        return reactInstanceManager;
    }


    /**
     * Event Handling Methods
     */

    /*
    * Reads the in-app message from the fetched configuration and shows it
    * */
    private void fetchInAppMessage() {
        // A failure while reading configuration is printed and treated the same as an absent
        // message.
        JsonElement element = null;
        try {
            element = BillingManager.getInstance().getValue("in_app_message");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (element == null) {
            return;
        }

        // The value must be an object with string fields image_url, call_to_action_text,
        // call_to_action_url and slug; a missing field makes get return null and the getAsString
        // call throw.
        JsonObject json = element.getAsJsonObject();

        final String imageUrl = json.get("image_url").getAsString();
        final String ctaText = json.get("call_to_action_text").getAsString();
        final String ctaUrl = json.get("call_to_action_url").getAsString();
        final String slug = json.get("slug").getAsString();
        final Activity activity = this;

        // Nothing is stored or shown once the activity is finishing.
        if (isFinishing()) {
            return;
        }

        // Display work is posted to the UI thread: the message is stored and "daily_fresh" cleared
        // before the dialog is shown.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                inAppData = new String[] { imageUrl, ctaText, ctaUrl, slug };
                preferences.edit().putBoolean("daily_fresh", false).apply();

                // The pending flag is set first and cleared only after showing, so a message that
                // cannot be shown stays pending and is saved with the instance state.
                showInAppDialog = true;
                if (activity != null && !activity.isFinishing()) {
                    showInAppMessage(inAppData, activity);
                    showInAppDialog = false;
                }

                AppLogger.getInstance(activity).log("info", TAG, "Successfully fetch in-app message");
            }
        });
    }

    /**
     * Adds an InAppMessageDialog carrying the four-string data through the platform fragment
     * manager, committing with state loss allowed so it works after state was saved, then
     * acknowledges the message by the slug at index 3 and logs the display.
     */
    public void showInAppMessage(final String[] data, final Activity activity) {
        InAppMessageDialog dialog = new InAppMessageDialog();
        dialog.setData(data);

        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        ft.add(dialog, InAppMessageDialog.class.getSimpleName());
        ft.commitAllowingStateLoss();

        acknowledgeInAppMessage(data[3]);

        AppLogger.getInstance(this).log("info", TAG, "In-app message shown to user");
    }

    /*
    * Shows the in-app message and starts the BillingService with the product identifiers
    * from the fetched configuration
    * */
    @Override
    public void fetchPurchaseProducts() {
        // Fetching the in-app message here means it is checked again each time BillingManager asks
        // for purchase products.
        this.fetchInAppMessage();

        JsonElement element = null;
        try {
            element = BillingManager.getInstance().getValue("iap_product_identifiers");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The product identifiers must be a JSON array of strings; they are collected in array
        // order and passed with the auth token to a new BillingService, which is started at once,
        // and no service starts when the value is absent.
        if (element != null) {
            JsonArray array = element.getAsJsonArray();
            List<String> list = new ArrayList<>();
            for (JsonElement el : array) {
                list.add(el.getAsString());
            }

            BillingService.BillingServiceFactory.create(getAuthToken(), this, list).start();
        }
    }

    /**
     * Posts the slug as a form field to the acknowledge endpoint with the account's auth token in
     * a header; the call runs asynchronously, failures are ignored and only a successful response
     * is logged, and an empty token is sent when no cached token exists.
     */
    private void acknowledgeInAppMessage(final String slug) {
        final Activity activity = this;

        String authToken = getAuthToken();
        String url = Uri.parse("https://api2.sermonapp.example/v2").buildUpon()
                .appendEncodedPath("in_app_messages/acknowledge")
                .build().toString();

        FormBody reqBody = new FormBody.Builder()
                .add("slug", slug)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .header("X-JP-ACCESS-TOKEN", authToken)
                .post(reqBody)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.close();
                if (!response.isSuccessful()) {
                    return;
                }
                AppLogger.getInstance(activity).log("info", TAG, "Successful acknowledge in-app message");
            }
        });
    }

    /**
     * Opens the devotional meditate screen by firing a VIEW intent for a URI in the app's own
     * custom scheme; any failure to start it is logged rather than thrown.
     */
    public void openDevotional(boolean triggerDownload) {
        Uri uri = new Uri.Builder()
                .scheme("sermonapp")
                .authority("read")
                .appendPath("devo")
                .appendPath("meditate")
                .build();

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);

        } catch (Exception e) {
            Log.e(TAG, "openDevotional: ", e);
            if (logger != null) {
                logger.log("error", TAG, e.getLocalizedMessage());
            }

        }
    }

    /**
     * Results go straight to a PurchaseFragment when one fills the content container; otherwise
     * the default activity handling runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.content_fragment);
        if (contentFragment instanceof PurchaseFragment) {
             contentFragment.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Issues a default back press when a PurchaseFragment is in the content container;
     * onBackPressed calls this after React's back handling.
     */
    private void handlePurchaseBack() {
        Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.content_fragment);
        if (contentFragment != null && contentFragment instanceof PurchaseFragment) {
            super.onBackPressed();
        }
    }

    /**
     * React calls this when its JavaScript does not consume a back press, giving the platform
     * behaviour.
     */
    @Override
    public void invokeDefaultOnBackPressed() {
        super.onBackPressed();
    }

    /**
     * On each connectivity broadcast, configuration is fetched again only when a network is
     * available and the activity is resumed.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!AppUtils.isNetworkAvailable(DrawerActivity.this) || !DrawerActivity.this.resumed) {
                return;
            }

            BillingManager.getInstance().fetch(DrawerActivity.this);
        }
    };

    /*
    * = DEEP LINK HANDLING
    * */
    private void handleIntent(Intent intent) {
        // Action dispatch comes first; the data URI below is still processed for every intent,
        // including ones whose action was already handled.
        if (!TextUtils.isEmpty(intent.getAction())) {
            switch (intent.getAction()) {
                // Download notification actions open the native audio or video library screens
                // through the navigator.
                case "com.lorvato.action.download_notification":
                    navigator.navigateTo("audiolibrary", null);
                    break;
                case "com.lorvato.action.videostream_download_notification":
                    navigator.navigateTo("videostreamlibrary", null);
                    break;
                case "com.sermonapp.action.feedback_screen":
                    navigator.navigateTo("feedback", null);
                    break;
                case "com.sermonapp.action.devo_notification":
                    openDevotional(true);
                    break;
                // The login action carries user data as EXTRA_TEXT; it is saved only when an
                // account already exists, and otherwise the whole method returns before any
                // logging or URI handling.
                case "com.sermonapp.action.login":
                    String userDataString = intent.getStringExtra(Intent.EXTRA_TEXT);
                    synchronized (userDataString) {
                        if (AccountHelper.getAccount(this) == null) {
                            return;
                        }

                        Log.d("TTT", "processIntentOptions: got account");

                        AccountHelper.saveUserData(this, userDataString);
                    }
                    break;
                // Ends the current cast session with stopCasting set to true, which also stops
                // playback on the receiver.
                case "ACTION_STOP_CAST":
                    if (castContext != null) {
                        SessionManager sessionManager = castContext.getSessionManager();
                        if (sessionManager != null) {
                            sessionManager.endCurrentSession(true);
                        }
                    }
                    break;
                // Only downloads currently in STATE_DOWNLOADING are cancelled: each one's track id
                // is read from its request data, the download is removed and React is told;
                // requests whose data reads as JSON null are skipped.
                case "ACTION_VIDEOSTREAM_DOWNLOAD_CANCEL":
                    MainApplication mainApp = (MainApplication) getApplication();
                    DownloadManager manager = mainApp.getDownloadManager();

                    for (Download download : manager.getCurrentDownloads()) {
                        boolean isActiveDownload = download.state == Download.STATE_DOWNLOADING;
                        if (isActiveDownload) {
                            JsonObject json = DataSpecReader.read(download.request.data);
                            if (json.isJsonNull()) {
                                continue;
                            }

                            String trackId = json.get("trackIdentifier").getAsString();
                            mainApp.getDownloadTracker().remove(trackId, "mpd");
                            UserLibraryBridge.downloadCancelled((ReactApplication) getApplication(), trackId);
                        }
                    }
                    manager.resumeDownloads();
                    break;
                // Leaving picture-in-picture is handed to VideoViewActivity with the same action.
                case "ACTION_LEAVE_PIP":
                    Intent videoViewIntent = new Intent(this, VideoViewActivity.class);
                    videoViewIntent.setAction("ACTION_LEAVE_PIP");
                    startActivity(videoViewIntent);
                    break;
            }
        }

        // When extras exist, the action, the intent's string form and every extra as key=value are
        // logged; any error while building the log is printed and ignored.
        if (logger != null) {
            try {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    StringBuilder debugInfo = new StringBuilder();
                    debugInfo.append("action: ");
                    debugInfo.append(intent.getAction());
                    debugInfo.append(" data: ");
                    debugInfo.append(intent.toString());
                    debugInfo.append(" extras: ");
                    for (String key : extras.keySet()) {
                        debugInfo.append(key);
                        debugInfo.append("=");
                        debugInfo.append(intent.getExtras().get(key));
                        debugInfo.append(" ");
                    }

                    logger.log("info", "deepLinkHandling", debugInfo.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Exactly one of the following branches runs, checked in order: external browser, redirect
        // link, gift code link, or React.
        Uri data = intent.getData();

        // Links AppUtils marks for the browser are aimed at the named browser package first; if it
        // is not installed, the package is cleared so any installed browser can handle the link.
        if (data != null && AppUtils.shouldOpenInChrome(data.toString())) {
            Intent customTabIntent = new Intent(Intent.ACTION_VIEW, data);
            customTabIntent.setPackage("com.android.chrome");
            try {
                startActivity(customTabIntent);
            } catch (ActivityNotFoundException e) {
                customTabIntent.setPackage(null);
                startActivity(customTabIntent);
            }

        } else if (AppUtils.isRedirectLink(data)) {
            String url = data.getQueryParameter("url");
            Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            urlIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            urlIntent.setComponent(null);
            urlIntent.setSelector(null);
            startActivity(urlIntent);
        } else if (AppUtils.isGiftCodeLink(data)) {
            // Example: a gift code link whose last path segment is ABC becomes a custom-scheme URI
            // with path account/giftcode/confirm/ABC, which React receives as a VIEW intent.
            String deepLink = String.format("%s://account/giftcode/confirm/%s", "sermonapp", data.getLastPathSegment());
            passIntentToReact(new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)));
        } else {
            passIntentToReact(intent);
        }
    }

    private void passIntentToReact(final Intent intent) {
        // Intents are dropped when React is not attached or no intent is given.
        if (reactInstanceManager == null || intent == null) {
            return;
        }

        // Example: an intent arriving 3 seconds after onCreate gives diff 3, which is at most 4,
        // so delivery waits 2000 ms; at 5 seconds it is posted with no delay. Times are whole
        // seconds, so the window is coarse.
        long now = System.currentTimeMillis() / 1000L;
        long diff = now - startTime;
        int ms = 0;
        if (diff <= 4) {
            Log.d(TAG, "Adding a delay in passing the intent to RN");
            ms = 2000;
        }
        // The Handler uses the calling thread's looper; the manager is checked again when the task
        // runs because onDestroy may have cleared it meanwhile.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            if (reactInstanceManager != null) {
                reactInstanceManager.onNewIntent(intent);
            }

        }, ms);
    }

    /*
     * Branch.io
     * */

    private boolean receiverRegistered;
    /**
     * Turns a Branch referral into a VIEW intent: the Android-specific deep link path wins over
     * the generic one, and a path not starting with the app's custom scheme gets the scheme and
     * "://" prefixed, so "devo/today" becomes the scheme followed by "://devo/today".
     */
    private Branch.BranchUniversalReferralInitListener branchListener = (universalObject, referringParams, error) -> {
        Log.d(TAG, "onInitFinished");
        if (referringParams == null) {
            return;
        }

        String path;
        if (referringParams.getControlParams().get("$android_deeplink_path") != null) {
            path = referringParams.getControlParams().get("$android_deeplink_path");
        } else {
            path = referringParams.getControlParams().get("$deeplink_path");
        }
        if (path == null) {
            return;
        }
        if (!path.startsWith("sermonapp")) {
            path = "sermonapp://" + path;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
        startActivity(intent);
    };

    /**
     * ReactJS Factories
     */

     public ReactRootView getReactRootView(String screen) {
        // Theme styles and the React manager must exist before a root view starts, because the
        // initial props and startReactApplication use them.
        if (reactRootViews == null) {
            reactRootViews = new HashMap<>();
        }

        ensureThemeStyles();
        ensureReactManager();

        // A new root view fills its parent and starts the named module with initial props: the API
        // base URL, the API token and the theme's color and text style bundles. Later calls with
        // the same name return the cached view with its original props.
        if (reactRootViews.get(screen) == null) {
            ReactRootView root = new ReactRootView(this);
            root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            Bundle bundle = new Bundle();
            bundle.putString("baseURL", "https://api2.sermonapp.example");
            bundle.putString("apiToken", AccountHelper.getApiToken(this));

            Bundle customProps = new Bundle();
            customProps.putBundle("colorStyles", themeStyles.getColorStyles());
            customProps.putBundle("textStyles", themeStyles.getTextStyles());
            bundle.putBundle("customProps", customProps);

            root.startReactApplication(reactInstanceManager, screen, bundle);
            reactRootViews.put(screen, root);
        }

        return reactRootViews.get(screen);
    }

    private String getAuthToken() {
        // Returns an empty string rather than null when there is no account or no cached token;
        // peekAuthToken only reads the cached value and never prompts.
        String authToken = "";

        AccountManager accountManager = AccountManager.get(this);
        Account[] accounts = accountManager.getAccountsByType(getString(R.string.app_account_type));

        if (accounts.length > 0) {
            String token = accountManager.peekAuthToken(accounts[0], "authToken");
            if (token != null) {
                authToken = token;
            }
        }

        return authToken;
    }

    // Builds the ThemeStyles object only if it doesn't exist
    private void ensureThemeStyles() {
        if (themeStyles == null) {
            themeStyles = new ThemeStyles(this);
        }
    }

    private void ensureReactManager() {
        // The application creates its React Native host on demand; the manager is taken from it
        // once and reused until onDestroy clears the field.
        MainApplication application = (MainApplication) this.getApplication();
        application.ensureReactNativeHost();
        if (reactInstanceManager == null && application.getReactNativeHost() != null) {
            reactInstanceManager = application.getReactNativeHost().getReactInstanceManager();
        }
    }

    /**
     * Cast Factories
     */
    private CastStateListener castStateListener;
    /**
     * Both cast listeners are created in setupCast and attached to the CastContext only while the
     * activity is resumed.
     */
    private SessionManagerListener<CastSession> castSessionListener;

    /**
     * Null until the first onResume that finds a CastContext.
     */
    public CastPlayer getCastPlayer() {
        return castPlayer;
    }

    private void setupCast() {
        // Each state change updates castConnected before any other work.
        castStateListener = new CastStateListener() {
            @Override
            public void onCastStateChanged(int state) {
                Log.d("TTT", "onCastStateChanged: " + state);

                castConnected = (state == CastState.CONNECTED);

                // On connect, tracks of the media loaded on the receiver whose content type starts
                // with "mp4a." are relabelled as "audio/mp4" on the MediaInfo returned by the
                // remote media client.
                if (state == CastState.CONNECTED) {
                    FeatureFlags flags = (FeatureFlags) getApplicationContext();

                    MediaInfo mediaInfo = flags.getCastSession().getRemoteMediaClient().getMediaInfo();

                    if (mediaInfo != null && mediaInfo.getMediaTracks() != null && mediaInfo.getMediaTracks().size() > 0) {
                        List<MediaTrack> tracks = mediaInfo.getMediaTracks();

                        for (MediaTrack track : tracks) {
                            if (track.getContentType() != null && track.getContentType().startsWith("mp4a.")) {
                                track.setContentType("audio/mp4");
                            }
                        }
                    }
                }
            }
        };

        // Started and resumed sessions both tell React a cast session is active, an ended session
        // tells React it ended, and the remaining transitions are ignored.
        castSessionListener = new SessionManagerListener<CastSession>() {
            @Override
            public void onSessionStarted(CastSession castSession, String sessionId) {
                ChromecastBridge.castSessionStartedOrResumed((ReactApplication) DrawerActivity.this.getApplication());
            }

            @Override
            public void onSessionEnded(CastSession castSession, int error) {
                ChromecastBridge.setCastSessionEnded((ReactApplication) DrawerActivity.this.getApplication());
            }

            @Override
            public void onSessionStarting(CastSession castSession) {

            }

            @Override
            public void onSessionStartFailed(CastSession castSession, int error) {

            }

            @Override
            public void onSessionResuming(CastSession castSession, String sessionId) {

            }

            @Override
            public void onSessionResumed(CastSession castSession, boolean wasSuspended) {
                ChromecastBridge.castSessionStartedOrResumed((ReactApplication) DrawerActivity.this.getApplication());

            }

            @Override
            public void onSessionEnding(CastSession castSession) {

            }

            @Override
            public void onSessionResumeFailed(CastSession castSession, int error) {

            }

            @Override
            public void onSessionSuspended(CastSession castSession, int reason) {

            }
        };
    }

    /**
     * Null until the service binding made in onStart connects.
     */
    public MediaService getMediaService() {
        return mediaService;
    }

    public Player getPlayer() {
        return player;
    }

    public boolean isCastConnected() {
        return castConnected;
    }

    public NavigationHelper getNavigator() {
        return navigator;
    }

    /**
     * Set by requestPermissions and read by onRequestPermissionsResult; package-private.
     */
    PermissionListener permissionListener;

    /**
     * Stores React's listener, then requests the permissions; when the system says a rationale
     * should be shown for the camera permission, a non-cancelable dialog explains it first and its
     * OK button makes the request. The rationale check looks only at the camera permission.
     */
    @Override
    public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {

        this.permissionListener = listener;

        Log.d("TTT", "lalala");
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.title_camera_permission_required));
            builder.setCancelable(false);

            final DrawerActivity drawerActivity = this;
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(drawerActivity, permissions, requestCode);
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        }
    }

    /**
     * Toolbar
     */

    public void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Does nothing when the current layout has no toolbar view; otherwise the toolbar becomes
        // the support action bar and shows the header logo.
        if (toolbar == null) {
            return;
        }

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setLogo(R.drawable.app_header_logo);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

    }

    private CastPlayer castPlayer;
    private MediaService mediaService;
    /**
     * Tracks whether the MediaService connection is currently up; set and cleared only by the
     * service connection callbacks.
     */
    boolean mediaServiceBound;

    /**
     * Local player taken from MediaService and replaced when onPlayerReady reports a new one;
     * onDestroy reads it to decide whether to stop the service.
     */
    Player player;

    /**
     * Attached to the CastPlayer in onResume, so these callbacks report playback on the cast
     * receiver.
     */
    Player.EventListener playerListener = new Player.EventListener() {

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

        }

        @Override
        public void onLoadingChanged(boolean isLoading) {

        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // When ready, React is told to update the playback rate whether playing or paused;
            // reaching the end tells React playback finished, and other states are ignored.
            switch (playbackState) {
                case Player.STATE_READY:
                    if (playWhenReady) {
                        ChromecastBridge.setPlayerRate((ReactApplication) getApplicationContext());
                    } else {
                        Log.d("TTT", "pos - " + castPlayer.getCurrentPosition());

                        ChromecastBridge.setPlayerRate((ReactApplication) getApplicationContext());
                    }
                    break;
                case Player.STATE_ENDED:
                    PlayerBridge.playerDidPlayToEndTime((ReactApplication) getApplicationContext());
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {

        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

        }

        @Override
        public void onPositionDiscontinuity(int reason) {

        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {

        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }

        @Override
        public void onSeekProcessed() {

        }
    };

    /**
     * Fills mediaService and player from the local binder once the binding made in onStart
     * connects, and subscribes mediaServiceListener for playback events.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            mediaServiceBound = true;
            MediaService.LocalBinder binder = (MediaService.LocalBinder) service;
            mediaService = binder.getService();
            player = mediaService.getPlayer();
            mediaService.addListener(mediaServiceListener);

            if (player != null) {
                player.getPlayWhenReady();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared on disconnect.
            mediaServiceBound = false;
        }
    };

    /**
     * Mirrors MediaService playback events onto the cast player held by this activity.
     */
    private MediaService.PlaybackListener mediaServiceListener = new MediaService.PlaybackListener() {
        @Override
        public void onPlayerReady(Player player, CastPlayer castPlayer) {
            DrawerActivity.this.player = player;
        }

        @Override
        public void onSwitchToCast(Player player, CastPlayer castPlayer) {
            // The queue item comes from the service; remote playback starts at the passed local
            // player's current position, or at the service's start position when no player is
            // passed.
            MediaQueueItem item = mediaService.getCastQueueItem();
            item.getItemId();

            long pos = mediaService.getStartPosition();
            if (player != null) {
                pos = player.getCurrentPosition();
            }

            // Loads the item on the cast player from that position; the success transform returns
            // null.
            DrawerActivity.this.castPlayer.loadItem(item, pos).then(new ResultTransform<RemoteMediaClient.MediaChannelResult, Result>() {
                @Override
                public PendingResult<Result> onSuccess(RemoteMediaClient.MediaChannelResult result) {
                    DrawerActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                    return null;
                }
            });

            // A cast start is tracked with the service's track id only when the analytics helper
            // exists.
            if (DrawerActivity.this.analyticsHelper != null) {
                DrawerActivity.this.analyticsHelper.trackCastStarted(mediaService.getTrackId());
            }
        }

        @Override
        public void onResumed() {
            // Resume and pause are forwarded to the cast player only when one exists, so both do
            // nothing before onResume creates it.
            if (DrawerActivity.this.castPlayer == null) {
                return;
            }

            DrawerActivity.this.castPlayer.setPlayWhenReady(true);
        }

        @Override
        public void onPaused() {
            if (DrawerActivity.this.castPlayer == null) {
                return;
            }

            DrawerActivity.this.castPlayer.setPlayWhenReady(false);
        }
    };
}
