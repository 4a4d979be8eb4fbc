package com.lorvato;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.media.MediaMetadataCompat;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.google.android.exoplayer2.util.Util;
import com.lorvato.helpers.PlayableMedia;
import com.lorvato.models.CastMedia;
import com.lorvato.models.TrackOfflineURL;
import com.lorvato.models.TrackStreamableURL;
import com.lorvato.models.TrackStreamableVideoURL;
import com.lorvato.services.MediaService;

import java.util.ArrayList;

/**
 * Starts playback in MediaService for the bridges: builds the track's metadata and playlist and
 * sends them with an action-less start intent, which MediaService reads as "play this".
 * Playback types: 0 audio, 1 video, 2 cast audio, 3 cast video. Positions go to the service in
 * milliseconds.
 */
public class MediaPlayerManager {
    private static final int TYPE_AUDIO = 0;
    private static final int TYPE_VIDEO = 1;
    private static final int TYPE_CAST_AUDIO = 2;
    private static final int TYPE_CAST_VIDEO = 3;

    private final Activity activity;

    public MediaPlayerManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Streams from the network: audio as a plain file URL, video as a DASH manifest with its
     * Widevine licence URL and token.
     */
    public void loadStream(String endpoint, String licUrl, String token, String title, String artist, String img,
                           boolean isAudio, int startMs) {
        PlayableMedia media;
        if (isAudio) {
            TrackStreamableURL audio = new TrackStreamableURL();
            audio.url = endpoint;
            media = audio;
        } else {
            media = new TrackStreamableVideoURL(endpoint, licUrl, token, null, endpoint, null, 0, null);
        }
        start(isAudio ? TYPE_AUDIO : TYPE_VIDEO, null, media, title, artist, img, startMs);
    }

    /**
     * Plays a download: audio as the file at path, video as the downloaded stream with its offline
     * licence (licData) and the manifest, licence URL and resolution it was downloaded with.
     */
    public void loadOfflineFile(String trackId, String path, String manifestUrl, String licUrl, String licData,
                                int resolution, String title, String artist, String img, boolean isAudio, int startMs) {
        PlayableMedia media = isAudio
                ? new TrackOfflineURL(path, licUrl, null)
                : new TrackStreamableVideoURL(path, licUrl, null, null, manifestUrl, trackId, resolution, licData);
        start(isAudio ? TYPE_AUDIO : TYPE_VIDEO, trackId, media, title, artist, img, startMs);
    }

    /**
     * Casts the items of array from startIndex on; the cast device plays the first of them from
     * startPos, in seconds as JS sends it. Each item is a map with "trackID", "skuCode",
     * "trackNumber", "title", "artist" and "imageURL". targetType and deviceName become the
     * collection the player shows, e.g. "chromecast" gives "PLAYING ON CHROMECAST" over the device
     * name.
     */
    public void loadMediaArray(ReadableArray array, boolean isAudio, int startPos, String deviceName, String targetType,
                               int startIndex) {
        ArrayList<PlayableMedia> playlist = new ArrayList<>();
        for (int i = startIndex; i < array.size(); i++) {
            ReadableMap item = array.getMap(i);
            playlist.add(new CastMedia(string(item, "trackID"), string(item, "skuCode"),
                    item.hasKey("trackNumber") ? item.getInt("trackNumber") : 0, targetType, deviceName, i));
        }
        ReadableMap current = array.getMap(startIndex);
        start(isAudio ? TYPE_CAST_AUDIO : TYPE_CAST_VIDEO, string(current, "trackID"), playlist,
                string(current, "title"), string(current, "artist"), string(current, "imageURL"), startPos * 1000L);
    }

    private void start(int type, String trackId, PlayableMedia media, String title, String artist, String img,
                       long startMs) {
        ArrayList<PlayableMedia> playlist = new ArrayList<>();
        playlist.add(media);
        start(type, trackId, playlist, title, artist, img, startMs);
    }

    private void start(int type, String trackId, ArrayList<PlayableMedia> playlist, String title, String artist,
                       String img, long startMs) {
        MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, artist)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, img);
        if (trackId != null) {
            metadata.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, trackId);
        }

        Intent intent = new Intent(activity, MediaService.class);
        intent.putExtra("MEDIASVC_PLAYBACK_TYPE", type);
        intent.putExtra("metadata", metadata.build());
        intent.putParcelableArrayListExtra("playlist", playlist);
        intent.putExtra("MEDIASVC_TRACK_ID", trackId);
        intent.putExtra("MEDIASVC_START_POSITION", startMs);
        intent.putExtra("MEDIASVC_PLAY_WHEN_READY", true);
        Util.startForegroundService(activity, intent);
    }

    private static String string(ReadableMap map, String key) {
        return map.hasKey(key) && !map.isNull(key) ? map.getString(key) : null;
    }
}
