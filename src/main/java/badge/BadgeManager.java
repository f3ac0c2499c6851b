/*
 * Stores the unread count in default shared preferences, clamped at zero. Once the count drops to
 * zero or below, it also clears all of the app's notifications.
 */
package badge;

import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The count of unread news shown on the launcher icon. Launchers draw the badge from the app's
 * notifications, so a count of 0 also takes the notifications down.
 */
public class BadgeManager {

    public static void setCount(Context context, int count) {
        // Negative counts are clamped before saving. Example: -3 is stored as 0 and, like 0,
        // cancels every notification.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("badgecount", Math.max(0, count)).apply();
        if (count <= 0) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancelAll();
            }
        }
    }
}
