/*
 * Builds the expanded notification layout, with separate title, artist and album texts, and
 * attaches it as the big content view rather than the content view. The high-priority flag is
 * cleared, and maximum priority is set through NotificationPriority instead. applyLargeStyle
 * mirrors the full style, adding the album text and tinting the cancel button.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Notification;
import android.os.Build;
import android.widget.RemoteViews;

import com.ralbenex.mp.NotificationHelper;
import com.ralbenex.mp.NeutronMPService;
import com.ralbenex.mp.WidgetUpdater;
import com.ralbenex.rceval.R;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class NotificationLargeStyle
{
    public static Notification buildLargeNotification(final NeutronMPService service,
            final Notification notification)
    {
        final RemoteViews notif =
                new RemoteViews(service.getPackageName(), R.layout.notification_large);

        notif.setTextViewText(R.id.notification_large__title, service.getTrackLabel());
        notif.setTextViewText(R.id.notification_large__artist, service.artist);
        notif.setTextViewText(R.id.notification_large__album, service.album);

        NotificationHelper.bindIcon(notif, service);

        // Same arguments as the full layout except the sixth, which is true here.
        WidgetUpdater.setButtonActions(notif, service, false, service, true, true, true);

        // AND with the complement removes only FLAG_HIGH_PRIORITY and leaves all other flags as
        // they were.
        notification.flags = notification.flags & ~Notification.FLAG_HIGH_PRIORITY;
        NotificationPriority.setPriority(notification, Notification.PRIORITY_MAX);
        // The notification's existing contentView is left untouched; this layout is shown only
        // when the notification is expanded.
        NotificationBigViewHelper.setBigContentView(notification, notif);

        applyLargeStyle(service, notif);

        return notification;
    }

    public static void applyLargeStyle(final NeutronMPService service, final RemoteViews notif)
    {
        // load default colors lazily
        ThemeColors.loadThemeColors(service);

        notif.setFloat(R.id.notification_large__title, "setTextSize", ThemeColors.titleTextSize);
        notif.setFloat(R.id.notification_large__album, "setTextSize", ThemeColors.textSize);
        notif.setFloat(R.id.notification_large__artist, "setTextSize", ThemeColors.textSize);

        notif.setInt(R.id.notification_large__frame, "setBackgroundColor", service.accentColor2);

        notif.setTextColor(R.id.notification_large__title, service.accentColor);
        notif.setTextColor(R.id.notification_large__album, service.accentColor);
        notif.setTextColor(R.id.notification_large__artist, service.accentColor);

        notif.setInt(R.id.notification_large__title, "setBackgroundColor", service.primaryColor);
        notif.setInt(R.id.notification_large__album, "setBackgroundColor", service.primaryColor);
        notif.setInt(R.id.notification_large__artist, "setBackgroundColor", service.primaryColor);

        // The cancel button alone gets a color filter, whose color is taken from
        // service.defaultId.
        notif.setInt(R.id.notification_large__button_cancel, "setColorFilter", service.defaultId);

        WidgetUpdater.setButtonColors(notif, service, false);
    }
}
