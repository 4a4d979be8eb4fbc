package com.lorvato.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.lorvato.models.TrackStreamableVideoURL;

import java.lang.reflect.Type;

/**
 * Reads the stream of a video track: endpoint and manifest URLs, the licence URL, token and data.
 */
public class TrackStreamableVideoUrlTypeAdapter implements JsonDeserializer<TrackStreamableVideoURL> {
    @Override
    public TrackStreamableVideoURL deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return ApiJson.read(json, typeOfT);
    }
}
