package com.lorvato.services;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.lorvato.models.Sermon;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import io.realm.Realm;

/**
 * Reads what the app keeps about its library: the JSON data of a video download request
 * (DownloadTracker writes {"trackIdentifier", "filename"}) and the number of stored sermons.
 */
public final class DataSpecReader {
    // Parsed request data, by its text. The download notification reads each request every second.
    private static final Map<String, JsonObject> parsed = new HashMap<>();

    private DataSpecReader() {
    }

    /**
     * The data as a JSON object; data that is empty or not a JSON object gives an empty one.
     * The object is shared between callers, which must not change it.
     */
    public static synchronized JsonObject read(byte[] data) {
        String text = data == null ? "" : new String(data, StandardCharsets.UTF_8);
        JsonObject json = parsed.get(text);
        if (json == null) {
            json = new JsonObject();
            try {
                JsonElement element = new JsonParser().parse(text);
                if (element.isJsonObject()) {
                    json = element.getAsJsonObject();
                }
            } catch (JsonParseException e) {
                // Not JSON: stays empty.
            }
            parsed.put(text, json);
        }
        return json;
    }

    /**
     * The number of sermons in the default Realm.
     */
    public static long countItems() {
        Realm realm = Realm.getDefaultInstance();
        try {
            return realm.where(Sermon.class).findAll().size();
        } finally {
            realm.close();
        }
    }

    /**
     * Forgets the parsed request data, as when the library is loaded afresh.
     */
    public static synchronized void reset() {
        parsed.clear();
    }
}
