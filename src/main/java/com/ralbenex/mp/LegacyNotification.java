/*
 * Builds the same ongoing service notification without Notification.Builder, using the old
 * Notification constructor with icon, ticker and a when of 0. Title, text and content intent are
 * applied through NotificationHelper.setLatestEventInfo, which does nothing when the platform
 * lacks that method.
 */
package com.ralbenex.mp;

import android.app.Notification;
import android.app.PendingIntent;

public class LegacyNotification
{

///////////////////////////////////////////////////////////////////////////////////////////////////

    public static Notification buildNotification(NeutronMPService service)
    {
        PendingIntent pendingIntent = service.createPendingIntentWithCode(null, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationHelper.NotificationInfo info = new NotificationHelper.NotificationInfo(service);

        Notification notification = new Notification(info.icon, info.ticker, 0);
        NotificationHelper.setLatestEventInfo(notification, service, info.title, info.text, pendingIntent);

        // The |= keeps the flags the constructor set and adds ongoing and no-clear.
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

        return notification;
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

}
