/*
 * Checks that what the engine reports through NeutronMP's static callbacks (track state, progress,
 * album art and rating) shows up in three places: the foreground notification, the media session
 * as the system sees it, and widgets placed on a home screen. Each test builds a Host, starts the
 * service or leaves it stopped, feeds engine reports, then advances time with host.run before
 * reading any result. The HomeScreen shadow turns provider-wide and partial widget updates into
 * per-id updates, so ShadowAppWidgetManager keeps a view for each placed widget. watch swaps the
 * session's binder for a proxy that records each call.
 */
package com.ralbenex.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.ralbenex.rceval.R;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/** What the engine reports reaches the notification, the media session and the widgets. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NowPlayingTest.HomeScreen.class)
public class NowPlayingTest {

	/** The launcher's part: updates sent by provider name (full or partial) reach the placed widgets. */
	@Implements(AppWidgetManager.class)
	public static class HomeScreen extends ShadowAppWidgetManager {
		/**
		 * Updates by provider name are applied to the ids placed for that provider, so getViewFor
		 * also sees updates the app sends without widget ids.
		 */
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}

		/**
		 * A partial update is passed on as an update of the same ids, so the widget's recorded
		 * view follows it as well.
		 */
		@Implementation
		protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
			updateAppWidget(ids, views);
		}
	}

	/**
	 * Both settings are switched on by a test here and put back to 0 afterwards, so a later test
	 * does not start with scrobbling or lock-screen art on.
	 */
	@After
	public void settingsBack() {
		NeutronMP.setSettingValue("ScrobbleLastFM", "0", true);
		NeutronMP.setSettingValue("LockScreenAArt", "0", true);
	}

	@Test
	public void engineReportReachesNotificationSessionAndWidget() throws Exception {
		NeutronMP.setSettingValue("ScrobbleLastFM", "1", true);
		NeutronMP.setSettingValue("LockScreenAArt", "1", true);
		Host host = new Host();
		NeutronMPService service = host.startService();
		// Placed while the service runs: onEnabled registers the kind, onUpdate draws it.
		ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(host.app));
		int widget = home.createWidget(NeutronMPWidgetMaxi.class, R.layout.widget_maxi);
		// The session is watched before any engine report, so the setMetadata and setPlaybackState
		// calls those reports cause are captured.
		Map<String, Object> session = watch(service.mediaSessionHandler.session);

		NeutronMP.onTrackStateUpdated(5, 7L, "Artist", "", "Song", "Album", 30000L, 90000L, 44100, 2);
		NeutronMP.onTrackProgressUpdated(0, 0, 40, 0, 2, 0, 1000, 40000L, 80000L);
		NeutronMP.onTrackAlbumArtUpdated("image/png", png());
		NeutronMP.onTrackRatingUpdated(7L, 4);
		// The reports are applied as the looper runs, so nothing is checked until time has been
		// advanced.
		host.run(500);

		Notification n = host.notification();
		// The title is in quotes, then artist and album joined by " - ", built from the "Song",
		// "Artist" and "Album" reported above.
		assertEquals("com.ralbenex.rc.ntf_active \"Song\" \"Artist - Album\"", Host.describe(n));
		assertEquals(R.drawable.notification_play, n.getSmallIcon().getResId());
		assertEquals(service.mediaSessionHandler.getSessionToken(), n.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
		List<String> actions = new ArrayList<>();
		for (Notification.Action a : n.actions) {
			// The package prefix is stripped so the list compares bare action names, in the order
			// the notification holds its buttons.
			actions.add(shadowOf(a.actionIntent).getSavedIntent().getAction().replace("com.ralbenex.mp.", ""));
		}
		assertEquals("[ACTION_PLAYER_PREV, ACTION_RECORDER_RECORD, ACTION_PLAYER_STOP_NF, ACTION_PLAYER_NEXT, ACTION_CLOSE]",
				actions.toString());
		// The red pixel at (20, 20) comes from the png() cover, which shows the reported art
		// reached the large icon.
		assertEquals(Color.RED, n.getLargeIcon().getBitmap().getPixel(20, 20));

		MediaMetadata metadata = (MediaMetadata) session.get("setMetadata");
		assertEquals("Song", metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
		assertEquals("Artist", metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST));
		// Four stars comes from onTrackRatingUpdated(7L, 4), whose track id 7 matches the id in
		// the state report.
		assertEquals(4f, metadata.getRating(MediaMetadata.METADATA_KEY_USER_RATING).getStarRating(), 0f);
		assertNotNull(metadata.getBitmap(MediaMetadata.METADATA_KEY_ART));
		PlaybackState state = (PlaybackState) session.get("setPlaybackState");
		assertEquals(PlaybackState.STATE_PLAYING, state.getState());
		// The position is the 40000 ms from the progress report, not the 30000 ms from the state
		// report.
		assertEquals(40000L, state.getPosition());

		View view = home.getViewFor(widget);
		assertEquals("Song", text(view, R.id.widget__large_title));
		// 40000 ms elapsed is shown as 00:40. The total is 40000 elapsed plus 80000 remaining,
		// which is 120000 ms, shown as 02:00. The next report, 41000 plus 79000, keeps 02:00.
		assertEquals("00:40 / 02:00", text(view, R.id.widget__large_progress_time));
		// While playing, the play button is hidden and stop is shown in its place.
		assertEquals(View.GONE, view.findViewById(R.id.widget__button_play).getVisibility());
		assertEquals(View.VISIBLE, view.findViewById(R.id.widget__button_stop).getVisibility());
		ImageView cover = view.findViewById(R.id.widget__icon);
		assertEquals(Color.RED, ((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(20, 20));
		// The next progress report moves the widget's time.
		NeutronMP.onTrackProgressUpdated(0, 0, 41, 0, 2, 0, 1000, 41000L, 79000L);
		host.run(20);
		assertEquals("00:41 / 02:00", text(home.getViewFor(widget), R.id.widget__large_progress_time));

		Intent meta = null;
		for (Intent sent : host.shadowApp.getBroadcastIntents()) {
			// Keeps the last metachanged broadcast sent. If none was sent, meta stays null and the
			// next line fails with a NullPointerException.
			meta = "fm.last.android.metachanged".equals(sent.getAction()) ? sent : meta;
		}
		assertEquals("Song", meta.getStringExtra("track"));
	}

	@Test
	public void emptyTitleShowsNone() {
		Host host = new Host();
		host.startService();
		// An empty title is passed here, and the notification is expected to show "None" in its
		// place.
		NeutronMP.onTrackStateUpdated(1, 8L, "Artist", "", "", "Album", 0L, 60000L, 44100, 2);
		host.run(300);
		assertEquals("com.ralbenex.rc.ntf_active \"None\" \"Artist - Album\"", Host.describe(host.notification()));
	}

	@Test
	public void widgetWithoutServiceShowsDefaultsAndStartsService() {
		Host host = new Host();
		ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(host.app));
		// No service runs, so the widget is drawn from defaults only.
		int widget = home.createWidget(NeutronMPWidgetMiniDisplay.class, R.layout.widget_mini_display);
		View view = home.getViewFor(widget);
		assertEquals("None", text(view, R.id.widget__text_title));
		assertEquals("00:00 / 00:00", text(view, R.id.widget_mini_dspl__progress_time));

		// onEnabled had no service to tell: it starts one, which then knows the widget kind.
		ShadowAlarmManager alarms = shadowOf(host.app.getSystemService(AlarmManager.class));
		host.run(1000);
		// The service start waits on an alarm, which the test fires itself before letting the
		// service come up.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		host.run(1500);
		assertTrue(host.called("APPStart"));
		assertTrue(NeutronMP.getService().hasActionId(1));
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * A 40x40 solid red bitmap compressed as PNG. Any pixel inside it, such as (20, 20), tells
	 * whether this cover was the one shown.
	 */
	private static byte[] png() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap cover = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		cover.eraseColor(Color.RED);
		cover.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** The system's side of the session: the last value of each call the app made on it. */
	static Map<String, Object> watch(MediaSession session) {
		// The map is synchronized because the proxy records calls made from whatever thread uses
		// the session, while the test reads the map on its own thread.
		Map<String, Object> last = Collections.synchronizedMap(new HashMap<>());
		// mBinder is the session's binder to the system; its first interface is proxied in its
		// place, so no call reaches the system.
		Object binder = ReflectionHelpers.getField(session, "mBinder");
		Class<?> type = binder.getClass().getInterfaces()[0];
		ReflectionHelpers.setField(session, "mBinder", Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> {
					// Only the first argument is kept; a call with no arguments stores null.
					last.put(method.getName(), args == null ? null : args[0]);
					Class<?> r = method.getReturnType();
					// Zero values are returned for primitive return types, because a proxy
					// returning null there would throw on unboxing.
					return r == boolean.class ? (Object) false : r == long.class ? (Object) 0L : r == int.class ? (Object) 0 : null;
				}));
		return last;
	}
}
