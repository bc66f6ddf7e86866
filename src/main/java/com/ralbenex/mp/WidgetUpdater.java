/*
 * Fills RemoteViews for the player widget layout from NeutronMPService state. It sets click
 * intents and visibility of the transport and record buttons, colours from the service,
 * placeholder texts, and artwork, text or progress fields chosen by a bit mask. The methods only
 * change the RemoteViews passed in; applying them to a widget happens elsewhere.
 */
package com.ralbenex.mp;

import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.ralbenex.rceval.R;

public class WidgetUpdater {

	/**
	 * A null svc counts as not playing and hides the group buttons. isFullWidget needs svc to be
	 * non-null, because the cancel intent comes from svc. preferLaunch selects the _NF stop
	 * actions.
	 */
	public static void setButtonActions(RemoteViews v, Context ctx, boolean activityMode, NeutronMPService svc, boolean preferLaunch,
											boolean isFullWidget, boolean canRecord) {
		android.app.PendingIntent pi;
		boolean isPlaying = (svc != null) ? svc.isPlaying() : false;
		// The pprev and pnext buttons appear only when the service's capabilities allow group
		// switching.
		if(svc != null && svc.capabilities.isGroupSwitch()) {
			v.setViewVisibility(R.id.widget__button_pprev, View.VISIBLE);
			pi = NeutronMP.getActionPendingIntent(ctx, "com.ralbenex.mp.ACTION_PLAYER_PPREV");
			v.setOnClickPendingIntent(R.id.widget__button_pprev, pi);
			v.setViewVisibility(R.id.widget__button_pnext, View.VISIBLE);
			pi = NeutronMP.getActionPendingIntent(ctx, "com.ralbenex.mp.ACTION_PLAYER_PNEXT");
			v.setOnClickPendingIntent(R.id.widget__button_pnext, pi);
		} else {
			v.setViewVisibility(R.id.widget__button_pprev, View.GONE);
			v.setViewVisibility(R.id.widget__button_pnext, View.GONE);
		}
		pi = NeutronMP.getActionPendingIntent(ctx, "com.ralbenex.mp.ACTION_PLAYER_PREV");
		v.setOnClickPendingIntent(R.id.widget__button_prev, pi);
		pi = NeutronMP.getActionPendingIntent(ctx, "com.ralbenex.mp.ACTION_PLAYER_NEXT");
		v.setOnClickPendingIntent(R.id.widget__button_next, pi);
		// In activity mode, the play button opens the activity instead of sending the play action.
		if(!activityMode) {
			pi = NeutronMP.getActionPendingIntent(ctx, "com.ralbenex.mp.ACTION_PLAYER_PLAY");
			v.setOnClickPendingIntent(R.id.widget__button_play, pi);
		} else {
			pi = NeutronMP.getActivityPendingIntent(ctx, null, 0);
			v.setOnClickPendingIntent(R.id.widget__button_play, pi);
		}
		// Play and stop are shown in turn: while playing, stop is visible and play is gone, and
		// the reverse when stopped.
		if(isPlaying) {
			v.setViewVisibility(R.id.widget__button_play, View.GONE);
		} else {
			v.setViewVisibility(R.id.widget__button_play, View.VISIBLE);
		}
		pi = NeutronMP.getActionPendingIntent(ctx, preferLaunch ? "com.ralbenex.mp.ACTION_PLAYER_STOP_NF" : "com.ralbenex.mp.ACTION_PLAYER_STOP");
		v.setOnClickPendingIntent(R.id.widget__button_stop, pi);
		if(isPlaying) {
			v.setViewVisibility(R.id.widget__button_stop, View.VISIBLE);
		} else {
			v.setViewVisibility(R.id.widget__button_stop, View.GONE);
		}
		if(isFullWidget) {
			pi = svc.createPendingIntent("com.ralbenex.mp.ACTION_CLOSE");
			v.setOnClickPendingIntent(R.id.notification_large__button_cancel, pi);
		}
		// With canRecord false, the record and stop_full buttons are left as they were. Otherwise
		// exactly one of the two is visible, depending on whether the service is recording.
		if(canRecord) {
			if(svc != null && svc.isRecording()) {
				pi = NeutronMP.getActionPendingIntent(ctx, preferLaunch ? "com.ralbenex.mp.ACTION_STOP_FULL_NF" :
					"com.ralbenex.mp.ACTION_STOP_FULL");
				v.setOnClickPendingIntent(R.id.widget__button_stop_full, pi);
				v.setViewVisibility(R.id.widget__button_record, View.GONE);
				v.setViewVisibility(R.id.widget__button_stop_full, View.VISIBLE);
			} else {
				pi = NeutronMP.getActionPendingIntent(ctx, "com.ralbenex.mp.ACTION_RECORDER_RECORD");
				v.setOnClickPendingIntent(R.id.widget__button_record, pi);
				v.setViewVisibility(R.id.widget__button_record, View.VISIBLE);
				v.setViewVisibility(R.id.widget__button_stop_full, View.GONE);
			}
		}
	}

