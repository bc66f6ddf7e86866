/*
 * Home screen widget provider for the large layout. Enabling or disabling it calls
 * setNotificationId(5, true/false) on the player service. If no service is running at enable time,
 * the idle alarm is scheduled instead. buildViews fills a fresh RemoteViews in three passes: track
 * info (or defaults when there is no service), button actions plus the loop mode button, and then
 * colors, applied only when update_flags has bit 8 set. onUpdate builds with all four flag bits
 * and pushes the result to every widget id.
 */
package com.ralbenex.mp;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.ralbenex.rceval.R;

public class NeutronMPWidgetMaxi extends AppWidgetProvider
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
            srv.setNotificationId(5, false);
        
        super.onDisabled(context);
    }
    
    @Override
    public void onEnabled(Context context)
    {
        super.onEnabled(context);
        NeutronMPService srv = NeutronMP.getService();
        if (srv != null)
            srv.setNotificationId(5, true);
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
            // 15 sets bits 1, 2, 4 and 8, so every flagged section is refreshed.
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
     * Any exception or error while building is logged and turned into null, which onUpdate checks
     * before pushing.
     */
    public static RemoteViews buildViewsSafely(Context ctx, int update_flags, boolean inactive_ok)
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
        // A new RemoteViews is built on each call, so anything the passes do not set shows the
        // layout's defaults.
        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget_maxi);
        NeutronMPService srv = NeutronMP.getService();
    
        applyInfo(views, ctx, update_flags, srv);
        applyDisplay(views, ctx, update_flags, inactive_ok, srv);
        applyControls(views, update_flags, srv);
    
        return views;
    }
    
    public static void applyInfo(RemoteViews views, Context ctx, int update_flags,
                                 NeutronMPService srv)
    {
        // With a service, only the fields selected by update_flags are written; without one,
        // default views are shown.
        if (srv != null)
        {
            WidgetUpdater.updateFlaggedFields(views, ctx, update_flags, srv);
        }
        else
        {
            WidgetUpdater.setDefaultViews(views, ctx);
        }
    }
    
    public static void applyDisplay(RemoteViews views, Context ctx, int update_flags,
                                    boolean inactive_ok, NeutronMPService srv)
    {
        WidgetUpdater.setButtonActions(views, ctx, inactive_ok, srv, false, false, false);
    
        // Reuses the control widget's loop mode button, which also hides the shuffle button in
        // this layout.
        NeutronMPWidgetMiniCtrl.applyModeButton(ctx, views, srv);
    }
    
    public static void applyControls(RemoteViews views, int update_flags, NeutronMPService srv)
    {
        if (srv == null)
        {
            return;
        }
    
        // Colors are reapplied only when bit 8 is set. For example, flags 15 apply them and flags
        // 7 skip them.
        if ((update_flags & 8) != 8)
            return;
    
        WidgetUpdater.setColors(views, srv);
        WidgetUpdater.setButtonColors(views, srv, true);
    }
}
