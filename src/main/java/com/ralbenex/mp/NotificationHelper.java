/*
 * Shared notification plumbing. On API 26 and later it gives builders tied to one of two channel
 * ids and creates, deletes and renames those channels. It also supplies channel display names and
 * a reflective bridge to the removed setLatestEventInfo. NotificationInfo works out the content of
 * the idle or wake-timer notification, and bindIcon fills a RemoteViews icon. The idle flag picks
 * the "ntf_idle" channel id, otherwise "ntf_active". createBuilder does not create the channel
 * itself; ensureChannel does. Each channel operation catches every Throwable and prints it,
 * leaving the channel unchanged instead of failing the caller.
 */
package com.ralbenex.mp;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.widget.RemoteViews;

import com.ralbenex.rceval.R;

import java.lang.reflect.Method;
import java.util.Locale;

import unnamed.ServiceConfig;

public class NotificationHelper
{

///////////////////////////////////////////////////////////////////////////////////////////////////

    public static Notification.Builder createBuilder(Context context, boolean idle)
    {
        // Below API 26 the channel-less constructor is used.
        if (NeutronMP.isApi26OrLater()) return createChannelBuilder(context, idle);
        return new Notification.Builder(context);
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    public static void ensureChannel(Context context, String channelId, boolean idle)
    {
        if (NeutronMP.isApi26OrLater()) createChannel(context, channelId, idle);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void createChannel(Context context, String channelId, boolean idle)
    {
        try
        {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            // Without a NotificationManager the call silently does nothing.
            if (nm == null) return;

            final NotificationChannel channel = nm.getNotificationChannel(channelId);
            // An existing channel is left untouched, so its current name and settings are kept;
            // renameChannel handles name changes.
            if (channel != null) return;

            // Low importance posts the notification without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;

            final NotificationChannel newChannel = new NotificationChannel(channelId, getChannelName(context, channelId, idle), importance);
            newChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // No badge is shown on the app icon for this channel.
            newChannel.setShowBadge(false);

            nm.createNotificationChannel(newChannel);
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    public static void removeChannelIfEnabled(Context context, String channelId)
    {
        if (NeutronMP.isApi26OrLater()) deleteChannel(context, channelId);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void deleteChannel(Context context, String channelId)
    {
        try
        {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            if (nm != null) nm.deleteNotificationChannel(channelId);
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    public static String getChannelName(Context context, String channelId, boolean idle)
    {
        // The idle flag only picks the string source: true reads app strings through
        // NeutronMP.getAppString, false reads Android resources. For example, "ntf_active" with
        // idle false gives label_working_now. Any other id falls back to ServiceConfig.appName.
        if (channelId.equals("com.ralbenex.rc.ntf_idle"))
        {
            if (idle) return NeutronMP.getAppString("LBL__ONGOING_TASK");
            return context.getString(R.string.label_ongoing_task);
        }
        else
        if (channelId.equals("com.ralbenex.rc.ntf_active"))
        {
            if (idle) return NeutronMP.getAppString("DLG_UI__RNOW_TITLE");
            return context.getString(R.string.label_working_now);
        }

        return ServiceConfig.appName;
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    public static Method latestEventInfoMethod;

    /**
     * The first match is cached in the static latestEventInfoMethod. Once a match is found, later
     * calls return true at once; until then, each call scans the declared methods again. Matching
     * is by name only and ignores case and parameters, so the first method of that name wins.
     */
    @SuppressWarnings("deprecation")
    public static boolean hasLatestEventInfo(Notification notification)
    {
        if (latestEventInfoMethod != null) return true;

        // Looked up by reflection because the method is gone from newer SDKs
        try
        {
            Class<?> notificationClass = notification.getClass();
            for (Method m : notificationClass.getDeclaredMethods())
            {
                if (m.getName().equalsIgnoreCase("setLatestEventInfo"))
                {
                    latestEventInfoMethod = m;
                    break;
                }
            }
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
            ex.getMessage();
        }

        return latestEventInfoMethod != null;
    }

    @SuppressWarnings("deprecation")
    public static void setLatestEventInfo(Notification notification, Context context, CharSequence contentTitle, CharSequence contentText, PendingIntent contentIntent)
    {
        // On platforms without the method, the notification keeps no title, text or content
        // intent.
        if (!hasLatestEventInfo(notification)) return;

        try
        {
            // Any failure from invoke, such as a mismatched signature, is printed and ignored.
            latestEventInfoMethod.invoke(notification, context, contentTitle, contentText, contentIntent);
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
            ex.getMessage();
        }
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    public static class NotificationInfo
    {

        public int icon;
        public String ticker;
        public String text;
        public String title;

        /**
         * With the wake timer set, this uses the timer icon and shows the wake time. Otherwise it
         * uses the background-task description, or label_idle when that is missing or empty. The
         * ticker becomes the app name plus ": " and the text.
         */
        public NotificationInfo(NeutronMPService service)
        {
            icon = service.wakeTimerSet ? R.drawable.icon_timer_wake : service.getNotificationIcon();
            ticker = ServiceConfig.appName;
            text = null;
            title = ServiceConfig.serviceName;

            if (service.wakeTimerSet)
            {
                int hour = service.wakeHour;
                int minute = service.wakeMinute;
                String stitle = NeutronMP.getAppString("DLG_WAKE__NOTIFICATION_TITLE");
                // In 24-hour mode both fields are zero-padded, so hour 7 and minute 5 print as
                // "07:05.". In 12-hour mode HourState supplies the hour, minute and AM/PM flag,
                // and the hour is printed unpadded.
                if (android.text.format.DateFormat.is24HourFormat(service))
                    text = String.format(Locale.getDefault(), "%s %02d:%02d.", stitle, hour, minute);
                else
                {
                    NeutronMP.HourState hourState = new NeutronMP.HourState(hour, minute);
                    if (hourState.am)
                        text = String.format(Locale.getDefault(), "%s %d:%02d AM.", stitle, hourState.hour, hourState.minute);
                    else
                        text = String.format(Locale.getDefault(), "%s %d:%02d PM.", stitle, hourState.hour, hourState.minute);
                }

                // The title is replaced only when a background task exists and the device runs API
                // 16 or later.
                if (service.hasBackgroundTask() && NeutronMP.isApi16OrLater()) title = NeutronMP.getAppString("DLG_STGS__WAKE_TITLE");
            }
            else
            {
                if (service.hasBackgroundTask()) text = NeutronMP.getSettingString("BGTaskDesc");
                // An empty or missing description falls back to label_idle.
                if (text == null || text.length() == 0) text = service.getString(R.string.label_idle);

                if (service.hasBackgroundTask() && NeutronMP.isApi16OrLater()) title = NeutronMP.getAppString("LBL__ONGOING_TASK");
            }

            if (text != null) ticker += ": " + text;
        }

    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    public static void bindIcon(RemoteViews remoteView, NeutronMPService service)
    {
        // The icon shows the track artwork when present and the logo otherwise. Tapping it fires
        // the same kind of content intent as the main notification.
        if (service.artwork != null)
            remoteView.setImageViewBitmap(R.id.notification__icon, service.artwork);
        else
            remoteView.setImageViewResource(R.id.notification__icon, R.drawable.logo);

        remoteView.setOnClickPendingIntent(R.id.notification__icon, service.createPendingIntentWithCode(null, 0));
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    public static void renameChannelIfEnabled(Context context, String channelId, boolean idle)
    {
        if (NeutronMP.isApi26OrLater()) renameChannel(context, channelId, idle);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void renameChannel(Context context, String channelId, boolean idle)
    {
        try
        {
            // Only an existing channel is renamed; a missing channel is not created here.
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            if (nm == null) return;

            final NotificationChannel existingChannel = nm.getNotificationChannel(channelId);
            if (existingChannel == null) return;

            String newName = getChannelName(context, channelId, idle);
            // The renamed copy is passed back to the NotificationManager, which updates the name.
            existingChannel.setName(newName);
            nm.createNotificationChannel(existingChannel);
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    @TargetApi(Build.VERSION_CODES.O)
    public static Notification.Builder createChannelBuilder(Context context, boolean idle)
    {
        // The idle flag chooses between the two channel ids that getChannelName recognises.
        return new Notification.Builder(context, idle ? "com.ralbenex.rc.ntf_idle" : "com.ralbenex.rc.ntf_active");
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

}
