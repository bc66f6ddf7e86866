/*
 * Builds the media-style playback notification with transport buttons for the player and the
 * recorder. createMediaNotification chooses a standard or custom layout. createMediaStyleBuilder
 * then sets the style, media session, track text and button actions from the service's current
 * state. createAction wraps each button as an action with an empty label and a pending intent for
 * an action string. Because shouldUseStandardView returns true, the custom branch is not taken.
 * applyMediaCategory separately marks an already built notification as public and transport.
 */
package com.ralbenex.mp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.ralbenex.rceval.R;

import unnamed.NotificationVisibilityHelper;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MediaStyleNotification
{

///////////////////////////////////////////////////////////////////////////////////////////////////

    public static Notification.Action createAction(NeutronMPService service, int iconId, String action)
    {
        // On API 23 and later the icon is passed as an Icon object; older releases use the
        // int-resource constructor.
        if (NeutronMP.isApi23OrLater()) return createActionWithIcon(service, iconId, action);
        else
        {
            // The label is empty, so only the icon shows on the button.
            Notification.Action.Builder builder = new Notification.Action.Builder(iconId, "", service.createPendingIntent(action));
            return builder.build();
        }
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    @TargetApi(Build.VERSION_CODES.M)
    public static Notification.Action createActionWithIcon(NeutronMPService service, int iconId, String action)
    {
        Icon icon = Icon.createWithResource(service, iconId);
        Notification.Action.Builder builder = new Notification.Action.Builder(icon, "", service.createPendingIntent(action));
        return builder.build();
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    public static Notification applyMediaCategory(NeutronMPService service, Notification notification)
    {
        // Changes the given instance in place and returns that same instance.
        NotificationVisibilityHelper.setVisibility(notification, Notification.VISIBILITY_PUBLIC);
        unnamed.NotificationHelper.setCategory(notification, Notification.CATEGORY_TRANSPORT);

        return notification;
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    // Custom content views are currently never used
    public static boolean shouldUseStandardView()
    {
        return true;
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    @SuppressLint("NewApi")
    public static Notification.Builder createMediaStyleBuilder(NeutronMPService service, boolean custom)
    {
        // DecoratedMediaCustomViewStyle exists only from API 24, so below that the standard style
        // is forced whatever the caller asked for.
        if (!NeutronMP.isApi24OrLater()) custom = false;

        // Passing false selects the "ntf_active" channel on API 26 and later.
        Notification.Builder builder = NotificationHelper.createBuilder(service, false);

        Notification.MediaStyle style;
        // Indices 0 to 3 are the first four actions added below: previous, record or full stop,
        // play or stop, and next. The fifth action, close, shows only in the expanded view.
        if (!custom) style = (new Notification.MediaStyle()).setShowActionsInCompactView(0, 1, 2, 3);
        else
        {
            style = new Notification.DecoratedMediaCustomViewStyle();
        }

        // The session token is attached only when both the handler and its token exist.
        if (service.getMediaSessionHandler() != null && service.getMediaSessionHandler().getSessionToken() != null) style.setMediaSession(service.getMediaSessionHandler().getSessionToken());

        builder.setStyle(style)
               .setOngoing(true)
               .setVisibility(Notification.VISIBILITY_PUBLIC)
               .setCategory(Notification.CATEGORY_TRANSPORT)
               .setPriority(Notification.PRIORITY_MAX)
               .setWhen(0);

        if (!custom)
        {
            builder.setSmallIcon(service.getNotificationIcon());
            builder.setDeleteIntent(service.createPendingIntent("com.ralbenex.mp.ACTION_CLOSE"));
            builder.setContentIntent(service.createPendingIntentWithCode(null, 0));
            builder.setContentTitle(service.title);
            builder.setContentText(service.artist + " - " + service.album);

            // A subtitle such as "3/12" (trackNumber 3, trackCount 12) appears only when both
            // numbers are non-zero.
            if (service.trackNumber != 0 && service.trackCount != 0) builder.setSubText(service.trackNumber + "/" + service.trackCount);

            if (service.artwork != null) builder.setLargeIcon(service.artwork);
            else
            {
                // Without artwork, the app logo is decoded and used as the large icon.
                setDefaultLargeIcon(service, builder);
            }
        }

        if (!custom)
        {
            builder.addAction(createAction(service, R.drawable.button_prev_ntf_mstyle, "com.ralbenex.mp.ACTION_PLAYER_PREV"));

            // The second button toggles: it shows record while idle and full stop while recording.
            if (!service.isRecording()) builder.addAction(createAction(service, R.drawable.button_record_ntf_mstyle, "com.ralbenex.mp.ACTION_RECORDER_RECORD"));
            else builder.addAction(createAction(service, R.drawable.button_stop_full_ntf_mstyle, "com.ralbenex.mp.ACTION_STOP_FULL"));

            // The third button shows play while stopped and stop while playing.
            if (!service.isPlaying()) builder.addAction(createAction(service, R.drawable.button_play_ntf_mstyle, "com.ralbenex.mp.ACTION_PLAYER_PLAY"));
            else builder.addAction(createAction(service, R.drawable.button_stop_ntf_mstyle, "com.ralbenex.mp.ACTION_PLAYER_STOP_NF"));

            builder.addAction(createAction(service, R.drawable.button_next_ntf_mstyle, "com.ralbenex.mp.ACTION_PLAYER_NEXT"));
            // Close sends the same action string as the delete intent, so swiping the notification
            // away and tapping cancel reach the same handler.
            builder.addAction(createAction(service, R.drawable.button_cancel_ntf_mstyle, "com.ralbenex.mp.ACTION_CLOSE"));
        }

        return builder;
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    @TargetApi(Build.VERSION_CODES.S)
    public static void setForegroundBehavior(Notification.Builder builder)
    {
        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    @TargetApi(Build.VERSION_CODES.N)
    public static Notification createMediaNotification(NeutronMPService service, Notification customNotification)
    {
        Notification.Builder builder;

        // A custom layout is used only when the standard view is off and a custom notification is
        // supplied; its content views and content intent are then copied over.
        if (!shouldUseStandardView() && customNotification != null)
        {
            builder = createMediaStyleBuilder(service, true);
            builder.setCustomContentView(customNotification.contentView);
            builder.setCustomBigContentView(customNotification.bigContentView);
            builder.setContentIntent(customNotification.contentIntent);
        }
        else
        {
            builder = createMediaStyleBuilder(service, false);
        }

        if (NeutronMP.isApi31OrLater()) setForegroundBehavior(builder);
        Notification notification = builder.build();

        return notification;
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    public static void setDefaultLargeIcon(NeutronMPService service, Notification.Builder builder)
    {
        Resources res = service.getResources();
        // The logo bitmap is decoded from resources on every call and is not cached.
        Bitmap icon = BitmapFactory.decodeResource(res, R.drawable.logo);
        builder.setLargeIcon(icon);
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

}
