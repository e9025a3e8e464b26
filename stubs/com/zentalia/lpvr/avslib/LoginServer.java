/*
 * Stand-in for Login with Amazon and the Alexa setup pages, which can't be had: a plain server on
 * loopback. It serves the setup splash page (its buttons call the app's AlexaSplashScreen bridge);
 * the authorize page, a GET form whose "allow" redirects to the redirect_uri with a code it issued
 * and whose "deny" redirects with access_denied; the token endpoint, which exchanges the codes,
 * refresh tokens and linked device codes it issued; and code-based linking: the code pair and the
 * page where the user enters the user code. Point the app at it by setting the system properties
 * TokenManager.LWA_URL_PROPERTY, LPAlexaAccount.LOGIN_PAGE_URL_PROPERTY and
 * LPAlexaAccount.SPLASH_PAGE_URL_PROPERTY to getBaseUrl().
 */
package com.zentalia.lpvr.avslib;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/**
 * Imitates the sign-in and token service over loopback HTTP. One synchronized handler merges the
 * query string and then the body into a single form map, where a body pair replaces a query pair
 * of the same name, and then picks the page or endpoint by path. Issued codes, refresh tokens and
 * code pairs are kept only in this object's maps. Code-based linking needs its calls in order:
 * create a code pair, answer it on the code page, then redeem it with a device_code grant, which
 * answers authorization_pending until the user has answered.
 */
public class LoginServer {
    private static final long CODE_PAIR_SECONDS = 600;
    private final Gson gson = new Gson();
    private final Random random = new Random();
    private HttpServer server;
    private volatile long expiresIn = 3600;

    private static class CodePair {
        String clientId;
        String userCode;
        long expires;
        /** null until the user answers on the code page */
        Boolean allowed;
    }

