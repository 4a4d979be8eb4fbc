package com.lorvato.services;

import com.google.android.exoplayer2.Player;
import com.lorvato.helpers.PlayableMedia;

/**
 * Where MediaService gets its local player: prepare takes the media, createPlayer hands out a
 * player loaded with it, release frees both.
 */
public abstract class PlaybackSource {

    /**
     * Sets up the media to play from positionMs. type is MediaService's playback type (0 audio,
     * 1 video).
     */
    public abstract void prepare(PlayableMedia media, long positionMs, int type);

    /**
     * A player loaded with what prepare set up, or an idle one when nothing was prepared.
     */
    public abstract Player createPlayer();

    public abstract void release();
}
