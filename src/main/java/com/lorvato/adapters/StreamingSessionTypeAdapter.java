/*
 * Turns an API answer into a StreamingSession by handing the element and requested type to the
 * shared ApiJson reader.
 */
package com.lorvato.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.lorvato.models.StreamingSession;

import java.lang.reflect.Type;

/**
 * Reads a streaming session: streaming_session_id.
 */
public class StreamingSessionTypeAdapter implements JsonDeserializer<StreamingSession> {
    @Override
    public StreamingSession deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // A top-level "data" wrapper is stripped first, so both wrapped and bare objects parse.
        return ApiJson.read(json, typeOfT);
    }
}
