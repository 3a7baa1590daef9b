/*
 * Stand-in for the Drive door: the owner's Apps Script (a POST answered by a 302 to a GET of its
 * result), Drive's resumable upload session, and the public folder page and file download that
 * YbDrive reads, all over one folder on disk. Not Google's services.
 * Start: DriveDoor PORT KEY FOLDER; it prints the Drive login and the folder link.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class DriveDoor extends Door {

    private static final String SCRIPT = "macros/s/door/exec";
    private static final Pattern RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");

    private static final class Session {
        final Token token;
        final String name;
        final long size;
        final ByteArrayOutputStream got = new ByteArrayOutputStream();
        boolean done;

        Session(Token token, String name, long size) { this.token = token; this.name = name; this.size = size; }
    }

    public final File dir;
    public final String exec;
    private final Map<String, String> results = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();

    public DriveDoor(int port, String key, File dir) throws IOException {
        super(port, key);
        this.dir = dir;
        dir.mkdirs();
        exec = base + SCRIPT;
    }

    public static void main(String[] args) throws Exception {
        DriveDoor d = new DriveDoor(Integer.parseInt(args[0]), args[1], new File(args[2]));
        System.out.println("Drive login: " + d.exec + "|" + d.key);
        System.out.println("Folder link: " + d.folderLink());
    }

    public String folderLink() throws Exception { return base + "drive/folders/" + id(dir); }

    @Override
    synchronized JSONObject route(HttpExchange ex, String path, byte[] body) throws Exception {
        String m = ex.getRequestMethod();
        Map<String, String> q = query(ex);
        if (m.equals("POST") && path.equals(SCRIPT)) {
            // The script's answer waits behind a redirect, as Apps Script's does.
            JSONObject out;
            try { out = script(json(body)).put("ok", true); }
            catch (Refused r) { out = error(r.getMessage()); }
            String id = random(16);
            results.put(id, out.toString());
            ex.getResponseHeaders().set("Location", base + "echo?id=" + id);
            send(ex, 302, new byte[0], "text/plain");
            return null;
        }
        if (m.equals("GET") && path.equals("echo")) {
            String r = results.remove(q.get("id"));
            if (r == null) throw new Refused(404, "no such result");
            send(ex, 200, r.getBytes(StandardCharsets.UTF_8), "application/json");
            return null;
        }
        if (m.equals("PUT") && path.equals("upload")) { upload(ex, sessions.get(q.get("s")), body); return null; }
        File f = find(dir, q.get("id"));
        if (m.equals("GET") && path.equals("embeddedfolderview") && f != null && f.isDirectory()) {
            send(ex, 200, page(f).getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
            return null;
        }
        if (m.equals("GET") && path.equals("download") && f != null && f.isFile()) {
            send(ex, 200, Files.readAllBytes(f.toPath()), "application/octet-stream");
            return null;
        }
        throw new Refused(404, "not found");
    }

    /** The script's actions: the device's "me" and "begin", the owner's with the key. */
    private JSONObject script(JSONObject in) throws Exception {
        String a = in.optString("a");
        if (a.equals("me")) return me(device(in.optString("t")));
        if (a.equals("begin")) {
            Token t = device(in.optString("t"));
            check(in.getLong("size"));
            String id = random(16);
            sessions.put(id, new Session(t, in.getString("name"), in.getLong("size")));
            return new JSONObject().put("session", base + "upload?s=" + id);
        }
        if (!key.equals(in.optString("k"))) throw new Refused(403, "wrong key");
        switch (a) {
            case "invite": return invite(in);
            case "invites": return new JSONObject().put("invites", invites());
            case "revoke": revoke(in.getString("id")); return new JSONObject();
            case "info": return new JSONObject().put("folder", folderLink());
            default: throw new Refused(400, "no such action");
        }
    }

    /** Appends a piece that starts where the session is; 308 with Range while short, 201 when whole. */
    private void upload(HttpExchange ex, Session s, byte[] b) throws Exception {
        if (s == null) throw new Refused(404, "no such upload session");
        Matcher r = RANGE.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Range")));
        if (!s.done && r.matches() && Long.parseLong(r.group(1)) == s.got.size()
                && Long.parseLong(r.group(2)) - Long.parseLong(r.group(1)) + 1 == b.length
                && Long.parseLong(r.group(3)) == s.size && s.got.size() + b.length <= s.size)
            s.got.write(b);
        if (!s.done && s.got.size() == s.size) {
            Files.write(new File(dir, s.name.replaceAll("[/\\\\]", "_")).toPath(), s.got.toByteArray());
            use(s.token);
            s.done = true;
        }
        // The finished upload answers only with the name; Drive's finished resumable upload
        // answers with the new file's resource, which also carries its id.
        if (s.done) { send(ex, 201, new JSONObject().put("name", s.name)); return; }
        if (s.got.size() > 0) ex.getResponseHeaders().set("Range", "bytes=0-" + (s.got.size() - 1));
        send(ex, 308, new byte[0], "text/plain");
    }

    /** The public folder page: one flip-entry per subfolder or file. */
    private String page(File folder) throws Exception {
        StringBuilder b = new StringBuilder("<html><body><div class=\"flip-list\">\n");
        File[] kids = folder.listFiles();
        Arrays.sort(kids);
        for (File k : kids)
            b.append("<div class=\"flip-entry\" id=\"entry-").append(id(k)).append("\"><a href=\"")
                    .append(base).append(k.isDirectory() ? "drive/folders/" : "file/d/").append(id(k))
                    .append("\"><div class=\"flip-entry-title\">").append(escape(k.getName()))
                    .append("</div><div class=\"flip-entry-last-modified\"><div>")
                    .append(LocalDate.ofInstant(Instant.ofEpochMilli(k.lastModified()), ZoneOffset.UTC))
                    .append("</div></div></a></div>\n");
        return b.append("</div></body></html>").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** A stable id of a file or folder: from its path below the door's folder. */
    private String id(File f) throws Exception {
        // A file's id here is a hash of its path below the folder, so renaming or moving it gives
        // a new id; a Drive file keeps its id through a rename or move.
        return sha256(dir.toPath().relativize(f.toPath()).toString().getBytes(StandardCharsets.UTF_8))
                .substring(0, 16);
    }

    private File find(File f, String id) throws Exception {
        if (id == null) return null;
        if (id(f).equals(id)) return f;
        File[] kids = f.isDirectory() ? f.listFiles() : null;
        if (kids != null) for (File k : kids) { File hit = find(k, id); if (hit != null) return hit; }
        return null;
    }
}
