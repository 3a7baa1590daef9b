package app.galterio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Download books straight from a PUBLIC Google Drive folder, without an API
 * key, using HttpURLConnection.
 *
 * Listing uses drive.google.com/embeddedfolderview — a public page with one
 * div per entry: link, <div class="flip-entry-title">NAME</div>,
 * <div class="flip-entry-last-modified"><div>DATE</div>. Only entries whose
 * link contains /folders/ (subfolders) or whose name ends in .ybook/.ybpack
 * are listed.
 *
 * Downloading uses drive.usercontent.google.com/download (with `confirm`)
 * per file, progress counted in bytes read. The folder must be shared.
 */
final class YbDrive {

    private static final String UA =
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36";
    static String LIST_BASE = "https://drive.google.com/embeddedfolderview?id=";
    static String FILE_BASE = "https://drive.usercontent.google.com/download?export=download&confirm=t&id=";

    private static final Pattern ID = Pattern.compile("^[A-Za-z0-9_-]{10,}$");
    /**
     * Captures the id after "/folders/" or from an "id=" parameter and stops at the first other
     * character: ".../folders/ABCDEFGHIJ?usp=sharing" → "ABCDEFGHIJ".
     */
    private static final Pattern IN_URL = Pattern.compile("(?:/folders/|[?&]id=)([A-Za-z0-9_-]{10,})");
    private static final Pattern ENTRY_SPLIT = Pattern.compile("class=\"flip-entry\" id=\"entry-");
    private static final Pattern HREF = Pattern.compile("href=\"([^\"]+)\"");
    private static final Pattern TITLE = Pattern.compile("flip-entry-title\">([^<]*)<");
    private static final Pattern MOD = Pattern.compile("flip-entry-last-modified\"><div>([^<]*)<");

    private YbDrive() {}

    /** A downloadable book package (.ybook or .ybpack). */
    static boolean isBookFile(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        // Lowercased with Locale.ROOT so the extension test does not vary with the device
        // language.
        return n.matches(".*\\.(ybook|ybpack)$");
    }

    /** A folder id extracted from a pasted share URL, or the id itself; null if not one. */
    static String folderIdOf(String input) {
        String s = input == null ? "" : input.trim();
        if (s.isEmpty()) return null;
        Matcher m = IN_URL.matcher(s);
        // find() matches anywhere in the input, so the URL form is checked before the bare-id
        // form.
        if (m.find()) return m.group(1);
        return ID.matcher(s).matches() ? s : null;
    }

    /** One folder entry: a subfolder or a book file. */
    static final class Entry {
        final String id;
        final String name;
        final String mod;
        final boolean folder;

        Entry(String id, String name, String mod, boolean folder) {
            this.id = id;
            this.name = name;
            this.mod = mod;
            this.folder = folder;
        }
    }

    /** The folder's subfolders and book files, in page order. */
    static List<Entry> parse(String html) {
        List<Entry> out = new ArrayList<>();
        // parts[0] is page text before the first entry and is skipped by starting at 1.
        String[] parts = ENTRY_SPLIT.split(html);
        for (int i = 1; i < parts.length; i++) {
            String e = parts[i];
            int q = e.indexOf('"');
            // The id runs up to the closing quote of the id attribute; an empty id or a missing
            // quote skips the entry.
            if (q <= 0) continue;
            String id = e.substring(0, q);
            Matcher h = HREF.matcher(e);
            Matcher t = TITLE.matcher(e);
            Matcher m = MOD.matcher(e);
            // Link and title are required; the modified date is optional and becomes "".
            if (!h.find() || !t.find()) continue;
            boolean dir = h.group(1).contains("/folders/");
            String name = unescape(t.group(1));
            // Folders are kept whatever their name; files only as .ybook or .ybpack.
            if (!dir && !isBookFile(name)) continue;
            out.add(new Entry(id, name, m.find() ? unescape(m.group(1)) : "", dir));
        }
        return out;
    }

    /** Resolve the handful of HTML entities Drive puts in titles — including
     *  numeric ones (&#39; is an apostrophe). */
    static String unescape(String s) {
        if (s.indexOf('&') < 0) return s;
        // "&#39;" and "&#x27;" both become "'"; unknown named entities are left as they are.
        Matcher m = Pattern.compile("&(#x?[0-9A-Fa-f]+|amp|lt|gt|quot|apos);").matcher(s);
        StringBuffer b = new StringBuffer();
        while (m.find()) {
            String key = m.group(1);
            String v;
            switch (key) {
                case "amp": v = "&"; break;
                case "lt": v = "<"; break;
                case "gt": v = ">"; break;
                case "quot": v = "\""; break;
                case "apos": v = "'"; break;
                default:
                    try {
                        // key starts with '#', so charAt(1) tells hex from decimal.
                        int cp = (key.charAt(1) == 'x' || key.charAt(1) == 'X')
                                ? Integer.parseInt(key.substring(2), 16)
                                : Integer.parseInt(key.substring(1));
                        v = new String(Character.toChars(cp));
                    } catch (RuntimeException bad) {
                        v = m.group();
                    }
            }
            // quoteReplacement stops a '$' or '\' in the value from being read as a group
            // reference.
            m.appendReplacement(b, Matcher.quoteReplacement(v));
        }
        m.appendTail(b);
        return b.toString();
    }

