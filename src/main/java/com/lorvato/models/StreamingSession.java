/*
 * Holds a single streaming session id string, null until set, in a plain object that Realm does
 * not store.
 */
package com.lorvato.models;

public class StreamingSession {
    private String streamingSessionId;

    public StreamingSession() {
    }

    public String getStreamingSessionId() {
        return this.streamingSessionId;
    }

    public void setStreamingSessionId(String streamingSessionId) {
        this.streamingSessionId = streamingSessionId;
    }
}
