/*
 * Moves book files between a device and an owner's server (the web door) or a Drive upload session
 * (the Drive door), driven by invitation lines. encode and parse turn an invitation to and from an
 * Invite. The device half authenticates with the invite token, sent in a header or in a script
 * body. The owner half takes an Owner built from saved "url|key" fields or from an owner
 * invitation. Every JSON request goes through call(), which wraps http() and turns any answer
 * without "ok": true into an IOException; uploads move in chunks that resume from the offset the
 * server reports, and downloads stream through a ".part" file that is checked against the expected
 * size and SHA-256. The static allowHttp flag is shared by all of these checks and, when on, lets
 * loopback http addresses through.
 */
package app.galterio;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Sends books over the network through one of two doors:
 *   - "w": a web server that keeps an inbox and a library;
 *   - "d": a Google Apps Script that hands out a Drive upload session.
 * Both use the same invitation line ("YBD1." + base64 of a small JSON object). */
final class YbDrop {
    /**
     * Only static members are used; no instance is ever made.
     */
    private YbDrop() {}

    /**
     * Both sizes are 2,097,152 bytes, so a 5,000,000-byte book goes as pieces at offsets 0,
     * 2097152 and 4194304, the last holding 805,696 bytes. Because a piece is never larger than
     * this, the long-to-int cast of the piece length always fits.
     */
    private static final int CHUNK_WEB = 2 * 1024 * 1024;    // to the web host
    private static final int CHUNK_DRIVE = 2 * 1024 * 1024;  // to the Drive upload session

    /** A received invitation: which door, its address, the token and a name. */
    static final class Invite {
        /**
         * When built by parse, kind is "w" or "d", a web url ends with "/", and name has at most
         * 40 characters.
         */
        final String kind, url, token, name;
        /**
         * parse sets this only for kind "w" with role "o", and ownerFrom reads it.
         */
        final boolean owner; // an owner line of the web door
        Invite(String kind, String url, String token, String name) {
            this(kind, url, token, name, false);
        }
        Invite(String kind, String url, String token, String name, boolean owner) {
            this.kind = kind; this.url = url; this.token = token; this.name = name;
            this.owner = owner;
        }
        boolean web() { return "w".equals(kind); }
    }

    /**
     * The payload is 16 to 2000 URL-safe base64 characters; parse uses find(), so the first match
     * anywhere in a longer message is taken and the words around it are ignored.
     */
    private static final Pattern TEXT =
        Pattern.compile("YBD1\\.([A-Za-z0-9_-]{16,2000})");
    /**
     * Only an exact script exec address matches, so an address with a query string or a trailing
     * slash fails.
     */
    private static final Pattern SCRIPT_URL =
        Pattern.compile("^https://script\\.google\\.com/macros/s/[A-Za-z0-9_-]+/exec$");
    /**
     * This is static and shared by parse, scriptOk, owner and the Drive session check for the
     * whole process.
     */
    private static boolean allowHttp = false;    // set through allowHttpForTest only

    static void allowHttpForTest(boolean on) {
        allowHttp = on;
    }

    /**
     * Used both for Drive invitations and for the owner's saved Drive address; with allowHttp on,
     * a loopback http address ending in /exec also passes.
     */
    private static boolean scriptOk(String u) {
        return SCRIPT_URL.matcher(u).matches()
            || (allowHttp && u.startsWith("http://127.0.0.1:") && u.endsWith("/exec"));
    }

    // ---- invitation lines

