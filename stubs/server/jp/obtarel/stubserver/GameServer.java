/*
 * Stand-in for the game's own server (no server of the product can be had). It serves what the
 * client calls on the boot mode's game server: the start page, the authorize API (a request token),
 * the session API (checks the token it issued and the platform verifier, then sets a session
 * cookie) and the purchase transactions. Every path needs HTTP Basic auth (USERNAME / PASSWORD),
 * asked for with a 401 challenge. It can be stopped (connection refused) or put in maintenance
 * (503 on every request), and it keeps a log of what it received.
 *
 * Purchases: the page names the paths; this server answers api/transaction/create and
 * api/transaction/close (GET or POST). create reads itemData, the page's billing parameters as
 * JSON, and opens a transaction when its "itemId" is an item this server sells (CATALOGUE);
 * otherwise it answers success false. close answers success true once for a transaction it opened.
 */
package jp.obtarel.stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {
    public enum Mode { RUNNING, STOPPED, MAINTENANCE }

    private static final String USERNAME = "USERNAME";
    private static final String PASSWORD = "PASSWORD";
    private static final String CREATE_TRANSACTION_PATH = "api/transaction/create";
    private static final String CLOSE_TRANSACTION_PATH = "api/transaction/close";
    /** The item ids of the items this server sells. */
    private static final Set<String> CATALOGUE = Set.of("gem100", "gem500");

    private static final SecureRandom RANDOM = new SecureRandom();

    private final int port;
    private HttpServer server;
    private volatile Mode mode = Mode.STOPPED;
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>(); // id -> user
    private final Map<String, String> openTransactions = new ConcurrentHashMap<String, String>(); // id -> item
    private int transactionCount = 0;

    public GameServer(int port) {
        this.port = port;
    }

    public synchronized void setMode(Mode newMode) throws IOException {
        if (newMode != Mode.STOPPED && server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "game-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        } else if (newMode == Mode.STOPPED && server != null) {
            server.stop(0);
            server = null;
        }
        mode = newMode;
    }

    /** What the server received so far, one line a request: "POST /api/session -> 200 session created". */
    public List<String> requests() {
        synchronized (log) {
            return new ArrayList<String>(log);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String line = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        try {
            if (mode == Mode.MAINTENANCE) {
                send(ex, 503, "text/plain", "maintenance", line, "maintenance");
                return;
            }
            String expected = "Basic " + Base64.getEncoder().encodeToString(
                    (USERNAME + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (!expected.equals(auth)) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"game\"");
                send(ex, 401, "text/plain", "authorization required", line, auth == null ? "challenge" : "bad credentials");
                return;
            }
            Map<String, String> params = params(ex);
            String path = ex.getRequestURI().getPath().substring(1);
            String method = ex.getRequestMethod();
            if (path.equals("start") && method.equals("GET")) {
                String user = sessions.get(String.valueOf(cookies(ex).get("session")));
                String who = user == null ? "guest" : "player " + user;
                send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><title>Dot - " + who
                        + "</title></head><body><h1>Dot</h1><p>Start page (" + who + ")</p></body></html>", line, who);
            } else if (path.equals("api/authorize") && method.equals("POST")) {
                String token = random();
                issuedTokens.add(token);
                sendJson(ex, new JSONObject().put("oauth_token", token), line, "token issued");
            } else if (path.equals("api/session") && method.equals("POST")) {
                createSession(ex, params, line);
            } else if (path.equals(CREATE_TRANSACTION_PATH)) {
                createTransaction(ex, params, line);
            } else if (path.equals(CLOSE_TRANSACTION_PATH)) {
                String id = params.get("transactionId");
                String item = id == null ? null : openTransactions.remove(id);
                if (item == null) {
                    sendJson(ex, new JSONObject().put("success", false), line, "unknown transaction " + id);
                } else {
                    sendJson(ex, new JSONObject().put("success", true).put("transactionId", id).put("itemId", item),
                            line, "transaction " + id + " closed");
                }
            } else {
                send(ex, 404, "text/plain", "not found", line, "not found");
            }
        } catch (JSONException e) {
            send(ex, 500, "text/plain", e.toString(), line, e.toString());
        }
    }

    private void createSession(HttpExchange ex, Map<String, String> params, String line) throws IOException, JSONException {
        String token = params.get("oauth_token");
        String verifier = params.get("verifier");
        String why;
        if (token == null || !issuedTokens.contains(token)) {
            why = "unknown token";
        } else if (verifier == null || verifier.lastIndexOf('.') <= 0) {
            why = "no verifier";
        } else {
            String user = verifier.substring(0, verifier.lastIndexOf('.'));
            if (!verifier.equals(user + "." + sha1Hex(token + ":" + user))) {
                why = "bad verifier";
            } else {
                issuedTokens.remove(token);
                String session = random();
                sessions.put(session, user);
                ex.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
                sendJson(ex, new JSONObject().put("success", true), line, "session created for player " + user);
                return;
            }
        }
        sendJson(ex, new JSONObject().put("success", false), line, why);
    }

    private void createTransaction(HttpExchange ex, Map<String, String> params, String line) throws IOException, JSONException {
        String itemData = params.get("itemData");
        String item = null;
        if (itemData != null) {
            String json = itemData.trim().startsWith("{") ? itemData : URLDecoder.decode(itemData, StandardCharsets.UTF_8);
            try {
                item = new JSONObject(json).optString("itemId", null);
            } catch (JSONException e) {
                item = null;
            }
        }
        if (item == null || !CATALOGUE.contains(item)) {
            sendJson(ex, new JSONObject().put("success", false), line, "item not sold: " + item);
            return;
        }
        String id;
        synchronized (this) {
            id = "tx" + (++transactionCount);
        }
        openTransactions.put(id, item);
        sendJson(ex, new JSONObject().put("success", true).put("transactionId", id), line,
                "transaction " + id + " created for " + item);
    }

    static String sha1Hex(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String random() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** Query and url-encoded form parameters together. */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        parseForm(ex.getRequestURI().getRawQuery(), params);
        parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), params);
        return params;
    }

    static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    static Map<String, String> cookies(HttpExchange ex) {
        Map<String, String> cookies = new LinkedHashMap<String, String>();
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String c : header.split(";")) {
                int eq = c.indexOf('=');
                if (eq > 0) {
                    cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
                }
            }
        }
        return cookies;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private void sendJson(HttpExchange ex, JSONObject body, String line, String note) throws IOException {
        send(ex, 200, "application/json", body.toString(), line, note);
    }

    private void send(HttpExchange ex, int status, String type, String body, String line, String note) throws IOException {
        log.add(line + " -> " + status + " " + note);
        reply(ex, status, type, body);
    }

    static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        Headers headers = ex.getResponseHeaders();
        headers.set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
