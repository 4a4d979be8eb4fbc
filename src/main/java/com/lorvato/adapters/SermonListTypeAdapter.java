package com.lorvato.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.lorvato.models.Sermon;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Reads a list of sermons (tracks, categories and visuals included) from the API.
 */
public class SermonListTypeAdapter implements JsonDeserializer<List<Sermon>> {
    @Override
    public List<Sermon> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return ApiJson.read(json, typeOfT);
    }
}
