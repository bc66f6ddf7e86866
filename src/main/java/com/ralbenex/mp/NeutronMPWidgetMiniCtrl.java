/*
 * Provider for the compact control widget. It enables and disables through setNotificationId(2,
 * …), or schedules the idle alarm when no service exists. buildViews sets the button actions and
 * the loop mode button, then the background and button colors under bit 8. applyModeButton is
 * static and is also used by the large widget.
 */
package com.ralbenex.mp;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.ralbenex.rceval.R;

public class NeutronMPWidgetMiniCtrl extends AppWidgetProvider
{
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions)
    {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }
    
    @Override
    public void onDisabled(Context context)
    {
        NeutronMPService srv = NeutronMP.getService();
        if (srv != null)
            srv.setNotificationId(2, false);
        
        super.onDisabled(context);
    }
    
    @Override
    public void onEnabled(Context context)
    {
        super.onEnabled(context);
    
        NeutronMPService srv = NeutronMP.getService();
        if (srv != null)
            srv.setNotificationId(2, true);
        else
            NeutronMPService.scheduleIdleAlarm(context, false);
    }
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        try
        {
            // 15 requests every flag bit, including the color bit 8 read by applyControls.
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
     * Any exception or error while building is logged and returned as null, so onUpdate skips the
     * push.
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
        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget_mini_ctrl);
        NeutronMPService srv = NeutronMP.getService();
    
        applyDisplay(views, ctx, update_flags, inactive_ok, srv);
        applyControls(views, update_flags, srv);
    
        return views;
    }
    
    public static void applyModeButton(Context ctx, RemoteViews views, NeutronMPService srv)
    {
        // Without a service, loop counts as off, so a tap asks to turn it on.
        boolean loop = srv != null ? srv.loopEnabled : false;
    
        Intent intent = new Intent(ctx, NeutronMPService.class);
        intent.setAction("com.ralbenex.mp.ACTION_PLAYER_MODE.LOOP");
        // The click carries the opposite of the current state in extra "v". For example, with loop
        // on it sends false.
        intent.putExtra("v", !loop);
    
        // FLAG_UPDATE_CURRENT makes each rebuild replace the extra on a matching existing pending
        // intent, so the toggle direction stays current.
        PendingIntent pintent = NeutronMP.getServicePendingIntentCompat(ctx, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    
        // With no pending intent, the button gets no click action here and keeps its layout icon.
        if (pintent != null)
        {
            views.setOnClickPendingIntent(R.id.widget__button_pbmode, pintent);
    
            if (srv != null)
            {
                // The icon comes from the service; without one, the layout's icon stays.
                int res = srv.getLoopModeIcon();
                views.setImageViewResource(R.id.widget__button_pbmode, res);
            }
        }
    
        // The shuffle button is hidden in every layout that calls this method.
        views.setViewVisibility(R.id.widget__button_shuffle, View.GONE);
    }
    
    public static void applyDisplay(RemoteViews views, Context ctx, int update_flags,
                                    boolean inactive_ok, NeutronMPService srv)
    {
        WidgetUpdater.setButtonActions(views, ctx, inactive_ok, srv, false, false, true);
    
        applyModeButton(ctx, views, srv);
    }
    
    public static void applyControls(RemoteViews views, int update_flags, NeutronMPService srv)
    {
        if (srv == null)
        {
            return;
        }
    
        // Colors are rewritten only when bit 8 is set. For example, flags 15 recolor and flags 7
        // do not.
        if ((update_flags & 8) != 8)
            return;
    
        views.setInt(R.id.widget__layout_top, "setBackgroundColor", srv.defaultColor);
    
        WidgetUpdater.setButtonColors(views, srv, true);
    }
}
