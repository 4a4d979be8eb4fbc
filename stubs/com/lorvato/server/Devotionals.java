/*
 * Stand-in for the app's absent backend: the daily devotionals of the API server stand-in.
 */
package com.lorvato.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;

/**
 * The readings of devotionals.json, given out one a day in turn: day n of the epoch gets reading
 * n modulo their number, with a share link naming the date.
 */
public class Devotionals {
    private final JsonArray readings;

    private Devotionals(JsonArray readings) {
        this.readings = readings;
    }

    static Devotionals load() {
        return new Devotionals(ApiServer.data("devotionals.json").getAsJsonArray("readings"));
    }

    JsonObject forDate(LocalDate date) {
        JsonObject devotional = readings.get((int) Math.floorMod(date.toEpochDay(), (long) readings.size())).getAsJsonObject().deepCopy();
        devotional.addProperty("share_url", "https://wv.sampleapp.example/devotionals/" + date);
        return devotional;
    }
}