    /** Fetch a public folder's listing. Throws on a non-2xx status or when the
     *  page has no entry markup. */
    static List<Entry> fetch(String folderId) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(LIST_BASE + folderId + "#list").openConnection();
        try {
            c.setRequestProperty("User-Agent", UA);
            c.setRequestProperty("Accept-Language", "en");
            c.setConnectTimeout(15000);
            c.setReadTimeout(25000);
            int code = c.getResponseCode();
            // Any status outside 200–299 fails.
            if (code / 100 != 2)
                throw new IOException("Drive answered " + code + " for the folder");
            String html = new String(readAll(c.getInputStream()), StandardCharsets.UTF_8);
            // A page with neither marker is reported as an error, not returned as an empty list.
            if (!html.contains("flip-entry") && !html.contains("flip-list"))
                throw new IOException("Not a shared Drive folder (or it is empty)");
            return parse(html);
        } finally {
            // Disconnects even when an exception is thrown.
            c.disconnect();
        }
    }

    /** Progress callback: cumulative bytes downloaded. */
    interface Progress { void bytes(long done); }

    /**
     * Save one file by id as `dest`, via a ".part" file. Reports cumulative
     * bytes, throws on non-2xx, a non-zip body (sharing off, or Drive's
     * download limit), an empty body or cancellation. On success the finished
     * file replaces `dest`.
     */
    static void download(String fileId, File dest, Progress p, boolean[] cancel) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(FILE_BASE + fileId).openConnection();
        // The ".part" file sits beside dest, so the final rename stays within one directory.
        File part = new File(dest.getPath() + ".part");
        try {
            c.setRequestProperty("User-Agent", UA);
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            int code = c.getResponseCode();
            if (code / 100 != 2)
                throw new IOException("Drive answered " + code + " for the file");
            File dir = dest.getParentFile();
            if (dir != null && !dir.isDirectory()) dir.mkdirs();
            long done = 0, lastReport = 0;
            // firstChunk stays true until the first chunk has been checked.
            boolean firstChunk = true;
            try (InputStream in = c.getInputStream();
                 FileOutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    // Checked once per chunk, before anything from that chunk is written.
                    if (cancel != null && cancel[0]) throw new IOException("cancelled");
                    // only the first chunk is checked for the zip signature
                    if (firstChunk) {
                        // A first read shorter than 4 bytes also fails this check.
                        if (!looksLikeZip(buf, n))
                            throw new IOException(
                                    "Drive did not return a book file (sharing off, or Drive's download limit)");
                        firstChunk = false;
                    }
                    out.write(buf, 0, n);
                    done += n;
                    // Reports at most once per MiB (1 << 20 = 1,048,576 bytes); with full 64 KiB
                    // reads that is every 16th chunk.
                    if (p != null && done - lastReport >= (1 << 20)) { lastReport = done; p.bytes(done); }
                }
            }
            if (done == 0) throw new IOException("Drive returned an empty file");
            // The final report always delivers the total, even for files under 1 MiB.
            if (p != null) p.bytes(done);
            // dest is deleted first, so the rename never relies on overwriting; if the rename then
            // fails, dest no longer exists.
            if (dest.exists() && !dest.delete())
                throw new IOException("Cannot replace " + dest.getName());
            if (!part.renameTo(dest))
                throw new IOException("Cannot save " + dest.getName());
        } finally {
            c.disconnect();
            // On any failure, this removes the partial file.
            part.delete(); // no-op once the rename moved it
        }
    }

    /** A .ybook/.ybpack is a zip: begins with a "PK" zip signature. */
    static boolean looksLikeZip(byte[] d, int len) {
        // Accepts "PK" followed by 3,4 (local file header) or 5,6 (end of central directory, as in
        // an empty zip).
        return len >= 4 && d[0] == 'P' && d[1] == 'K'
                && (d[2] == 3 || d[2] == 5) && (d[3] == 4 || d[3] == 6);
    }

    static byte[] readAll(InputStream in) throws IOException {
        // Closes the stream it is given.
        try (InputStream s = in) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = s.read(buf)) > 0) bo.write(buf, 0, n);
            return bo.toByteArray();
        }
    }
}
