/*
 * Stand-in for the Twitter REST API and its OAuth 1.0a endpoints (Twitter cannot be reached here).
 * twitter4j is pointed at it through its system properties (twitter4j.restBaseURL,
 * twitter4j.oauth.*URL). It has one account (the screen name given), answers request_token,
 * authorize (the account approves at once: a redirect to the callback URL given at request_token,
 * with oauth_token and oauth_verifier), access_token, statuses/update.json and
 * account/verify_credentials.json. Every call must carry a signed "Authorization: OAuth" header
 * (the signature is not verified; OAuth parameters may also come in the body, as oauth_callback and
 * oauth_verifier do); an access token it did not issue gets 401 with error code 89.
 */
package jp.obtarel.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All tokens and the tweet counter live only in this object's memory, unlike Twitter, so a new or
 * restarted server answers 401 to access tokens it issued before.
 */
public class TwitterServer {
    private final int port;
    private final long userId;
    private final String screenName;
    private HttpServer server;
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, String> callbacks = new ConcurrentHashMap<String, String>();  // request token -> callback
    private final Map<String, String> verifiers = new ConcurrentHashMap<String, String>();  // request token -> verifier
    private final Map<String, String> accessTokens = new ConcurrentHashMap<String, String>(); // token -> secret
    private long statusCount = 0;

    public TwitterServer(int port, long userId, String screenName) {
        this.port = port;
        this.userId = userId;
        this.screenName = screenName;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The twitter4j settings (system properties) that point it at this server. */
    public Map<String, String> twitter4jProperties() {
        String base = "http://localhost:" + port + "/";
        Map<String, String> p = new LinkedHashMap<String, String>();
        p.put("twitter4j.restBaseURL", base + "1.1/");
        p.put("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
        p.put("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
        p.put("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
        return p;
    }

    public List<String> requests() {
        synchronized (log) {
            return new ArrayList<String>(log);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String line = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        String path = ex.getRequestURI().getPath();
        Map<String, String> params = GameServer.params(ex);
        try {
            if (path.equals("/oauth/authorize")) {
                // the browser: the account approves the app at once
                String token = params.get("oauth_token");
                String callback = token == null ? null : callbacks.get(token);
                if (callback == null) {
                    send(ex, 400, "text/html", "<html><body>unknown request token</body></html>", line, "unknown request token");
                    return;
                }
                String verifier = GameServer.random();
                verifiers.put(token, verifier);
                ex.getResponseHeaders().add("Location", callback + (callback.contains("?") ? "&" : "?")
                        + "oauth_token=" + token + "&oauth_verifier=" + verifier);
                send(ex, 302, "text/html", "", line, "approved, back to " + callback);
                return;
            }
            Map<String, String> oauth = oauthHeader(ex);
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (oauth != null && e.getKey().startsWith("oauth_")) {
                    oauth.put(e.getKey(), e.getValue()); // OAuth parameters may also come in the body
                }
            }
            // Only the signature and the consumer key must be present; unlike Twitter,
            // oauth_timestamp and oauth_nonce are neither required nor checked, so a replayed
            // request passes.
            if (oauth == null || !oauth.containsKey("oauth_signature") || !oauth.containsKey("oauth_consumer_key")) {
                sendError(ex, 400, 215, "Bad Authentication data.", line);
            } else if (path.equals("/oauth/request_token") && ex.getRequestMethod().equals("POST")) {
                String token = GameServer.random();
                callbacks.put(token, String.valueOf(oauth.get("oauth_callback")));
                send(ex, 200, "text/html", "oauth_token=" + token + "&oauth_token_secret=" + GameServer.random()
                        + "&oauth_callback_confirmed=true", line, "request token issued");
            } else if (path.equals("/oauth/access_token") && ex.getRequestMethod().equals("POST")) {
                String token = String.valueOf(oauth.get("oauth_token"));
                String verifier = verifiers.remove(token);
                if (verifier == null || !verifier.equals(oauth.get("oauth_verifier"))) {
                    sendError(ex, 401, 89, "Invalid or expired token.", line);
                    return;
                }
                callbacks.remove(token);
                String access = userId + "-" + GameServer.random();
                String secret = GameServer.random();
                accessTokens.put(access, secret);
                send(ex, 200, "text/html", "oauth_token=" + access + "&oauth_token_secret=" + secret
                        + "&user_id=" + userId + "&screen_name=" + screenName, line, "access token issued");
            } else if (!accessTokens.containsKey(String.valueOf(oauth.get("oauth_token")))) {
                sendError(ex, 401, 89, "Invalid or expired token.", line);
            } else if (path.equals("/1.1/statuses/update.json") && ex.getRequestMethod().equals("POST")) {
                String text = params.get("status");
                long id;
                synchronized (this) {
                    // Ids count up from 1 for each server, unlike Twitter's large time-based ids.
                    // The same text may be posted twice here, where Twitter rejects a duplicate
                    // status.
                    id = ++statusCount;
                }
                JSONObject status = new JSONObject().put("id", id).put("id_str", String.valueOf(id))
                        .put("text", text).put("created_at", now()).put("user", user());
                send(ex, 200, "application/json", status.toString(), line, "tweeted: " + text);
            } else if (path.equals("/1.1/account/verify_credentials.json") && ex.getRequestMethod().equals("GET")) {
                send(ex, 200, "application/json", user().toString(), line, "@" + screenName);
            } else {
                sendError(ex, 404, 34, "Sorry, that page does not exist.", line);
            }
        } catch (JSONException e) {
            send(ex, 500, "text/plain", e.toString(), line, e.toString());
        }
    }

    private JSONObject user() throws JSONException {
        // The account's created_at is the current time on every call, where Twitter gives the date
        // the account was made.
        return new JSONObject().put("id", userId).put("id_str", String.valueOf(userId))
                .put("name", screenName).put("screen_name", screenName).put("created_at", now());
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** The parameters of "Authorization: OAuth k="v", ...", or null without such a header. */
    private static Map<String, String> oauthHeader(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("OAuth ")) {
            return null;
        }
        Map<String, String> oauth = new LinkedHashMap<String, String>();
        for (String part : header.substring(6).split(",")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                String value = part.substring(eq + 1).trim().replaceAll("^\"|\"$", "");
                oauth.put(part.substring(0, eq).trim(), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return oauth;
    }

    private void sendError(HttpExchange ex, int status, int code, String message, String line) throws IOException, JSONException {
        String body = "{\"errors\":[" + new JSONObject().put("code", code).put("message", message) + "]}";
        send(ex, status, "application/json", body, line, "error " + code + " " + message);
    }

    private void send(HttpExchange ex, int status, String type, String body, String line, String note) throws IOException {
        log.add(line + " -> " + status + " " + note);
        GameServer.reply(ex, status, type, body);
    }
}