    static String encode(String kind, String url, String token, String name)
        throws Exception { return encode(kind, url, token, name, false); }
    /**
     * The JSON keys are single letters: k is the kind, u the url, t the token, n the name and r
     * the role. URL-safe base64 without padding or wrapping keeps every character inside the class
     * that TEXT accepts.
     */
    static String encode(String kind, String url, String token, String name,
                         boolean owner) throws Exception {
        JSONObject o = new JSONObject().put("k", kind).put("u", url)
            .put("t", token).put("n", name);
        // The role is written only for owner lines, and parse honours it only when the kind is
        // "w".
        if (owner) o.put("r", "o"); // the owner role
        String b = Base64.encodeToString(o.toString().getBytes(StandardCharsets.UTF_8),
            Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        return "YBD1." + b;
    }

    /** The YBD1 line found in {@code text} (whitespace and line-breaks removed
     *  first), or null. */
    static Invite parse(String text) {
        if (text == null) return null;
        // Whitespace is removed first, so a line that a chat window or mail client wrapped still
        // matches: "YBD1.abc def" is read as "YBD1.abcdef".
        Matcher m = TEXT.matcher(text.replaceAll("\\s+", ""));
        if (!m.find()) return null;
        try {
            // A payload that is not valid base64 or not JSON throws here, and the catch below
            // turns that into null.
            JSONObject o = new JSONObject(new String(Base64.decode(
                m.group(1), Base64.URL_SAFE),
                StandardCharsets.UTF_8));
            // optString gives "" for a missing key, so an absent field fails the checks below
            // instead of throwing.
            String k = o.optString("k"), u = o.optString("u");
            String t = o.optString("t"), n = o.optString("n");
            if (!(k.equals("w") || k.equals("d"))) return null;
            // The token must be 20 to 64 characters from the URL-safe set; for example, a
            // 19-character token makes the whole invitation null.
            if (t.length() < 20 || t.length() > 64 || !t.matches("[A-Za-z0-9_-]+")) return null;
            // Drive invitations must carry a script address. Web invitations need https, or
            // loopback http when allowHttp is on.
            boolean ok = k.equals("d") ? scriptOk(u)
                : (u.startsWith("https://") || (allowHttp && u.startsWith("http://127.0.0.1")));
            if (!ok) return null;
            if (k.equals("w") && !u.endsWith("/")) u += "/";
            // A name longer than 40 characters keeps only its first 40, and the owner flag can
            // only be true for a web invitation.
            return new Invite(k, u, t, n.length() > 40 ? n.substring(0, 40) : n,
                k.equals("w") && "o".equals(o.optString("r")));
        } catch (Exception e) { return null; }
    }

    // ---- HTTP (redirects are off; call() follows a script's redirects itself) --

    static final class Reply {
        /**
         * range is the Range header that Drive sends with a 308; loc is the Location header that
         * call() follows for script redirects.
         */
        final int code; final String text, range, loc;
        Reply(int code, String text, String range, String loc) {
            this.code = code; this.text = text; this.range = range; this.loc = loc;
        }
        /**
         * An empty body is read as {}, so a reply with no body becomes an object without "ok",
         * which call() reports as a failure rather than a parse error. Any other answer that is
         * not JSON, such as a gateway's page, is an IOException, which sendWeb's loop retries.
         */
        JSONObject json() throws IOException {
            try { return new JSONObject(text.isEmpty() ? "{}" : text); }
            catch (Exception e) {
                throw new IOException("The server answered " + code
                    + " in a way that was not understood");
            }
        }
    }
    /**
     * Each request opens its own connection, which the finally block always disconnects;
     * connecting has a fixed 20 s limit, and timeout applies only to reading.
     */
    private static Reply http(String method, String url, String[] headers,
        byte[] body, int len, int timeout) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            // A redirect comes back to the caller as a Reply carrying loc, so call() decides
            // whether to follow it.
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(20000);
            c.setReadTimeout(timeout);
            c.setRequestMethod(method);
            // Ask caches on the way not to answer from an old copy.
            c.setRequestProperty("Cache-Control", "no-cache");
            // headers is a flat array of name, value pairs; the i + 1 bound skips a trailing name
            // that has no value.
            for (int i = 0; headers != null && i + 1 < headers.length; i += 2)
                c.setRequestProperty(headers[i], headers[i + 1]);
            if (body != null) {
                c.setDoOutput(true);
                // Fixed-length streaming announces len and sends exactly the first len bytes of
                // body.
                c.setFixedLengthStreamingMode(len);
                try (OutputStream o = c.getOutputStream()) { o.write(body, 0, len); }
            }
            int code = c.getResponseCode();
            // For codes of 400 and above the body comes from the error stream, which can be null;
            // the text is then "".
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            String text = in == null ? "" : new String(YbDrive.readAll(in), StandardCharsets.UTF_8);
            return new Reply(code, text, c.getHeaderField("Range"), c.getHeaderField("Location"));
        } finally { c.disconnect(); }
    }

    /** The doors answer {ok}-bodies; anything else is thrown with whatever
     *  error the door gave. */
    private static JSONObject call(String method, String url, String[] headers,
        JSONObject body, boolean follow) throws Exception {
        byte[] b = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
        String[] h = headers;
        // Content-Type is added after the caller's headers in a new array, so the caller's array
        // is left unchanged.
        if (b != null) {
            h = new String[(headers == null ? 0 : headers.length) + 2];
            if (headers != null) System.arraycopy(headers, 0, h, 0, headers.length);
            h[h.length - 2] = "Content-Type";
            // Script calls (follow true) declare text/plain, and web door calls declare
            // application/json.
            h[h.length - 1] = follow ? "text/plain;charset=UTF-8" : "application/json";
        }
        Reply r = http(method, url, h, b, b == null ? 0 : b.length, 60000);
        // A script answers with a redirect to its result, which is read with a GET.
        int hop = 0;
        // At most 5 redirects are followed, for codes 301 to 308 except 304, each as a bare GET to
        // Location. After the fifth hop the last reply is judged as it stands. Example: a script
        // POST answers 302 with a Location, and the GET to it returns 200 with the JSON result.
        while (follow && hop < 5 && r.code >= 301 && r.code <= 308
                && r.code != 304 && r.loc != null) {
            r = http("GET", r.loc, null, null, 0, 60000);
            hop++;
        }
        // An answer that is not JSON is a failure.
        JSONObject o = r.json();
        // Success needs "ok": true. The door's "error" text becomes the exception message, and
        // sendWeb's isFinal and the screens read that wording.
        if (!o.optBoolean("ok", false))
            throw new IOException(o.optString("error", "").isEmpty()
                ? "The server answered " + r.code : o.optString("error"));
        return o;
    }
    // The token goes in a header, not in the URL.
    private static String[] tok(Invite inv) { return new String[] {"X-Drop-Token", inv.token}; }
    /** The owner's credential header. */
    private static String[] key(Owner o) { return o.auth(); }

    /**
     * Every script action is a POST that follows redirects; the action name is carried in the body
     * field "a".
     */
    private static JSONObject script(String url, JSONObject body) throws Exception {
        return call("POST", url, null, body, true);
    }

    // ---- the device's half -----------------------------------------------------

    static JSONObject me(Invite inv) throws Exception {
        // The web door gets a GET to "me" with the token in a header; the Drive door gets action
        // "me" with the token in the body. Either way the door's ok object is returned.
        return inv.web() ? call("GET", inv.url + "me", tok(inv), null, false)
                         : script(inv.url, new JSONObject().put("a", "me").put("t", inv.token));
    }

    /** SHA-256 of a file as lower-case hex. */
    static String sha256(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (FileInputStream in = new FileInputStream(f)) {
            // The file is read in 64 KiB blocks, so it never has to fit in memory; read returns -1
            // at the end, which stops the loop.
            byte[] b = new byte[65536]; int n;
            while ((n = in.read(b)) > 0) md.update(b, 0, n);
        }
        StringBuilder s = new StringBuilder();
        // Each byte becomes two lower-case hex digits, 64 characters in all, the same form that
        // download compares against.
        for (byte x : md.digest()) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    interface Progress { void percent(int p); } // 0..99 while moving, 100 when done

    /**
     * readFully throws EOFException if the file has become shorter than at + n, and the upload
     * loops treat that like any other IOException.
     */
    private static byte[] readAt(RandomAccessFile f, long at, int n) throws IOException {
        f.seek(at);
        byte[] b = new byte[n];
        f.readFully(b);
        return b;
    }

    /** Sends {@code file} through the invitation's door. Returns the inbox
     *  item's id from the web door, or an empty string for Drive. */
    static String send(Invite inv, File file, String name, Progress progress,
                       boolean[] cancel) throws Exception {
        // A missing or empty file is rejected before any network call is made.
        if (!file.isFile() || file.length() == 0) throw new IOException("There is no book to send");
        return inv.web() ? sendWeb(inv, file, name, progress, cancel)
                         : sendDrive(inv, file, name, progress, cancel);
    }

    /**
     * cancel is a one-element flag array that the caller sets; null means the operation cannot be
     * cancelled. The message "cancelled" is matched by prefix in the retry handlers, so a cancel
     * is rethrown rather than retried.
     */
    private static void check(boolean[] cancel) throws IOException {
        if (cancel != null && cancel[0]) throw new IOException("cancelled");
    }

    private static String sendWeb(Invite inv, File file, String name,
        Progress progress, boolean[] cancel) throws Exception {
        long size = file.length();
        // The hash is computed once before uploading and sent with "end".
        String sha = sha256(file);
        // begin returns the upload id "up" and optionally "have", the number of bytes the server
        // already holds; a "have" above 0 makes the loop start from that offset.
        JSONObject beg = call("POST", inv.url + "begin", tok(inv),
            new JSONObject().put("name", name).put("size", size), false);
        String up = beg.getString("up");
        long at = beg.optLong("have", 0);
        int fails = 0;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            while (at < size) {
                check(cancel);
                int n = (int) Math.min(CHUNK_WEB, size - at);
                try {
                    // The offset travels in the query string together with the upload id; the 120
                    // s read timeout allows for a full 2 MiB piece.
                    Reply r = http("PUT", inv.url + "put?up=" + up + "&at=" + at,
                        tok(inv), readAt(raf, at, n), n, 120000);
                    JSONObject o = r.json();
                    // A 409 carries the server's own offset in "have", which replaces at; the loop
                    // then sends from there without counting a failure.
                    if (r.code == 409) { at = o.optLong("have", at); continue; } // resume where the server is
                    if (!o.optBoolean("ok", false))
                        throw new IOException(o.optString("error", "The server answered " + r.code));
                    // The server's "have" is the next offset to send, defaulting to at + n, and
                    // any success resets the failure count.
                    at = o.optLong("have", at + n); fails = 0;
                } catch (IOException e) {
                    // Rethrown without retrying: a cancel, a failure when four retries have
                    // already been spent, or a refusal that isFinal recognises. Everything else is
                    // retried.
                    if (fails >= 4 || e.getMessage() != null &&
                        (e.getMessage().startsWith("cancelled") || isFinal(e))) throw e;
                    fails++;
                    // The waits grow by 1.5 s each time: 1.5 s, 3 s, 4.5 s and then 6 s.
                    try { Thread.sleep(1500L * fails); } // wait a little longer each time
                    catch (InterruptedException ie) { throw new IOException("cancelled"); }
                    // Calling begin again asks the server how much it holds and continues from its
                    // "have". If this call throws, the exception leaves the loop and ends the
                    // send.
                    at = call("POST", inv.url + "begin", tok(inv), new JSONObject()
                        .put("name", name).put("size", size), false).optLong("have", at);
                }
                // Progress is capped at 99 so that 100 appears only after "end" succeeds; for
                // example, 4194304 of 5000000 bytes reports 83.
                if (progress != null) progress.percent((int) Math.min(99, 100 * at / size));
            }
        }
        // "end" closes the upload with the hash, and its "id" is the value returned.
        JSONObject end = call("POST", inv.url + "end", tok(inv),
            new JSONObject().put("up", up).put("sha256", sha), false);
        if (progress != null) progress.percent(100);
        return end.optString("id", "");
    }

    /**
     * These words in the server's error text mark refusals that a retry cannot change.
     */
    private static boolean isFinal(IOException e) {
        String m = e.getMessage() == null ? "" : e.getMessage();
        return m.contains("used up") || m.contains("expired") || m.contains("taken back")
            || m.contains("too big") || m.contains("wrong invitation")
            || m.contains("inbox is full") || m.contains("monthly limit");
    }

    private static String sendDrive(Invite inv, File file, String name,
        Progress progress, boolean[] cancel) throws Exception {
        long size = file.length();
        // The script's begin returns a resumable upload session address, and the book's bytes go
        // directly to that address.
        String session = script(inv.url, new JSONObject().put("a", "begin")
            .put("t", inv.token).put("name", name).put("size", size)).getString("session");
        if (!(session.startsWith("https://")
                || (allowHttp && session.startsWith("http://127.0.0.1"))))
            throw new IOException("Drive gave a strange upload address");
        // Unlike the web door, Drive always starts at 0 without first asking how much it holds.
        long at = 0; int fails = 0;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            while (at < size) {
                check(cancel);
                int n = (int) Math.min(CHUNK_DRIVE, size - at);
                try {
                    // For the first piece of a 5,000,000-byte book the header is "bytes
                    // 0-2097151/5000000".
                    Reply r = http("PUT", session, new String[] {
                        "Content-Range", "bytes " + at + "-" + (at + n - 1) + "/" + size,
                        "Content-Type", "application/octet-stream"}, readAt(raf, at, n), n, 120000);
                    // 200 or 201 means Drive holds the whole file, so the loop stops even if at <
                    // size.
                    if (r.code == 200 || r.code == 201) break; // upload complete
                    if (r.code == 308) {
                        // A 308 means more is needed, and its Range gives the next byte. A reply
                        // with no progress adds to fails, and once that count passes 4 the book is
                        // refused; any progress resets it.
                        long to = rangeEnd(r.range);
                        if (to <= at && ++fails > 4) // no movement after several tries
                            throw new IOException("Drive refused the book (it does not take the pieces)");
                        if (to > at) fails = 0;
                        at = to;
                    } else if (r.code < 500 && r.code != 429) {
                        throw new IOException("Drive refused the book (" + r.code + ")");
                    } else {
                        throw new IOException("Drive answered " + r.code);
                    }
                } catch (IOException e) {
                    // A refusal or a cancel is final; otherwise ask Drive how
                    // much it has and go on from there.
                    if (fails >= 4 || e.getMessage() != null &&
                        (e.getMessage().startsWith("cancelled")
                            || e.getMessage().startsWith("Drive refused")))
                        throw e;
                    // The same backoff as the web door: 1.5 s times the failure count.
                    fails++;
                    try { Thread.sleep(1500L * fails); } // wait a little longer each time
                    catch (InterruptedException ie) { throw new IOException("cancelled"); }
                    Reply st = http("PUT", session,
                        new String[] {"Content-Range", "bytes */" + size}, new byte[0], 0, 60000);
                    if (st.code == 200 || st.code == 201) break;
                    at = st.code == 308 ? rangeEnd(st.range) : 0;
                }
                if (progress != null) progress.percent((int) Math.min(99, 100 * at / size));
            }
        }
        if (progress != null) progress.percent(100);
        // The Drive door has no inbox item, so the id is empty.
        return "";
    }

    // The next byte to send, from a "bytes=0-N" Range header; 0 when there is none.
    static long rangeEnd(String range) {
        // "bytes=0-2097151" gives 2097152. A null header or any other form gives 0, so sending
        // starts again from the beginning.
        if (range == null) return 0;
        Matcher m = Pattern.compile("bytes=0-(\\d+)").matcher(range);
        return m.find() ? Long.parseLong(m.group(1)) + 1 : 0;
    }

    // ---- owner routes ---------------------------------------------------------

    /** The owner's saved login: the web door's address (ending in a slash) with
     *  its key or an owner token, and the Drive script's address with its key. */
    static final class Owner {
        /**
         * An empty string means "not set". webUrl ends with "/" when it comes from owner() or
         * ownerFrom.
         */
        final String webUrl, webKey, webToken, driveUrl, driveKey;
        Owner(String webUrl, String webKey, String driveUrl, String driveKey) {
            this(webUrl, webKey, "", driveUrl, driveKey);
        }
        Owner(String webUrl, String webKey, String webToken,
              String driveUrl, String driveKey) {
            this.webUrl = webUrl; this.webKey = webKey; this.webToken = webToken;
            this.driveUrl = driveUrl; this.driveKey = driveKey;
        }
        boolean hasWeb() { return !webUrl.isEmpty()
            && (!webKey.isEmpty() || !webToken.isEmpty()); }
        /** The credential header for web calls: the key if one is set, else the token. */
        String[] auth() { return webKey.isEmpty()
            ? new String[] {"X-Drop-Token", webToken}
            : new String[] {"X-Drop-Key", webKey}; }
        /**
         * The Drive door counts as set up only with both an address and a key.
         */
        boolean hasDrive() { return !driveUrl.isEmpty() && !driveKey.isEmpty(); }
    }

    /** An owner line of the web door becomes an Owner; any other invitation gives null. */
    static Owner ownerFrom(Invite inv) {
        // An owner line gives a web-only Owner whose credential is the invitation token, with no
        // key and no Drive door.
        return inv != null && inv.web() && inv.owner
            ? new Owner(inv.url, "", inv.token, "", "") : null;
    }

    /** The saved login built from two "url|key" fields; either may be empty. */
    static Owner owner(String webRaw, String driveRaw) {
        String[] w = split(webRaw), d = split(driveRaw);
        return new Owner(w[0].isEmpty() ? "" : (w[0].endsWith("/") ? w[0] : w[0] + "/"),
            w[1], scriptOk(d[0]) ? d[0] : "", d[1]);
    }
    private static String[] split(String raw) {
        if (raw == null) return new String[] {"", ""};
        // The split is at the last '|', so the address may contain '|' but the key cannot; a field
        // with no '|' gives two empty parts.
        int i = raw.lastIndexOf('|');
        if (i < 0) return new String[] {"", ""};
        return new String[] {raw.substring(0, i).trim(), raw.substring(i + 1).trim()};
    }

    static JSONObject invite(Owner o, String kind, String name,
                             int uses, int days) throws Exception {
        // "w" goes to the web door, and any other kind is treated as Drive.
        if ("w".equals(kind)) {
            if (!o.hasWeb()) throw new IOException("The server door is not set up in this build");
            JSONObject a = call("POST", o.webUrl + "invite", key(o), new JSONObject()
                .put("name", name).put("uses", uses).put("days", days), false);
            // The server's new token is wrapped into an invitation line for the same address; the
            // line is encoded without the owner role, and "text" and "kind" are added to the
            // server's reply.
            return a.put("text", encode("w", o.webUrl, a.getString("token"), name)).put("kind", "w");
        }
        if (!o.hasDrive()) throw new IOException("The Drive door is not set up in this build");
        JSONObject a = script(o.driveUrl, new JSONObject().put("a", "invite")
            .put("k", o.driveKey).put("name", name).put("uses", uses).put("days", days));
        return a.put("text", encode("d", o.driveUrl, a.getString("token"), name)).put("kind", "d");
    }

    static JSONObject invites(Owner o) throws Exception {
        // Errors are gathered per door, so one failing door does not hide the other's list; each
        // error is prefixed "w: " or "d: ".
        JSONArray all = new JSONArray(); JSONArray errors = new JSONArray();
        if (o.hasWeb()) {
            try {
                JSONArray l = call("GET", o.webUrl + "invites", key(o), null, false).getJSONArray("invites");
                // Every item is tagged with its door's kind, so revoke can later send it to the
                // right place.
                for (int i = 0; i < l.length(); i++) all.put(l.getJSONObject(i).put("kind", "w"));
            } catch (Exception e) { errors.put("w: " + e.getMessage()); }
        }
        if (o.hasDrive()) {
            try {
                JSONArray l = script(o.driveUrl, new JSONObject().put("a", "invites")
                    .put("k", o.driveKey)).getJSONArray("invites");
                for (int i = 0; i < l.length(); i++) all.put(l.getJSONObject(i).put("kind", "d"));
            } catch (Exception e) { errors.put("d: " + e.getMessage()); }
        }
        return new JSONObject().put("invites", all).put("errors", errors);
    }

    static void revoke(Owner o, String kind, String id) throws Exception {
        // Any kind other than "w" goes to the Drive script.
        if ("w".equals(kind)) call("POST", o.webUrl + "revoke", key(o), new JSONObject().put("id", id), false);
        else script(o.driveUrl, new JSONObject().put("a", "revoke").put("k", o.driveKey).put("id", id));
    }

    static JSONArray inbox(Owner o) throws Exception {
        // With no web door there is nothing to list, so an empty array is returned instead of an
        // error.
        if (!o.hasWeb()) return new JSONArray(); // only the web door has an inbox
        return call("GET", o.webUrl + "inbox", key(o), null, false).getJSONArray("books");
    }

    /** The Drive door's folder link (empty if the script gives none). */
    static String driveFolder(Owner o) throws Exception {
        // Without a Drive door this returns "" and makes no call.
        if (!o.hasDrive()) return "";
        return script(o.driveUrl, new JSONObject().put("a", "info")
            .put("k", o.driveKey)).optString("folder", "");
    }

    static void delete(Owner o, String id) throws Exception {
        call("POST", o.webUrl + "delete", key(o), new JSONObject().put("id", id), false);
    }
    /**
     * The book's "id" picks the file, and its "size" and "sha256" are checked by download.
     */
    static void fetch(Owner o, JSONObject book, File dest,
        Progress progress, boolean[] cancel) throws Exception {
        // Only the web door has an inbox to fetch from.
        download(o.webUrl + "file/" + book.getString("id"), o.auth(),
            book, dest, progress, cancel);
    }

    // ---- library routes (the device's half) ----------------------------------

    static JSONArray library(Invite inv) throws Exception {
        return call("GET", inv.url + "library", tok(inv), null, false).getJSONArray("books");
    }
    static void libFetch(Invite inv, JSONObject book, File dest,
        Progress progress, boolean[] cancel) throws Exception {
        // The same download path as fetch, but authenticated with the invitation token and using
        // the "lib/" route.
        download(inv.url + "lib/" + book.getString("id"), tok(inv), book, dest, progress, cancel);
    }

    // ---- library routes (the owner's half, web door only) ---------------------

    /** Approves a library item at the given level. */
    static void approve(Owner o, String id, String level) throws Exception {
        call("POST", o.webUrl + "approve", key(o), new JSONObject().put("id", id).put("level", level), false);
    }
    static void setLevel(Owner o, String id, String level) throws Exception {
        call("POST", o.webUrl + "level", key(o), new JSONObject().put("id", id).put("level", level), false);
    }
    static void libDelete(Owner o, String id) throws Exception {
        call("POST", o.webUrl + "libdelete", key(o), new JSONObject().put("id", id), false);
    }

    /** Streams a book to a ".part" file, never into memory; a size mismatch or
     *  a checksum that does not match keeps nothing. */
    private static void download(String url, String[] auth, JSONObject book,
        File dest, Progress progress, boolean[] cancel) throws Exception {
        // A size of 0 or a missing size turns off both the size check and progress; an empty hash
        // turns off the checksum check.
        long size = book.optLong("size", 0);
        String sha = book.optString("sha256", "").toLowerCase(Locale.ROOT);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // The ".part" file sits next to dest. The finally block always deletes it, and after a
        // successful rename it no longer exists.
        File tmp = new File(dest.getPath() + ".part");
        try {
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(60000);
            // auth is one name, value pair, from Owner.auth or tok.
            conn.setRequestProperty(auth[0], auth[1]);
            int code = conn.getResponseCode();
            if (code / 100 != 2) {
                String why = "";
                // The error body may be missing or may not be JSON; any failure here just leaves
                // why empty.
                try { why = new JSONObject(new String(YbDrive.readAll(conn.getErrorStream()),
                    StandardCharsets.UTF_8)).optString("error", ""); } catch (Exception ignore) {}
                throw new IOException(why.isEmpty() ? "The server answered " + code : why);
            }
            File dir = dest.getParentFile();
            if (dir != null && !dir.isDirectory()) dir.mkdirs();
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            long got = 0;
            try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(tmp)) {
                byte[] b = new byte[65536]; int n;
                while ((n = in.read(b)) > 0) {
                    // The cancel flag is checked after every block, so a cancel stops mid-stream
                    // and the finally block removes the partial file.
                    check(cancel);
                    md.update(b, 0, n); out.write(b, 0, n);
                    got += n;
                    if (progress != null && size > 0) progress.percent((int) Math.min(99, 100 * got / size));
                }
            }
            // For example, 3,000,000 bytes received for a book listed at 5,000,000 throws here,
            // before dest is touched.
            if (size > 0 && got != size)
                throw new IOException("The book is incomplete (" + got + " of " + size + " bytes)");
            StringBuilder hex = new StringBuilder();
            for (byte x : md.digest()) hex.append(String.format("%02x", x & 0xff));
            if (!sha.isEmpty() && !hex.toString().equals(sha))
                throw new IOException("The book does not match its checksum - not used");
            // An existing dest is removed only after both checks have passed, so a failed download
            // never disturbs the copy already there.
            if (dest.exists() && !dest.delete()) throw new IOException("Cannot replace " + dest.getName());
            if (!tmp.renameTo(dest)) throw new IOException("Cannot save " + dest.getName());
            if (progress != null) progress.percent(100);
        } finally { conn.disconnect(); tmp.delete(); }
    }
}
