/*
 * Stand-in, not the real servers: what the two doors of YbDrop share, the invitation tokens with
 * their rules and the HTTP plumbing. WebDoor stands in for the owner's web server, DriveDoor for
 * the Apps Script with Drive behind it. Both listen on 127.0.0.1 only.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class Door implements HttpHandler {

    static final long MAX_BOOK = 64L << 20; // a larger book is "too big"
    private static final SecureRandom RND = new SecureRandom();

    public final String key;
    public final String base; // http://127.0.0.1:PORT/
    private final HttpServer server;
    private final Map<String, Token> tokens = new LinkedHashMap<>(); // by token text

    /** Thrown with the error text and the status the door answers with. */
    static final class Refused extends Exception {
        final int code;
        Refused(int code, String error) { super(error); this.code = code; }
    }

    /** An invitation: uses left, valid until, revocable. An owner token never runs out. */
    static final class Token {
        final String id = random(10), token = random(32), name;
        final boolean owner;
        final long until;
        int left;
        boolean revoked;

        Token(String name, int uses, int days, boolean owner) {
            this.name = name;
            this.owner = owner;
            this.left = owner ? Integer.MAX_VALUE : uses;
            this.until = owner ? Long.MAX_VALUE : System.currentTimeMillis() + days * 86_400_000L;
        }

        JSONObject json() throws Exception {
            return new JSONObject().put("id", id).put("name", name).put("left", left).put("revoked", revoked);
        }
    }

    Door(int port, String key) throws IOException {
        this.key = key;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() { server.stop(0); }

    // ---- the token rules, the same at both doors

    synchronized Token invite(String name, int uses, int days, boolean owner) {
        Token t = new Token(name, uses, days, owner);
        tokens.put(t.token, t);
        return t;
    }

    /** The token a device sends, if it may still be used. */
    synchronized Token device(String token) throws Refused {
        Token t = token == null ? null : tokens.get(token);
        if (t == null) throw new Refused(403, "wrong invitation");
        if (t.revoked) throw new Refused(403, "taken back");
        if (System.currentTimeMillis() > t.until) throw new Refused(403, "expired");
        if (t.left <= 0) throw new Refused(403, "used up");
        return t;
    }

    /** The owner's key, or a token with the owner role. */
    synchronized void owner(String givenKey, String token) throws Refused {
        Token t = token == null ? null : tokens.get(token);
        if (!key.equals(givenKey) && (t == null || !t.owner || t.revoked))
            throw new Refused(403, "wrong key");
    }

    /** What "me" answers about a device's token. */
    static JSONObject me(Token t) throws Exception {
        return new JSONObject().put("name", t.name).put("left", t.left);
    }

    /** The owner's new invitation {name, uses, days}, answered with its token and id. */
    JSONObject invite(JSONObject in) throws Exception {
        Token t = invite(in.getString("name"), in.getInt("uses"), in.getInt("days"), false);
        return new JSONObject().put("token", t.token).put("id", t.id);
    }

    synchronized void use(Token t) { t.left--; }

    synchronized JSONArray invites() throws Exception {
        JSONArray a = new JSONArray();
        for (Token t : tokens.values()) a.put(t.json());
        return a;
    }

    synchronized void revoke(String id) throws Refused {
        for (Token t : tokens.values()) if (t.id.equals(id)) { t.revoked = true; return; }
        throw new Refused(404, "no such invitation");
    }

    static void check(long size) throws Refused {
        if (size > MAX_BOOK) throw new Refused(413, "too big");
    }

    // ---- HTTP

    /** Answers the request; returns the fields of an ok answer, or null when it answered itself. */
    abstract JSONObject route(HttpExchange ex, String path, byte[] body) throws Exception;

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            // The whole body is read first, so a refusal never cuts a piece short.
            byte[] body;
            try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
            JSONObject o = route(ex, ex.getRequestURI().getPath().substring(1), body);
            if (o != null) send(ex, 200, o.put("ok", true));
        } catch (Refused r) {
            send(ex, r.code, error(r.getMessage()));
        } catch (Exception e) {
            send(ex, 400, error(String.valueOf(e.getMessage())));
        } finally {
            ex.close();
        }
    }

    static JSONObject error(String text) {
        try { return new JSONObject().put("ok", false).put("error", text); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    static JSONObject json(byte[] body) throws Exception {
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null)
            for (String p : raw.split("&")) {
                int i = p.indexOf('=');
                if (i > 0) q.put(p.substring(0, i), p.substring(i + 1));
            }
        return q;
    }

    static void send(HttpExchange ex, int code, JSONObject o) throws IOException {
        send(ex, code, o.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    static void send(HttpExchange ex, int code, byte[] b, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    static String random(int n) {
        byte[] b = new byte[n];
        RND.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b).substring(0, n);
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(data)) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }
}
