/*
 * Deserializes a TrackStreamableWidevineVideoURL for Gson by passing the requested type to
 * ApiJson.read.
 */
package com.lorvato.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.lorvato.models.TrackStreamableWidevineVideoURL;

import java.lang.reflect.Type;

/**
 * Reads a Widevine video stream: url, license_url and bearer_token.
 */
public class TrackStreamableWidevineVideoUrlTypeAdapter implements JsonDeserializer<TrackStreamableWidevineVideoURL> {
    @Override
    public TrackStreamableWidevineVideoURL deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // ApiJson.read drops a top-level "data" wrapper when present and parses with its own Gson
        // instance, not the caller's context.
        return ApiJson.read(json, typeOfT);
    }
}
