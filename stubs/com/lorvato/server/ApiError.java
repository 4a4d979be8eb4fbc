/*
 * Stand-in for the app's absent backend: an error reply of the API server stand-in.
 */
package com.lorvato.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.List;

/**
 * Sent as {"meta":{"error":...}}: a list of messages for a 400, one message otherwise.
 */
public class ApiError extends Exception {
    final int status;
    final JsonElement error;

    public ApiError(int status, String message) {
        super(message);
        this.status = status;
        this.error = new JsonPrimitive(message);
    }

    public ApiError(List<String> messages) {
        super(String.join("; ", messages));
        this.status = 400;
        JsonArray array = new JsonArray();
        for (String message : messages) {
            array.add(message);
        }
        this.error = array;
    }

    public static ApiError unauthorized(String message) {
        return new ApiError(401, message);
    }
}
