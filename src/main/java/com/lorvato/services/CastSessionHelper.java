package com.lorvato.services;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads a library track on the receiver of the current cast session. The receiver finds the
 * stream from the SKU and track number in the custom data. The item last built is kept, so that
 * it can also be handed to a CastPlayer.
 */
public class CastSessionHelper {
    private static final String TAG = CastSessionHelper.class.getSimpleName();

    private final Context context;
    private MediaQueueItem queueItem;

    public CastSessionHelper(Context context) {
        this.context = context;
    }

    /**
     * type is "audio" or "video"; ms is where playback starts. Without a connected session the
     * item is only built.
     */
    public void load(String sku, int trackNo, long ms, String type, String title, String artist, String art) {
        boolean video = "video".equals(type);
        MediaMetadata metadata = new MediaMetadata(
                video ? MediaMetadata.MEDIA_TYPE_MOVIE : MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        if (title != null) metadata.putString(MediaMetadata.KEY_TITLE, title);
        if (artist != null) metadata.putString(MediaMetadata.KEY_ARTIST, artist);
        if (art != null) metadata.addImage(new WebImage(Uri.parse(art)));
        JSONObject customData = new JSONObject();
        try {
            customData.put("sku", sku).put("trackNumber", trackNo).put("type", type);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        MediaInfo mediaInfo = new MediaInfo.Builder(sku + "/" + trackNo)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(video ? "application/dash+xml" : "audio/mp4")
                .setMetadata(metadata)
                .setCustomData(customData)
                .build();
        queueItem = new MediaQueueItem.Builder(mediaInfo).setAutoplay(true).build();

        CastSession session = ((FeatureFlags) context.getApplicationContext()).getCastSession();
        RemoteMediaClient client = session != null ? session.getRemoteMediaClient() : null;
        if (client == null) {
            Log.w(TAG, "No cast session to load " + sku + "/" + trackNo + " on");
            return;
        }
        client.queueLoad(new MediaQueueItem[]{queueItem}, 0, MediaStatus.REPEAT_MODE_REPEAT_OFF, ms, null);
    }

    /**
     * The item of the last load, or null before any.
     */
    public MediaQueueItem getQueueItem() {
        return queueItem;
    }
}
