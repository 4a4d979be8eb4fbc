package com.lorvato.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.lorvato.models.PlayedDuration;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Reads the played share of each track per sermon: sku_no and durations (track number to share).
 */
public class PlayedDurationListTypeAdapter implements JsonDeserializer<List<PlayedDuration>> {
    @Override
    public List<PlayedDuration> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return ApiJson.read(json, typeOfT);
    }
}
