/*
 * Stand-in for the app's absent backend: one request to the API server stand-in.
 */
package com.lorvato.server;

import com.google.gson.JsonObject;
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
 * Method, path, headers, and the parameters of the query string and of a form body together.
 */
public class Request {
    public final String method;
    public final String path;
    private final HttpExchange exchange;
    private final Map<String, List<String>> params = new HashMap<>();
    private final Map<String, String> pathParams = new HashMap<>();
    private String body = "";

    Request(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        method = exchange.getRequestMethod();
        path = exchange.getRequestURI().getPath();
        parse(exchange.getRequestURI().getRawQuery());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(body);
        }
    }

    /**
     * Whether "METHOD /a/b" segments fit a route's, "{name}" ones taking any value, which are
     * then kept as path parameters.
     */
    boolean matches(String[] pattern, String[] segments) {
        Map<String, String> found = new HashMap<>();
        for (int i = 0; i < pattern.length; i++) {
            if (pattern[i].startsWith("{") && pattern[i].endsWith("}")) {
                found.put(pattern[i].substring(1, pattern[i].length() - 1),
                        segments[i]);
            } else if (!pattern[i].equals(segments[i])) {
                return false;
            }
        }
        pathParams.putAll(found);
        return true;
    }

    public String pathParam(String name) {
        return pathParams.get(name);
    }

    /**
     * The body as JSON, or an empty object when there is none.
     */
    public JsonObject json() throws ApiError {
        try {
            return body.isEmpty() ? new JsonObject() : new JsonParser().parse(body).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApiError(400, "The body is not a JSON object");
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
