package com.ralbenex.mp;

import static org.junit.Assert.*;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Keys, text, touch and the mouse wheel reach the engine's UI. */
@RunWith(RobolectricTestRunner.class)
public class InputTest {

	private static void press(NeutronMPCore core, int keyCode) {
		core.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		core.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	/** The engine's input lines (COREAction, COREClipboardResult, INPOn...) since the mark. */
	private static List<String> input(Host host) {
		host.run(100);
		return host.engineCalls().stream().filter(call -> call.startsWith("CORE") || call.startsWith("INP"))
				.collect(Collectors.toList());
	}

	@Test
	public void keysReachTheEngine() {
		String mediaButton = NeutronMP.APPSettingGet("MediaButton");
		NeutronMP.APPSettingSet("MediaButton", "1", false); // the user's "media buttons" setting
		try {
			Host host = new Host();
			NeutronMPCore core = host.launch();
			AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
			int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
			host.mark();
			for (int key : new int[] { KeyEvent.KEYCODE_TAB, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_ESCAPE, KeyEvent.KEYCODE_ENTER,
					KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD }) {
				press(core, key);
			}
			core.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "xy", 0, 0));
			assertEquals(Arrays.asList("COREAction 39 1 61 0", "COREAction 14 1 97 29", "COREAction 14 1 27 111",
					"COREAction 14 1 10 66", "COREAction 14 1 8 67", "COREAction 18 65 1 0", "COREAction 18 65 0 0",
					"COREAction 14 1 120 0", "COREAction 14 1 121 0"), input(host));

			press(core, KeyEvent.KEYCODE_VOLUME_UP);
			press(core, KeyEvent.KEYCODE_VOLUME_UP);
			press(core, KeyEvent.KEYCODE_VOLUME_DOWN);
			host.run(100);
			assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		} finally {
			NeutronMP.APPSettingSet("MediaButton", mediaButton == null ? "0" : mediaButton, false);
		}
	}

	@Test
	public void keysBeforeTheServiceIsBoundFallToTheSystem() {
		Host host = new Host();
		Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
		NeutronMPCore core = Robolectric.buildActivity(NeutronMPCore.class, launcher).create().get();
		assertFalse(core.onKeyDown(KeyEvent.KEYCODE_TAB, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB)));
		assertFalse(core.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertFalse(core.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(Arrays.asList(), input(host));
	}

	@Test
	public void theTextFieldMirrorsEachEditToTheEngine() {
		NeutronMP.APPSettingSet("EditText", "ab", false); // the engine's text being edited
		Host host = new Host();
		NeutronMPCore core = host.launch();
		host.mark();
		NeutronMP.onShowSoftKeyboard(true, 2);
		host.run(100);
		EditText field = core.inputEditText;
		assertEquals("ab", field.getText().toString());
		assertEquals(NeutronMP.getInputType(2), field.getInputType());

		field.getText().append("c"); // insert: the new character
		field.getText().delete(2, 3); // deletion: one backspace
		field.getText().replace(0, 2, "xy"); // replacement: back to the first change, then the new text
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		NeutronMP.onShowSoftKeyboard(false, 0);
		host.run(100);
		assertNull(core.inputEditText);

		((ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "pasted"));
		assertNull(NeutronMP.onGetClipboardData());
		assertEquals(Arrays.asList("COREAction 14 1 99 0", "COREAction 15 1 -1 0", "COREAction 15 1 -1 0", "COREAction 15 1 -1 0",
				"COREAction 14 1 120 0", "COREAction 14 1 121 0", "COREAction 13 1 0 0", "COREClipboardResult pasted"), input(host));
	}

	@Test
	public void editsInTheMiddleKeepTheTextAfterThem() {
		NeutronMP.APPSettingSet("EditText", "hello", false);
		Host host = new Host();
		NeutronMPCore core = host.launch();
		NeutronMP.onShowSoftKeyboard(true, 2);
		host.run(100);
		host.mark();
		core.inputEditText.getText().delete(1, 2); // "hllo": back to "h", then "llo" again
		core.inputEditText.getText().insert(1, "e"); // "hello": back to "h", then "ello"
		core.inputEditText.getText().replace(1, 3, "a"); // "halo": back to "h", then "alo"
		String back = "COREAction 15 1 -1 0";
		assertEquals(Arrays.asList(back, back, back, back, "COREAction 14 1 108 0", "COREAction 14 1 108 0", "COREAction 14 1 111 0",
				back, back, back, "COREAction 14 1 101 0", "COREAction 14 1 108 0", "COREAction 14 1 108 0", "COREAction 14 1 111 0",
				back, back, back, back, "COREAction 14 1 97 0", "COREAction 14 1 108 0", "COREAction 14 1 111 0"), input(host));
	}

	@Test
	public void theKeyboardOutlivesARestartOfTheView() {
		String fullScreen = NeutronMP.APPSettingGet("FullScreen");
		try {
			Host host = new Host();
			NeutronMPCore core = host.launch();
			NeutronMP.onShowSoftKeyboard(true, 2);
			host.run(100);
			View oldView = core.coreLayer.getSurfaceView();
			// The user changes the full-screen setting: the view is made anew.
			NeutronMP.APPSettingSet("FullScreen", "1", false);
			NeutronMP.onSettingChanged("FullScreen");
			host.run(500);
			assertNotSame(oldView, core.coreLayer.getSurfaceView());
			// The keyboard still asks the old view for a connection: the default type is kept.
			assertNotNull(oldView.onCreateInputConnection(new EditorInfo()));
			NeutronMP.onShowSoftKeyboard(false, 0);
			host.run(100);
			NeutronMP.onShowSoftKeyboard(true, 2);
			host.run(100);
			assertNotNull(core.inputContainer.getParent());
		} finally {
			NeutronMP.APPSettingSet("FullScreen", fullScreen == null ? "0" : fullScreen, false);
		}
	}

	@Test
	public void touchAndTheWheelReachTheEngine() {
		Host host = new Host();
		NeutronMPCore core = host.launch();
		host.mark();
		View view = core.coreLayer.getSurfaceView();
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 110, 210, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 120, 220, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_MOVE, 130, 230, 0)); // no pointer tracked

		MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
		pointer.toolType = MotionEvent.TOOL_TYPE_MOUSE;
		MotionEvent.PointerCoords wheel = new MotionEvent.PointerCoords();
		wheel.setAxisValue(MotionEvent.AXIS_VSCROLL, -2);
		view.dispatchGenericMotionEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_SCROLL, 1, new MotionEvent.PointerProperties[] { pointer },
				new MotionEvent.PointerCoords[] { wheel }, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0));
		assertEquals(Arrays.asList("INPOnTouchDown 0 1 100 1720", "INPOnTouchMove 0 1 110 1710", "INPOnTouchUp 0 1 120 1700",
				"INPOnMouseWheel -2"), input(host));
	}
}
