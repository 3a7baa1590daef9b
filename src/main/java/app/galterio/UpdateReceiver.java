package app.galterio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * After the app has been updated, sets the notification icon and runs
 * UpdateCheck's post-update step.
 */
public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Ignores a null intent and any action other than this app's own package being replaced.
        if (intent == null || !Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
        // Set first so SMALL_ICON already holds ic_notify when afterReplaced() runs.
        UpdateCheck.SMALL_ICON = R.drawable.ic_notify;
        UpdateCheck.afterReplaced(context);
    }
}
