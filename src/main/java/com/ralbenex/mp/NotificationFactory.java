/*
 * Builds the player's status-bar notification from the service.
 * NotificationHelper.NotificationInfo supplies the title, text, icon and ticker, and tapping it
 * fires the service's pending intent.
 */
package com.ralbenex.mp;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NotificationFactory {






    public static Notification buildNotification(NeutronMPService service) {

        PendingIntent mainIntentPI = service.createPendingIntentWithCode(null, PendingIntent.FLAG_UPDATE_CURRENT );

        NotificationHelper.NotificationInfo n = new NotificationHelper.NotificationInfo(service);
        Notification.Builder builder =
                NotificationHelper.createBuilder(service, true );

        builder.setContentIntent(mainIntentPI)
                .setOngoing(service.isOngoing())
                .setWhen(0)
                .setContentTitle(n.title).setContentText(n.text).setSmallIcon(n.icon)
                .setTicker(n.ticker);



        Notification notification = builder.getNotification();

        // These flags are added after building, so the notification is ongoing and cannot be
        // cleared even when service.isOngoing() is false.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_HIGH_PRIORITY;



        return notification;





    }



}
