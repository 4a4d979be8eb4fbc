/*
 * Stand-in for the app's absent backend: the users' libraries that the API server stand-in keeps,
 * which the app's tasks.LibraryLoadTask loads.
 */
package com.lorvato.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The sermons of library.json by sku code, and each account's library: the sku codes it owns,
 * starting from library.json's "libraries" (by email; other accounts start empty). Paths name the
 * user by id: /v2/users/{id}/library/...
 */
class Library {
    private final Accounts accounts;
    private final Map<String, JsonObject> items = new LinkedHashMap<>();
    private final JsonObject seeds;
    private final Map<Integer, List<String>> owned = new HashMap<>();

    private Library(Accounts accounts, JsonObject data) {
        this.accounts = accounts;
        for (JsonElement item : data.getAsJsonArray("items")) {
            items.put(item.getAsJsonObject().get("associated_sku").getAsString(), item.getAsJsonObject());
        }
        seeds = data.getAsJsonObject("libraries");
    }

    static void register(ApiServer server, Accounts accounts) {
        Library library = new Library(accounts, ApiServer.data("library.json"));
        server.route("GET", "/v2/users/*/library/sku_codes", library::skuCodes);
        server.route("POST", "/v2/users/*/library/revoked", library::revoked);
        server.route("POST", "/v2/users/*/library/items", library::items);
    }

    private synchronized List<String> library(Request request) throws ApiError {
        Accounts.Account account = accounts.withId(request.path.split("/")[3]);
        return owned.computeIfAbsent(account.id, id -> {
            List<String> codes = new ArrayList<>();
            JsonArray seed = seeds.getAsJsonArray(account.email);
            if (seed != null) {
                seed.forEach(code -> codes.add(code.getAsString()));
            }
            return codes;
        });
    }

    private static JsonObject skuCodes(List<String> codes) {
        JsonArray array = new JsonArray();
        codes.forEach(array::add);
        JsonObject data = new JsonObject();
        data.add("sku_codes", array);
        JsonObject body = new JsonObject();
        body.add("data", data);
        return body;
    }

    private static List<String> codes(Request request, String name) throws ApiError {
        JsonElement json = request.json();
        if (!json.isJsonObject() || !json.getAsJsonObject().has(name) || !json.getAsJsonObject().get(name).isJsonArray()) {
            throw new ApiError(List.of(name + " must be a list of sku codes"));
        }
        List<String> codes = new ArrayList<>();
        json.getAsJsonObject().getAsJsonArray(name).forEach(code -> codes.add(code.getAsString()));
        return codes;
    }

    private JsonElement skuCodes(Request request) throws ApiError {
        return skuCodes(library(request));
    }

    /**
     * Of the codes the app holds, those the user no longer owns.
     */
    private JsonElement revoked(Request request) throws ApiError {
        List<String> library = library(request);
        List<String> revoked = new ArrayList<>(codes(request, "local_sku_codes"));
        revoked.removeAll(library);
        return skuCodes(revoked);
    }

    /**
     * The sermons of the asked codes that the user owns.
     */
    private JsonElement items(Request request) throws ApiError {
        List<String> library = library(request);
        JsonArray sermons = new JsonArray();
        for (String code : codes(request, "sku_codes")) {
            if (library.contains(code) && items.containsKey(code)) {
                sermons.add(items.get(code).deepCopy());
            }
        }
        JsonObject body = new JsonObject();
        body.add("data", sermons);
        return body;
    }
}
