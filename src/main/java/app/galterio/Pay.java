package app.galterio;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;

/**
 * Payment helper.
 *
 * Sweden: opens the Swish app onto the payment screen with the number and
 * message pre-filled, first through the https link, then through the
 * swish://payment "data model" deep link. The app itself processes nothing.
 *
 * Norway / Denmark: Vipps and MobilePay are only launched; the receiving
 * number is copied to the clipboard first for easy pasting.
 */
final class Pay {

    static final String SWISH_PKG = "se.bankgirot.swish";
    static final String[] VIPPS_PKGS = {"no.dnb.vipps", "dk.danskebank.mobilepay"};

    private Pay() {}

    /** Non-digits stripped, "0046..." → "46...", "07x" → "467x"; "" if not a valid number. */
    static String swishNumber(String raw) {
        if (raw == null) return "";
        StringBuilder d = new StringBuilder();
        for (int i = 0; i < raw.length(); i++)
            if (Character.isDigit(raw.charAt(i))) d.append(raw.charAt(i));
        String s = d.toString();
        // "0046701234567" → "46701234567" by dropping the leading "00".
        if (s.startsWith("0046")) s = s.substring(2);
        else if (s.startsWith("0")) s = "46" + s.substring(1);
        // Only "46" followed by 8 to 10 digits is accepted; anything else, including other country
        // codes, gives "".
        return s.matches("46\\d{8,10}") ? s : "";
    }

    /** Vipps wants a +country number. */
    static String vippsNumber(String raw) {
        // Same validation as swishNumber, so only a normalized "46..." number gets the "+".
        String n = swishNumber(raw);
        return n.isEmpty() ? "" : "+" + n;
    }

    /** Message capped at 50 chars; only letters, digits and some punctuation kept. */
    static String cleanMessage(String m) {
        if (m == null) return "";
        StringBuilder b = new StringBuilder();
        // Stops once 50 characters are kept; dropped characters do not count toward the cap. The
        // trim can leave fewer than 50.
        for (int i = 0; i < m.length() && b.length() < 50; i++) {
            char c = m.charAt(i);
            if (Character.isLetterOrDigit(c) || " .,-_!?:()".indexOf(c) >= 0) b.append(c);
        }
        return b.toString().trim();
    }

    /** https link → Swish app with the number and message pre-filled. */
    static String swishUrl(String number, String message) {
        String n = swishNumber(number);
        if (n.isEmpty()) return "";
        String msg = cleanMessage(message);
        // The number is digits only and needs no encoding; only the message is URI-encoded.
        return "https://app.swish.nu/1/p/sw/?sw=" + n
                + (msg.isEmpty() ? "" : "&msg=" + Uri.encode(msg));
    }

    /**
     * Swish "data model" deep link: swish://payment?data=<url-encoded JSON>,
     * carrying the payee and, if any, the message. No amount is set; the
     * supporter chooses that in the app.
     */
    static String swishDataUrl(String number, String message) {
        String n = swishNumber(number);
        if (n.isEmpty()) return "";
        String msg = cleanMessage(message);
        String json = "{\"version\":1,\"payee\":{\"value\":\"" + n + "\",\"editable\":false}"
                + (msg.isEmpty() ? "" : ",\"message\":{\"value\":\""
                + msg.replace("\\", "").replace("\"", "") + "\",\"editable\":false}")
                + "}";
        // The whole JSON is encoded as a single query value.
        return "swish://payment?data=" + Uri.encode(json);
    }

    static boolean installed(Context c, String pkg) {
        // A RuntimeException from the package manager also counts as not installed.
        try { c.getPackageManager().getPackageInfo(pkg, 0); return true; }
        catch (PackageManager.NameNotFoundException | RuntimeException e) { return false; }
    }

    static boolean swishAvailable() { return !swishNumber(Cfg.swishRaw()).isEmpty(); }

    static boolean vippsAvailable() { return !vippsNumber(Cfg.vippsRaw()).isEmpty(); }

    /**
     * Open Swish onto the payment screen. 0 = the Swish app was opened;
     * 1 = Swish not installed; 2 = could not build/open the payment.
     * Explicit package, tried https first, then the swish:// data model.
     */
    static int openSwish(Activity a, String message) {
        String url = swishUrl(Cfg.swishRaw(), message);
        // The number is checked before installation, so a bad or missing number returns 2 even
        // when Swish is absent.
        if (url.isEmpty()) return 2;
        if (!installed(a, SWISH_PKG)) return 1;
        // Order matters: the https form is tried first, then the data-model deep link.
        String[] tries = {url, swishDataUrl(Cfg.swishRaw(), message)};
        for (String u : tries) {
            try {
                // Pinned to the Swish package so the https link cannot open in a browser instead.
                a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u)).setPackage(SWISH_PKG));
                return 0;
            } catch (ActivityNotFoundException | SecurityException e) {
                // try the next form
            }
        }
        return 2;
    }

    /**
     * Open Vipps/MobilePay. 0 = opened (the number has been put on the clipboard
     * so it can be pasted); 1 = neither app installed; 2 = no number, or the app
     * could not be launched.
     */
    static int openVipps(Activity a) {
        String number = vippsNumber(Cfg.vippsRaw());
        if (number.isEmpty()) return 2;
        String pkg = null;
        // The first installed package in VIPPS_PKGS order wins, so Vipps is chosen when both apps
        // are present.
        for (String p : VIPPS_PKGS) if (installed(a, p)) { pkg = p; break; }
        if (pkg == null) return 1;
        Intent launch = a.getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch == null) return 2;
        // The number is copied before the launch, so it stays on the clipboard even if
        // startActivity then fails.
        copySensitive(a, number);
        try { a.startActivity(launch); return 0; }
        catch (ActivityNotFoundException | SecurityException e) { return 2; }
    }

    /** Copy a value to the clipboard flagged sensitive, so it is kept out of
     *  the system clipboard-preview UI (Android 13+). */
    private static void copySensitive(Context c, String text) {
        ClipboardManager cm =
                (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) return;
        ClipData clip = ClipData.newPlainText("", text);
        // The sensitive flag is set only on API 33 and up; older versions get a plain copy.
        if (Build.VERSION.SDK_INT >= 33) {
            PersistableBundle pb = new PersistableBundle();
            pb.putBoolean(android.content.ClipDescription.EXTRA_IS_SENSITIVE, true);
            clip.getDescription().setExtras(pb);
        }
        cm.setPrimaryClip(clip);
    }
}
