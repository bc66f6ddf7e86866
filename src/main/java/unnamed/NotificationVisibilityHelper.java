/*
 * Sets a notification's visibility by assigning the given constant straight to its field.
 */
package unnamed;

import android.app.Notification;

public final class NotificationVisibilityHelper
{
    public static void setVisibility(final Notification notification,
            final int Notification_VISIBILITY_)
    {
        notification.visibility = Notification_VISIBILITY_;
    }
}