	/**
	 * Needs a non-null svc. It sets the top background to defaultColor, the text to accentColor
	 * and the field backgrounds to primaryColor.
	 */
	public static void setColors(RemoteViews v, NeutronMPService svc) {
		v.setInt(R.id.widget__layout_top, "setBackgroundColor", svc.defaultColor);
		v.setTextColor(R.id.widget__large_artist, svc.accentColor);
		v.setTextColor(R.id.widget__large_album, svc.accentColor);
		v.setTextColor(R.id.widget__large_title, svc.accentColor);
		v.setTextColor(R.id.widget__large_progress_time, svc.accentColor);
		v.setInt(R.id.widget__large_artist, "setBackgroundColor", svc.primaryColor);
		v.setInt(R.id.widget__large_album, "setBackgroundColor", svc.primaryColor);
		v.setInt(R.id.widget__large_title, "setBackgroundColor", svc.primaryColor);
		v.setInt(R.id.widget__large_progress, "setBackgroundColor", svc.primaryColor);
	}

	/**
	 * defaultId is passed as the colour filter. The pbmode and shuffle buttons are tinted only
	 * when full is true.
	 */
	public static void setButtonColors(RemoteViews v, NeutronMPService svc, boolean full) {
		v.setInt(R.id.widget__button_prev, "setColorFilter", svc.defaultId);
		v.setInt(R.id.widget__button_next, "setColorFilter", svc.defaultId);
		v.setInt(R.id.widget__button_play, "setColorFilter", svc.defaultId);
		v.setInt(R.id.widget__button_stop, "setColorFilter", svc.defaultId);
		if(full) {
			v.setInt(R.id.widget__button_pbmode, "setColorFilter", svc.defaultId);
			v.setInt(R.id.widget__button_shuffle, "setColorFilter", svc.defaultId);
		}
		v.setInt(R.id.widget__button_stop_full, "setColorFilter", svc.defaultId);
	}

	/**
	 * Resets the logo, the "none" texts and the zero time. The progress bar is set to 0 of 10000,
	 * the same scale updateFlaggedFields uses.
	 */
	public static void setDefaultViews(RemoteViews v, Context ctx) {
		String none = ctx.getString(R.string.none);
		v.setImageViewResource(R.id.widget__icon, R.drawable.logo);
		v.setTextViewText(R.id.widget__large_artist, none);
		v.setTextViewText(R.id.widget__large_album, none);
		v.setTextViewText(R.id.widget__large_title, none);
		v.setTextViewText(R.id.widget__large_progress_time, ctx.getString(R.string.time_zero_pl));
		v.setProgressBar(R.id.widget__large_progress_bar, 10000, 0, false);
	}

	/**
	 * Bit 2 sets the artwork (logo when null) and the icon's click intent, bit 1 sets the texts,
	 * and bit 4 sets the progress. Example: mode 5 updates texts and progress and leaves the icon
	 * alone. svc must be non-null when any bit is set.
	 */
	public static void updateFlaggedFields(RemoteViews v, Context ctx, int mode, NeutronMPService svc) {
		android.app.PendingIntent pi;
		if((mode & 2) == 2) {
			if(svc.artwork == null) {
				v.setImageViewResource(R.id.widget__icon, R.drawable.logo);
			} else {
				v.setImageViewBitmap(R.id.widget__icon, svc.artwork);
			}
			pi = NeutronMP.getActivityPendingIntent(ctx, null, 0);
			v.setOnClickPendingIntent(R.id.widget__icon, pi);
		}
		if((mode & 1) == 1) {
			v.setTextViewText(R.id.widget__large_title, svc.getTrackLabel());
			v.setTextViewText(R.id.widget__large_artist, svc.artist);
			v.setTextViewText(R.id.widget__large_album, svc.album);
		}
		if((mode & 4) == 4) {
			v.setTextViewText(R.id.widget__large_progress_time, svc.placeholderText);
			// Progress is scaled to the bar's maximum of 10000, and the bar is hidden when the
			// service says so.
			v.setProgressBar(R.id.widget__large_progress_bar, 10000, svc.scaleProgress(10000f), false);
			v.setViewVisibility(R.id.widget__large_progress_bar, svc.isProgressHidden() ? View.GONE : View.VISIBLE);
		}
	}
}
