/*
 * Builds a single scrolling screen in code, with a text field, a status line, rows of buttons and
 * a list of tappable result rows. Every button reads its argument from the trimmed field text at
 * the moment it is tapped. Network work goes through work(), which runs a Job on a new thread and
 * posts the Runnable it returns, or the error message, back to the main thread. The open
 * invitation and the saved logins decide which owner later calls act for. Transfers share one
 * cancel flag with the Cancel button.
 */
package app.galterio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The start: one field whose text is each button's argument, a status line, the buttons and the
 * result rows. Network work runs off the main thread and reports in the status line.
 */
public class MainActivity extends Activity {

    /**
     * Pay's return value is used directly as an index into these three messages, so it must lie in
     * 0 to 2; the same holds for VIPPS below.
     */
    private static final String[] SWISH = {
        "Swish opened", "Swish is not installed", "Could not open Swish"};
    private static final String[] VIPPS = {
        "The number is on the clipboard: paste it in the app",
        "Neither Vipps nor MobilePay is installed", "Could not open Vipps or MobilePay"};

    /**
     * Package-private, so MainActivityTest can type into the field and read the status line and
     * rows directly.
     */
    FixedCursorEditText field;
    TextView status;
    LinearLayout rows;
    private LinearLayout bar;
    /**
     * Set only on the main thread, after YbDrop.me has accepted the line; Send and Library copy it
     * before they start their work.
     */
    private YbDrop.Invite invite; // the open invitation
    /**
     * Replaced by move() with a fresh array for each transfer, so Cancel reaches only the newest
     * one; an earlier transfer keeps its own array, which Cancel no longer sets.
     */
    private boolean[] cancel = new boolean[1]; // the running transfer's flag

