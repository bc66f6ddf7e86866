/*
 * Serves as the application object and as a static hub between the native player library, which is
 * loaded when the class initializes, and the Android side. The many static on... methods reach the
 * running NeutronMPService or its core through a weak reference. That reference is stored by
 * setService and read by getService under serviceLock. Most of those methods drop the call when no
 * service is set, while onActivatePurchase, onOpenURL and onSettingUpdate dereference it without a
 * check. Settings are read and written through native APPSettingGet and APPSettingSet, with
 * helpers that parse the strings as booleans or integers. The API-level checks read sdkVersion,
 * which onCreate replaces with a level that counts preview builds; the rest builds PendingIntents,
 * starts the service, shares files through choosers and finds extra storage volumes from
 * /proc/mounts.
 */
package com.ralbenex.mp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.StoragePaths;
import unnamed.ServiceConfig;
import unnamed.PlatformBridge;

public class NeutronMP extends Application {

	/**
	 * Recomputed by onSettingUpdate as whether ServiceConfig.packageName still equals PACKAGE.
	 */
	public static boolean debugLogging = true;
	public static boolean hasTelephony = false;
	/**
	 * Captured once at class initialization, before onCreate calls ServiceConfig.loadNames, so
	 * onSettingUpdate can compare it with the name current at that later point.
	 */
	public static String PACKAGE = ServiceConfig.packageName;
	/**
	 * Starts as the raw SDK_INT; onCreate replaces it with getSdkLevel, so every API check that
	 * reads it gives the preview-adjusted answer only after onCreate has run.
	 */
	public static int sdkVersion = Build.VERSION.SDK_INT;

	/**
	 * Weak, so holding it here does not keep the service alive; read and replaced only while
	 * holding serviceLock.
	 */
	public static WeakReference<NeutronMPService> serviceRef = null;
	public static Object serviceLock = new Object();


	static {
		// The native library must be loaded before any native method below is called, and running
		// this at class initialization guarantees that order; a load failure is printed and
		// rethrown, so the class fails to initialize instead of running without its native side.
		try {
			System.loadLibrary("neutronrc");
		} catch (UnsatisfiedLinkError ex) {
			ex.printStackTrace();
			throw ex;
		}
	}


	/**
	 * The setting key is "SystemProperty:" plus the name; a missing or empty value yields
	 * defaultValue, and any other value goes through parseBoolean, so "1" gives true and "yes"
	 * gives false.
	 */
	public static boolean getSystemPropertyFlag(String prop, boolean defaultValue) {
		StringBuilder builder = new StringBuilder();
		builder.append("getSystemPropertyBoolean prop[");
		builder.append(prop);
		builder.append("]");
		prop = getSettingString("SystemProperty:" + prop);
		if(prop == null || prop.length() == 0)
			return defaultValue;
		return parseBoolean(prop);
	}

	/**
	 * Null when no service is registered or it has been collected; otherwise whatever core the
	 * service holds.
	 */
	public static NeutronMPCore getCore() {
		NeutronMPService service = NeutronMP.getService();
		if(service != null) {
			return service.getCore();
		}
		return null;
	}

	/**
	 * Collapses the platform audio mode to 1 for ringtone, 2 for in call, and 0 for every other
	 * mode or when the audio service is unavailable; isInCall treats 1 and 2 alike.
	 */
	public static int getAudioMode(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (am == null)
			return 0;
		switch (am.getMode()) {
			case AudioManager.MODE_RINGTONE:
				return 1;
			case AudioManager.MODE_IN_CALL:
				return 2;
		}
		return 0;
	}

	/**
	 * Guards isTelevision, whose UiModeManager lookup needs API 8, so older levels report false.
	 */
	public static boolean isTelevisionIfSupported(Context context) {
		if (NeutronMP.isApi8OrLater())
			return NeutronMP.isTelevision(context);
		return false;
	}

