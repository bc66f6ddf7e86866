package com.ralbenex.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Rating;
import android.media.session.ISessionCallback;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.ralbenex.rceval.R;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Every control a user has ends in the engine call the code means. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NowPlayingTest.HomeScreen.class)
public class PlaybackControlsTest {

	@Before
	public void settings() {
		settings("1");
	}

	@After
	public void settingsBack() {
		settings("0");
	}

	/**
	 * The button settings enable the receiver's handling; loop and shuffle start at 0 so mode
	 * actions begin from a known state.
	 */
	private static void settings(String buttons) {
		NeutronMP.setSettingValue("MediaButton", buttons, true);
		NeutronMP.setSettingValue("MediaButtonLPress", buttons, true);
		NeutronMP.setSettingValue("Loop", "0", true);
		NeutronMP.setSettingValue("Shuffle", "0", true);
	}

	@Test
	public void actionIntentsReachTheEngine() throws Exception {
		Host host = new Host();
		// No service yet: the play button starts it, and the play reaches the started engine.
		action(host, "ACTION_PLAYER_PLAY");
		List<String> calls = host.engineCalls();
		// The first call is the asset check: the service started the engine before the play
		// arrived.
		assertTrue(calls.get(0).startsWith("EXTAssetsNeedUpdate"));
		assertEquals("COREAction 1 1 0 0", calls.get(calls.size() - 1));

		host.mark();
		for (String action : new String[] { "ACTION_PLAYER_NEXT", "ACTION_PLAYER_PPREV", "ACTION_STOP_FULL",
				"ACTION_RECORDER_RECORD", "ACTION_PLAYER_MODE.LOOP" }) {
			action(host, action);
		}
		// Shuffle with an explicit value in "v" becomes a setting write, not an engine action.
		host.app.startService(new Intent(host.app, NeutronMPService.class)
				.setAction("com.ralbenex.mp.ACTION_PLAYER_MODE.SHUFFLE").putExtra("v", true));
		host.run(100);
		// One engine call per action, in the order sent.
		assertEquals("[COREAction 2 1 0 0, COREAction 38 1 -1 0, COREAction 0 1 2 0, COREAction 40 1 0 0, "
				+ "COREAction 37 1 1 0, APPSettingSet Shuffle 1 1]", host.engineCalls().toString());
	}

	@Test
	public void mediaButtonRules() throws Exception {
		Host host = new Host();
		host.startService();
		host.mark();
		// The headset hook twice within 550 ms: the queued play/pause is replaced by next.
		press(host, KeyEvent.KEYCODE_HEADSETHOOK, 0);
		// The second press follows at once; in the next 800 ms only next arrives, never the first
		// press's play/pause.
		press(host, KeyEvent.KEYCODE_HEADSETHOOK, 800);
		assertEquals("[COREAction 2 65 0 0]", host.engineCalls().toString());
		// Once, it is play/pause 700 ms later. The handler times presses by the wall clock, which
		// Robolectric leaves running: the gap is real.
		Thread.sleep(600);
		host.mark();
		press(host, KeyEvent.KEYCODE_HEADSETHOOK, 600);
		// Nothing after 600 ms of looper time; the play/pause comes within 200 more, 800 in all,
		// past 700.
		assertEquals("[]", host.engineCalls().toString());
		host.run(200);
		assertEquals("[COREAction 4 65 0 0]", host.engineCalls().toString());

		// Next held: the tap is cancelled, seeking starts with the repeat and ends with the key-up.
		host.mark();
		button(host, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 0);
		// The first key-down alone waits as a tap; the repeat that follows cancels it.
		host.run(300);
		button(host, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 1);
		button(host, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 2);
		button(host, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT, 0);
		host.run(700);
		// Seeking starts with 1 on the first repeat and stops with 0 on key-up; the second repeat
		// adds nothing.
		assertEquals("[COREAction 18 65 1 0, COREAction 18 65 0 0]", host.engineCalls().toString());

		// During a call the hook belongs to the phone.
		host.mark();
		host.app.getSystemService(AudioManager.class).setMode(AudioManager.MODE_IN_CALL);
		// 1000 ms is longer than the play/pause delay, so a late call would have shown.
		press(host, KeyEvent.KEYCODE_HEADSETHOOK, 1000);
		assertEquals("[]", host.engineCalls().toString());
	}

