package com.lorvato.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

/**
 * Reads a RedeemConfirmation or a RedeemConfirmationResult, whichever type is asked for.
 */
public class RedeemConfirmationTypeAdapter implements JsonDeserializer<Object> {
    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return ApiJson.read(json, typeOfT);
    }
}
