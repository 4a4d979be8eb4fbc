/*
 * Each download's licence is fetched first, on one background thread, and the download request is
 * then handed to VideostreamDownloadService on the main thread. The single executor runs licence
 * and manifest fetches one at a time, in the order the calls came in. Results and failures return
 * to the main looper: a failed start goes to UserLibraryBridge under the track id, and a licence
 * re-download reports to its DownloadCallback.
 */
package com.lorvato.services;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.facebook.react.ReactApplication;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.source.dash.DashUtil;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.gson.JsonObject;
import com.lorvato.bridges.UserLibraryBridge;

import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Starts and removes the offline video downloads of ExoPlayer's DownloadManager, each under its
 * track id, and fetches the Widevine licence of a protected stream before its download starts.
 */
public class DownloadTracker {
    private final Context context;
    /**
     * The manifest and licence fetches are network calls, so they run here rather than on the
     * caller's thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The download service is started, and callbacks run, on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DownloadTracker(Context context) {
        // The application context outlives any activity, and it is also cast to ReactApplication
        // when an error is reported.
        this.context = context.getApplicationContext();
    }

    /**
     * Downloads every representation of the stream. The request's data holds the track id and
     * file name as JSON, which the download service and DrawerActivity read back.
     */
    public void startDownload(Activity activity, String trackId, Uri uri, String extension, String filename,
                              String authToken, Uri licenseUrl) {
        // The JSON is built before the task runs; DataSpecReader reads these two keys back from
        // the request's data.
        JsonObject data = new JsonObject();
        data.addProperty("trackIdentifier", trackId);
        data.addProperty("filename", filename);
        executor.execute(() -> {
            try {
                // Null when there is no licence URL or the stream carries no DRM data, so the
                // download is stored without an offline licence.
                byte[] keySetId = downloadLicense(uri, licenseUrl, authToken);
                DownloadRequest request = new DownloadRequest.Builder(trackId, uri)
                        .setMimeType(mimeType(extension))
                        .setKeySetId(keySetId)
                        .setData(data.toString().getBytes())
                        .build();
                // The request is added with foreground false.
                mainHandler.post(() -> DownloadService.sendAddDownload(context, VideostreamDownloadService.class,
                        request, false));
            } catch (Exception e) {
                // A manifest, licence or request failure is reported to JS with the exception's
                // message, and no download is added.
                mainHandler.post(() -> UserLibraryBridge.downloadError((ReactApplication) context, trackId, e.getMessage()));
            }
        });
    }

    public void cancelDownload(String trackId, String extension, String manifestUrl) {
        // Cancelling is the same as removing, so any part already stored is deleted too.
        remove(trackId, extension);
    }

    /** Stops the track's download if it runs and deletes what it has stored. */
    public void remove(String trackId, String extension) {
        DownloadService.sendRemoveDownload(context, VideostreamDownloadService.class, trackId, false);
    }

    /** Fetches a new offline licence; the callback gets it, Base64 encoded, under "data". */
    public void requestLicenseRedownload(String trackId, String url, String licenseUrl, String authToken,
                                         DownloadCallback callback) {
        executor.execute(() -> {
            try {
                byte[] keySetId = downloadLicense(Uri.parse(url), Uri.parse(licenseUrl), authToken);
                // Unlike startDownload, a null key set id is an error here, because there is no
                // licence to hand back.
                if (keySetId == null) {
                    throw new IllegalStateException("The stream of " + trackId + " has no DRM data");
                }
                Bundle result = new Bundle();
                // Encoded with NO_WRAP so the string is one line; ExoPlaybackSource decodes
                // licence data with Base64.DEFAULT, which reads it.
                result.putString("data", Base64.encodeToString(keySetId, Base64.NO_WRAP));
                mainHandler.post(() -> callback.onSuccess(result));
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(e));
            }
        });
    }

    /** Null for a stream without DRM data or without a licence URL. */
    private byte[] downloadLicense(Uri manifestUri, Uri licenseUrl, String authToken) throws Exception {
        // An empty URL counts as no URL.
        if (licenseUrl == null || licenseUrl.toString().isEmpty()) {
            return null;
        }
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory();
        if (authToken != null) {
            // The same factory serves both the manifest fetch and the licence request, so both
            // carry the Authorization header.
            httpFactory.setDefaultRequestProperties(Collections.singletonMap("Authorization", authToken));
        }
        DefaultHttpDataSource dataSource = httpFactory.createDataSource();
        // Only the first period (index 0) of the DASH manifest is searched for a format with DRM
        // init data.
        Format format = DashUtil.loadFormatWithDrmInitData(dataSource,
                DashUtil.loadManifest(dataSource, manifestUri).getPeriod(0));
        // A format without DRM init data means the stream is clear and needs no licence.
        if (format == null || format.drmInitData == null) {
            return null;
        }
        OfflineLicenseHelper helper = OfflineLicenseHelper.newWidevineInstance(licenseUrl.toString(), httpFactory,
                new DrmSessionEventListener.EventDispatcher());
        try {
            return helper.downloadLicense(format);
        } finally {
            // The helper is released even when the licence request throws.
            helper.release();
        }
    }

    private static String mimeType(String extension) {
        // Only "mpd" maps to the DASH MIME type; any other extension leaves the MIME type unset.
        return "mpd".equals(extension) ? MimeTypes.APPLICATION_MPD : null;
    }
}
