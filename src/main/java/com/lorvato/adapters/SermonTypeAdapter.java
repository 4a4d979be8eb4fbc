package com.lorvato.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.lorvato.models.Sermon;

import java.lang.reflect.Type;

/**
 * Reads one sermon, with its tracks, categories and visuals, from the API.
 */
public class SermonTypeAdapter implements JsonDeserializer<Sermon> {
    @Override
    public Sermon deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return ApiJson.read(json, typeOfT);
    }
}
