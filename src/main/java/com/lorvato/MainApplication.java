package com.lorvato;

import android.app.Application;

import androidx.work.Configuration;

import com.bugsnag.android.Bugsnag;
import com.facebook.FacebookSdk;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.firebase.FirebaseApp;
import com.lorvato.bridges.AppReactPackage;
import com.lorvato.models.Migration;
import com.lorvato.models.Sermon;
import com.lorvato.receiver.AlarmDailyReceiver;
import com.lorvato.services.DownloadTracker;
import com.lorvato.services.FeatureFlags;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.branch.referral.Branch;
import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 * Starts the libraries, the local database and the offline download machinery, and hosts React
 * Native for the activities that show it.
 */
public class MainApplication extends Application implements ReactApplication, FeatureFlags,
        Configuration.Provider {
    /** FeatureFlags: handing local playback over to a Cast device. */
    public static final int FEATURE_CAST_PLAYBACK = 4;
    private static final long SCHEMA_VERSION = 8;

    private ReactNativeHost reactNativeHost;
    private DownloadManager downloadManager;
    private DownloadTracker downloadTracker;
    private Cache downloadCache;
    private CastContext castContext;
    private boolean inPictureInPicture;
    private final Map<String, Sermon> libraryCache = new ConcurrentHashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        Realm.init(this);
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder()
                .schemaVersion(SCHEMA_VERSION)
                .migration(new Migration())
                .build());
        FirebaseApp.initializeApp(this);
        Bugsnag.start(this);
        Branch.getAutoInstance(this);
        FacebookSdk.sdkInitialize(this);
        // The daily refresh (daily_fresh and the other refresh flags) runs from the first start on.
        new AlarmDailyReceiver().scheduleDailyRefresh(this);
    }

    /** WorkManager starts on its first use with this configuration. */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    public void ensureReactNativeHost() {
        if (reactNativeHost == null) {
            reactNativeHost = new ReactNativeHost(this) {
                @Override
                public boolean getUseDeveloperSupport() {
                    return false;
                }

                @Override
                protected List<ReactPackage> getPackages() {
                    return Collections.singletonList(new AppReactPackage());
                }
            };
        }
    }

    /** Null until an activity has asked for it with ensureReactNativeHost, and after release. */
    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    public void releaseReactNativeHost() {
        if (reactNativeHost != null) {
            reactNativeHost.clear();
            reactNativeHost = null;
        }
    }

    public synchronized Cache getDownloadCache() {
        if (downloadCache == null) {
            downloadCache = new SimpleCache(new File(getFilesDir(), "downloads"), new NoOpCacheEvictor(),
                    new ExoDatabaseProvider(this));
        }
        return downloadCache;
    }

    /** ExoPlayer's manager of the offline video downloads, shared by every download service. */
    public synchronized DownloadManager getDownloadManager() {
        if (downloadManager == null) {
            downloadManager = new DownloadManager(this, new ExoDatabaseProvider(this), getDownloadCache(),
                    new DefaultHttpDataSource.Factory());
        }
        return downloadManager;
    }

    public synchronized DownloadTracker getDownloadTracker() {
        if (downloadTracker == null) {
            downloadTracker = new DownloadTracker(this);
        }
        return downloadTracker;
    }

    /** Library sermons held in memory by sku code; emptied when the library is reloaded. */
    public Map<String, Sermon> getLibraryCache() {
        return libraryCache;
    }

    public boolean isInPictureInPicture() {
        return inPictureInPicture;
    }

    public void setInPictureInPicture(boolean inPictureInPicture) {
        this.inPictureInPicture = inPictureInPicture;
    }

    /** Null where Cast can't run: without Google Play services, or on a device without Cast. */
    @Override
    public CastContext getCastContext() {
        if (castContext == null) {
            try {
                castContext = CastContext.getSharedInstance(this);
            } catch (RuntimeException e) {
                return null;
            }
        }
        return castContext;
    }

    @Override
    public CastSession getCastSession() {
        CastContext context = getCastContext();
        return context == null ? null : context.getSessionManager().getCurrentCastSession();
    }

    public boolean isCastSessionActive() {
        CastSession session = getCastSession();
        return session != null && session.isConnected();
    }

    @Override
    public boolean isEnabled(int feature) {
        return feature == FEATURE_CAST_PLAYBACK && getCastContext() != null;
    }
}
