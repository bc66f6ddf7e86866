/*
 * Sets a notification's category by assigning the given string directly to its public category
 * field.
 */
package unnamed;

import android.app.Notification;

public final class NotificationHelper {
    public static void setCategory(Notification notify, String category) {
        notify.category = category;
    }
}