	@Test
	public void playButtonStartsTheService() {
		// The engine turned the MediaButton setting on while a service ran; then the service ended.
		new Host().startService();
		NeutronMP.onSettingChanged("MediaButton");
		// A fresh host with no service: the button receiver schedules the start as an alarm, fired
		// below.
		Host host = new Host();
		button(host, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY, 0);
		ShadowAlarmManager alarms = shadowOf(host.app.getSystemService(AlarmManager.class));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		host.run(300);
		assertTrue(host.called("APPStart"));
	}

	@Test
	public void sessionCallbacksReachTheEngine() throws Exception {
		Host host = new Host();
		MediaSession session = host.startService().mediaSessionHandler.session;
		ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(host.app));
		int widget = home.createWidget(NeutronMPWidgetMiniCtrl.class, R.layout.widget_mini_ctrl);
		Map<String, Object> shown = NowPlayingTest.watch(session);
		// Session and widget setup come before mark so their calls are not counted.
		host.mark();
		ISessionCallback system = host.session();
		system.onNext("com.android.systemui", 0, 1000);
		system.onSeekTo("com.android.systemui", 0, 1000, 61000L);
		system.onRate("com.android.systemui", 0, 1000, Rating.newStarRating(Rating.RATING_5_STARS, 3f));
		system.onFastForward("com.android.systemui", 0, 1000);
		// The first fast-forward starts seeking and the second stops it, with the same calls as a
		// held next key.
		system.onFastForward("com.android.systemui", 0, 1000);
		// The calls above reach the engine from the service's thread, the ones below directly.
		host.run(10);
		system.onCustomAction("com.android.systemui", 0, 1000, "com.ralbenex.mp.ACTION_PLAYER_MODE.SHUFFLE", null);
		// The media id reaches the engine unchanged, followed by play.
		system.onPlayFromMediaId("com.android.systemui", 0, 1000, "item!root", new Bundle());
		// An empty query plays the last, as from the assistant.
		system.onPlayFromSearch("com.android.systemui", 0, 1000, "", new Bundle());
		host.run(100);
		assertEquals("[COREAction 2 1 0 0, COREAction 30 1 0 61000, COREAction 32 1 3 0, COREAction 18 65 1 0, "
				+ "COREAction 18 65 0 0, APPSettingSet Shuffle 1 1, APPMlibTreeLeaf item!root play, "
				+ "COREOnPlayFile search-play://raw:last -1]", host.engineCalls().toString());

		// The engine reports loop on: the session's mode actions and the control widget show both modes.
		NeutronMP.setSettingValue("Loop", "1", true);
		NeutronMP.onSettingChanged("Loop");
		host.run(200);
		List<PlaybackState.CustomAction> modes = ((PlaybackState) shown.get("setPlaybackState")).getCustomActions();
		// Loop is the first custom action and shuffle the second; with loop on, the widget's one
		// mode button shows loop.
		assertEquals(R.drawable.button_ms_flat_loop, modes.get(0).getIcon());
		assertEquals(R.drawable.button_ms_flat_shuffle, modes.get(1).getIcon());
		ImageView mode = home.getViewFor(widget).findViewById(R.id.widget__button_pbmode);
		assertEquals(R.drawable.button_ms_flat_loop, shadowOf(mode.getDrawable()).getCreatedFromResId());
	}

	private static void action(Host host, String action) throws Exception {
		NeutronMP.getActionPendingIntent(host.app, "com.ralbenex.mp." + action).send();
		host.run(100);
	}

	private static void press(Host host, int key, long after) {
		button(host, KeyEvent.ACTION_DOWN, key, 0);
		button(host, KeyEvent.ACTION_UP, key, 0);
		host.run(after);
	}

	/** As the system delivers a key to the app's button receiver; a held key repeats with the long-press flag. */
	private static void button(Host host, int action, int key, int repeat) {
		// As the system does on a held key, each repeat carries FLAG_LONG_PRESS; the first down
		// has repeat 0 and no flag.
		KeyEvent event = new KeyEvent(0, 0, action, key, repeat, 0, 0, 0, repeat > 0 ? KeyEvent.FLAG_LONG_PRESS : 0);
		host.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
				.setComponent(new ComponentName(host.app, NeutronMPMediaButtonHandler.class))
				.putExtra(Intent.EXTRA_KEY_EVENT, event));
		// Each broadcast is delivered through the looper; running it lets the receiver act before
		// the next key.
		host.run(10);
	}
}