    /** Work for a background thread; what it returns runs on the main thread. */
    private interface Job { Runnable run() throws Exception; }
    /**
     * Call suits actions whose only result is a success message, and Move suits transfers that
     * take the cancel flag.
     */
    private interface Call { void run() throws Exception; }
    private interface Move { void run(boolean[] cancel) throws Exception; }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // 12 dp converted to pixels; at a density of 2 this gives 24 px.
        int pad = Math.round(12 * getResources().getDisplayMetrics().density);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(pad, pad, pad, pad);
        field = new FixedCursorEditText(this);
        field.setHint("Message, folder link, invitation line, url|key or level");
        col.addView(field);
        status = new TextView(this);
        // Selectable, so an invitation line or a folder link can be passed on.
        status.setTextIsSelectable(true);
        status.setPadding(0, pad / 2, 0, pad / 2);
        col.addView(status);
        // The payment buttons are added only when Pay reports them available, so the other buttons
        // can shift along the rows of three.
        if (Pay.swishAvailable()) button(col, "Swish", () -> say(SWISH[Pay.openSwish(this, text())]));
        if (Pay.vippsAvailable()) button(col, "Vipps / MobilePay", () -> say(VIPPS[Pay.openVipps(this)]));
        button(col, "Terms of use", () -> License.show(this));
        button(col, "Open", this::open);
        button(col, "Send", this::sendRows);
        button(col, "Library", this::library);
        button(col, "Cancel", () -> { cancel[0] = true; say("Cancelling"); });
        button(col, "Server login", () -> login("web", "Server"));
        button(col, "Drive login", () -> login("drive", "Drive"));
        button(col, "Invite", this::askInvite);
        button(col, "Invitations", this::invitations);
        button(col, "Inbox", this::inbox);
        // The owner is read on the main thread before the job starts, because owner() reads the
        // invite field and the preferences.
        button(col, "Drive door folder", () -> {
            YbDrop.Owner o = owner();
            work("Asking the Drive door", () -> {
                String link = YbDrop.driveFolder(o);
                return () -> say(link.isEmpty() ? "The Drive door gives no folder" : link);
            });
        });
        rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        col.addView(rows);
        ScrollView sv = new ScrollView(this);
        sv.addView(col);
        setContentView(sv);
        // Asked once, so the notification after an update can show.
        SharedPreferences p = prefs();
        // The flag is stored before the request, so the prompt comes at most once even if the user
        // denies it.
        if (Build.VERSION.SDK_INT >= 33 && !p.getBoolean("asked", false)) {
            p.edit().putBoolean("asked", true).apply();
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    // ---- the jobs

    /** An invitation line, else a Drive folder link or id. */
    private void open() {
        String t = text();
        YbDrop.Invite inv = YbDrop.parse(t);
        String folder = YbDrive.folderIdOf(t);
        // An invitation line wins over a folder link when the text could be read as both.
        if (inv != null) {
            work("Checking the invitation", () -> {
                JSONObject me = YbDrop.me(inv);
                // Assigned only after the check succeeds; if me() throws, work() shows the error
                // and the previous invitation stays open.
                return () -> { invite = inv; say("Invitation \"" + inv.name + "\" is open: " + me); };
            });
        } else if (folder != null) {
            folder(folder);
        } else {
            say("That is neither an invitation line nor a Drive folder link");
        }
    }

    private void folder(String id) {
        work("Listing the folder", () -> {
            List<YbDrive.Entry> list = YbDrive.fetch(id);
            return () -> {
                clear(list.size() + " found");
                for (YbDrive.Entry e : list)
                    row(e.folder ? e.name + "/" : e.name + "  " + e.mod, () -> {
                        if (e.folder) { folder(e.id); return; }
                        // Tapping a folder row lists that folder through this same method, so the
                        // rows go one level deeper. A file row downloads into the books directory,
                        // and the progress shows whole KiB through integer division: 300000 bytes
                        // give 292 KiB.
                        move("Downloading " + e.name, "Saved " + e.name, c -> YbDrive.download(e.id, book(e.name),
                            d -> progress(e.name + ": " + d / 1024 + " KiB"), c));
                    });
            };
        });
    }

    private void sendRows() {
        if (invite == null) { say("Open an invitation first"); return; }
        // A local copy, so opening another invitation while rows are shown does not change where
        // these sends go.
        YbDrop.Invite inv = invite;
        File[] files = books().listFiles(File::isFile);
        // listFiles gives null when the books directory does not exist yet, which here becomes an
        // empty list.
        if (files == null) files = new File[0];
        // Sorting the File objects orders the rows by path, and so by name inside the one
        // directory.
        Arrays.sort(files);
        clear(files.length + " books to send");
        for (File f : files)
            row(f.getName(), () -> move("Sending " + f.getName(), "Sent " + f.getName(),
                c -> YbDrop.send(inv, f, f.getName(), percent(f.getName()), c)));
    }

    private void library() {
        if (invite == null) { say("Open an invitation first"); return; }
        YbDrop.Invite inv = invite;
        work("Reading the library", () -> {
            JSONArray books = YbDrop.library(inv);
            return () -> rows(books, b -> b.optString("name") + "  level " + b.optString("level"), b -> {
                // The level is the field text at the time the row is tapped, not at the time the
                // library was listed.
                String id = b.optString("id"), name = b.optString("name"), level = text();
                Runnable fetch = () -> move("Fetching " + name, "Saved " + name,
                    c -> YbDrop.libFetch(inv, b, book(name), percent(name), c));
                YbDrop.Owner o = owner();
                // Without a server login the owner actions cannot be used, so a tap fetches the
                // book straight away.
                if (!o.hasWeb()) { fetch.run(); return; }
                offer(name, new String[] {"Fetch", "Set level to \"" + level + "\"", "Remove"}, fetch,
                    () -> act("Setting the level", "Level of " + name + " set", () -> YbDrop.setLevel(o, id, level)),
                    () -> act("Removing " + name, "Removed " + name, () -> YbDrop.libDelete(o, id)));
            });
        });
    }

    /** Saves the field as the server's or the Drive door's "url|key". */
    private void login(String which, String what) {
        prefs().edit().putString(which, text()).apply();
        say(what + " login saved");
    }

    /** An open owner line, else the saved logins. */
    private YbDrop.Owner owner() {
        // The owner line of an open invitation takes precedence; only without it are the "web" and
        // "drive" logins used.
        YbDrop.Owner line = YbDrop.ownerFrom(invite);
        return line != null ? line : YbDrop.owner(prefs().getString("web", ""), prefs().getString("drive", ""));
    }

    private void askInvite() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        EditText name = input(box, "Name", false), uses = input(box, "Uses", true), days = input(box, "Days", true);
        YbDrop.Owner o = owner();
        DialogInterface.OnClickListener go = (d, which) -> {
            // The positive button makes a web-door invitation ("w") and the negative one a
            // Drive-door invitation ("d").
            String kind = which == DialogInterface.BUTTON_POSITIVE ? "w" : "d";
            String n = name.getText().toString(), u = uses.getText().toString(), t = days.getText().toString();
            work("Inviting", () -> {
                // The counts are parsed inside the job, so non-numeric text becomes a
                // NumberFormatException whose message lands in the status line.
                JSONObject r = YbDrop.invite(o, kind, n, Integer.parseInt(u.trim()), Integer.parseInt(t.trim()));
                return () -> say(r.optString("text"));
            });
        };
        new AlertDialog.Builder(this).setTitle("Invite").setView(box)
            .setPositiveButton("Web door", go).setNegativeButton("Drive door", go).show();
    }

