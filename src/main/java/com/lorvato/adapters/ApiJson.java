package com.lorvato.adapters;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

/**
 * What the adapters share: the API writes snake_case names (first_name for firstName) and dates
 * as "yyyy-MM-dd HH:mm:ss", and wraps most answers in {"data": ...}. @SerializedName names on a
 * model take precedence.
 */
final class ApiJson {
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();

    private ApiJson() {
    }

    static <T> T read(JsonElement json, Type type) {
        if (json.isJsonObject() && json.getAsJsonObject().has("data")) {
            json = json.getAsJsonObject().get("data");
        }
        return GSON.fromJson(json, type);
    }
}
