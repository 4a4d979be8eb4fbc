package com.lorvato.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.lorvato.models.TrackStreamableURL;

import java.lang.reflect.Type;

/**
 * Reads the stream of an audio track: url, sha1, content_type, content_length and head_bytes.
 */
public class TrackStreamableUrlTypeAdapter implements JsonDeserializer<TrackStreamableURL> {
    @Override
    public TrackStreamableURL deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return ApiJson.read(json, typeOfT);
    }
}
