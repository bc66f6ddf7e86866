/*
 * Builds the ongoing service notification whose expanded form shows the full status text. Title,
 * text, icon and ticker come from NotificationHelper.NotificationInfo, and the builder comes from
 * NotificationHelper.createBuilder on the idle channel. On API 31 and later the notification also
 * asks for immediate foreground display. After build() the ongoing and no-clear flags are forced
 * on and the priority is set through NotificationPriority.
 */
package com.ralbenex.mp;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.os.Build;

import unnamed.NotificationPriority;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class BigTextNotification
{

///////////////////////////////////////////////////////////////////////////////////////////////////

    public static Notification buildNotification(NeutronMPService service)
    {
        PendingIntent pendingIntent = service.createPendingIntentWithCode(null, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationHelper.NotificationInfo info = new NotificationHelper.NotificationInfo(service);

        // Passing true selects the "ntf_idle" channel on API 26 and later.
        Notification.Builder builder = NotificationHelper.createBuilder(service, true);
        builder.setContentIntent(pendingIntent)
               .setOngoing(service.isOngoing())
               .setWhen(0)
               .setContentTitle(info.title)
               .setContentText(info.text);

        builder.setStyle(new Notification.BigTextStyle().bigText(info.text));
        builder.setSmallIcon(info.icon).setTicker(info.ticker);

        // setForegroundServiceBehavior exists only from API 31, so it is called through a separate
        // @TargetApi method and only behind this check.
        if (NeutronMP.isApi31OrLater()) setForegroundBehavior(builder);
        Notification notification = builder.build();

        // The flags are changed after build(), so they win over whatever the builder wrote:
        // ongoing and no-clear are added and FLAG_HIGH_PRIORITY is cleared.
        notification.flags = (notification.flags | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR) & ~Notification.FLAG_HIGH_PRIORITY;
        NotificationPriority.setPriority(notification, 2);

        return notification;
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    @TargetApi(Build.VERSION_CODES.S)
    public static void setForegroundBehavior(Notification.Builder builder)
    {
        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

}
