/*
 * Checks two app-wide behaviours under Robolectric. One is that the terms-of-use dialog has its
 * contact placeholder filled in. The other is that only a package-replaced broadcast, and not a
 * package-added one, produces the update notification with the expected icon, title and text.
 */
package app.galterio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void termsOfUseHaveTheContactInEveryPlace() {
        Activity a = Robolectric.setupActivity(Activity.class);
        License.show(a);
        ScrollView sv = (ScrollView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        String text = ((TextView) sv.getChildAt(0)).getText().toString();
        String mail = a.getString(R.string.contact_email);
        assertFalse(text.contains("{CONTACT}"));
        // Splitting with limit -1 keeps empty trailing pieces, so the number of pieces minus one
        // counts the occurrences: text with the address twice splits into 3 pieces.
        assertEquals(2, text.split(mail, -1).length - 1);
    }

    @Test
    public void anUpdatePostsOneNotification() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED));
        // Broadcasts are delivered on the main looper, so it has to be idled before the
        // notification count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(nm).size());
        // Only this action posts, so the count goes from 0 to exactly 1.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(R.drawable.ic_notify, n.getSmallIcon().getResId());
        assertEquals("Galterio", shadowOf(n).getContentTitle().toString());
        assertEquals("Updated to version 1.0", shadowOf(n).getContentText().toString());
    }
}
