/*
 * Stand-in for the app's absent backend: the media files that the API server stand-in serves for
 * playback and downloads, made when the server starts.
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
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Audio tracks (16-bit PCM WAV tones), artwork (plain PNG squares) and a tiny DASH stream of two
 * segments, served clear at /media/dash/ and /media/dash-hq/ (the form the app downloads) and, with
 * Widevine protection declared in its manifest, at /media/dash-hq/protected.mpd. The segments are
 * plain bytes, enough to download a stream, not to decode it. Artwork asked for with palette=json
 * answers its palette instead: {"dominant_colors": {"muted_dark": {"hex": "#rrggbb"}}}, the image's
 * colour at half its brightness.
 */
public final class Media {
    public static final String AUDIO_PATH = "/media/audio/sermon-1.wav";
    /** The WAV served at AUDIO_PATH: 0.25 s of a 440 Hz tone, 8 kHz mono. */
    public static final byte[] AUDIO = wav(8000, 2000, 440);
    public static final String STREAM_PATH = "/media/dash/sermon-1.mpd";
    public static final String PROTECTED_STREAM_PATH = "/media/dash-hq/protected.mpd";
    public static final int SEGMENTS = 2;
    public static final int SEGMENT_BYTES = 1500;
    /** Each segment takes this long to arrive, as over a slow network, so a download runs a while. */
    static final long SEGMENT_DELAY_MS = 1500;

    private static final String WIDEVINE_UUID = "edef8ba9-79d6-4ace-a3c8-27dcd51d21ed";
    private static final int ART_SIZE = 16;
    private static final Map<String, Integer> ART_COLOURS = new ConcurrentHashMap<>();

    private Media() {
    }

    static void register(ApiServer server) throws IOException {
        server.file(AUDIO_PATH, "audio/wav", AUDIO);
        server.file("/media/sermon-1.wav", "audio/wav", wav(8000, 16000, 440));
        server.file("/media/sermon-2.wav", "audio/wav", wav(8000, 16000, 660));
        server.file("/media/sermon-1.png", "image/png", art("/media/sermon-1.png", 0x3f6e9c));
        server.file("/media/sermon-2.png", "image/png", art("/media/sermon-2.png", 0x9c5a3f));
        for (String folder : new String[] {"/media/dash/", "/media/dash-hq/"}) {
            server.file(folder + "sermon-1.mpd", "application/dash+xml", manifest(null));
            for (int i = 1; i <= SEGMENTS; i++) {
                server.file(folder + "seg-" + i + ".m4s", "video/mp4", segment(i));
            }
        }
        server.file(PROTECTED_STREAM_PATH, "application/dash+xml", manifest(widevinePssh()));
    }

    /** Writes the bytes, or the part of them that a "bytes=first-[last]" Range header asks for. */
    static void serve(HttpExchange exchange, String contentType, byte[] bytes) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        Integer colour = ART_COLOURS.get(exchange.getRequestURI().getPath());
        if (colour != null && query != null && query.contains("palette=json")) {
            bytes = palette(colour).toString().getBytes(StandardCharsets.UTF_8);
            contentType = "application/json; charset=utf-8";
        }
        int first = 0;
        int last = bytes.length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        int status = 200;
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", -1);
            first = Integer.parseInt(bounds[0]);
            if (!bounds[1].isEmpty()) {
                last = Math.min(last, Integer.parseInt(bounds[1]));
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + bytes.length);
        }
        if (contentType.equals("video/mp4")) {
            try {
                Thread.sleep(SEGMENT_DELAY_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        int length = Math.max(0, last - first + 1);
        exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes, first, length);
        }
    }

    private static byte[] wav(int sampleRate, int samples, double hertz) {
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(sampleRate).putInt(sampleRate * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * hertz * i / sampleRate)));
        }
        return wav.array();
    }

    /** Two 2-second segments with no initialization segment; pssh (Base64) may be null. */
    private static byte[] manifest(String pssh) {
        String protection = pssh == null ? "" : "<ContentProtection schemeIdUri=\"urn:uuid:" + WIDEVINE_UUID + "\">"
                + "<cenc:pssh>" + pssh + "</cenc:pssh></ContentProtection>";
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" xmlns:cenc=\"urn:mpeg:cenc:2013\" type=\"static\""
                + " mediaPresentationDuration=\"PT" + 2 * SEGMENTS + "S\" minBufferTime=\"PT2S\""
                + " profiles=\"urn:mpeg:dash:profile:isoff-live:2011\">\n"
                + " <Period id=\"0\" start=\"PT0S\">\n"
                + "  <AdaptationSet mimeType=\"video/mp4\" contentType=\"video\">" + protection + "\n"
                + "   <Representation id=\"v0\" bandwidth=\"6000\" codecs=\"avc1.42c00d\" width=\"160\" height=\"90\">\n"
                + "    <SegmentTemplate media=\"seg-$Number$.m4s\" startNumber=\"1\" duration=\"2\" timescale=\"1\"/>\n"
                + "   </Representation>\n"
                + "  </AdaptationSet>\n"
                + " </Period>\n"
                + "</MPD>\n").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] segment(int number) {
        byte[] bytes = new byte[SEGMENT_BYTES];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (number * 31 + i);
        }
        return bytes;
    }

    /** A version 0 "pssh" box for Widevine with a small key id payload, in Base64. */
    private static String widevinePssh() {
        byte[] payload = "sermon-1".getBytes(StandardCharsets.US_ASCII);
        java.util.UUID uuid = java.util.UUID.fromString(WIDEVINE_UUID);
        ByteBuffer box = ByteBuffer.allocate(32 + payload.length);
        box.putInt(32 + payload.length).put("pssh".getBytes(StandardCharsets.US_ASCII)).putInt(0)
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putInt(payload.length).put(payload);
        return Base64.getEncoder().encodeToString(box.array());
    }

    /** A plain square of one colour as PNG; its colour is kept for the palette. */
    private static byte[] art(String path, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(ART_SIZE, ART_SIZE, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < ART_SIZE; y++) {
            for (int x = 0; x < ART_SIZE; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        ART_COLOURS.put(path, rgb);
        return png.toByteArray();
    }

    /** The muted dark colour: the image's colour at half its brightness. */
    private static JsonObject palette(int rgb) {
        int dark = ((rgb >> 16 & 0xff) / 2) << 16 | ((rgb >> 8 & 0xff) / 2) << 8 | (rgb & 0xff) / 2;
        JsonObject mutedDark = new JsonObject();
        mutedDark.addProperty("hex", String.format("#%06x", dark));
        JsonObject colours = new JsonObject();
        colours.add("muted_dark", mutedDark);
        JsonObject body = new JsonObject();
        body.add("dominant_colors", colours);
        return body;
    }
}
