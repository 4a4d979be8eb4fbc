/*
 * Stand-in for the app's absent backend: the media files of the API server stand-in, made when
 * the server starts.
 */
package com.lorvato.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Under /media/: sermon audio as 16-bit PCM WAV ("<name>.wav", a 2 s tone whose pitch follows the
 * name) and artwork as PNG ("<name>.png", a plain square). Artwork asked for with palette=json
 * answers its palette instead: {"dominant_colors": {"muted_dark": {"hex": "#rrggbb"}}}, the
 * image's mean colour darkened. A single byte range is answered with 206. Requests for unknown
 * names get 404.
 */
public class Media {
    static final int SAMPLE_RATE = 8000;
    static final int SECONDS = 2;
    private static final int ART_SIZE = 16;

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Integer> artColours = new ConcurrentHashMap<>();

    private Media() throws IOException {
        files.put("sermon-1.wav", wav(440));
        files.put("sermon-2.wav", wav(660));
        addArt("sermon-1.png", 0x3f6e9c);
        addArt("sermon-2.png", 0x9c5a3f);
    }

    static Media load() throws IOException {
        return new Media();
    }

    void serve(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/media/".length());
        String query = exchange.getRequestURI().getQuery();
        byte[] body = files.get(name);
        String type = name.endsWith(".wav") ? "audio/wav" : "image/png";
        int status = 200;
        if (body == null || !"GET".equals(exchange.getRequestMethod())) {
            status = 404;
            body = new byte[0];
        } else if (query != null && query.contains("palette=json") && artColours.containsKey(name)) {
            body = palette(artColours.get(name)).toString().getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (status == 200 && range != null && range.matches("bytes=\\d+-\\d*")) {
            // One range, as players ask when they seek: "bytes=from-" or "bytes=from-to".
            String[] bounds = range.substring("bytes=".length()).split("-", -1);
            int from = Integer.parseInt(bounds[0]);
            int to = bounds[1].isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(bounds[1]), body.length - 1);
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            body = java.util.Arrays.copyOfRange(body, from, Math.max(from, to + 1));
            status = 206;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Mono 16-bit little-endian PCM: a RIFF header, then a sine tone at a quarter of full scale. */
    private static byte[] wav(double hertz) {
        int samples = SAMPLE_RATE * SECONDS;
        ByteBuffer buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVE".getBytes(StandardCharsets.US_ASCII))
                .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            buffer.putShort((short) (8000 * Math.sin(2 * Math.PI * hertz * i / SAMPLE_RATE)));
        }
        return buffer.array();
    }

    private void addArt(String name, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(ART_SIZE, ART_SIZE, BufferedImage.TYPE_INT_RGB);
        long red = 0, green = 0, blue = 0;
        for (int y = 0; y < ART_SIZE; y++) {
            for (int x = 0; x < ART_SIZE; x++) {
                image.setRGB(x, y, rgb);
                int pixel = image.getRGB(x, y);
                red += (pixel >> 16) & 0xff;
                green += (pixel >> 8) & 0xff;
                blue += pixel & 0xff;
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        files.put(name, png.toByteArray());
        int pixels = ART_SIZE * ART_SIZE;
        artColours.put(name, (int) (red / pixels) << 16 | (int) (green / pixels) << 8 | (int) (blue / pixels));
    }

    /** The muted dark colour: the mean colour at half its brightness. */
    private static JsonObject palette(int mean) {
        int dark = ((mean >> 16 & 0xff) / 2) << 16 | ((mean >> 8 & 0xff) / 2) << 8 | (mean & 0xff) / 2;
        JsonObject mutedDark = new JsonObject();
        mutedDark.addProperty("hex", String.format("#%06x", dark));
        JsonObject colours = new JsonObject();
        colours.add("muted_dark", mutedDark);
        JsonObject body = new JsonObject();
        body.add("dominant_colors", colours);
        return body;
    }
}