    /** authorization code -> the client id and redirect uri it was issued for; used once */
    private final Map<String, String[]> codes = new HashMap<>();
    /** refresh token -> client id */
    private final Map<String, String> refreshTokens = new HashMap<>();
    /** device code -> its code pair */
    private final Map<String, CodePair> codePairs = new HashMap<>();

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Without a trailing slash, as the app appends the paths. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The lifetime in seconds of the access tokens issued from now on (3600 unless set). */
    public void setExpiresIn(long seconds) {
        expiresIn = seconds;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = new LinkedHashMap<>();
        if (exchange.getRequestURI().getRawQuery() != null) {
            parseForm(exchange.getRequestURI().getRawQuery(), form);
        }
        parseForm(read(exchange.getRequestBody()), form);
        if (path.equals("/splash-screen") && form.containsKey("client_id")) {
            send(exchange, 200, "text/html", "<html><body><h1>Alexa</h1>"
                    + "<button onclick=\"AlexaSplashScreen.setUpAlexa('{}')\">Set up Alexa</button>"
                    + "<button onclick=\"AlexaSplashScreen.skipAlexa('{}')\">Skip</button></body></html>");
        } else if (path.equals("/ap/oa")) {
            authorize(exchange, form);
        } else if (path.equals("/auth/O2/token")) {
            token(exchange, form);
        } else if (path.equals("/auth/O2/create/codepair")) {
            codePair(exchange, form);
        } else if (path.equals("/a/code")) {
            linkCode(exchange, form);
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    /**
     * The sign-in page; submitted, its form comes back here with decision=allow or deny.
     */
    private void authorize(HttpExchange exchange, Map<String, String> form) throws IOException {
        String clientId = form.get("client_id");
        String redirectUri = form.get("redirect_uri");
        if (clientId == null || redirectUri == null || !"code".equals(form.get("response_type"))) {
            send(exchange, 400, "text/html", "<html><body>Invalid request</body></html>");
            return;
        }
        String decision = form.remove("decision");
        // This page offers only allow or deny and never asks the user to sign in, whereas the real
        // service has the user sign in first.
        if (decision == null) {
            StringBuilder page = new StringBuilder("<html><body><form method=\"get\" action=\"/ap/oa\">");
            for (Map.Entry<String, String> entry : form.entrySet()) {
                page.append("<input type=\"hidden\" name=\"").append(html(entry.getKey())).append("\" value=\"")
                        .append(html(entry.getValue())).append("\">");
            }
            page.append("<button name=\"decision\" value=\"allow\">Allow</button>")
                    .append("<button name=\"decision\" value=\"deny\">Cancel</button></form></body></html>");
            send(exchange, 200, "text/html", page.toString());
            return;
        }
        String location = redirectUri + (redirectUri.contains("?") ? "&" : "?");
        if (decision.equals("allow")) {
            String code = newToken();
            codes.put(code, new String[]{clientId, redirectUri});
            location += "code=" + code + "&scope=" + URLEncoder.encode(String.valueOf(form.get("scope")), "UTF-8");
        } else {
            location += "error_description=Access+not+permitted.&error=access_denied";
        }
        exchange.getResponseHeaders().add("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws IOException {
        String grant = String.valueOf(form.get("grant_type"));
        String clientId = null;
        String refreshToken = null;
        if (grant.equals("authorization_code")) {
            // The code is removed when redeemed, even on a mismatch, and it never expires. No
            // client secret or code verifier is checked here, whereas the real token endpoint
            // requires one of them and its codes expire.
            String[] issued = codes.remove(String.valueOf(form.get("code")));
            if (issued != null && issued[0].equals(form.get("client_id")) && issued[1].equals(form.get("redirect_uri"))) {
                clientId = issued[0];
            }
        } else if (grant.equals("refresh_token")) {
            refreshToken = form.get("refresh_token");
            String owner = refreshTokens.get(String.valueOf(refreshToken));
            if (owner != null && owner.equals(form.get("client_id"))) {
                clientId = owner;
            }
        } else if (grant.equals("device_code")) {
            CodePair pair = codePairs.get(String.valueOf(form.get("device_code")));
            if (pair != null && pair.userCode.equals(form.get("user_code"))) {
                String error = null;
                if (System.currentTimeMillis() > pair.expires) {
                    error = "expired_token";
                } else if (pair.allowed == null) {
                    error = "authorization_pending";
                } else if (!pair.allowed) {
                    error = "access_denied";
                }
                if (error != null) {
                    if (!error.equals("authorization_pending")) {
                        codePairs.remove(form.get("device_code"));
                    }
                    error(exchange, error);
                    return;
                }
                codePairs.remove(form.get("device_code"));
                clientId = pair.clientId;
            }
        } else {
            error(exchange, "unsupported_grant_type");
            return;
        }
        if (clientId == null) {
            error(exchange, "invalid_grant");
            return;
        }
        if (refreshToken == null) {
            refreshToken = newToken();
            refreshTokens.put(refreshToken, clientId);
        }
        Map<String, Object> tokens = new LinkedHashMap<>();
        tokens.put("access_token", newToken());
        tokens.put("refresh_token", refreshToken);
        tokens.put("token_type", "bearer");
        tokens.put("expires_in", expiresIn);
        send(exchange, 200, "application/json", gson.toJson(tokens));
    }

    private void codePair(HttpExchange exchange, Map<String, String> form) throws IOException {
        if (!"device_code".equals(form.get("response_type")) || form.get("client_id") == null) {
            error(exchange, "invalid_request");
            return;
        }
        CodePair pair = new CodePair();
        pair.clientId = form.get("client_id");
        pair.userCode = Integer.toString(100000 + random.nextInt(900000), 36).toUpperCase();
        pair.expires = System.currentTimeMillis() + CODE_PAIR_SECONDS * 1000;
        String deviceCode = newToken();
        codePairs.put(deviceCode, pair);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("device_code", deviceCode);
        answer.put("user_code", pair.userCode);
        answer.put("verification_uri", getBaseUrl() + "/a/code");
        answer.put("expires_in", CODE_PAIR_SECONDS);
        answer.put("interval", 5);
        send(exchange, 200, "application/json", gson.toJson(answer));
    }

    /**
     * The page where the user enters the code shown by the device; submitted with cbl-code and
     * decision=allow or deny, it answers that code pair.
     */
    private void linkCode(HttpExchange exchange, Map<String, String> form) throws IOException {
        String userCode = form.get("cbl-code");
        if (userCode == null) {
            send(exchange, 200, "text/html", "<html><body><form method=\"get\" action=\"/a/code\">"
                    + "<input name=\"cbl-code\"><button name=\"decision\" value=\"allow\">Continue</button>"
                    + "<button name=\"decision\" value=\"deny\">Cancel</button></form></body></html>");
            return;
        }
        for (CodePair pair : codePairs.values()) {
            if (pair.userCode.equalsIgnoreCase(userCode) && pair.allowed == null && System.currentTimeMillis() <= pair.expires) {
                pair.allowed = "allow".equals(form.get("decision"));
                send(exchange, 200, "text/html", "<html><body>" + (pair.allowed ? "Your device is registered." : "Cancelled.") + "</body></html>");
                return;
            }
        }
        send(exchange, 400, "text/html", "<html><body>The code is not valid.</body></html>");
    }

    private void error(HttpExchange exchange, String error) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("error", error);
        answer.put("error_description", error.replace('_', ' '));
        send(exchange, 400, "application/json", gson.toJson(answer));
    }

    private String newToken() {
        return Long.toString(random.nextLong() & Long.MAX_VALUE, 36) + Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Adds the pairs of a form or query string to form; the IoT account stand-in uses it too. */
    public static void parseForm(String text, Map<String, String> form) throws IOException {
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
