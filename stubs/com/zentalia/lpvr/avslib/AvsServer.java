/*
 * Stand-in for Alexa Voice Service (the AVS endpoint), which can't be had: a plain HTTP/1.1 server on
 * loopback with the three paths the app calls. GET /v20160207/directives is the downchannel: it stays
 * open (chunked multipart/related) until dropped, replaced by a newer one or the server stops, and
 * push() writes a directive (and its audio attachment) down it. POST /v20160207/events takes the
 * multipart event (metadata and, for SpeechRecognizer.Recognize, the streamed audio) and answers from
 * what it was sent: a Recognize with audio gets StopCapture and a Speak whose attachment is the speech
 * it heard, as a WAV; a Recognize without audio, and every other event, gets 204. While a Recognize's
 * audio streams in, the end of speech it hears (speech, then half a second of quiet) sends StopCapture
 * down the open downchannel, since over HTTP/1.1 the event's own reply can only come after the upload.
 * GET /ping answers 204. A revoked token is answered 403 UNAUTHORIZED_REQUEST_EXCEPTION everywhere.
 * Point the app at it with the AVS endpoint setting: AvsUtil.getPreferences(context) key
 * LPAVSManager.AVS_ENDPOINT = url().
 */
package com.zentalia.lpvr.avslib;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.fileupload.MultipartStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AvsServer {
    private static final String BOUNDARY = "avs-stand-in-boundary";
    private static final String L16 = "AUDIO_L16_RATE_16000_CHANNELS_1";
    /**
     * 16 kHz 16-bit mono: 640 bytes are 20 ms. A frame is speech above SPEECH_LEVEL (mean absolute
     * sample), quiet below QUIET_LEVEL; speech then QUIET_BYTES of quiet is the end of speech.
     */
    private static final int FRAME_BYTES = 640;
    private static final int SPEECH_LEVEL = 500;
    private static final int QUIET_LEVEL = 100;
    private static final int QUIET_BYTES = 16000;
    private static final Pattern FORM_NAME = Pattern.compile("name=\"([^\"]*)\"");

    /**
     * One event as it arrived: header names, bearer token, the metadata JSON and the audio part.
     */
    public static class Event {
        public final String namespace;
        public final String name;
        public final String dialogRequestId;
        public final String token;
        public final String json;
        public final byte[] audio;

        Event(String token, String json, byte[] audio) {
            JsonObject header = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("event").getAsJsonObject("header");
            namespace = header.get("namespace").getAsString();
            name = header.get("name").getAsString();
            dialogRequestId = header.has("dialogRequestId") ? header.get("dialogRequestId").getAsString() : null;
            this.token = token;
            this.json = json;
            this.audio = audio;
        }

        @Override
        public String toString() {
            return namespace + "." + name;
        }
    }

    /**
     * An open directives stream; the handler thread holds the exchange until ended.
     */
    private static class Downchannel {
        final OutputStream out;
        final CountDownLatch ended = new CountDownLatch(1);

        Downchannel(OutputStream out) {
            this.out = out;
        }
    }

    private HttpServer server;
    private boolean stopped;
    private PrintStream log;
    private Downchannel downchannel;
    private final List<Event> events = new ArrayList<>();
    private final Set<String> revoked = new HashSet<>();
    private final AtomicInteger downchannels = new AtomicInteger();
    private final AtomicInteger pings = new AtomicInteger();

    public AvsServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "AvsServer");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/v20160207/directives", this::directives);
        server.createContext("/v20160207/events", this::events);
        server.createContext("/ping", this::ping);
        server.start();
        return this;
    }

    /**
     * From now on each event received prints as {@code AVS <- Namespace.Name payload} and each
     * directive sent as {@code AVS -> Namespace.Name}.
     */
    public AvsServer log(PrintStream out) {
        log = out;
        return this;
    }

    private void note(String line) {
        PrintStream out = log;
        if (out != null) {
            out.println(line);
        }
    }

    /**
     * Ends the open downchannel and closes the server; later calls do nothing.
     */
    public synchronized void stop() {
        drop();
        if (!stopped) {
            stopped = true;
            server.stop(0);
        }
    }

    /**
     * The endpoint base URL, e.g. http://127.0.0.1:41234
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Writes the directive ({"directive":{...}}) down the open downchannel; false when none is open.
     */
    public boolean push(String directiveJson) {
        return push(directiveJson, null);
    }

    /**
     * The same with an audio part after it, whose Content-ID is the directive's payload url without
     * "cid:" (a Speak or a Play of an attachment).
     */
    public synchronized boolean push(String directiveJson, byte[] attachment) {
        if (downchannel == null) {
            return false;
        }
        try {
            byte[] part = parts(directiveJson, attachment);
            downchannel.out.write(part);
            downchannel.out.flush();
            note("AVS -> " + name(directiveJson) + " (downchannel)");
            return true;
        } catch (IOException e) {
            end(downchannel);
            return false;
        }
    }

    /**
     * Ends the open downchannel in the middle of its multipart body, as a dropped connection would.
     */
    public synchronized void drop() {
        if (downchannel != null) {
            end(downchannel);
        }
    }

    public synchronized boolean isDownchannelOpen() {
        return downchannel != null;
    }

    /**
     * Directives GETs answered 200 so far.
     */
    public int downchannels() {
        return downchannels.get();
    }

    public int pings() {
        return pings.get();
    }

    public synchronized List<Event> events() {
        return new ArrayList<>(events);
    }

    /**
     * The last event of that name (e.g. "Recognize"), or null.
     */
    public synchronized Event event(String name) {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).name.equals(name)) {
                return events.get(i);
            }
        }
        return null;
    }

    /**
     * Requests with this token are refused from now on, as an expired or revoked token is.
     */
    public synchronized void revoke(String token) {
        revoked.add(token);
    }

    private synchronized boolean refused(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
        // Any token that is not empty and not "null" passes here unless revoke() was called for
        // it. Real AVS accepts only access tokens that Login with Amazon issued and that have not
        // expired.
        if (!token.isEmpty() && !"null".equals(token) && !revoked.contains(token)) {
            return false;
        }
        exchange.getRequestBody().readAllBytes();
        byte[] body = ("{\"header\":{\"namespace\":\"System\",\"name\":\"Exception\",\"messageId\":\"" + UUID.randomUUID()
                + "\"},\"payload\":{\"code\":\"UNAUTHORIZED_REQUEST_EXCEPTION\",\"description\":\"Unable to authenticate the request. Please provide a valid authorization token.\"}}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(403, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
        return true;
    }

    private static String token(HttpExchange exchange) {
        return exchange.getRequestHeaders().getFirst("Authorization").replaceFirst("^Bearer ", "");
    }

    private void ping(HttpExchange exchange) throws IOException {
        if (refused(exchange)) {
            return;
        }
        pings.incrementAndGet();
        exchange.sendResponseHeaders(204, -1);
        exchange.close();
    }

    private void directives(HttpExchange exchange) throws IOException {
        if (refused(exchange)) {
            return;
        }
        exchange.getResponseHeaders().add("Content-Type", "multipart/related; boundary=" + BOUNDARY + "; type=\"application/json\"");
        exchange.sendResponseHeaders(200, 0);
        Downchannel channel = new Downchannel(exchange.getResponseBody());
        synchronized (this) {
            // The newest stream is the open one; an older one is ended.
            if (downchannel != null) {
                end(downchannel);
            }
            channel.out.write(("--" + BOUNDARY).getBytes(StandardCharsets.UTF_8));
            channel.out.flush();
            downchannel = channel;
        }
        downchannels.incrementAndGet();
        try {
            channel.ended.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        exchange.close();
    }

    private synchronized void end(Downchannel channel) {
        if (downchannel == channel) {
            downchannel = null;
        }
        channel.ended.countDown();
    }

    private void events(HttpExchange exchange) throws IOException {
        if (refused(exchange)) {
            return;
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].trim();
        MultipartStream multipart = new MultipartStream(exchange.getRequestBody(), boundary.getBytes(StandardCharsets.UTF_8), 4096, null);
        String json = null;
        String format = null;
        Endpointing audio = null;
        boolean next = multipart.skipPreamble();
        while (next) {
            Matcher name = FORM_NAME.matcher(multipart.readHeaders());
            if (name.find() && name.group(1).equals("audio")) {
                // The metadata part comes first, so the Recognize and its format are known here.
                audio = new Endpointing(json == null ? null : new Event(token(exchange), json, null), L16.equals(format));
                multipart.readBodyData(audio);
            } else {
                ByteArrayOutputStream part = new ByteArrayOutputStream();
                multipart.readBodyData(part);
                json = part.toString("UTF-8");
                JsonObject payload = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("event").getAsJsonObject("payload");
                format = payload != null && payload.has("format") ? payload.get("format").getAsString() : null;
            }
            next = multipart.readBoundary();
        }
        Event event = new Event(token(exchange), json, audio == null ? null : audio.toByteArray());
        synchronized (this) {
            events.add(event);
        }
        String payload = String.valueOf(JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("event").get("payload"));
        note("AVS <- " + event + " " + (payload.length() > 160 ? payload.substring(0, 160) + "..." : payload)
                + (event.audio == null ? "" : " audio " + event.audio.length + " bytes"));
        if (!"Recognize".equals(event.name) || event.audio == null || event.audio.length == 0) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        String cid = "speech-" + UUID.randomUUID();
        StringBuilder reply = new StringBuilder();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + BOUNDARY).getBytes(StandardCharsets.UTF_8));
        if (!audio.stopSent) {
            body.write(parts(stopCapture(event.dialogRequestId), null));
            note("AVS -> SpeechRecognizer.StopCapture");
        }
        // The Speak says AUDIO_MPEG, as Speak directives from AVS do. Its attachment, though, is
        // the heard audio sent back (wrapped as WAV for L16), not synthesized MP3 speech.
        String speak = directive("SpeechSynthesizer", "Speak", event.dialogRequestId,
                "{\"url\":\"cid:" + cid + "\",\"format\":\"AUDIO_MPEG\",\"token\":\"" + UUID.randomUUID() + "\"}");
        body.write(parts(speak, L16.equals(format) ? wav(event.audio) : event.audio));
        note("AVS -> SpeechSynthesizer.Speak");
        body.write("--\r\n".getBytes(StandardCharsets.UTF_8));
        exchange.getResponseHeaders().add("Content-Type", "multipart/related; boundary=" + BOUNDARY + "; type=\"application/json\"");
        exchange.sendResponseHeaders(200, body.size());
        exchange.getResponseBody().write(body.toByteArray());
        exchange.close();
    }

    /**
     * The audio of a Recognize as it streams in; at the end of speech StopCapture goes down the
     * downchannel once.
     */
    private class Endpointing extends ByteArrayOutputStream {
        private final Event recognize;
        private final boolean pcm;
        private int checked;
        private boolean heard;
        private int quiet;
        private boolean ended;
        boolean stopSent;

        Endpointing(Event recognize, boolean pcm) {
            this.recognize = recognize;
            this.pcm = pcm;
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) {
            super.write(b, off, len);
            // Only L16 audio is checked for the end of speech. Audio in any other format, such as
            // Opus, which AVS also takes, never gets an early StopCapture down the downchannel.
            while (pcm && !ended && count - checked >= FRAME_BYTES) {
                ByteBuffer frame = ByteBuffer.wrap(buf, checked, FRAME_BYTES).order(ByteOrder.LITTLE_ENDIAN);
                long sum = 0;
                for (int i = 0; i < FRAME_BYTES / 2; i++) {
                    sum += Math.abs(frame.getShort());
                }
                long level = sum / (FRAME_BYTES / 2);
                checked += FRAME_BYTES;
                if (level > SPEECH_LEVEL) {
                    heard = true;
                    quiet = 0;
                } else if (level < QUIET_LEVEL && heard) {
                    quiet += FRAME_BYTES;
                }
                if (quiet >= QUIET_BYTES) {
                    ended = true;
                    stopSent = recognize != null && push(stopCapture(recognize.dialogRequestId));
                }
            }
        }
    }

    private static String name(String directiveJson) {
        JsonObject header = JsonParser.parseString(directiveJson).getAsJsonObject().getAsJsonObject("directive").getAsJsonObject("header");
        return header.get("namespace").getAsString() + "." + header.get("name").getAsString();
    }

    private static String stopCapture(String dialogRequestId) {
        return directive("SpeechRecognizer", "StopCapture", dialogRequestId, "{}");
    }

    private static String directive(String namespace, String name, String dialogRequestId, String payload) {
        return "{\"directive\":{\"header\":{\"namespace\":\"" + namespace + "\",\"name\":\"" + name + "\",\"messageId\":\""
                + UUID.randomUUID() + "\"" + (dialogRequestId == null ? "" : ",\"dialogRequestId\":\"" + dialogRequestId + "\"")
                + "},\"payload\":" + payload + "}}";
    }

    /**
     * A JSON part and, when given, its audio part; each ends with the delimiter, so the reader has
     * it whole at once.
     */
    private static byte[] parts(String directiveJson, byte[] attachment) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n" + directiveJson + "\r\n--" + BOUNDARY)
                .getBytes(StandardCharsets.UTF_8));
        if (attachment != null) {
            String url = JsonParser.parseString(directiveJson).getAsJsonObject().getAsJsonObject("directive")
                    .getAsJsonObject("payload").get("url").getAsString();
            out.write(("\r\nContent-Type: application/octet-stream\r\nContent-ID: <" + url.substring(4) + ">\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.write(attachment);
            out.write(("\r\n--" + BOUNDARY).getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    /**
     * 16 kHz 16-bit mono PCM in a RIFF/WAVE file.
     */
    private static byte[] wav(byte[] pcm) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        header.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length);
        byte[] file = new byte[44 + pcm.length];
        System.arraycopy(header.array(), 0, file, 0, 44);
        System.arraycopy(pcm, 0, file, 44, pcm.length);
        return file;
    }
}
