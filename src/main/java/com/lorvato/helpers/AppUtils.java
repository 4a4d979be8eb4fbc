package com.lorvato.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lorvato.models.Sermon;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import io.realm.Realm;

/**
 * Static helpers shared across the app: connectivity, app version, storage, playback speed and
 * the rules that sort incoming links.
 */
public class AppUtils {
    /**
     * A download does not start with less free storage than this, so that it cannot fill the
     * device.
     */
    private static final long MIN_FREE_BYTES_FOR_DOWNLOAD = 50L * 1024 * 1024;

    /**
     * First path segments of web pages that the app has no screen for, e.g.
     * https://host/donate/..., so they open in the browser.
     */
    private static final List<String> BROWSER_ONLY_PATHS = Arrays.asList("donate", "give", "password");

    /**
     * Set once the native library needs no migration to the React Native app any more.
     */
    private static final String PREF_LIBRARY_MIGRATED = "library_migrated";

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * The library moved from the native Realm store to the React Native app. Sermons still held in
     * Realm have to be handed over by the "DatabaseMigration" screen (LibraryMigrationBridge),
     * which deletes them when it is done. Once the store has been seen empty (after that, or on a
     * new install) this is recorded, and sermons a later library load stores are not migrated.
     */
    public static boolean needsDatabaseMigration(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences.getBoolean(PREF_LIBRARY_MIGRATED, false)) {
            return false;
        }
        Realm realm = Realm.getDefaultInstance();
        try {
            if (!realm.where(Sermon.class).findAll().isEmpty()) {
                return true;
            }
        } finally {
            realm.close();
        }
        preferences.edit().putBoolean(PREF_LIBRARY_MIGRATED, true).apply();
        return false;
    }

    /**
     * A web link to a page the app does not show, e.g. "https://host/donate?campaign=x".
     */
    public static boolean shouldOpenInChrome(String url) {
        Uri uri = Uri.parse(url);
        return isWebLink(uri) && !uri.getPathSegments().isEmpty()
                && BROWSER_ONLY_PATHS.contains(uri.getPathSegments().get(0).toLowerCase());
    }

    /**
     * A link that only forwards to the address in its "url" parameter, e.g.
     * "https://host/redirect?url=https%3A%2F%2Fexample.org" or "sermonapp://redirect?url=...".
     * null, or a link with an empty "url", is not one.
     */
    public static boolean isRedirectLink(Uri uri) {
        if (uri == null || !uri.isHierarchical() || TextUtils.isEmpty(uri.getQueryParameter("url"))) {
            return false;
        }
        List<String> segments = uri.getPathSegments();
        return "redirect".equalsIgnoreCase(uri.getHost())
                || (!segments.isEmpty() && "redirect".equalsIgnoreCase(segments.get(0)));
    }

    /**
     * A web link to redeem a gift code, ".../giftcode/<code>": the code is its last path segment.
     * null is not one.
     */
    public static boolean isGiftCodeLink(Uri uri) {
        if (!isWebLink(uri)) {
            return false;
        }
        List<String> segments = uri.getPathSegments();
        return segments.size() >= 2 && "giftcode".equalsIgnoreCase(segments.get(segments.size() - 2));
    }

    private static boolean isWebLink(Uri uri) {
        return uri != null && uri.isHierarchical()
                && ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()));
    }

    /**
     * A speed label such as "1.5x" (pref_playback_speed) as a factor, 1.5. Anything unreadable is
     * normal speed.
     */
    public static float parsePlaybackSpeed(String label) {
        if (label == null) {
            return 1.0f;
        }
        try {
            float speed = Float.parseFloat(label.trim().replaceAll("[xX×]$", "").trim());
            return speed > 0 ? speed : 1.0f;
        } catch (NumberFormatException e) {
            return 1.0f;
        }
    }

    /**
     * Run before a download writes its file: fails when the device has too little free storage.
     */
    public static void prepareDownload() throws IOException {
        long free = getFreeBytesOnDevice();
        if (free < MIN_FREE_BYTES_FOR_DOWNLOAD) {
            throw new IOException("Not enough free storage for a download: " + free + " bytes free");
        }
    }

    /**
     * Free bytes in the app's data partition, where downloads are stored.
     */
    public static long getFreeBytesOnDevice() {
        return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
    }

    /**
     * The file's SHA-1 in lowercase hex, as the API sends it, or "" when it cannot be read.
     */
    public static String sha1(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return "";
        }
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