    private void invitations() {
        YbDrop.Owner o = owner();
        work("Reading the invitations", () -> {
            JSONObject all = YbDrop.invites(o);
            return () -> {
                rows(all.optJSONArray("invites"),
                    i -> i.optString("kind") + ": " + i.optString("name") + (i.optBoolean("revoked") ? " (taken back)" : ""),
                    i -> offer(i.optString("name"), new String[] {"Revoke"}, () -> act("Revoking",
                        "Taken back", () -> YbDrop.revoke(o, i.optString("kind"), i.optString("id")))));
                // The errors go below the "N found" heading that rows() has just set, so a failing
                // door shows beside the other door's list.
                JSONArray errors = all.optJSONArray("errors");
                for (int i = 0; i < errors.length(); i++) status.append("\n" + errors.optString(i));
            };
        });
    }

    private void inbox() {
        YbDrop.Owner o = owner();
        work("Reading the inbox", () -> {
            JSONArray books = YbDrop.inbox(o);
            return () -> rows(books, b -> b.optString("name") + "  " + b.optLong("size") + " bytes", b -> {
                // As in library(), the level comes from the field when the row is tapped.
                String id = b.optString("id"), name = b.optString("name"), level = text();
                offer(name, new String[] {"Fetch", "Approve at level \"" + level + "\"", "Delete"},
                    () -> move("Fetching " + name, "Saved " + name,
                        c -> YbDrop.fetch(o, b, book(name), percent(name), c)),
                    () -> act("Approving " + name, "Approved " + name, () -> YbDrop.approve(o, id, level)),
                    () -> act("Deleting " + name, "Deleted " + name, () -> YbDrop.delete(o, id)));
            });
        });
    }

    // ---- helpers

    private void work(String doing, Job job) {
        say(doing);
        new Thread(() -> {
            Runnable done;
            try { done = job.run(); }
            catch (Exception e) {
                // Some exceptions carry no message; toString() then supplies at least the class
                // name.
                String why = e.getMessage() == null ? e.toString() : e.getMessage();
                done = () -> say(why);
            }
            // Both the success Runnable and the error one reach the views only through the main
            // thread.
            runOnUiThread(done);
        }).start();
    }

    private void act(String doing, String done, Call call) {
        work(doing, () -> { call.run(); return () -> say(done); });
    }

    /** A transfer with a new cancel flag, which Cancel sets. */
    private void move(String doing, String done, Move m) {
        // The new array is stored in the field before the work starts, so Cancel at once targets
        // this transfer.
        boolean[] c = cancel = new boolean[1];
        act(doing, done, () -> m.run(c));
    }

    /**
     * Progress callbacks arrive on the worker thread, so the status update is posted to the main
     * thread.
     */
    private void progress(String s) { runOnUiThread(() -> say(s)); }

    private YbDrop.Progress percent(String name) { return p -> progress(name + ": " + p + "%"); }

    private File books() { return new File(getFilesDir(), "books"); }

    private File book(String name) { return new File(books(), name); }

    private SharedPreferences prefs() { return getSharedPreferences("app", MODE_PRIVATE); }

    private String text() { return field.getText().toString().trim(); }

    private void say(String s) { status.setText(s); }

    private void button(LinearLayout col, String label, Runnable r) {
        // Buttons go three to a row: a new horizontal bar starts when none exists yet or the
        // current one is full, so six buttons give two bars.
        if (bar == null || bar.getChildCount() == 3) {
            bar = new LinearLayout(this);
            col.addView(bar);
        }
        Button b = new Button(this);
        b.setText(label);
        b.setOnClickListener(v -> r.run());
        // Zero width with weight 1 gives each button in a bar an equal share of its width.
        bar.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }

    private EditText input(LinearLayout box, String hint, boolean number) {
        EditText e = new EditText(this);
        e.setHint(hint);
        if (number) e.setInputType(InputType.TYPE_CLASS_NUMBER);
        box.addView(e);
        return e;
    }

    /**
     * Empties the result rows and replaces the status line with the heading.
     */
    private void clear(String heading) {
        rows.removeAllViews();
        say(heading);
    }

    private void row(String label, Runnable tap) {
        TextView t = new TextView(this);
        t.setText(label);
        t.setTextSize(16);
        // 10 dp of vertical padding per row, giving a larger tap target.
        int pad = Math.round(10 * getResources().getDisplayMetrics().density);
        t.setPadding(0, pad, 0, pad);
        t.setOnClickListener(v -> tap.run());
        rows.addView(t);
    }

    private void rows(JSONArray list, Function<JSONObject, String> label, Consumer<JSONObject> tap) {
        // The count in the heading counts every entry of the array.
        clear(list.length() + " found");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            row(label.apply(o), () -> tap.accept(o));
        }
    }

    private void offer(String title, String[] items, Runnable... acts) {
        // The tapped item's index picks the action, so items and acts must be given in the same
        // order and number.
        new AlertDialog.Builder(this).setTitle(title).setItems(items, (d, i) -> acts[i].run()).show();
    }
}
