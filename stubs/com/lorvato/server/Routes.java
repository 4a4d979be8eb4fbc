/*
 * Stand-in for the app's absent backend: the API of the server stand-in that the app's
 * APIService, DrawerActivity and PurchaseFragment call.
 */
package com.lorvato.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.List;

/**
 * Signed-in calls carry the access token in X-JP-ACCESS-TOKEN. Users, credits and acknowledgements
 * come back under "data"; the config and the devotional are bare objects.
 */
class Routes {
    static final String TOKEN_HEADER = "X-JP-ACCESS-TOKEN";

    private final Accounts accounts;
    private final Devotionals devotionals;
    private final JsonObject config = ApiServer.data("config.json").getAsJsonObject("config");

    private Routes(Accounts accounts, Devotionals devotionals) {
        this.accounts = accounts;
        this.devotionals = devotionals;
    }

    static void register(ApiServer server, Accounts accounts, Devotionals devotionals) {
        Routes routes = new Routes(accounts, devotionals);
        server.route("POST", "/v2/auth/login", routes::logIn);
        server.route("POST", "/v2/auth/facebook", routes::logInWithFacebook);
        server.route("POST", "/v2/users", routes::register);
        server.route("POST", "/v2/users/me/facebook", routes::linkFacebook);
        server.route("GET", "/v2/config", routes::config);
        server.route("POST", "/v2/in_app_messages/acknowledge", routes::acknowledge);
        server.route("GET", "/v2/devotionals", routes::devotional);
        server.route("GET", "/v2/store/credits", routes::credits);
        server.route("GET", "/v2/store/point_transactions", routes::pointTransactions);
        server.route("POST", "/v2/users/*/push_tokens", routes::registerPushToken);
        Purchases purchases = new Purchases(routes.config);
        server.route("POST", "/v2/store/purchases/verify", request -> purchases.verify(request, routes.signedIn(request)));
    }

    private static JsonObject data(JsonElement value) {
        JsonObject body = new JsonObject();
        body.add("data", value);
        return body;
    }

    private Accounts.Account signedIn(Request request) throws ApiError {
        return accounts.withToken(request.header(TOKEN_HEADER));
    }

    /**
     * Authorization is "Basic base64(email:password)", which issues a new token, or an access token
     * this server issued (as is or after "Bearer "), which signs in with that token.
     */
    private JsonElement logIn(Request request) throws ApiError {
        String authorization = request.header("Authorization");
        if (authorization == null || authorization.trim().isEmpty()) {
            throw ApiError.unauthorized("Email and password or an access token required");
        }
        authorization = authorization.trim();
        if (authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            String credentials;
            try {
                credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                throw ApiError.unauthorized("Invalid email or password");
            }
            int colon = credentials.indexOf(':');
            if (colon < 0) {
                throw ApiError.unauthorized("Invalid email or password");
            }
            Accounts.Account account = accounts.logIn(credentials.substring(0, colon), credentials.substring(colon + 1));
            return data(account.toJson(accounts.issueToken(account)));
        }
        String token = authorization.regionMatches(true, 0, "Bearer ", 0, 7) ? authorization.substring(7).trim() : authorization;
        return data(accounts.withToken(token).toJson(token));
    }

    private JsonElement logInWithFacebook(Request request) throws ApiError {
        Accounts.Account account = accounts.withFacebookToken(request.param("access_token"));
        return data(account.toJson(accounts.issueToken(account)));
    }

    private JsonElement register(Request request) throws ApiError {
        Accounts.Account account = accounts.register(request.param("email"), request.param("password"),
                request.param("password_confirmation"), request.param("first_name"), request.param("last_name"),
                request.params("newsletters[]"));
        return data(account.toJson(accounts.issueToken(account)));
    }

    /**
     * Links a Facebook access token to the signed-in account, so that it can sign in with it.
     */
    private JsonElement linkFacebook(Request request) throws ApiError {
        Accounts.Account account = signedIn(request);
        accounts.linkFacebook(account, request.param("access_token"));
        JsonObject link = new JsonObject();
        link.addProperty("user_id", account.id);
        link.addProperty("facebook_linked", true);
        return data(link);
    }

    /**
     * Anyone gets the sign-in page and the products; a signed-in user also gets the in-app message
     * until acknowledging it.
     */
    private JsonElement config(Request request) throws ApiError {
        if (request.param("platform").isEmpty()) {
            throw new ApiError(List.of("Platform can't be blank"));
        }
        JsonObject body = config.deepCopy();
        String token = request.header(TOKEN_HEADER);
        Accounts.Account account = token == null ? null : accounts.withToken(token);
        String slug = body.getAsJsonObject("in_app_message").get("slug").getAsString();
        boolean show = account != null;
        if (show) {
            synchronized (account) {
                show = !account.acknowledgedMessages.contains(slug);
            }
        }
        if (!show) {
            body.remove("in_app_message");
        }
        return body;
    }

    private JsonElement acknowledge(Request request) throws ApiError {
        Accounts.Account account = signedIn(request);
        String slug = request.param("slug");
        if (slug.isEmpty()) {
            throw new ApiError(List.of("Slug can't be blank"));
        }
        synchronized (account) {
            account.acknowledgedMessages.add(slug);
        }
        JsonObject acknowledged = new JsonObject();
        acknowledged.addProperty("slug", slug);
        return data(acknowledged);
    }

    /**
     * The devotional of the UTC date of a Unix time in seconds.
     */
    private JsonElement devotional(Request request) throws ApiError {
        long seconds;
        try {
            seconds = Long.parseLong(request.param("timestamp"));
        } catch (NumberFormatException e) {
            throw new ApiError(List.of("Timestamp must be a Unix time in seconds"));
        }
        return devotionals.forDate(Instant.ofEpochSecond(seconds).atZone(ZoneOffset.UTC).toLocalDate());
    }

    private JsonElement credits(Request request) throws ApiError {
        JsonObject credits = new JsonObject();
        credits.addProperty("credits", signedIn(request).credits());
        return data(credits);
    }

    private JsonElement pointTransactions(Request request) throws ApiError {
        Accounts.Account account = signedIn(request);
        JsonObject history = new JsonObject();
        synchronized (account) {
            history.add("point_transactions", account.pointTransactions.deepCopy());
        }
        return data(history);
    }

    /**
     * Keeps a device's push token, by its type, for the account the path names by e-mail.
     */
    private JsonElement registerPushToken(Request request) throws ApiError {
        JsonObject pushToken = request.json().isJsonObject() ? request.json().getAsJsonObject() : new JsonObject();
        if (!pushToken.has("type") || !pushToken.has("token") || pushToken.get("token").getAsString().isEmpty()) {
            throw new ApiError(List.of("Push token type and token are required"));
        }
        Accounts.Account account = accounts.withEmail(request.path.split("/")[3]);
        synchronized (account) {
            account.pushTokens.put(pushToken.get("type").getAsString(), pushToken.get("token").getAsString());
        }
        return data(pushToken);
    }
}