	public static boolean isApi8OrLater() {
		return NeutronMP.sdkVersion >= 8;
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	public static boolean isTelevision(Context context) {
		UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
	}


	/**
	 * Only a stored value of exactly 1 counts as enabled; a missing setting defaults to 0, and a
	 * read failure is printed and treated as 0.
	 */
	public static boolean isHapticFeedbackEnabled(Context context) {
		boolean enabled = false;
		int value = 0;
		try {
			value = Settings.System.getInt(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
		}
		catch(Throwable err) {
			err.printStackTrace();
			value = 0;
		}

		if(value == 1) {
			enabled = true;
		}

		return enabled;
	}

	public static boolean isBlockedDevice(Context context) {
		return false;
	}

	/**
	 * Both the device level and the app's target level must be 26 or later, so an app targeting 25
	 * on a newer device gets false.
	 */
	public static boolean isForegroundServiceRequired(Context context) {
		return NeutronMP.isApi26OrLater() && context.getApplicationInfo().targetSdkVersion >= 26;
	}

	/**
	 * All three checks must hold: the model must be exactly "sdk", the product must contain "sdk",
	 * and the fingerprint must contain "generic".
	 */
	public static boolean isEmulator() {
		boolean result = false;
		if(Build.MODEL != null && Build.MODEL.equals("sdk") && Build.PRODUCT != null && Build.PRODUCT.matches(".*_?sdk_?.*") && Build.FINGERPRINT != null && Build.FINGERPRINT.contains("generic"))
			result = true;
		return result;
	}

	/**
	 * Builds an explicit intent to NeutronMPService carrying the action, then lets the compat
	 * helper choose between a normal and a foreground-service PendingIntent.
	 */
	public static PendingIntent getServicePendingIntent(Context context, String action, int flags) {
		Intent i = new Intent(context, NeutronMPService.class);
		i.setAction(action);
		return getServicePendingIntentCompat(context, i, flags);
	}

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
	public static boolean isDisplayOn(Context context) {
		// Display.getState needs API 20, so this is reached only through isScreenOnCompat on those
		// levels; a missing window manager or display reads as off.
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (wm != null) {
			Display display = wm.getDefaultDisplay();
			return display != null && display.getState() == Display.STATE_ON;
		}
		return false;
	}

	public static boolean isScreenOn(Context context) {
		PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if (mgr != null)
			return mgr.isScreenOn();
		return false;
	}

	/**
	 * Chooses the display state on API 20 and later and the older PowerManager check below that,
	 * both answering false when their system service is missing.
	 */
	public static boolean isScreenOnCompat(Context context) {
		if (NeutronMP.isApi20OrLater())
			return NeutronMP.isDisplayOn(context);
		return NeutronMP.isScreenOn(context);
	}

	public static boolean isApi20OrLater() {
		return NeutronMP.sdkVersion >= 20;
	}

	/**
	 * Looks the name up in native settings and reads it with parseBoolean, so an absent setting is
	 * false.
	 */
	public static boolean hasSettingTrue(String name) {
		StringBuilder builder = new StringBuilder();
		builder.append("hasSettingTrue name[");
		builder.append(name);
		builder.append("]");
		return parseBoolean(getSettingString(name));
	}

	/**
	 * Only the first character is checked for '1', so "1", "10" and "1x" are all true, as is
	 * "true" in any case; null, empty and every other string are false.
	 */
	public static boolean parseBoolean(String value) {
		if(value != null && value.length() != 0) {
			if(value.charAt(0) == '1')
				return true;
			if(value.equalsIgnoreCase("true"))
				return true;
		}
		return false;
	}

	/*
	 * Return a PendingIntent for activating this application or performing particular action inside.
	 * Flags default to mutable unless immutable was requested.
	 */
	public static PendingIntent getActivityPendingIntent(Context context, String action, int flags) {
		if((PendingIntent.FLAG_IMMUTABLE & flags) == 0)
			flags |= PendingIntent.FLAG_MUTABLE;
		// A non-null action is sent to the service, not an activity, with the flags adjusted
		// above; only a null action opens NeutronMPCore, always with request code 0.
		if(action != null) {
			return getServicePendingIntent(context, action, flags);
		} else {
			Intent i = new Intent(context, NeutronMPCore.class);
			return PendingIntent.getActivity(context, 0, i, flags);
		}
	}


	public static void sendMultipleUris(String chooserTitle, String comboPath) {
		Context context = getCore();
		String[] uriArray = comboPath.substring("multiple_uri://".length()).split("\\|");
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for(String uriString : uriArray) {
			Uri uri = FileUtil.getUri(context, Uri.decode(uriString));
			if(uri != null)
				uris.add(uri);
		}
		if(uris.size() == 0)
			return; // nothing to share
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_SEND_MULTIPLE);
		intent.setType("audio/*");
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		Intent chooser = Intent.createChooser(intent, chooserTitle);
		// The chooser is started only when a core is registered, since getCore supplies the
		// context.
		if (chooser != null && context != null)
			context.startActivity(chooser);
	}


	public static PendingIntent getActionPendingIntent(Context context, String action) {
		// Always mutable, unlike getActivityPendingIntent, which respects a requested immutable
		// flag.
		return getServicePendingIntent(context, action, PendingIntent.FLAG_MUTABLE);
	}

	public static PendingIntent getBroadcastPendingIntent(Context context, Intent intent) {
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
	}

	/**
	 * Joins eight Build fields with '|' and no trailing separator, so the result always has seven
	 * separators; a null field appears as the text "null".
	 */
	public static String getDeviceFingerprint() {
		String result = new String();
		result += Build.DEVICE + "|";
		result += Build.BOARD + "|";
		result += Build.BRAND + "|";
		result += Build.MANUFACTURER + "|";
		result += Build.CPU_ABI + "|";
		result += Build.DISPLAY + "|";
		result += Build.MODEL + "|";
		result += Build.PRODUCT;
		return result;
	}

	public static long getCurrentTimeMillis() {
		return System.currentTimeMillis();
	}

	public static PlatformBridge getPlatformBridge() {
		return null;
	}

	public static boolean isInCall(Context context) {
		int audioMode = getAudioMode(context);
		return audioMode == 1 || audioMode == 2;
	}

	/**
	 * Requires a registered service; with none, this throws a NullPointerException.
	 */
	public static void onActivatePurchase(int id) {
		NeutronMP.getService().openPurchasePage(id);
	}

	public static void onButtonPressFeedback(int flags) {
		NeutronMPService service = NeutronMP.getService();
		if (service != null)
			service.vibrate(flags);
	}

	public static void onForceDisplayMode(int mode) {
		NeutronMPCore core = getCore();
		if (core != null)
			core.applyRotationSetting(mode);
	}

	/**
	 * Asks the core to paste but returns null in every case, with or without a core.
	 */
	public static String onGetClipboardData() {
		NeutronMPCore core = NeutronMP.getCore();
		if (core != null)
			core.pasteClipboard();
		return null;
	}

	public static float onGetGlobalAudioGain() {
		NeutronMPService service = NeutronMP.getService();
		if (service != null)
			return service.getVolume();
		// Without a service the gain reads as 0.
		return 0.0F;
	}


	public static void playFile(String path) {
		// Uses the same native tree call as browseTree, differing only in the command string
		// "play" instead of "browse".
		APPMlibTreeLeaf(path, "play");
	}

	/**
	 * Native entry points implemented by the library loaded in the static block; the signatures
	 * must match the native side exactly, or the call fails at run time with UnsatisfiedLinkError.
	 */
	public static native int APPStart(
			NeutronMPService service,
			int value1, int value2, int value3, int value4, String text1, String text2,
			String text3, String text4, String text5, String text6, String text7,
			String text8, String text9, String text10, String text11
	);
	public static native Object[] APPMlibTreeLeaf(String path, String command);
	public static native void APPStop();
	public static native boolean APPNotify(boolean isBuffering,
	                                       boolean isReady,
	                                       boolean isPlaying,
	                                       boolean isSeekable,
	                                       String title,
	                                       String artist,
	                                       String genre,
	                                       String album);
	public static native void APPUserFolder(String path, boolean silentOverwrite, boolean manageFiles);

	public static native int APPRunOneFrame();

	public static native String APPSettingGet(String key);
	public static native void APPSettingSet(String key, String value, boolean waitResponse);

	public static native boolean APPIsReadyToTerminate(int tickCount);
	public static native String APPStringGet(String key);

	public static String getAppString(String key) {
		return APPStringGet(key);
	}

	@TargetApi(Build.VERSION_CODES.M)
	public static int getPreviewSdkLevel() {
		// PREVIEW_SDK_INT exists from API 23; a positive value marks a preview build, and any
		// value above 1 is still reported as 1.
		if (Build.VERSION.PREVIEW_SDK_INT < 1)
			return 0;
		return 1;
	}

	public static int getSdkLevel() {
		// On a preview build the level counts as the next release, so a 25 preview becomes 26 and
		// passes isApi26OrLater; below 23 the preview field is never read.
		int level = Build.VERSION.SDK_INT;
		if (level >= 23)
			level += getPreviewSdkLevel();
		return level;
	}

	public static NeutronMPService getService() {
		NeutronMPService value = null;
		// The reference is copied and dereferenced under the lock so setService cannot clear it
		// mid-read; null comes back when no service was ever set or it has been collected.
		synchronized (serviceLock) {
			final WeakReference<NeutronMPService> serviceRefCopy = serviceRef;
			if (serviceRefCopy == null)
				return null;
			value = serviceRefCopy.get();
		}
		return value;
	}

	public static PendingIntent getServicePendingIntentCompat(Context context, Intent intent, int flags) {
		// Mutable unless immutable was asked for; on API 26 and later a foreground-service
		// PendingIntent is used, otherwise a plain service one, both with request code 0.
		if ((flags & PendingIntent.FLAG_IMMUTABLE) == 0)
			flags |= PendingIntent.FLAG_MUTABLE;
		if (NeutronMP.isApi26OrLater())
			return getForegroundServicePendingIntent(context, intent, flags);
		else
			return PendingIntent.getService(context, 0, intent, flags);
	}

	@TargetApi(Build.VERSION_CODES.O)
	public static PendingIntent getForegroundServicePendingIntent(Context context, Intent intent, int flags) {
		return PendingIntent.getForegroundService(context, 0, intent, flags);
	}

	/**
	 * Parsed as a long and then narrowed, so values beyond int range wrap, for example
	 * "4294967297" becomes 1; a missing or non-numeric value prints the exception and gives 0.
	 */
	public static int getSettingInt(String name) {
		StringBuilder builder = new StringBuilder();
		builder.append("GetSettingInt name[");
		builder.append(name);
		builder.append("]");
		name = getSettingString(name);
		try {
			return (int)Long.parseLong(name);
		} catch(Throwable err) {
			err.printStackTrace();
		}

		return 0;
	}
	public static String getSettingString(String name) {
		StringBuilder builder = new StringBuilder();
		builder.append("GetSettingString name[");
		builder.append(name);
		builder.append("]");
		// Every settings read in this class funnels through this native call.
		return APPSettingGet(name);
	}

	public static void onHibernate(boolean isHibernating) {
		NeutronMPService service = NeutronMP.getService();
		if (service != null)
			service.onHibernate(isHibernating);
	}

	public static void onMiscEvent(String action, String data) {
		StringBuilder builder = new StringBuilder();
		builder.append("onMiscEvent id[");
		builder.append(action);
		builder.append("] value[");
		builder.append(data);
		builder.append("]");
		NeutronMPService service = NeutronMP.getService();
		if (service != null)
			service.applyMetadataInternal(action, data);
	}

	public static void onOpenURL(String url) {
		// Requires a registered service; with none, this throws a NullPointerException.
		NeutronMP.getService().openLink(url);
	}

	public static void onSafDeleteFileObject(String path) {
		NeutronMPService service = NeutronMP.getService();
		// Each onSaf method wraps the raw path in a FileUtil.PathEntry with false and does nothing
		// without a service.
		if (service != null)
			FileUtil.deleteFile(service, new FileUtil.PathEntry(path, false));
	}

	public static FileUtil.FileItem[] onSafGetFileList(String path) {
		NeutronMPService service = NeutronMP.getService();
		if (service != null)
			return FileUtil.listFiles(service, new FileUtil.PathEntry(path, false));
		// Without a service the file list is null.
		return null;
	}

	public static int onSafGetFileType(String path) {
		NeutronMPService service = NeutronMP.getService();
		if (service != null)
			return FileUtil.getFileType(service, new FileUtil.PathEntry(path, false));
		// Without a service the type reads as 0.
		return 0;
	}

	public static int onSafOpenFileObject(String path, boolean isDirectory, int mode) {
		NeutronMPService service = NeutronMP.getService();
		if (service != null) {
			String fileMode = "r";
			// Mode 2 opens for writing and 3 for reading and writing; 1 and every other value fall
			// back to read-only.
			if (mode == 2)
				fileMode = "w";
			else if (mode == 3)
				fileMode = "rw";
			return FileUtil.detachFileDescriptor(service, new FileUtil.PathEntry(path, false), isDirectory, fileMode);
		}
		// -1 is returned when no service exists; otherwise the descriptor value comes from
		// FileUtil.detachFileDescriptor.
		return -1;
	}

	public static boolean onSafRenameFileObject(String path, String newPath) {
		NeutronMPService service = NeutronMP.getService();
		if (service != null)
			return FileUtil.renameFile(service, new FileUtil.PathEntry(path, false), newPath);
		// Without a service the rename reports false.
		return false;
	}

	public static void onSendTo(String chooserTitle, String path) {
		// On API 24 and later the StrictMode file-URI check is switched off for the share and
		// switched back on afterwards, so file URIs can reach the chooser.
		if (NeutronMP.isApi24OrLater())
			disableFileUriExposureCheck();
		if (path.startsWith("multiple_uri://")) {
			try {
				sendMultipleUris(chooserTitle, path);
			} catch (Throwable err) {
				err.printStackTrace();
			}

		} else {
			sendSingleUri(chooserTitle, path);
		}
		if (NeutronMP.isApi24OrLater())
			enableFileUriExposureCheck();
	}

	public static void onSetGlobalAudioGain(float gain) {
		NeutronMPService service = NeutronMP.getService();
		if (service != null)
			service.sendProgressFraction(gain);
	}

	public static void onSetRingtone(String type, String path, String title) {
		NeutronMPService service = NeutronMP.getService();
		if (service != null)
			service.requestRingtone(path, title, null);
	}

	public static void onSettingChanged(String action) {
		StringBuilder builder = new StringBuilder();
		builder.append("onSettingChanged [");
		builder.append(action);
		builder.append("]");
		NeutronMPService service = NeutronMP.getService();
		if (service != null)
			service.getSettings().onSettingChanged(action);
	}


	public static void onSettingUpdate(int flags) {
		// debugLogging stays true only while the loaded package name matches the one captured at
		// class initialization.
		debugLogging = ServiceConfig.packageName.equals(PACKAGE);
		// Requires a registered service; any nonzero flags value is passed on as true.
		NeutronMP.getService().onSettingsChanged(flags != 0);
	}

	/**
	 * Forwards to the core, if one exists, which schedules the keyboard change instead of applying
	 * it here.
	 */
	public static void onShowSoftKeyboard(boolean show, int sessionFlags) {
		NeutronMPCore core = NeutronMP.getCore();
		if (core != null)
			core.scheduleShowSoftInput(show, sessionFlags);
	}

	public static void onSleepInterrupt() {
		NeutronMPCore core = NeutronMP.getCore();
		// Forwards to the core's resumeGlView when a core exists.
		if (core != null)
			core.resumeGlView();
	}

	public static void onTrackAlbumArtUpdated(String url, byte[] data) {
		NeutronMPService service = NeutronMP.getService();
		// The artwork URL and bytes go to the service unchanged.
		if (service != null)
			service.sendArtwork(url, data);
	}

	public static void onTrackProgressUpdated(int hue, int contrast, int brightness, int saturation, int bassBoost, int bassEnable, int reserved, long trackPosition, long trackDuration) {
		NeutronMPService service = NeutronMP.getService();
		if (service != null)
			service.sendTrackProgress(hue, contrast, brightness, saturation, bassBoost, bassEnable, reserved, trackPosition, trackDuration);
	}

	public static void onTrackRatingUpdated(long trackId, int rating) {
		NeutronMPService service = NeutronMP.getService();
		// The track id and rating go to the service's postProgressUpdate.
		if (service != null)
			service.postProgressUpdate(trackId, rating);
	}

	public static void onTrackStateUpdated(int playingState, long trackId, String trackAlbum, String trackArtist, String trackName, String trackGenres, long mediaUrl, long albumArtUrl, int audioSessionId, int streamType) {
		NeutronMPService service = NeutronMP.getService();
		if (service != null)
			service.postFullUpdate(playingState, trackId, trackAlbum, trackArtist, trackName, trackGenres, mediaUrl, albumArtUrl, audioSessionId, streamType);
	}

	public static void onWakeTimerSet(boolean isEnabled, int hours, int minutes) {
		NeutronMPService service = NeutronMP.getService();
		if (service != null)
			service.onWakeTimerSet(isEnabled, hours, minutes);
	}

	public static Object[] browseTree(String path) {
		return APPMlibTreeLeaf(path, "browse");
	}

	public static void exitApp(Context context) {
		// Ends the whole process with status 0; the context argument is not used.
		System.exit(0);
	}

	@SuppressLint("InlinedApi")
	public static void restartApp(Context context) {
		try {
			// Reuses the component of the package's launch intent; if there is none, the resulting
			// NullPointerException is caught and printed, and nothing is started.
			ComponentName component = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent();
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setComponent(component);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			// NEW_TASK together with CLEAR_TASK replaces the existing task, so the launcher
			// activity starts fresh.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(intent);
		} catch(Throwable err) {
			err.printStackTrace();
		}
	}

	public static void showToast(Context context, String text) {
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		if (toast != null)
			toast.show();
	}

	public static void startNeutronService(Context context, String action, boolean foreground) {
		Intent intent = new Intent(context, NeutronMPService.class);
		if (action != null)
			intent.setAction(action);
		if (foreground) {
			// On API 26 and later a foreground start is used, and under the platform rules the
			// started service must then call startForeground promptly.
			if (NeutronMP.isApi26OrLater())
				startForegroundServiceCompat(context, intent);
			else
				context.startService(intent);
		} else {
			context.startService(intent);
		}
	}

	@TargetApi(Build.VERSION_CODES.O)
	public static void startForegroundServiceCompat(Context context, Intent intent) {
		context.startForegroundService(intent);
	}

	public static int getForcedDisplayMode() {
		// -1 means no forced mode: it is returned for a missing, empty or non-integer setting.
		int result = -1;
		String s = getSettingString("ForceDisplayMode");
		if(s == null || s.length() == 0)
			return result;
		try {
			return Integer.parseInt(s);
		} catch(Throwable e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String joinWithSemicolon(List<String> array) {
		// A null list and an empty list both give null; ["a","b"] gives "a;b", and a null item
		// appears as "null".
		String result = null;
		if(array != null) {
			boolean first = true;
			for(String item : array) {
				if(first == false)
					result += ";";
				else
					result = "";
				result += item;
				first = false;
			}
		}
		return result;
	}

	public static void setService(NeutronMPService service) {
		synchronized (serviceLock) {
			// The old reference is cleared before it is replaced, so no one can reach the previous
			// service through it; passing null stores a reference to null, and getService then
			// returns null.
			if (serviceRef != null) {
				serviceRef.clear();
				serviceRef = null;
			}
			NeutronMPService svc = service;
			serviceRef = new WeakReference<NeutronMPService>(svc);
		}
	}

	public static void setSettingValue(String name, String value, boolean flush) {
		StringBuilder builder = new StringBuilder();
		builder.append("setSettingValue name[");
		builder.append(name);
		builder.append("] v[");
		builder.append(value);
		builder.append("]");
		APPSettingSet(name, value, flush);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Runs before anything else here, so later API checks in this method see the
		// preview-adjusted level.
		sdkVersion = getSdkLevel();
		StringBuilder builder = new StringBuilder();
		builder.append("App: SDK = ");
		builder.append(sdkVersion);
		ServiceConfig.loadNames(this);
		PackageManager packageManager = getPackageManager();
		// The telephony flag stays false when the package manager is unavailable.
		if (packageManager != null)
			hasTelephony = packageManager.hasSystemFeature("android.hardware.telephony");
		if (NeutronMP.isApi11OrLater())
			onCreateApi11();
		postCreate();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void onCreateApi11() {
	}

	public final void postCreate() {
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}


	/**
	 * Holds a time converted from 24-hour to 12-hour form, with am marking the morning half.
	 */
	public static class HourState {

		public int hour;
		public int minute;
		public boolean am;

		public HourState(int hour, int minute) {
			this.hour = hour;
			this.minute = minute;
			// normalizeHour mutates hour, so it must run exactly once: 0 becomes 12 am, 12 stays
			// 12 pm, 13 becomes 1 pm, 24 becomes 12 am, and 11 stays 11 am.
			this.am = !normalizeHour();
		}

		// Converts the hour to 12-hour form; returns true for afternoon hours.
		public final boolean normalizeHour() {
			// A second call would misread an already converted hour; 13 becomes 1 on the first
			// call, and a second call would then report the morning half.
			switch (this.hour) {
				case 0:
				case 24:
					this.hour = 12;
					return false;
				case 12:
					return true;
				default:
					if (this.hour > 12) {
						this.hour -= 12;
						return true;
					} else {
						return false;
					}
			}
		}
	}


	/**
	 * Candidates come from vold and fuse lines in /proc/mounts and from StoragePaths, and the
	 * result keeps each readable path only once. It leaves out the primary storage, paths ending
	 * in com.ralbenex.rc, and non-/storage paths whose last segment already ends a /storage path.
	 * An unreadable /proc/mounts only narrows the candidates to StoragePaths.
	 */
	public static List<String> findStorageVolumes(Context context, String primaryStorage) {
		// Collects writable storage mount points from /proc/mounts and the known storage paths,
		// then keeps only readable ones other than the primary storage.

		ArrayList<String> mounts = new ArrayList<String>();
		ArrayList<String> vold = new ArrayList<String>();
		ArrayList<String> fuse = new ArrayList<String>();
		ArrayList<String> rawMounts = new ArrayList<String>();

		FileReader reader = null;
		BufferedReader in = null;
		try {
			reader = new FileReader("/proc/mounts");
			in = new BufferedReader(reader);
			String line;
			while ((line = in.readLine()) != null)
				rawMounts.add(line);
		} catch (Throwable err) {
			err.printStackTrace();
		}
		// The readers are closed separately and outside the try, so a read failure still releases
		// them.
		if (in != null)
			try {
				in.close();
			} catch(Throwable err) {
				err.printStackTrace();
			}
		if (reader != null)
			try {
				reader.close();
			} catch(Throwable err) {
				err.printStackTrace();
			}

		try {
			for (String line : rawMounts) {
				String line8 = line.toLowerCase(Locale.US);
				// Lines mentioning asec or secure anywhere, in any case, are skipped entirely.
				if (line8.contains("asec") || line8.contains("secure"))
					continue;
				// A vold line with a listed filesystem and rw keeps its whitespace-separated
				// fields that start with '/' and do not contain vold, for example
				// "/dev/block/vold/x /mnt/media_rw/ABCD vfat rw" keeps only "/mnt/media_rw/ABCD".
				if (line.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4|sdfat).*rw.*")) {
					for (String fs : line.split(" ")) {
						if (fs.startsWith("/") && !fs.toLowerCase(Locale.US).contains("vold")) {
							vold.add(fs);
						}
					}
				} else
				if (line.matches("(?i).*fuse.*(fuse).*rw.*")) {
					for (String fs : line.split(" ")) {
						if (fs.startsWith("/") && !fs.toLowerCase(Locale.US).contains("fuse")) {
							fuse.add(fs);
						}
					}
				}
			}

			// A fuse mount is kept only if its last path segment appears in some vold path,
			// ignoring case, so "/storage/ABCD" pairs with "/mnt/media_rw/ABCD".
			for (String ps : fuse) {
				String[] part = ps.split("/");
				// "/" splits into an empty array, so a bare root has no last segment and is
				// skipped.
				if (part.length == 0)
					continue;
				String lastPart = part[part.length - 1];
				for (String pv : vold) {
					if (pv.toLowerCase(Locale.US).contains(lastPart.toLowerCase(Locale.US))) {
						if (mounts.contains(ps) == false) {
							mounts.add(ps);
						}
						break;
					}
				}
			}

			// When no fuse mounts exist, sdcardfs lines under /storage, except /enc_emulated ones,
			// that contain a vold path contribute their second field, the mount point.
			if (fuse.size() == 0)
				for (String line : rawMounts) {
					String line8 = line.toLowerCase(Locale.US);
					if (line8.contains("sdcardfs") && line8.contains("/storage") && !line8.contains("/enc_emulated")) {
						for (String pv : vold) {
							if (line.contains(pv)) {
								String[] part = line.split(" ");
								if (part.length >= 3 && !mounts.contains(part[1])) {
									mounts.add(part[1]);
								}
							}
						}
					}
				}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// The known storage paths are appended after the mount-derived ones, skipping any already
		// present.
		for (String path : StoragePaths.getStoragePaths(context)) {
			if (mounts.contains(path) == false) {
				mounts.add(path);
			}
		}

		ArrayList<String> storageMounts = new ArrayList<String>();
		for (String path : mounts) {
			if (path.startsWith("/storage/"))
				storageMounts.add(path);
		}

		// Scan and verify
		ArrayList<String> resultMounts = new ArrayList<String>();
		for (String ps : mounts) {
			// The primary storage and paths ending in com.ralbenex.rc are never returned.
			if ((primaryStorage != null && primaryStorage.equals(ps)) || ps.endsWith("com.ralbenex.rc")) {
				continue;
			}
			try {
				File mountDir = new File(ps);
				// Paths that are not readable directories, or whose check throws, are dropped.
				if (!StoragePaths.isReadableDirectory(mountDir))
					continue;
			} catch (Throwable err) {
				err.printStackTrace();
				continue;
			}

			// A path outside /storage/ is dropped when some /storage path ends with the same last
			// segment, so "/mnt/media_rw/ABCD" gives way to "/storage/ABCD".
			if (!storageMounts.contains(ps)) {
				String[] part = ps.split("/");
				if (part.length == 0)
					continue;
				String lastPart = part[part.length - 1];
				boolean duplicate = false;
				for (String storagePath : storageMounts) {
					if (storagePath.endsWith(lastPart)) {
						duplicate = true;
						break;
					}
				}
				if (duplicate)
					continue; // the same volume is already listed under /storage/
			}

			resultMounts.add(ps);
		}

		return resultMounts;
	}


	/**
	 * These checks compare against sdkVersion, so after onCreate a preview build passes the check
	 * for the next level.
	 */
	public static boolean isApi11OrLater() {
		return NeutronMP.sdkVersion >= 11;
	}
	public static boolean isApi12OrLater() {
		return NeutronMP.sdkVersion >= 12;
	}
	public static boolean isApi14OrLater() {
		return NeutronMP.sdkVersion >= 14;
	}
	public static boolean isApi16OrLater() {
		return NeutronMP.sdkVersion >= 16;
	}
	public static boolean isApi17OrLater() {
		return NeutronMP.sdkVersion >= 17;
	}
	public static boolean isApi18OrLater() {
		return NeutronMP.sdkVersion >= 18;
	}
	public static boolean isApi19OrLater() {
		return NeutronMP.sdkVersion >= 19;
	}
	public static boolean isApi21OrLater() {
		// Unlike the other checks, this reads Build.VERSION.SDK_INT directly, so it ignores the
		// preview adjustment.
		return Build.VERSION.SDK_INT >= 21;
	}
	public static boolean isApi22OrLater() {
		return NeutronMP.sdkVersion >= 22;
	}
	public static boolean isApi23OrLater() {
		return NeutronMP.sdkVersion >= 23;
	}
	public static boolean isApi24OrLater() {
		return NeutronMP.sdkVersion >= 24;
	}
	public static boolean isApi26OrLater() {
		return sdkVersion >= Build.VERSION_CODES.O; // 26+
	}

	public static boolean isApi9OrLater() {
		return NeutronMP.sdkVersion >= 9;
	}

	@SuppressLint("InlinedApi")
	public static int getWindowFlags() {
		// Two fixed flag sets, chosen only by whether the level is 11 or later.
		return NeutronMP.isApi11OrLater() ? 301989894 : 268435462;
	}


	public static native boolean UIOnBackButton();
	public static native void UIOnDisplaySize(int width, int height, int densityDpi, int panelGravity);
	public static native boolean UIOnVisible(boolean hasFocus, boolean isSurfaceValid, boolean resumeEmulation);
	public static native void UIOnOrientationReverse(boolean isReversed);
	public static native boolean UIRestart();


	@SuppressLint("InlinedApi")
	public static int getInputType(int flags) {
		// Flag values 1, 2 and 3 map to fixed input types; any other value returns 1.
		int inputType = 1;
		switch (flags)
		{
			case 1:
				inputType = 12290;
				break;
			case 2:
				inputType = 209;
				break;
			case 3:
				inputType = 129;
				break;
		}
		return inputType;
	}

	public static void sendSingleUri(String chooserTitle, String path) {
		Context context = getCore();
		if(context == null)
			return;

		String mimeType = null;
		{
			String extension = FileUtil.getExtension(path);
			if(extension != null) {
				mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			} else {
				mimeType = "audio/*";
			}
			if(mimeType == null) {
				if(extension == null)
					extension = "*";
				mimeType = "audio/" + extension;
			}
		}

		Uri uri = FileUtil.getUri(context, path);
		if(uri == null)
			return;
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_SEND);
		intent.setType(mimeType);
		// Grants the chosen receiver read access to the shared URI.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		Intent chooser = Intent.createChooser(intent, chooserTitle);
		if(chooser != null)
			context.startActivity(chooser);
	}


	public static boolean isApi27OrLater() {
		return sdkVersion >= 27;
	}

	@TargetApi(Build.VERSION_CODES.N)
	public static void disableFileUriExposureCheck() {
		if (isApi24OrLater()) {
			try {
				// Calls the StrictMode method by name through reflection, so if it is missing or
				// fails, only a stack trace is printed.
				StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
			} catch (Throwable err) {
				err.printStackTrace();
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.N)
	public static void enableFileUriExposureCheck() {
		if (isApi24OrLater()) {
			// The reflective counterpart of the method above, used to restore the check after
			// sharing.
			try {
				StrictMode.class.getMethod("enableDeathOnFileUriExposure").invoke(null);
			} catch (Throwable err) {
				err.printStackTrace();
			}
		}
	}

	public static boolean isApi30OrLater() {
		return sdkVersion >= Build.VERSION_CODES.R;
	}

	public static boolean isApi31OrLater() {
		return sdkVersion >= Build.VERSION_CODES.S;
	}

	// The system restricts this app's background work (API 28+).
	@TargetApi(Build.VERSION_CODES.P)
	public static boolean isRestrictedMode() {
		NeutronMPService service = getService();
		// Reports false when no service is registered or the level is below 28, where
		// isBackgroundRestricted does not exist.
		if (service == null || sdkVersion < Build.VERSION_CODES.P)
			return false;
		ActivityManager am = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);
		return am != null && am.isBackgroundRestricted();
	}

	// The external storage while it is mounted, else the given folder.
	public static String getStoragePath(Context context, String fallback) {
		// Only the fully mounted state counts, so read-only or removed storage yields the
		// fallback.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return Environment.getExternalStorageDirectory().getPath();
		return fallback;
	}

	public static String normalizePath(String path) {
		if (path == null)
			return null;
		// A relative path is resolved against the process working directory; "." and ".." segments
		// are not collapsed.
		return new File(path).getAbsolutePath();
	}


	/**
	 * Native entry points taking core actions, clipboard text, play-file requests and USB results;
	 * the signatures must match the native library.
	 */
	public static native void COREAction(int actionId, int value, int extra, long data);
	public static native void COREClipboardResult(String clipboardData);
	public static native void COREOnPlayFile(String path, int mode);
	public static native void COREUsbDevice(String permissionResult, long connection, boolean isConfigurationSuccess);

	public static native boolean EXTAssetsNeedUpdate(String assetDirPath);

	public static native void INPOnMouseWheel(int flags);
	/**
	 * Each touch call carries the pointer index, position and a width value for that pointer.
	 */
	public static native void INPOnTouchDown(int pointerIndex, float x, float y, float width);
	public static native void INPOnTouchMove(int pointerIndex, float x, float y, float width);
	public static native void INPOnTouchUp(int pointerIndex, float x, float y, float width);
}
