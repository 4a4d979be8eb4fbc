/*
 * A plain holder that pairs a SKU string with a map from Integer keys to Double values. The getter
 * returns the map itself, not a copy.
 */
package com.lorvato.models;

import java.util.HashMap;

public class PlayedDuration {
    private HashMap<Integer, Double> durations;
    private String skuNo;

    public HashMap<Integer, Double> getDurations() {
        return durations;
    }

    public String getSkuNo() {
        return skuNo;
    }

    public void setDurations(HashMap<Integer, Double> durations) {
        this.durations = durations;
    }

    public void setSkuNo(String skuNo) {
        this.skuNo = skuNo;
    }
}
