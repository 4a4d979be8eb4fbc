package com.lorvato.models;

/**
 * A device's push token as the server stores it, e.g. {"type": "android_fcm", "token": "..."}.
 */
public class PushToken {
    private final String type;
    private final String token;

    public PushToken(String type, String token) {
        this.type = type;
        this.token = token;
    }

    public String getType() {
        return type;
    }

    public String getToken() {
        return token;
    }
}
