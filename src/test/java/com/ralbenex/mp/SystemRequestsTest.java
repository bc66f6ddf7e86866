/*
 * Plays the engine's side by calling NeutronMP's static callbacks against an activity launched
 * through Host under Robolectric. It then checks what reaches the system: started intents, toasts,
 * notifications, window flags and rows written to a MediaStore provider. Every test calls
 * host.launch() before any callback. Because the FullScreen setting is set through static calls,
 * it is reset after each test.
 */
package com.ralbenex.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.view.WindowManager;

import com.ralbenex.rceval.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** What the engine asks of the system, through NeutronMP's callbacks. */
@RunWith(RobolectricTestRunner.class)
public class SystemRequestsTest {

	/**
	 * JUnit builds a new instance for each test method, so each test gets its own Host.
	 */
	private final Host host = new Host();

	/**
	 * Puts FullScreen back to "0" so the test that turns it on does not leave it on for the tests
	 * that follow.
	 */
	@After
	public void settingsBack() {
		NeutronMP.APPSettingSet("FullScreen", "0", false);
	}

	@Test
	public void shareOpensTheChooserWithOneFileOrSeveral() {
		NeutronMPCore core = host.launch();
		NeutronMP.onSendTo("Send", "/sdcard/Music/a.mp3");
		// The started activity is the chooser; the real send intent travels inside it as
		// EXTRA_INTENT.
		Intent send = shadowOf(core).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("audio/mpeg", send.getType());
		assertEquals(Uri.parse("file:///sdcard/Music/a.mp3"), send.getParcelableExtra(Intent.EXTRA_STREAM));

		NeutronMP.onSendTo("Send", "multiple_uri:///sdcard/Music/a.mp3|/sdcard/Music/b.ogg");
		send = shadowOf(core).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(Uri.parse("file:///sdcard/Music/b.ogg"), files.get(1));
	}

	@Test
	public void ringtoneWaitsForTheWriteSettingsPermissionThenBecomesTheDefault() throws Exception {
		NeutronMPCore core = host.launch();
		// Registers the stub provider under the MediaStore authority, so the ringtone insert,
		// which carries a file path in _data, is accepted.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		File song = new File(Environment.getExternalStorageDirectory(), "Music/song.mp3");
		song.getParentFile().mkdirs();
		// The file must exist; ringtoneOfAMissingFileFails covers the case where it does not.
		Files.write(song.toPath(), new byte[100]);
		// With WRITE_SETTINGS refused, the activity must first send the user to the system
		// settings screen.
		writeSettings(AppOpsManager.MODE_ERRORED);
		NeutronMP.onSetRingtone("ringtone", song.getPath(), "Song");
		host.run(100);
		Intent ask = shadowOf(core).getNextStartedActivity();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", ask.getAction());
		assertEquals(Uri.parse("package:" + host.app.getPackageName()), ask.getData());

		// The user allows it and comes back.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		// Delivers the settings screen's result back to the activity, which then finishes setting
		// the ringtone now that the mode is allowed.
		shadowOf(core).receiveResult(ask, Activity.RESULT_OK, null);
		host.run(100);
		ContentValues row = MediaStoreProvider.inserted;
		assertEquals(song.getPath(), row.getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
		// The expected default is the stub's returned row id 1, appended to the content URI for
		// the song's path.
		assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(song.getPath()), 1),
				RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
		assertEquals("LBL__RNGT: Song", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ringtoneOfAMissingFileFails() {
		host.launch();
		NeutronMP.onSetRingtone("ringtone", "/sdcard/Music/gone.mp3", "Gone");
		host.run(100);
		// The failure toast joins two resource strings with ". " and ends with "!".
		assertEquals(host.app.getString(R.string.msg_ringtone_fail) + ". " + host.app.getString(R.string.fail_file) + "!",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void openUrlSearchesTheWeb() {
		host.launch();
		NeutronMP.onOpenURL("x-web-search://neutron");
		Intent view = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://www.google.com/search?q=neutron"), view.getData());
	}

	@Test
	public void purchaseOpensTheInstalledStoreAndNothingMore() {
		host.launch();
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		shadowOf(host.app.getPackageManager()).installPackage(store);
		// engineCalls() must be empty after mark(), so the purchase may only open the store and
		// never call back into the engine.
		host.mark();
		NeutronMP.onActivatePurchase(1);
		host.run(100);
		assertEquals(Uri.parse("market://details?id=com.ralbenex.rc"), shadowOf(host.app).getNextStartedActivity().getData());
		assertEquals(0, host.engineCalls().size());
	}

	@Test
	public void fullScreenSettingReachesTheActivity() {
		NeutronMP.APPSettingSet("FullScreen", "0", false);
		NeutronMPCore core = host.launch();
		NeutronMP.APPSettingSet("FullScreen", "1", false);
		// The new value is announced separately through onSettingChanged.
		NeutronMP.onSettingChanged("FullScreen");
		host.run(300);
		assertTrue(core.isFullScreen());
		// Checks both the activity's own flag and the FLAG_FULLSCREEN bit on the real window.
		assertTrue((core.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	}

	@Test
	public void wakeLockEventKeepsTheScreenOn() {
		NeutronMPCore core = host.launch();
		NeutronMP.onMiscEvent("UI_WAKE_LOCK", "1");
		host.run(100);
		assertTrue(core.coreLayer.getSurfaceView().getKeepScreenOn());
	}

	@Test
	public void wakeTimerShowsInTheNotification() {
		host.launch();
		// Backgrounds the activity first, so a notification is showing.
		host.activity.pause().stop();
		host.run(300);
		NeutronMP.onWakeTimerSet(true, 7, 30);
		host.run(300);
		Notification shown = host.notification();
		assertEquals(R.drawable.icon_timer_wake, shown.getSmallIcon().getResId());
		// Hour 7 and minute 30 appear in the text as "7:30".
		assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("7:30"));
	}

	/** The device's MediaStore, which takes a file path (Robolectric's refuses _data). */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Static, so the test can read the last inserted row from outside the provider instance
		 * Robolectric creates.
		 */
		static ContentValues inserted;

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			inserted = values;
			// Row id 1 is the id the ringtone test expects in the default ringtone URI.
			return ContentUris.withAppendedId(uri, 1);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	/**
	 * Sets the WRITE_SETTINGS app-op for this process's uid and package, as the user's choice on
	 * the settings screen would.
	 */
	private void writeSettings(int mode) {
		AppOpsManager ops = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
	}
}
