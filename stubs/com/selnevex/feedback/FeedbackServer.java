/*
 * Stand-in for the vendor's log server (the artifactory that takes the zipped logs and the feedback
 * form), which can't be had: a small server on loopback. A PUT stores the uploaded file under its
 * path; a POST stores the form and answers with a confirmation id made here.
 * Point the app at it with the "feedback_url" preference (FeedbackUploader.FEEDBACK_URL).
 */
package com.selnevex.feedback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FeedbackServer {
    /** path -> bytes of every file put */
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    /** every form posted, as sent */
    public final List<String> forms = new ArrayList<>();
    private HttpServer server;

    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String reply = "";
        if ("PUT".equals(exchange.getRequestMethod())) {
            files.put(exchange.getRequestURI().getPath(), body);
        } else {
            forms.add(new String(body, StandardCharsets.UTF_8));
            reply = "FB-" + forms.size();
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
