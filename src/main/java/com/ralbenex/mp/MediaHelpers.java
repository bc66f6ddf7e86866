/*
 * Small helpers for the player: pair and mutable-int holders, broadcasts for playback completion
 * and track metadata, reads and writes of a private preferences file, a handler that drops
 * messages once its target is gone, an xorshift generator and a locale-name lookup.
 */
package com.ralbenex.mp;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.Locale;

import unnamed.ServiceConfig;

public class MediaHelpers {

	/**
	 * Both fields are final. of() lets the compiler infer the type parameters.
	 */
	public static class GenericPair<A, B> {

		public static <P, Q> GenericPair<P, Q> of(P first, Q second) {
			return new GenericPair<P, Q>(first, second);
		}

		public final A first;
		public final B second;

		public GenericPair(A first, B second) {
			super();
			this.first = first;
			this.second = second;
		}
	}

	public static class IntPair {
		public int first;
		public int second;

		public IntPair(int f, int s) {
			first = f;
			second = s;
		}
	}

	/**
	 * The synchronized accessors make writes visible between threads; direct access to the public
	 * field bypasses that lock.
	 */
	public static class MutableInt {

		public int value;

		public MutableInt(int v) {
			value = v;
		}

		public synchronized void setValue(int val) {
			value = val;
		}

		public synchronized int getValue() {
			return value;
		}
	}

	public static class PlaybackNotifier {

		public void sendPlaybackComplete(Context ctx) {
			Intent i = new Intent("fm.last.android.playbackcomplete");
			ctx.sendBroadcast(i);
		}

		/**
		 * onPlaybackComplete and notifyPlaybackComplete both end in the same broadcast.
		 */
		public void onPlaybackComplete(NeutronMPService svc) {
			sendPlaybackComplete(svc);
		}

		public void notifyPlaybackComplete(Context ctx) {
			sendPlaybackComplete(ctx);
		}

		/**
		 * The album artist is preferred, with the track artist as fallback. The position extra is
		 * added only when gotLength is true.
		 */
		public void sendMetaChanged(NeutronMPService svc, boolean gotLength) {
			Intent i = new Intent("fm.last.android.metachanged");
			String artist = svc.albumArtist;
			if(artist == null) {
				artist = svc.artist;
			}
			i.putExtra("player", ServiceConfig.serviceName);
			i.putExtra("artist", artist);
			i.putExtra("album", svc.album);
			i.putExtra("track", svc.title);
			i.putExtra("duration", svc.duration);
			if(gotLength) {
				i.putExtra("position", svc.position);
			}
			svc.sendBroadcast(i);
		}
	}

	/**
	 * Every method opens the same private file and returns its default when the preferences object
	 * is null. Writes use commit, which writes synchronously, and its result is ignored.
	 */
	public static class PreferenceStore {

		public static String getAndroidId(Context ctx) {
			SharedPreferences pref = ctx.getSharedPreferences("com.ralbenex.rc.SHARED_PREFS", Context.MODE_PRIVATE);
			if(pref == null) {
				return null;
			}
			return pref.getString("android_id", null);
		}

		public static boolean isMediaButtonEnabled(Context ctx) {
			SharedPreferences pref = ctx.getSharedPreferences("com.ralbenex.rc.SHARED_PREFS", Context.MODE_PRIVATE);
			if(pref == null) {
				return false;
			}
			return pref.getBoolean("MediaButton", false);
		}

		public static void setAllFilesAccessPermission(Context ctx, boolean granted) {
			SharedPreferences pref = ctx.getSharedPreferences("com.ralbenex.rc.SHARED_PREFS", Context.MODE_PRIVATE);
			if(pref == null) {
				return;
			}
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("AllFilesAccessPermission", granted);
			editor.commit();
		}

		public static void setAndroidId(Context ctx, String id) {
			SharedPreferences pref = ctx.getSharedPreferences("com.ralbenex.rc.SHARED_PREFS", Context.MODE_PRIVATE);
			if(pref == null) {
				return;
			}
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("android_id", id);
			editor.commit();
		}

		public static void setMediaButtonEnabled(Context ctx, boolean value) {
			SharedPreferences pref = ctx.getSharedPreferences("com.ralbenex.rc.SHARED_PREFS", Context.MODE_PRIVATE);
			if(pref == null) {
				return;
			}
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("MediaButton", value);
			editor.commit();
		}
	}

	/**
	 * The result of a settings screen started for request code 5 (all files access).
	 */
	public static class ResultHandler {

		public static void onResult(NeutronMPCore core, boolean granted) {
			PreferenceStore.setAllFilesAccessPermission(core, granted);
		}
	}

	/**
	 * Messages that arrive after the target is collected are dropped. Subclasses implement the
	 * two-argument dispatchMessage, which is separate from Handler's own dispatchMessage(Message).
	 */
	public abstract static class WeakHandler<T> extends Handler {

		public WeakReference<T> target;

		public WeakHandler(T target) {
			this.target = new WeakReference<T>(target);
		}

		@Override
		public void handleMessage(Message msg) {
			if(target.get() != null) {
				dispatchMessage(target.get(), msg);
			}
		}

		public abstract void dispatchMessage(T target, Message msg);
	}

	public static class XorShiftRandom {

		public static final long startTime = System.currentTimeMillis();
		public long seed;

		public XorShiftRandom(long seed) {
			this.seed = seed;
		}

		/**
		 * Applies the 13, 7, 17 xorshift steps and stores the result as the next seed.
		 */
		public long nextLong() {
			long x = seed;
			x ^= (x << 13);
			x ^= (x >>> 7);
			x ^= (x << 17);
			seed = x;
			return x;
		}

		/**
		 * XORs the high 32 bits into the low 32 and truncates. Sign extension from >> does not
		 * reach the low 32 bits kept by the cast.
		 */
		public int nextInt() {
			long val = nextLong();
			return (int)((val & 0xFFFFFFFFL) ^ (val >> 32));
		}
	}

	/**
	 * Takes the first configured locale; any Throwable yields null.
	 */
	@TargetApi(24)
	public static Locale getLocale(Context ctx) {
		try {
			return ctx.getResources().getConfiguration().getLocales().get(0);
		} catch (Throwable e) {}
		return null;
	}

	/**
	 * Falls back to "en_US" when no locale is found. Otherwise it returns Locale.toString, such as
	 * "de_DE".
	 */
	public static String getLocaleName(Context ctx) {
		Locale locale;
		if (NeutronMP.isApi24OrLater()) {
			locale = getLocale(ctx);
		} else {
			locale = ctx.getResources().getConfiguration().locale;
		}
		if (locale != null) {
			return locale.toString();
		}
		return "en_US";
	}
}
