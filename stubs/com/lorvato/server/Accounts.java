/*
 * Stand-in for the app's absent backend: the accounts that the API server stand-in keeps.
 */
package com.lorvato.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Accounts by email, the access tokens issued to them and the Facebook tokens linked to them, in
 * memory, starting from accounts.json. An account keeps its point transactions: one without a
 * product adds credits (a purchase), one with a product spends them (a redemption).
 */
public class Accounts {
    private final Map<String, Account> byEmail = new HashMap<>();
    private final Map<String, Account> byToken = new HashMap<>();
    private final Map<String, Account> byFacebookToken = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int lastId;

    public static class Account {
        final int id;
        final String email;
        final String firstName;
        final String lastName;
        private final String passwordHash;
        final List<String> newsletters = new ArrayList<>();
        final Set<String> acknowledgedMessages = new HashSet<>();
        final JsonArray pointTransactions = new JsonArray();
        final Map<String, String> pushTokens = new HashMap<>();

        Account(int id, String email, String password, String firstName, String lastName) {
            this.id = id;
            this.email = email;
            this.passwordHash = hash(email, password);
            this.firstName = firstName;
            this.lastName = lastName;
        }

        JsonObject toJson(String token) {
            JsonObject user = new JsonObject();
            user.addProperty("id", id);
            user.addProperty("email", email);
            user.addProperty("first_name", firstName);
            user.addProperty("last_name", lastName);
            user.addProperty("token", token);
            return user;
        }

        synchronized int credits() {
            int credits = 0;
            for (JsonElement transaction : pointTransactions) {
                int amount = transaction.getAsJsonObject().get("credits").getAsInt();
                credits += transaction.getAsJsonObject().get("product").isJsonNull() ? amount : -amount;
            }
            return credits;
        }
    }

    static Accounts load() {
        Accounts accounts = new Accounts();
        for (JsonElement element : ApiServer.data("accounts.json").getAsJsonArray("accounts")) {
            JsonObject seed = element.getAsJsonObject();
            Account account = new Account(seed.get("id").getAsInt(), seed.get("email").getAsString(),
                    seed.get("password").getAsString(), seed.get("first_name").getAsString(),
                    seed.get("last_name").getAsString());
            account.pointTransactions.addAll(seed.getAsJsonArray("point_transactions"));
            accounts.byEmail.put(key(account.email), account);
            accounts.lastId = Math.max(accounts.lastId, account.id);
        }
        return accounts;
    }

    /**
     * Checks the form the way a sign-up page does and answers every fault at once (400).
     */
    synchronized Account register(String email, String password, String confirmation, String firstName,
                                  String lastName, List<String> newsletters) throws ApiError {
        List<String> errors = new ArrayList<>();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            errors.add("Email is invalid");
        } else if (byEmail.containsKey(key(email))) {
            errors.add("Email has already been taken");
        }
        if (password.length() < 6) {
            errors.add("Password is too short (minimum is 6 characters)");
        }
        if (!password.equals(confirmation)) {
            errors.add("Password confirmation doesn't match Password");
        }
        if (firstName.isEmpty()) {
            errors.add("First name can't be blank");
        }
        if (lastName.isEmpty()) {
            errors.add("Last name can't be blank");
        }
        if (!errors.isEmpty()) {
            throw new ApiError(errors);
        }
        Account account = new Account(++lastId, email, password, firstName, lastName);
        account.newsletters.addAll(newsletters);
        byEmail.put(key(email), account);
        return account;
    }

    synchronized Account logIn(String email, String password) throws ApiError {
        Account account = byEmail.get(key(email));
        if (account == null || !account.passwordHash.equals(hash(email, password))) {
            throw ApiError.unauthorized("Invalid email or password");
        }
        return account;
    }

    synchronized String issueToken(Account account) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = hex(bytes);
        byToken.put(token, account);
        return token;
    }

    /**
     * The account of an access token this server issued (401 for a missing or unknown one).
     */
    synchronized Account withToken(String token) throws ApiError {
        Account account = token == null ? null : byToken.get(token);
        if (account == null) {
            throw ApiError.unauthorized(token == null || token.isEmpty() ? "Access token required" : "Unknown access token");
        }
        return account;
    }

    /**
     * The account of an e-mail address (404 for an unknown one).
     */
    synchronized Account withEmail(String email) throws ApiError {
        Account account = byEmail.get(key(email));
        if (account == null) {
            throw new ApiError(404, "No user " + email);
        }
        return account;
    }

    synchronized void linkFacebook(Account account, String facebookToken) throws ApiError {
        if (facebookToken.isEmpty()) {
            throw new ApiError(List.of("Facebook access token can't be blank"));
        }
        Account linked = byFacebookToken.get(facebookToken);
        if (linked != null && linked != account) {
            throw new ApiError(List.of("This Facebook account is linked to another user"));
        }
        byFacebookToken.put(facebookToken, account);
    }

    synchronized Account withFacebookToken(String facebookToken) throws ApiError {
        Account account = byFacebookToken.get(facebookToken);
        if (account == null) {
            throw ApiError.unauthorized("This Facebook account is not linked to a user");
        }
        return account;
    }

    /**
     * The account of a user id as the API writes it in paths, e.g. "1" (404 for an unknown one).
     */
    synchronized Account withId(String id) throws ApiError {
        for (Account account : byEmail.values()) {
            if (String.valueOf(account.id).equals(id)) {
                return account;
            }
        }
        throw new ApiError(404, "No user " + id);
    }

    private static String key(String email) {
        return email.toLowerCase(Locale.ROOT);
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String hash(String email, String password) {
        try {
            return hex(MessageDigest.getInstance("SHA-256")
                    .digest((key(email) + ":" + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
