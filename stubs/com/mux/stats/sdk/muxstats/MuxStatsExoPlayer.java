/*
 * Stand-in for Mux's ExoPlayer monitor (com.mux.stats.sdk.muxstats), which is not served: only the
 * member the app calls. Nothing is monitored or sent from this build.
 */
package com.mux.stats.sdk.muxstats;

public class MuxStatsExoPlayer {

    /** Stops monitoring; with nothing monitored there is nothing left to flush. */
    public void release() {
    }
}
