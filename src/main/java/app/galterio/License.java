/*
 * Reads the bundled LICENSE.txt asset as UTF-8, puts the contact address in place of the {CONTACT}
 * placeholder, and shows the result in a scrollable, selectable text view inside a dark dialog.
 * show calls text, so a failed read gives an empty dialog body rather than an exception.
 */
package app.galterio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The full, human-readable LICENSE, bundled as the LICENSE.txt asset and
 * served offline.
 */
final class License {

    private License() {}

    /** The LICENSE text with the contact address already set in. */
    static String text(Context c) {
        // The try-with-resources block closes the asset stream even when reading or decoding
        // fails.
        try (InputStream in = c.getAssets().open("LICENSE.txt")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            // Decoding waits until every byte is collected, so a multi-byte UTF-8 character split
            // across two 4096-byte reads stays intact.
            return new String(out.toByteArray(), StandardCharsets.UTF_8)
                    .replace("{CONTACT}", c.getString(R.string.contact_email));
        } catch (Exception e) {
            // Any failure, such as a missing asset, yields "" instead of propagating.
            return "";
        }
    }

    static void show(Activity a) {
        TextView t = new TextView(a);
        t.setText(text(a));
        t.setTextSize(15);
        t.setTextColor(Color.parseColor("#E0E0E0"));
        t.setLineSpacing(0, 1.15f);
        t.setTextIsSelectable(true);
        // 20dp in pixels; at density 2.0 this gives 40 px left and right and 20 px top and bottom.
        int pad = Math.round(20 * a.getResources().getDisplayMetrics().density);
        t.setPadding(pad, pad / 2, pad, pad / 2);
        ScrollView sv = new ScrollView(a);
        sv.addView(t);
        // The null listener means OK only dismisses the dialog.
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle("Terms of use")
                .setView(sv)
                .setPositiveButton(a.getString(android.R.string.ok), null)
                .show();
    }
}
