/*
 * Stand-in for the app's absent backend: a small HTTPS API server on this machine. The JVM that
 * runs the app reaches it through a hosts file (stubs/com/lorvato/server/hosts) and trusts its
 * self-signed certificate (made by tools/stub-server-tls.sh); see the README.
 */
package com.lorvato.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves every host the code names on port 443, at the address the hosts file gives them
 * (127.0.0.1). Requests are
 * routed by method and path to handlers, which later parts of the API add with route().
 */
public class ApiServer {
    private static final int PORT = 443;
    private static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();
    private static ApiServer running;

    private final Map<String, Handler> routes = new ConcurrentHashMap<>();

    public interface Handler {
        JsonElement handle(Request request) throws ApiError;
    }

    /**
     * Starts the server once per class loader and returns it; later calls return the same one.
     */
    public static synchronized ApiServer start() throws IOException, GeneralSecurityException {
        if (running == null) {
            running = new ApiServer();
        }
        return running;
    }

    private ApiServer() throws IOException, GeneralSecurityException {
        HttpsServer server;
        InetAddress address = InetAddress.getByName("api2.ministry.example");
        try {
            server = HttpsServer.create(new InetSocketAddress(address, PORT), 0);
        } catch (BindException e) {
            throw new BindException("Port " + PORT + " on " + address + " is taken (another API stand-in running?): " + e.getMessage());
        }
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::dispatch);
        server.createContext("/media/", Media.load()::serve);
        Routes.register(this, Accounts.load(), Devotionals.load());
        server.start();
    }

    public void route(String method, String path, Handler handler) {
        routes.put(method + " " + path, handler);
    }

    /**
     * A JSON data file of the stand-in, kept beside its classes.
     */
    static JsonObject data(String name) {
        try (Reader reader = new InputStreamReader(ApiServer.class.getResourceAsStream(name), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = ApiServer.class.getResourceAsStream("keystore.p12")) {
            if (in == null) {
                throw new IOException("keystore.p12 is missing from the class path: run tools/stub-server-tls.sh");
            }
            keyStore.load(in, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEY_STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonElement body;
        try {
            Request request = new Request(exchange);
            Handler handler = routes.get(request.method + " " + request.path);
            if (handler == null) {
                throw new ApiError(404, "No route for " + request.method + " " + request.path);
            }
            body = handler.handle(request);
        } catch (ApiError e) {
            status = e.status;
            JsonObject meta = new JsonObject();
            meta.add("error", e.error);
            body = new JsonObject();
            body.getAsJsonObject().add("meta", meta);
        } catch (RuntimeException e) {
            status = 500;
            JsonObject meta = new JsonObject();
            meta.addProperty("error", "Internal error: " + e);
            body = new JsonObject();
            body.getAsJsonObject().add("meta", meta);
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
