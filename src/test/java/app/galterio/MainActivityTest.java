/*
 * Drives MainActivity through its real buttons and dialogs under Robolectric, using a WebDoor that
 * accepts "owner-key". Background jobs are waited for by polling the status line and idling the
 * main looper. A second test checks that FixedCursorEditText draws its caret bar only while it has
 * focus, and where it places it.
 */
package app.galterio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.WebDoor;

/** MainActivity as Android launches it, driven through its buttons against the web door. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final WebDoor web;
    /**
     * Set up in a field initializer, which runs before the constructor body, so the activity
     * exists before the web door starts; onCreate makes no network calls.
     */
    private final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

    public MainActivityTest() throws Exception {
        web = new WebDoor(0, "owner-key");
        // The web door's base is http, which invitation parsing refuses unless this is on.
        YbDrop.allowHttpForTest(true);
    }

    @After
    public void stop() {
        web.stop();
        YbDrop.allowHttpForTest(false);
    }

    @Test
    public void inviteOpenSendAndFindItInTheInbox() throws Exception {
        type(web.base + "|owner-key");
        click("Server login");
        click("Invite");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view holds the Name, Uses and Days fields in that order, as askInvite adds
        // them.
        LinearLayout box = (LinearLayout) shadowOf(d).getView();
        ((EditText) box.getChildAt(0)).setText("Ann");
        ((EditText) box.getChildAt(1)).setText("2");
        ((EditText) box.getChildAt(2)).setText("7");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The invitation text starts with "YBD1." and appears in the status line, from where it is
        // typed back into the field.
        waitFor("YBD1.");
        type(a.status.getText().toString());
        click("Open");
        waitFor("Invitation \"Ann\" is open");
        // Written straight into the app's books directory, where sendRows looks for files.
        DoorsTest.book(new File(a.getFilesDir(), "books"), "mine.ybook", 3_000_000);
        click("Send");
        // Send fills the rows on the main thread, so the row is there with no waiting.
        assertEquals("mine.ybook", ((TextView) a.rows.getChildAt(0)).getText().toString());
        a.rows.getChildAt(0).performClick();
        waitFor("Sent mine.ybook");
        click("Inbox");
        waitFor("1 found");
        assertTrue(((TextView) a.rows.getChildAt(0)).getText().toString().startsWith("mine.ybook  3000000"));
    }

    @Test
    public void theFieldDrawsItsOwnCaretOnlyWhileFocused() {
        type("abc");
        a.field.requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        Canvas c = new Canvas(Bitmap.createBitmap(600, 200, Bitmap.Config.ARGB_8888));
        a.field.onDraw(c);
        // While the field is focused exactly one rectangle is drawn, in the text colour.
        assertEquals(1, shadowOf(c).getRectPaintHistoryCount());
        assertEquals(a.field.getCurrentTextColor(), shadowOf(c).getDrawnRect(0).paint.getColor());
        // In a field taller than its text the bar sits at the vertically centred text.
        a.field.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        a.field.layout(0, 0, 600, 200);
        c = new Canvas(Bitmap.createBitmap(600, 200, Bitmap.Config.ARGB_8888));
        a.field.onDraw(c);
        // The field is taller than its text, so gravity adds space above it, and the bar's top
        // must include that extra padding.
        assertTrue(a.field.getTotalPaddingTop() > a.field.getExtendedPaddingTop());
        assertEquals(a.field.getLayout().getLineTop(0) + a.field.getTotalPaddingTop(),
            shadowOf(c).getDrawnRect(0).rect.top, 0f);
        // Moving focus to a button takes it from the field, after which nothing is drawn.
        button(a.getWindow().getDecorView(), "Open").requestFocus();
        c = new Canvas(Bitmap.createBitmap(600, 200, Bitmap.Config.ARGB_8888));
        a.field.onDraw(c);
        assertEquals(0, shadowOf(c).getRectPaintHistoryCount());
    }

    private void type(String s) { a.field.setText(s); }

    /** Lets the background thread finish and its answer reach the main thread. */
    private void waitFor(String words) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about ten seconds, before the assertion reports the last
        // status text.
        for (int i = 0; i < 500 && !a.status.getText().toString().contains(words); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(a.status.getText().toString(), a.status.getText().toString().contains(words));
    }

    private void click(String label) { button(a.getWindow().getDecorView(), label).performClick(); }

    /**
     * A depth-first search of the view tree for the first Button whose text equals the label; it
     * returns null when none is found.
     */
    private static View button(View v, String label) {
        if (v instanceof Button && label.contentEquals(((Button) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = button(((ViewGroup) v).getChildAt(i), label);
            if (hit != null) return hit;
        }
        return null;
    }
}
