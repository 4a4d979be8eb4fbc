package com.lorvato.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.lorvato.models.VideostreamLibraryResult;

import java.lang.reflect.Type;

/**
 * Reads a page of the video library: current_page, total_pages, library_items and revoked_product_identifiers.
 */
public class VideostreamLibraryResultTypeAdapter implements JsonDeserializer<VideostreamLibraryResult> {
    @Override
    public VideostreamLibraryResult deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return ApiJson.read(json, typeOfT);
    }
}
