/*
 * Checks how playback requests reach the engine's play calls: VIEW intents opened with the core
 * activity, play-from-search intents and session calls, and RPC broadcasts to NeutronMPRpc. Each
 * test drives a Host and then reads its log of engine calls with host.called, using host.mark to
 * drop earlier calls. FileManager stands in for another app's provider and serves a temporary file
 * as a descriptor for content URIs. The DetachableFd shadow is used for the descriptors the app
 * opens.
 */
package com.ralbenex.mp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Files opened with the app, play from search, remote calls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DocumentAccessTest.DetachableFd.class)
public class OpenAndSearchTest {

	/**
	 * The action that remote-call broadcasts must carry to be acted on.
	 */
	private static final String RPC = "com.ralbenex.mp.action.RPC_CALL";

	@Test
	public void fileManagerOpensAudioFiles() {
		Host host = new Host();
		// Registers the provider under the authority com.example.files, so the content URI below
		// resolves to it.
		Robolectric.setupContentProvider(FileManager.class, "com.example.files");
		// The app is not running: the intent waits until the service is bound and the core runs.
		Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.example.files/Music/Kind%20of%20Blue.mp3"));
		host.activity = Robolectric.buildActivity(NeutronMPCore.class, open).setup();
		host.run(2000);
		host.surface(1080, 1920);
		// Scoped storage (target 33 on SDK 35): the engine gets a detached descriptor.
		assertTrue(host.called("COREOnPlayFile afs://content://com.example.files/Music/Kind of Blue.mp3"));
		// Plain paths and URLs are passed with a trailing -1, as the file and http cases below
		// show. Its absence here shows the content URI took the descriptor path.
		assertFalse(host.called("COREOnPlayFile afs://content://com.example.files/Music/Kind of Blue.mp3 -1"));

		host.activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Music/So%20What.mp3")));
		host.activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://radio.example/stream.mp3")));
		host.run(100);
		// A file URI reaches the engine as its decoded path (%20 becomes a space); an http URL is
		// passed unchanged.
		assertTrue(host.called("COREOnPlayFile /sdcard/Music/So What.mp3 -1"));
		assertTrue(host.called("COREOnPlayFile http://radio.example/stream.mp3 -1"));

		// A VIEW intent without data plays nothing.
		host.mark();
		host.activity.newIntent(new Intent(Intent.ACTION_VIEW));
		host.run(100);
		assertFalse(host.called("COREOnPlayFile"));
	}

	@Test
	public void searchPlaysWhatWasAskedFor() throws Exception {
		Host host = new Host();
		host.launch();
		host.activity.newIntent(new Intent("android.media.action.MEDIA_PLAY_FROM_SEARCH").putExtra("query", "Kind of Blue")
				.putExtra("android.intent.extra.focus", "vnd.android.cursor.item/album")
				.putExtra("android.intent.extra.artist", "Miles Davis"));
		host.run(100);
		// Query, album focus and artist are joined into one search-play URI: raw:Kind of Blue,
		// then album:Kind of Blue (the query under the album focus), then artist:Miles Davis,
		// separated by "|".
		assertTrue(host.called("COREOnPlayFile search-play://raw:Kind of Blue|album:Kind of Blue|artist:Miles Davis -1"));

		// Words alone, with no focus: they are searched for.
		host.activity.newIntent(new Intent("android.media.action.MEDIA_PLAY_FROM_SEARCH").putExtra("query", "So What"));
		host.run(100);
		// With no focus extra, only the raw part is built.
		assertTrue(host.called("COREOnPlayFile search-play://raw:So What -1"));

		// The assistant asks the media session to play with an empty query: the last is played.
		host.session().onPlayFromSearch("com.google.android.carassistant", 0, 10123, "", new Bundle());
		host.run(100);
		// An empty query becomes raw:last.
		assertTrue(host.called("COREOnPlayFile search-play://raw:last -1"));
	}

	@Test
	public void remoteCallRunsAPlayerCommand() {
		Host host = new Host();
		host.startService();
		host.mark();
		host.app.sendBroadcast(new Intent(RPC).putExtra("command", "com.ralbenex.mp.ACTION_PLAYER_NEXT"));
		host.run(100);
		assertTrue(host.called("COREAction 2 1 0 0"));
	}

	@Test
	public void remoteCallsWithoutACommandOrOfAnotherActionAreIgnored() {
		Host host = new Host();
		host.startService();
		host.mark();
		host.app.sendBroadcast(new Intent(RPC));
		// The component is set explicitly, so the receiver gets this broadcast even though its
		// action is not the RPC one.
		host.app.sendBroadcast(new Intent("com.ralbenex.mp.action.OTHER").setComponent(new ComponentName(host.app, NeutronMPRpc.class))
				.putExtra("command", "com.ralbenex.mp.ACTION_PLAYER_NEXT"));
		host.run(100);
		// Only the prefix is checked, so an action-2 call with any arguments would fail the test.
		assertFalse(host.called("COREAction 2"));
	}

	/** A file manager's provider: its files are opened as descriptors. */
	public static class FileManager extends ContentProvider {
		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			try {
				// Each open creates a new empty temp file; only a readable descriptor is needed,
				// not content.
				File file = File.createTempFile("song", ".mp3");
				return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			} catch (IOException e) {
				// openFile may only throw FileNotFoundException, so the I/O error is rewrapped.
				throw new FileNotFoundException(e.toString());
			}
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			// Every URI is reported as audio/mpeg.
			return "audio/mpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
