/*
 * Attaches an expanded layout to a notification by assigning its bigContentView field directly.
 */
package unnamed;

import android.app.Notification;
import android.widget.RemoteViews;

public final class NotificationBigViewHelper
{
    public static void setBigContentView(final Notification notification,
            final RemoteViews bigContentView)
    {
        notification.bigContentView = bigContentView;
    }
}
