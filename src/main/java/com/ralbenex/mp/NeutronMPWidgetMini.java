/*
 * Provider for the small widget, which shows title, subtitle, a progress bar and a record/stop
 * button. It enables and disables through setNotificationId(3, …), or schedules the idle alarm
 * when no service exists. applyInfo always sets the record button. With a service it writes
 * progress under bit 4 and the title and subtitle under bit 1. Without one it shows "none" texts
 * and an empty bar. Progress-only updates also refresh the subtitle and, while recording, flip the
 * static blinkToggle shared by every call in the process to alternate the stop icon.
 */
package com.ralbenex.mp;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.ralbenex.rceval.R;

public class NeutronMPWidgetMini extends AppWidgetProvider
{
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions)
    {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }
    
    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        super.onDeleted(context, appWidgetIds);
    }
    
    @Override
    public void onDisabled(Context context)
    {
        NeutronMPService srv = NeutronMP.getService();
        if (srv != null)
            srv.setNotificationId(3, false);
        
        super.onDisabled(context);
    }
    
    @Override
    public void onEnabled(Context context)
    {
        super.onEnabled(context);
        NeutronMPService srv = NeutronMP.getService();
        if (srv != null)
            srv.setNotificationId(3, true);
        else
            NeutronMPService.scheduleIdleAlarm(context, false);
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);
    }
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        try
        {
            // 15 requests every flag bit, so info, progress and colors are all written.
            RemoteViews views = buildViewsSafely(context, 15, false);
            if (views != null)
            {
                appWidgetManager.updateAppWidget(appWidgetIds, views);
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Any exception or error while building is logged and returned as null, so onUpdate pushes
     * nothing.
     */
    public static RemoteViews buildViewsSafely(Context ctx, int update_flags,
                                               boolean inactive_ok)
    {
        try
        {
            return buildViews(ctx, update_flags, inactive_ok);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            return null;
        }
    }
    
    public static RemoteViews buildViews(Context ctx, int update_flags, boolean inactive_ok)
    {
        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget_mini);
        NeutronMPService srv = NeutronMP.getService();
    
        applyInfo(views, ctx, update_flags, srv);
        applyDisplay(views, ctx, update_flags, inactive_ok, srv);
        applyColors(views, update_flags, srv);

        return views;
    }
    
    /**
     * While recording, the subtitle is placeholderText and artist joined by " - ". For example,
     * "P" and "A" give "P - A". Otherwise the subtitle is the artist alone.
     */
    public static String getSubtitle(NeutronMPService srv, boolean recording)
    {
        String stitle;
    
        if (!srv.isRecording())
            stitle = srv.artist;
        else
        {
            stitle = srv.placeholderText + " - " + srv.artist;
        }
    
        return stitle;
    }
    
    public static void applyColors(RemoteViews views, int update_flags, NeutronMPService srv)
    {
        // Colors need the service's values, and they are rewritten only when bit 8 is set.
        if (srv == null)
            return;
    
        if ((update_flags & 8) != 8)
            return;
    
        // defaultColor fills the top layout, accentColor colors both texts, and primaryColor backs
        // both text frames.
        views.setInt(R.id.widget__layout_top, "setBackgroundColor", srv.defaultColor);
    
        views.setTextColor(R.id.widget__text_sub_0, srv.accentColor);
        views.setTextColor(R.id.widget__text_title, srv.accentColor);
        views.setInt(R.id.widget__text_title_frame, "setBackgroundColor", srv.primaryColor);
        views.setInt(R.id.widget__text_sub_0_frame, "setBackgroundColor", srv.primaryColor);
    
        WidgetUpdater.setButtonColors(views, srv, false);
    }
    
    public static void applyRecordButton(RemoteViews views, Context context, int update_flags,
                                         NeutronMPService srv)
    {
        // The info frame opens the activity whether or not a service exists.
        views.setOnClickPendingIntent(R.id.widget_mini__info_frame,
                NeutronMP.getActivityPendingIntent(context, null, 0));
    
        // While recording, the button shows stop and sends ACTION_STOP_FULL. Otherwise, including
        // when there is no service, it shows record and sends ACTION_RECORDER_RECORD.
        if (srv != null && srv.isRecording())
        {
            views.setImageViewResource(R.id.widget__icon, R.drawable.widget_mini_ctrl_button_stop_full);
            views.setOnClickPendingIntent(R.id.widget__icon,
                    NeutronMP.getActionPendingIntent(context, "com.ralbenex.mp.ACTION_STOP_FULL"));
        }
        else
        {
            views.setImageViewResource(R.id.widget__icon, R.drawable.widget_mini_ctrl_button_record);
            views.setOnClickPendingIntent(R.id.widget__icon,
                    NeutronMP.getActionPendingIntent(context, "com.ralbenex.mp.ACTION_RECORDER_RECORD"));
        }
    }
    
    public static void applyInfo(RemoteViews views, Context context, int update_flags,
                                 NeutronMPService srv)
    {
        applyRecordButton(views, context, update_flags, srv);
    
        if (srv != null)
        {
            applyProgress(views, update_flags, srv);
    
            // Bit 1 selects the title and subtitle texts.
            if ((update_flags & 1) == 1)
            {
                views.setTextViewText(R.id.widget__text_title, srv.getTrackLabel());
    
                String stitle = getSubtitle(srv, false);
                views.setTextViewText(R.id.widget__text_sub_0, stitle);    
            }
        }
        else
        {
            // Without a service the bar shows 0 of 10000 and both texts show the "none" string.
            views.setProgressBar(R.id.widget_mini__progress_bar, 10000, 0, false);
    
            views.setTextViewText(R.id.widget__text_title, context.getString(R.string.none));
            views.setTextViewText(R.id.widget__text_sub_0, context.getString(R.string.none));    
        }
    }
    
    public static long startTime = System.currentTimeMillis();
    /**
     * Static, so one value is shared by all small widget updates in the process.
     */
    public static boolean blinkToggle = false;
    
    public static void applyProgress(RemoteViews views, int update_flags, NeutronMPService srv)
    {
        if ((update_flags & 4) != 4)
            return;
    
        // The bar's maximum of 10000 is passed to scaleProgress, so the position is returned on
        // the same 0 to 10000 range.
        views.setProgressBar(R.id.widget_mini__progress_bar, 10000,
                srv.scaleProgress(10000.0F), false);
    
        views.setViewVisibility(R.id.widget_mini__progress_bar,
                srv.isProgressHidden() ? View.GONE : View.VISIBLE);
    
        // When bit 1 is set, applyInfo has already written the subtitle. This branch keeps it
        // current on progress-only updates such as flags 4.
        if ((update_flags & 1) == 0)
        {
            String stitle = getSubtitle(srv, false);
            views.setTextViewText(R.id.widget__text_sub_0, stitle);

            if (srv.isRecording())
            {
                //The stop icon alternates with each progress update while recording
                blinkToggle = !blinkToggle;
                
                if (blinkToggle)
                    views.setImageViewResource(R.id.widget__icon, R.drawable.widget_mini_ctrl_button_stop_rec_full);
                else
                    views.setImageViewResource(R.id.widget__icon, R.drawable.widget_mini_ctrl_button_stop_full);
                
            }
        }
    }
    
    public static void applyDisplay(RemoteViews views, Context context, int update_flags,
                                    boolean inactive_ok, NeutronMPService srv)
    {
        WidgetUpdater.setButtonActions(views, context, inactive_ok, srv, false, false, false);
    }
}
