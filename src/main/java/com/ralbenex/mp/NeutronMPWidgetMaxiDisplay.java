/*
 * Widget provider for the display-only large layout. It follows the same enable and disable scheme
 * as the other widgets, using setNotificationId(4, …) and the idle alarm when no service is
 * running. Unlike the large control layout, buildViews sets no button actions or mode button. It
 * writes only track info (or defaults) and, under bit 8, the colors.
 */
package com.ralbenex.mp;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.ralbenex.rceval.R;

public class NeutronMPWidgetMaxiDisplay extends AppWidgetProvider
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
            srv.setNotificationId(4, false);
        
        super.onDisabled(context);
    }
    
    @Override
    public void onEnabled(Context context)
    {
        super.onEnabled(context);
        NeutronMPService srv = NeutronMP.getService();
        if (srv != null)
            srv.setNotificationId(4, true);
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
            // 15 requests every flag bit for a full refresh.
            RemoteViews views = buildViewsSafely(context, 15);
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
     * Any exception or error while building is logged and returned as null, so the caller can skip
     * the push.
     */
    public static RemoteViews buildViewsSafely(Context context, int update_flags)
    {
        try
        {
            return buildViews(context, update_flags);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            return null;
        }
    }
    
    public static RemoteViews buildViews(Context context, int update_flags)
    {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_maxi_display);
        NeutronMPService srv = NeutronMP.getService();

        applyInfo(views, context, update_flags, srv);
        applyControls(views, update_flags, srv);

        return views;
    }
    
    public static void applyInfo(RemoteViews views, Context context, int update_flags,
                                 NeutronMPService srv)
    {
        // With a service, only the fields selected by update_flags are written; otherwise default
        // views fill the layout.
        if (srv != null)
        {
            WidgetUpdater.updateFlaggedFields(views, context, update_flags, srv);
        }
        else
        {
            WidgetUpdater.setDefaultViews(views, context);
        }
    }
    
    public static void applyControls(RemoteViews views, int update_flags, NeutronMPService srv)
    {
        // Colors come from the service, so nothing is colored without one.
        if (srv == null)
        {
            return;
        }
    
        // Only the color bit 8 triggers recoloring. For example, flags 12 recolor and flags 4 do
        // not.
        if ((update_flags & 8) != 8)
            return;
    
        WidgetUpdater.setColors(views, srv);
    }
}
