/*
 * Builds the compact custom notification layout for NeutronMPService. It fills the title and the
 * joined artist and album text, binds the icon and button actions, and installs the layout as the
 * notification's content view with the high-priority flag set. Styling follows last.
 * applyFullStyle takes colors from the service and font sizes from ThemeColors, loading those
 * first when needed.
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

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class NotificationFullStyle
{
    public static Notification buildFullNotification(final NeutronMPService service,
            final Notification notification)
    {
        final RemoteViews notif =
                new RemoteViews(service.getPackageName(), R.layout.notification_full);

        notif.setTextViewText(R.id.notification_full__title, service.getTrackLabel());
        // Joined with " - ", so artist Foo and album Bar show as "Foo - Bar"; a null field appears
        // as the text "null".
        notif.setTextViewText(R.id.notification_full__artist_album,
                service.artist + " - " + service.album);

        NotificationHelper.bindIcon(notif, service);

        WidgetUpdater.setButtonActions(notif, service, false, service, true, false, true);

        // OR keeps every flag already set on the passed notification.
        notification.flags = notification.flags | Notification.FLAG_HIGH_PRIORITY;
        notification.contentView = notif;

        applyFullStyle(service, notif);

        return notification;
    }

    public static void applyFullStyle(final NeutronMPService service, final RemoteViews notif)
    {
        // load default colors lazily
        ThemeColors.loadThemeColors(service);

        // Sizes are in scaled pixels as ThemeColors computed them, 16 and 14 if nothing was read.
        notif.setFloat(R.id.notification_full__title, "setTextSize", ThemeColors.titleTextSize);
        notif.setFloat(R.id.notification_full__artist_album, "setTextSize", ThemeColors.textSize);

        notif.setInt(R.id.notification_full__frame, "setBackgroundColor", service.accentColor2);

        notif.setTextColor(R.id.notification_full__title, service.accentColor);
        notif.setTextColor(R.id.notification_full__artist_album, service.accentColor);

        notif.setInt(R.id.notification_full__title, "setBackgroundColor", service.primaryColor);
        notif.setInt(R.id.notification_full__artist_album, "setBackgroundColor", service.primaryColor);

        WidgetUpdater.setButtonColors(notif, service, false);
    }
}
