/*
 * Stand-in for the app's absent backend: the store's check of Play purchases, which grants their
 * credits.
 */
package com.lorvato.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * POST /v2/store/purchases/verify takes the purchase as Play signed it ({"inapp_purchase_data",
 * "inapp_data_signature"}) from a signed-in user. Google's check is absent here: a purchase needs a
 * signature, the purchased state and a product the config offers; a pack's credits are the last
 * part of its product id (com.lorvato.credits.10 gives 10). Each purchase token is granted once, as
 * a point transaction without product; a token sent again by the same account is granted nothing
 * more. The answer is the account's balance, {"data":{"credits":n}}.
 */
class Purchases {
    private static final DateTimeFormatter CREATED_AT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final Set<String> offered = new HashSet<>();
    private final Map<String, Accounts.Account> grantedTokens = new HashMap<>();
    private int lastTransactionId = 1000;

    Purchases(JsonObject config) {
        for (JsonElement sku : config.getAsJsonArray("iap_product_identifiers")) {
            offered.add(sku.getAsString());
        }
    }

    JsonElement verify(Request request, Accounts.Account account) throws ApiError {
        JsonObject purchase;
        try {
            purchase = new JsonParser().parse(request.param("inapp_purchase_data")).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApiError(List.of("Purchase data is unreadable"));
        }
        String token = purchase.has("purchaseToken") ? purchase.get("purchaseToken").getAsString() : "";
        String sku = purchase.has("productId") ? purchase.get("productId").getAsString() : "";
        if (request.param("inapp_data_signature").isEmpty() || token.isEmpty()) {
            throw new ApiError(List.of("Purchase is not signed"));
        }
        if (!offered.contains(sku)) {
            throw new ApiError(List.of("Unknown product " + sku));
        }
        if (purchase.has("purchaseState") && purchase.get("purchaseState").getAsInt() != 0) {
            throw new ApiError(List.of("Purchase is not paid"));
        }
        synchronized (this) {
            Accounts.Account owner = grantedTokens.get(token);
            if (owner != null && owner != account) {
                throw new ApiError(List.of("Purchase belongs to another user"));
            }
            if (owner == null) {
                grantedTokens.put(token, account);
                JsonObject transaction = new JsonObject();
                transaction.addProperty("id", ++lastTransactionId);
                transaction.addProperty("type", "purchase");
                transaction.addProperty("credits", Integer.parseInt(sku.substring(sku.lastIndexOf('.') + 1)));
                transaction.add("product", JsonNull.INSTANCE);
                transaction.addProperty("created_at", LocalDateTime.now(ZoneOffset.UTC).format(CREATED_AT));
                synchronized (account) {
                    account.pointTransactions.add(transaction);
                }
            }
        }
        JsonObject credits = new JsonObject();
        credits.addProperty("credits", account.credits());
        JsonObject body = new JsonObject();
        body.add("data", credits);
        return body;
    }
}
