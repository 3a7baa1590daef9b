/*
 * Stand-in for the owner's web server that YbDrop's "w" door talks to: invitations, resumable
 * uploads into an inbox, and the library, kept in memory. Not the real server.
 * Start: WebDoor PORT KEY; it prints the server login and an owner invitation line.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WebDoor extends Door {

    private static final class Upload {
        final String id = random(16), name;
        final Token token;
        final long size;
        final ByteArrayOutputStream got = new ByteArrayOutputStream();

        Upload(Token token, String name, long size) { this.token = token; this.name = name; this.size = size; }
    }

    private static final class Book {
        final String id, name;
        final byte[] data;
        String level = "";

        Book(String id, String name, byte[] data) { this.id = id; this.name = name; this.data = data; }

        JSONObject json() throws Exception {
            return new JSONObject().put("id", id).put("name", name).put("size", data.length)
                    .put("sha256", sha256(data)).put("level", level);
        }
    }

    private final Map<String, Upload> uploads = new HashMap<>();
    private final Map<String, Book> inbox = new LinkedHashMap<>(), library = new LinkedHashMap<>();

    public WebDoor(int port, String key) throws IOException { super(port, key); }

    public static void main(String[] args) throws Exception {
        WebDoor d = new WebDoor(Integer.parseInt(args[0]), args[1]);
        System.out.println("Server login: " + d.base + "|" + d.key);
        System.out.println("Owner line: " + d.ownerLine());
    }

    /** A YBD1 invitation line with the owner role for this server. */
    public String ownerLine() throws Exception {
        JSONObject o = new JSONObject().put("k", "w").put("u", base)
                .put("t", invite("owner", 0, 0, true).token).put("n", "owner").put("r", "o");
        return "YBD1." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(o.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    synchronized JSONObject route(HttpExchange ex, String path, byte[] body) throws Exception {
        String m = ex.getRequestMethod();
        String tok = ex.getRequestHeaders().getFirst("X-Drop-Token");
        JSONObject in = "POST".equals(m) ? json(body) : null;
        // ---- the device's routes
        if (path.startsWith("lib/")) {
            device(tok);
            send(ex, 200, find(library, path.substring(4)).data, "application/octet-stream");
            return null;
        }
        switch (m + " " + path) {
            case "GET me": return me(device(tok));
            case "POST begin": return begin(device(tok), in.getString("name"), in.getLong("size"));
            case "PUT put": return put(ex, device(tok), body);
            case "POST end": return end(device(tok), in);
            case "GET library": device(tok); return new JSONObject().put("books", list(library));
            default: break;
        }
        // ---- the owner's routes
        owner(ex.getRequestHeaders().getFirst("X-Drop-Key"), tok);
        if (path.startsWith("file/")) {
            send(ex, 200, find(inbox, path.substring(5)).data, "application/octet-stream");
            return null;
        }
        switch (m + " " + path) {
            case "POST invite": return invite(in);
            case "GET invites": return new JSONObject().put("invites", invites());
            case "POST revoke": revoke(in.getString("id")); return new JSONObject();
            case "GET inbox": return new JSONObject().put("books", list(inbox));
            case "POST delete": inbox.remove(find(inbox, in.getString("id")).id); return new JSONObject();
            case "POST approve": {
                Book b = find(inbox, in.getString("id"));
                b.level = in.getString("level");
                inbox.remove(b.id);
                library.put(b.id, b);
                return new JSONObject();
            }
            case "POST level": find(library, in.getString("id")).level = in.getString("level"); return new JSONObject();
            case "POST libdelete": library.remove(find(library, in.getString("id")).id); return new JSONObject();
            default: throw new Refused(404, "no such route");
        }
    }

    /** A new upload, or the unfinished one of the same token, name and size. */
    private JSONObject begin(Token t, String name, long size) throws Exception {
        check(size);
        for (Upload u : uploads.values())
            if (u.token == t && u.name.equals(name) && u.size == size)
                return new JSONObject().put("up", u.id).put("have", u.got.size());
        Upload u = new Upload(t, name, size);
        uploads.put(u.id, u);
        return new JSONObject().put("up", u.id).put("have", 0);
    }

    private JSONObject put(HttpExchange ex, Token t, byte[] b) throws Exception {
        Map<String, String> q = query(ex);
        Upload u = upload(t, q.get("up"));
        if (Long.parseLong(q.get("at")) != u.got.size()) {
            // Not where the server is: the device goes on from "have".
            send(ex, 409, error("not at that offset").put("have", u.got.size()));
            return null;
        }
        if (u.got.size() + b.length > u.size) throw new Refused(400, "more than the book's size");
        u.got.write(b);
        return new JSONObject().put("have", u.got.size());
    }

    /** Size and hash checked; the book enters the inbox and one use is counted. */
    private JSONObject end(Token t, JSONObject in) throws Exception {
        Upload u = upload(t, in.getString("up"));
        uploads.remove(u.id);
        byte[] data = u.got.toByteArray();
        if (data.length != u.size || !sha256(data).equals(in.getString("sha256")))
            throw new Refused(400, "the book does not match what was sent");
        use(t);
        Book b = new Book(random(12), u.name, data);
        inbox.put(b.id, b);
        return new JSONObject().put("id", b.id);
    }

    private Upload upload(Token t, String id) throws Refused {
        Upload u = uploads.get(id);
        if (u == null || u.token != t) throw new Refused(404, "no such upload");
        return u;
    }

    private static Book find(Map<String, Book> m, String id) throws Refused {
        Book b = m.get(id);
        if (b == null) throw new Refused(404, "no such book");
        return b;
    }

    private static JSONArray list(Map<String, Book> m) throws Exception {
        JSONArray a = new JSONArray();
        for (Book b : m.values()) a.put(b.json());
        return a;
    }
}
