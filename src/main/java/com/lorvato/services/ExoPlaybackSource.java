package com.lorvato.services;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.lorvato.MainApplication;
import com.lorvato.helpers.PlayableMedia;

import java.io.IOException;
import java.util.Collections;

/**
 * Plays through an ExoPlayer: audio and local files as progressive media, video as DASH, with
 * Widevine when the media carries a licence URL. A video whose download has completed plays from
 * the application's download cache, with the offline licence the media carries or the one stored
 * with the download.
 */
public class ExoPlaybackSource extends PlaybackSource {
    private static final String TAG = ExoPlaybackSource.class.getSimpleName();

    private final Context context;
    private MediaSource mediaSource;
    private long startPositionMs;
    private SimpleExoPlayer player;

    public ExoPlaybackSource(Context context) {
        this.context = context;
    }

    @Override
    public void prepare(PlayableMedia media, long positionMs, int type) {
        startPositionMs = positionMs;
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory();
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context, httpFactory);
        MediaItem.Builder item = new MediaItem.Builder().setUri(media.getEndpoint());
        Download download = type == 1 ? findCompletedDownload(media.getTrackId()) : null;
        if (download != null) {
            // The request holds the manifest URL, its MIME type and the stored licence.
            item = download.request.toMediaItem().buildUpon();
            dataSourceFactory = new CacheDataSource.Factory()
                    .setCache(((MainApplication) context.getApplicationContext()).getDownloadCache())
                    .setUpstreamDataSourceFactory(httpFactory)
                    .setCacheWriteDataSinkFactory(null);
        } else if (type == 1) {
            item.setMimeType(MimeTypes.APPLICATION_MPD);
        }
        if (media.getLicenseUrl() != null) {
            item.setDrmUuid(C.WIDEVINE_UUID).setDrmLicenseUri(media.getLicenseUrl());
            String authToken = media.getLicenseAuthToken();
            if (authToken != null && !authToken.isEmpty()) {
                item.setDrmLicenseRequestHeaders(Collections.singletonMap("Authorization", authToken));
            }
            // An offline licence (Base64 key set id) is used instead of requesting one.
            String licenseData = media.getLicenseData();
            if (licenseData != null && !licenseData.isEmpty()) {
                item.setDrmKeySetId(Base64.decode(licenseData, Base64.DEFAULT));
            }
        }
        mediaSource = new DefaultMediaSourceFactory(dataSourceFactory)
                .setDrmHttpDataSourceFactory(httpFactory)
                .createMediaSource(item.build());
    }

    @Override
    public Player createPlayer() {
        player = new SimpleExoPlayer.Builder(context).build();
        if (mediaSource != null) {
            player.setMediaSource(mediaSource, startPositionMs);
            player.prepare();
        }
        return player;
    }

    @Override
    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        mediaSource = null;
    }

    /**
     * The track's download (DownloadTracker files it under the track id) if it has completed.
     */
    private Download findCompletedDownload(String trackId) {
        if (trackId == null || trackId.isEmpty()) {
            return null;
        }
        try {
            Download download = ((MainApplication) context.getApplicationContext()).getDownloadManager()
                    .getDownloadIndex().getDownload(trackId);
            return download != null && download.state == Download.STATE_COMPLETED ? download : null;
        } catch (IOException e) {
            Log.w(TAG, "Cannot read the download index", e);
            return null;
        }
    }
}
