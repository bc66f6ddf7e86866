/*
 * Home-screen widget provider that shows the current track's artwork, title, artist, album and
 * progress, taken from the service that NeutronMP.getService() returns. A bit mask selects which
 * groups are filled: 1 for the texts, 2 for the artwork and its click intent, 4 for progress, and
 * 8 for colors; onUpdate passes 15. With no service, placeholders and the logo are shown whatever
 * the mask. When a service is running, enabling and disabling the widget are reported to it
 * through setNotificationId.
 */
package com.ralbenex.mp;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.ralbenex.rceval.R;

public class NeutronMPWidgetMiniDisplay extends AppWidgetProvider {


    /**
     * Any build failure is printed and becomes null, and onUpdate then skips the update.
     */
    public static RemoteViews createViews(Context context, int viewState)
    {
        try {
            return buildViews(context, viewState);
        } catch(Throwable e)
        {
            e.printStackTrace();
        }
        return null;
    }



    public static RemoteViews buildViews(Context context, int viewState) {

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_mini_display);

        // service may be null; both helpers below handle that case.
        NeutronMPService service = NeutronMP.getService();
        fillViews(rv, context, viewState, service);
        applyColors(rv, viewState, service);

        return rv;
    }


    public static void applyColors(RemoteViews rv, int viewState, NeutronMPService service)
    {
        // Colors are applied only when there is a service and bit 8 is set; otherwise the layout
        // keeps its own colors.
        if (service == null) return;



        if ((viewState & 8) == 8)
        {
            rv.setInt(R.id.widget__layout_top, "setBackgroundColor", service.defaultColor);

            rv.setTextColor(R.id.widget__text_title, service.accentColor);
            rv.setTextColor(R.id.widget__text_sub_0, service.accentColor);
            rv.setTextColor(R.id.widget__text_sub_1, service.accentColor);
            rv.setTextColor(R.id.widget_mini_dspl__progress_time, service.accentColor);

            rv.setInt(R.id.widget__text_title_frame, "setBackgroundColor", service.primaryColor);
            rv.setInt(R.id.widget__text_sub_0_frame, "setBackgroundColor", service.primaryColor);
            rv.setInt(R.id.widget__text_sub_1_frame, "setBackgroundColor", service.primaryColor);

        }
    }


    public static void fillViews(RemoteViews rv, Context context, int viewState, NeutronMPService service)
    {
        if (service != null) {

            // картинку можно нажимать и запускать плеер
            if ( ( viewState & 2 ) == 2 )
            {
                // With no artwork bitmap, the bundled logo is shown.
                Bitmap bll = service.artwork;
                if (bll == null) {
                    rv.setImageViewResource(R.id.widget__icon, R.drawable.logo);
                } else {
                    rv.setImageViewBitmap(R.id.widget__icon, bll);
                }

                rv.setOnClickPendingIntent(R.id.widget__icon, NeutronMP.getActivityPendingIntent(context, null, 0));

            }


            if ((viewState & 1) == 1)
            {
                rv.setTextViewText(R.id.widget__text_title, service.getTrackLabel());
                rv.setTextViewText(R.id.widget__text_sub_0, service.artist);
                rv.setTextViewText(R.id.widget__text_sub_1, service.album);
            }


            if ((viewState & 4) == 4)
            {

                rv.setTextViewText(R.id.widget_mini_dspl__progress_time, service.placeholderText);

                // The bar uses a fixed maximum of 10000, and its value comes from
                // service.scaleProgress given the same maximum.
                rv.setProgressBar(R.id.widget_mini_dspl__progress_bar, 10000, service.scaleProgress(10000.0f), false);

                rv.setViewVisibility(R.id.widget_mini_dspl__progress_bar, service.isProgressHidden() ? View.GONE : View.VISIBLE);

            }

        }
        else
        {
            // This branch ignores viewState and resets every field, with the progress bar at 0.
            String none = context.getString(R.string.none);
            rv.setImageViewResource(R.id.widget__icon, R.drawable.logo_100x100);
            rv.setTextViewText(R.id.widget__text_title, none);
            rv.setTextViewText(R.id.widget__text_sub_0, none);
            rv.setTextViewText(R.id.widget__text_sub_1, none);
            rv.setTextViewText(R.id.widget_mini_dspl__progress_time, context.getString(R.string.time_zero_pl));

            rv.setProgressBar(R.id.widget_mini_dspl__progress_bar, 10000, 0, false);
        }


    }


    /**
     * The framework calls this when the last instance of the widget is removed.
     */
    @Override
    public void onDisabled(Context context) {

        NeutronMPService service = NeutronMP.getService();
        if (service != null)
        {
            service.setNotificationId(1, false);
        }

        super.onDisabled(context);
    }

    /**
     * Called when the first instance is added; with no running service, an idle alarm is scheduled
     * instead.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        NeutronMPService service = NeutronMP.getService();
        if (service != null)
        {
            service.setNotificationId(1, true);
        }else
        {
            NeutronMPService.scheduleIdleAlarm(context, false);
        }

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        try {
            // One view set with all four groups goes to every id, so all instances show the same
            // content.
            RemoteViews rv = createViews(context, 15);
            if (rv != null)
            {
                appWidgetManager.updateAppWidget(appWidgetIds, rv);
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }


    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }


}
