/*
 * Posts a single low-importance notification that carries the app name and the installed
 * versionName, which it reads from the package manager. From API 26 it first creates the "updates"
 * channel, and it uses SMALL_ICON, which UpdateReceiver must set beforehand.
 */
package app.galterio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/** After an update: one notification that names the version now installed. */
final class UpdateCheck {

    /** Set by UpdateReceiver before afterReplaced() runs. */
    static int SMALL_ICON;

    private static final String CHANNEL = "updates";

    private UpdateCheck() {}

    static void afterReplaced(Context c) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a notification service it returns and posts nothing.
        if (nm == null) return;
        String version;
        // If the package info cannot be read, the text shows "?" in place of the version.
        try { version = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; }
        catch (Exception e) { version = "?"; }
        String name = c.getString(R.string.app_name);
        Notification.Builder b;
        // From API 26 a notification needs a channel.
        if (Build.VERSION.SDK_INT >= 26) {
            // The channel is created on every call; creating it again with the same id leaves a
            // single channel.
            nm.createNotificationChannel(
                    new NotificationChannel(CHANNEL, name, NotificationManager.IMPORTANCE_LOW));
            b = new Notification.Builder(c, CHANNEL);
        } else {
            b = new Notification.Builder(c);
        }
        // The fixed id 1 means a later update replaces this notification instead of adding a
        // second one, and auto-cancel removes it when it is tapped.
        nm.notify(1, b.setSmallIcon(SMALL_ICON)
                .setContentTitle(name)
                .setContentText("Updated to version " + version)
                .setAutoCancel(true)
                .build());
    }
}
