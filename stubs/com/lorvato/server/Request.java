/*
 * Stand-in for the app's absent backend: one request to the API server stand-in.
 */
package com.lorvato.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Method, path, headers, and the parameters of the query string and of a form or JSON body
 * together; a JSON body is also kept whole.
 */
public class Request {
    public final String method;
    public final String path;
    private final HttpExchange exchange;
    private final Map<String, List<String>> params = new HashMap<>();
    private JsonElement json = JsonNull.INSTANCE;

    Request(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        method = exchange.getRequestMethod();
        path = exchange.getRequestURI().getPath();
        parse(exchange.getRequestURI().getRawQuery());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            try (InputStream in = exchange.getRequestBody()) {
                parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } else if (type != null && type.startsWith("application/json")) {
            try (InputStream in = exchange.getRequestBody()) {
                json = new JsonParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (JsonParseException e) {
                // Not JSON: no body.
            }
            // a JSON object's members whose values are strings, numbers or booleans are parameters too
            if (json.isJsonObject()) {
                for (Map.Entry<String, JsonElement> member : json.getAsJsonObject().entrySet()) {
                    if (member.getValue().isJsonPrimitive()) {
                        params.computeIfAbsent(member.getKey(), key -> new ArrayList<>()).add(member.getValue().getAsString());
                    }
                }
            }
        }
    }

    private void parse(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
        }
    }

    /**
     * A JSON body, or JSON null when there is none.
     */
    public JsonElement json() {
        return json;
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /**
     * The first value of a parameter, trimmed, or "" when it is absent.
     */
    public String param(String name) {
        List<String> values = params.get(name);
        return values == null ? "" : values.get(0).trim();
    }

    public List<String> params(String name) {
        return params.getOrDefault(name, Collections.emptyList());
    }
}
