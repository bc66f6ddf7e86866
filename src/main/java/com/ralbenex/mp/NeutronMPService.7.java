package com.ralbenex.mp;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

import unnamed.NotificationBuilder;
import unnamed.NotificationFullStyle;
import unnamed.NotificationLargeStyle;
import unnamed.PlaybackHost;
import unnamed.StatusObserver;
import unnamed.UsbDeviceHandler;

public class NeutronMPService extends Service {

	public static Method sStartForegroundMethod;
	public UsbDeviceHandler mUsbDeviceHandler;
	public FeatureFlags mFeatureFlags;
	public StatusObserver mStatusObserver;
	public MediaPlayer mMediaPlayer;
	public TrackLabels mTrackLabels;
	public UriQueue mPlaylistCursor;
	public HandlerThread mHandlerThread;
	public ServiceHandler mServiceHandler;
	public final Object this_sync = new Object();
	public boolean mInitialized = false;
	public boolean mIdle = true;
	public boolean mKeepAlive = false;
	public int mStartCount = 0;
	public int mLevel = 0;
	public int mStateFlags = 0;
	public boolean mHasTrackInfo = false;
	public long mTrackId = 0L;
	public String mCurArtist = null;
	public String mCurAlbumArtist = null;
	public String mCurTrack = null;
	public String mCurAlbum = null;
	public int mCurTime = 0;
	public long mCurTotalTime = 0L;
	public long mCurElapsedTime = 0L;
	public int mCurSampleRate = 0;
	public int mCurChannelCount = 0;
	public boolean mHeadPhonePlugged = false;
	public boolean mLoaded = false;
	public int mHeadsetConnectionState = -1;
	public long mAudioFocusStateChangeTime = 0L;
	public boolean mAudioFocusGained = false;
	public boolean mBlueToothConnected = false;
	public boolean mShuffleState = false;
	public boolean mRepeatState = false;
	public int mErrorCount = 0;
	public boolean mBufferingState = false;
	public String mCurImageExpr = null;
	public String mSelectedFilesFolderPath = null;
	public boolean mServiceShutDown = false;
	public long mLastRecoverTime = 0L;
	public long mAudioFocusLostTime = 0L;
	public BootBroadcastHandler mBootBroadcastReceiver = null;
	public ExternalStorageBroadcastHandler mExternalStorageBroadcastReceiver = null;
	public ConnectionStateHandler mConnectionStateHandler = null;
	public HeadsetBroadcastsHandler mBuiltinHeadsetBroadcastReceiver = null;
	public A2DPHeadsetBroadcastsHandler mA2DPHeadsetBroadcastReceiver = null;
	public Object mAudioDeviceCallback = null;
	public NeutronMPMediaButtonHandler mMediaButtonEventReceiver = null;
	public MediaServiceBroadcastHandler mMediaPlayerBroadcastReceiver = null;
	public ComponentName mMediaReceiverName = null;
	public RemoteControlHandler mRemoteControlHandler = null;
	public MediaSessionHandler mMediaSessionHandler = null;
	public A2DPHandledHelper mA2DPHandledHelper = null;
	public PowerBroadcastHandler mPowerReceiver = null;
	public RebootShutdownBroadcastHandler mRebootPowerOffIntentReceiver = null;
	public DetachHelper mDetachHelper = null;
	/**
	 * Fixed-point rate where 1000000 means 1.0; see getPlaybackRate.
	 */
	public int mVolumeMultiplier = 1000000;
	public String mStringPlaceholder = new String("-");
	public TimerState mStatsSaver = null;
	public String mCurArtOriginalPath = null;
	public long mCurArtModified = 0L;
	public int mCachedArtHash = 0;
	public Bitmap mCurArtOnScreen = null;
	public ArtworkData mCachedArt = null;
	public long mStreamTestEndTime = 0L;
	public boolean mStreamTestResult = true;
	public int mUiFlags = 0;
	public long mUiFlagsTime = 0L;
	public boolean mPowerReceiverRegistered = false;
	public int mNotificationId = 3486;
	public PlaybackReports.Reporter mReporter = null;
	public boolean mStopRequested = false;
	public int mOptionFlags = 0;
	public int mLogoWidth = 300;
	public int mStartRefCounter = 0;
	/**
	 * Captured when the service object is created.
	 */
	public long mLaunchTime = NeutronMP.getCurrentTimeMillis();
	public boolean mReady = false;
	public final PlaybackCapabilities mPlaybackCapabilities = new PlaybackCapabilities();
	public int mBackgroundColor = 1862270976;
	public int mTextColor = -16777216;
	public int mNotificationState = 0;
	public int mMainScreenId = 0;

	public static class IntentCommand {
		public Intent intent;
		public String source;

		public IntentCommand(Intent intent, String source) {
			this.intent = intent;
			this.source = source;
		}
	}

	/**
	 * Hands bound clients the service object itself, which works only for clients in the same
	 * process.
	 */
	public class LocalBinder extends Binder {
		public NeutronMPService getService() {
			return NeutronMPService.this;
		}
	}

	public class ConnectionStateHandler {
		public int lastState = -1;

		public ConnectionStateHandler(Context context) {
			update(context, true);
		}

		/**
		 * Unchanged states are skipped unless forced. The constructor forces an update so the
		 * first state is always reported. Only states 0, 1 and 2 are forwarded; any other value is
		 * still recorded in lastState.
		 */
		public void update(Context context, boolean force) {
			int state = NeutronMP.getConnectionState(context);
			if (!force && state == lastState) {
				return;
			}
			lastState = state;
			if (state != 0) {
				if (state != 1) {
					if (state == 2) {
						NeutronMPService.accessOnConnectionStateChanged(NeutronMPService.this, 2);
					}
				} else {
					NeutronMPService.accessOnConnectionStateChanged(NeutronMPService.this, 1);
				}
			} else {
				NeutronMPService.accessOnConnectionStateChanged(NeutronMPService.this, 0);
			}
		}
	}

	public class PowerBroadcastHandler extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts with a null intent or action are ignored. Power actions other than
			// connect and disconnect do nothing.
			if (intent == null) {
				return;
			}
			String action = intent.getAction();
			if (action == null) {
				return;
			}
			if (action.equals("android.intent.action.ACTION_POWER_CONNECTED")) {
				NeutronMPService.this.onPowerStateChanged(true);
			} else if (action.equals("android.intent.action.ACTION_POWER_DISCONNECTED")) {
				NeutronMPService.this.onPowerStateChanged(false);
			}
		}
	}

	public static class TimerState {
		public int targetHours;
		public int targetMinutes;
		public int targetSeconds;
		public int totalHours;
		public int totalMinutes;
		public int totalSeconds;
		public int totalMillis;
		public long startTime;
		public long duration;
	}

	public enum NotificationState {
		NOTIFICATION__NONE,
		NOTIFICATION__IDLE,
		NOTIFICATION__ACTIVE;

		/**
		 * The array order matches the declaration order, so the index equals ordinal().
		 */
		public static NotificationState[] all() {
			return new NotificationState[]{NOTIFICATION__NONE, NOTIFICATION__IDLE, NOTIFICATION__ACTIVE};
		}

		NotificationState() {}
	}

	public class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message message) {
			NeutronMPService.accessHandleServiceMessage(NeutronMPService.this, message);
		}
	}

	/**
	 * The uris are collected once, when the queue is built. The iterator runs over that same list,
	 * so the list must not change while the queue is in use. Each processNext call imports one
	 * uri.
	 */
	public class UriQueue {
		public final ArrayList<Uri> uris = UriImporter.collect(NeutronMPService.this);
		public final Iterator<Uri> iterator = uris.iterator();

		// Imports the next queued uri, or drops the queue once all were handled
		public void processNext() {
			if (!iterator.hasNext()) {
				NeutronMPService.this.clearPlaylistCursor();
				return;
			}
			UriImporter.importUri(NeutronMPService.this, iterator.next());
		}
	}

	public static class TrackLabels {
		public String artist;
		public String album;
		public String title;
	}

	public class Token {}

	/**
	 * Stores one status snapshot from the player. artist, track and album must be non-null because
	 * their lengths are read. mStateFlags is stored before isPlaying() is checked, so
	 * mHasTrackInfo uses the new flags: it is false only when all three strings are empty and the
	 * new flags say not playing.
	 */
	public final void updateTrackInfo(int flags, long trackId, String artist, String albumArtist, String track,
			String album, long elapsed, long remaining, int sampleRate, int channelCount) {
		boolean flagsChanged = mStateFlags != flags;
		boolean trackChanged = mTrackId != trackId;
		// The previous total and elapsed times are saved before they are overwritten, because
		// onTrackChanged needs the figures of the track that just ended.
		long previousTotal = mCurTotalTime;
		long previousElapsed = mCurElapsedTime;
		mStateFlags = flags;
		mHasTrackInfo = !(artist.length() == 0 && track.length() == 0 && album.length() == 0 && !isPlaying());
		mTrackId = trackId;
		mCurArtist = artist;
		mCurTrack = track;
		mCurAlbum = album;
		// A null or empty album artist falls back to the track artist.
		if (albumArtist != null && albumArtist.length() != 0) {
			mCurAlbumArtist = albumArtist;
		} else {
			mCurAlbumArtist = mCurArtist;
		}
		// The total is derived rather than passed in. For example, 30000 elapsed plus 90000
		// remaining gives 120000.
		mCurTotalTime = elapsed + remaining;
		mCurElapsedTime = elapsed;
		mCurSampleRate = sampleRate;
		mCurChannelCount = channelCount;
		// mCurTime is reset only when the track id changes. Updates for the same track keep it.
		if (trackChanged) {
			mCurTime = 0;
		}
		updateMetadata();
		// When the app is visible the visible UI is refreshed. Otherwise only the notification is
		// refreshed, and only while playing.
		if (!isUiVisible()) {
			if (isPlaying()) {
				updateNotification(false);
			}
		} else {
			updateVisibleUi();
		}
		if (trackChanged || flagsChanged) {
			onTrackChanged(trackChanged, flagsChanged, previousElapsed, previousTotal);
		}
	}

	/**
	 * The registered flag is cleared even when no receiver exists. The reference is nulled after
	 * unregistering so a second call does not unregister again, which Android rejects with an
	 * exception.
	 */
	public final void unregisterPowerReceiver() {
		mPowerReceiverRegistered = false;
		PowerBroadcastHandler receiver = mPowerReceiver;
		if (receiver != null) {
			unregisterReceiver(receiver);
			mPowerReceiver = null;
		}
	}

	/**
	 * Styles are chained, each applied to the result of the previous one: full style, then large
	 * style when extended notifications exist, then media style on API 21 and later.
	 */
	public final Notification applyNotificationStyles(Notification notification) {
		Notification styled = NotificationFullStyle.apply(this, notification);
		if (NeutronMP.hasExtendedNotifications()) {
			styled = NotificationLargeStyle.apply(this, styled);
		}
		return NeutronMP.isApi21OrLater() ? NotificationMediaStyle.apply(this, styled) : styled;
	}

	public final void cancelNotifications() {
		NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
		if (notificationManager != null) {
			notificationManager.cancelAll();
		}
		stopForegroundState();
		clearWidgets();
	}

	/**
	 * Completion is judged on the previous track's figures. For example, 108000 elapsed of 120000
	 * is 0.9 and counts, while 100000 is about 0.83 and does not. Zero elapsed never counts.
	 * Exactly one of the media session (API 21 and later) or remote control (API 14 to 20) is
	 * updated.
	 */
	public final void onPlaybackFinished(boolean trackChanged, boolean flagsChanged, long elapsed, long total) {
		// A track counts as completed once at least 90% of it was played
		boolean completed = trackChanged && elapsed != 0L && (float) ((double) elapsed / (double) total) >= 0.9F;
		if (NeutronMP.isApi21OrLater()) {
			MediaSessionHandler sessionHandler = mMediaSessionHandler;
			if (sessionHandler != null) {
				sessionHandler.updateState(trackChanged, flagsChanged);
			}
		} else if (NeutronMP.isApi14OrLater()) {
			RemoteControlHandler remoteControlHandler = mRemoteControlHandler;
			if (remoteControlHandler != null) {
				remoteControlHandler.updatePlayback(trackChanged, flagsChanged);
			}
		}
		// Order of reporting: on a track change, completion is reported first and then the new
		// state. Without a track change, a playing state is reported as a state change and
		// anything else as a stop.
		PlaybackReports.Reporter reporter = mReporter;
		if (reporter != null) {
			if (trackChanged) {
				if (completed) {
					reporter.onTrackCompleted(this);
				}
				mReporter.onStateChanged(this, isPlaying());
			} else if (isPlaying()) {
				mReporter.onStateChanged(this, isPlaying());
			} else {
				mReporter.onStopped(this);
			}
		}
		// mFeatureFlags is cleared only after applyState has run, so applyState still sees the old
		// value.
		mPlaybackCapabilities.invalidate();
		applyState(trackChanged, flagsChanged);
		mFeatureFlags = null;
	}

	/**
	 * Runs recover at most once every 3000 ms. The timestamp is set before recover runs, so a call
	 * made from inside recover within that window is skipped.
	 */
	public final void recoverThrottled() {
		if (NeutronMP.getCurrentTimeMillis() - mLastRecoverTime >= 3000L) {
			mLastRecoverTime = NeutronMP.getCurrentTimeMillis();
			recover();
		}
	}

	/**
	 * Resources are released before stopSelf is called.
	 */
	public final void shutdownAndStop() {
		releaseResources();
		stopSelf();
	}

	/**
	 * Commands that may run now execute on the calling thread. The others are queued as message 2
	 * and run later on the service handler's thread.
	 */
	public void postCommand(final String command, final String argument) {
		if (canRunNow(command)) {
			runCommand(command, argument);
		} else {
			mServiceHandler.obtainMessage(2, new Runnable() {
				@Override
				public void run() {
					NeutronMPService.accessRunCommand(NeutronMPService.this, command, argument);
				}
			}).sendToTarget();
		}
	}

	public final void notifyStatusObserver(Object status, boolean flag) {
		StatusObserver observer = mStatusObserver;
		if (observer != null) {
			observer.update(status, flag);
		}
	}

	/**
	 * The handler is nulled after release, so repeated calls do nothing.
	 */
	public final void releaseUsbDeviceHandler() {
		UsbDeviceHandler handler = mUsbDeviceHandler;
		if (handler == null) {
			return;
		}
		handler.release(this);
		mUsbDeviceHandler = null;
	}

	public static MediaPlayer accessSetMediaPlayer(NeutronMPService service, MediaPlayer mediaPlayer) {
		service.mMediaPlayer = mediaPlayer;
		return mediaPlayer;
	}

	public static ComponentName accessGetMediaReceiverName(NeutronMPService service) {
		return service.mMediaReceiverName;
	}

	public static PlaybackCapabilities accessGetPlaybackCapabilities(NeutronMPService service) {
		return service.mPlaybackCapabilities;
	}

	public static void accessSendCommand(NeutronMPService service, int command) {
		service.sendCommand(command);
	}

	public static void accessStartPlayback(NeutronMPService service) {
		service.startPlayback();
	}

	public static void accessSendCommandWithArg(NeutronMPService service, int command, int arg) {
		service.sendCommandWithArg(command, arg);
	}

	public static void accessHandleMediaIntent(NeutronMPService service, Intent intent, String action, Bundle extras) {
		service.handleMediaIntent(intent, action, extras);
	}

	public static void accessToggleRepeat(NeutronMPService service) {
		service.toggleRepeat();
	}

	public static void accessToggleShuffle(NeutronMPService service) {
		service.toggleShuffle();
	}

	public static void accessUpdateLevel(NeutronMPService service, int value, int max) {
		service.updateLevel(value, max);
	}

	public static void accessSendLevelUpdate(NeutronMPService service, boolean first, boolean second) {
		service.sendLevelUpdate(first, second);
	}

	public static int accessGetLevel(NeutronMPService service) {
		return service.mLevel;
	}

	public static void accessSeekTo(NeutronMPService service, int position) {
		service.seekTo(position);
	}

	public static void accessSetShuffle(NeutronMPService service, boolean shuffle) {
		service.setShuffle(shuffle);
	}

	public static void accessApplyOption(NeutronMPService service, boolean value) {
		service.applyOption(value);
	}

	public static void accessReleaseUsbDeviceHandler(NeutronMPService service) {
		service.releaseUsbDeviceHandler();
	}

	public static void accessSetIdle(NeutronMPService service, boolean idle) {
		service.setIdle(idle);
	}

	public static void accessNotifyStatusObserver(NeutronMPService service, Object status, boolean flag) {
		service.notifyStatusObserver(status, flag);
	}

	public static boolean accessIsInitialized(NeutronMPService service) {
		return service.isInitialized();
	}

	public static boolean accessIsPlaybackActive(NeutronMPService service) {
		return service.isPlaybackActive();
	}

	public static int accessGetPosition(NeutronMPService service) {
		return service.getPosition();
	}

	public static void accessUpdatePlayingState(NeutronMPService service, boolean playing, int value) {
		service.updatePlayingState(playing, value);
	}

	public static void accessUpdateButtons(NeutronMPService service, boolean first, boolean second) {
		service.updateButtons(first, second);
	}

	public static void accessSaveState(NeutronMPService service) {
		service.saveState();
	}

	public static void accessStepForward(NeutronMPService service) {
		service.stepForward();
	}

	public static void accessRestoreState(NeutronMPService service) {
		service.restoreState();
	}

	public static void accessSendMessageCode(NeutronMPService service, int what) {
		service.sendMessageCode(what);
	}

	public static void accessRunCommand(NeutronMPService service, String command, String argument) {
		service.runCommand(command, argument);
	}

	public static void accessUpdateTrackInfo(NeutronMPService service, int flags, long trackId, String artist,
			String albumArtist, String track, String album, long elapsed, long remaining, int sampleRate,
			int channelCount) {
		service.updateTrackInfo(flags, trackId, artist, albumArtist, track, album, elapsed, remaining, sampleRate,
				channelCount);
	}

	public static void accessUpdatePosition(NeutronMPService service, long position, int time) {
		service.updatePosition(position, time);
	}

	public static void accessUpdateSession(NeutronMPService service) {
		service.updateSession();
	}

	public static void accessCoreAction(NeutronMPService service, int action, int type, int arg, long value) {
		service.coreAction(action, type, arg, value);
	}

	public static void accessHandleIntentCommand(NeutronMPService service, boolean first, boolean second,
			IntentCommand command) {
		service.handleIntentCommand(first, second, command);
	}

	public static int accessSetHeadsetConnectionState(NeutronMPService service, int state) {
		service.mHeadsetConnectionState = state;
		return state;
	}

	public static void accessOnFocusChange(NeutronMPService service, int focusChange) {
		service.onFocusChange(focusChange);
	}

	public static DetachHelper accessGetDetachHelper(NeutronMPService service) {
		return service.mDetachHelper;
	}

	public static void accessOnConnectionStateChanged(NeutronMPService service, int state) {
		service.onConnectionStateChanged(state);
	}

	public static void accessOnCallState(NeutronMPService service, int state) {
		service.onCallState(state);
	}

	public static void accessApplyVolume(NeutronMPService service, int volume) {
		service.applyVolume(volume);
	}

	public static void accessHandleServiceMessage(NeutronMPService service, Message message) {
		service.handleServiceMessage(message);
	}

	public static void accessOnMediaKey(NeutronMPService service, int key) {
		service.onMediaKey(key);
	}

	public static int accessGetUiFlags(NeutronMPService service) {
		return service.mUiFlags;
	}

	/**
	 * Keeps only the bits set in mask and returns the new flags.
	 */
	public static int accessMaskUiFlags(NeutronMPService service, int mask) {
		return service.mUiFlags = mask & service.mUiFlags;
	}

	/**
	 * Adds the given bits and returns the new flags.
	 */
	public static int accessAddUiFlags(NeutronMPService service, int flags) {
		return service.mUiFlags = flags | service.mUiFlags;
	}

	public static boolean accessIsUiSuspended(NeutronMPService service) {
		return service.isUiSuspended();
	}

	public static long accessGetUiFlagsTime(NeutronMPService service) {
		return service.mUiFlagsTime;
	}

	public static boolean accessIsUiVisible(NeutronMPService service) {
		return service.isUiVisible();
	}

	public static void accessOnHeadsetEvent(NeutronMPService service, int event) {
		service.onHeadsetEvent(event);
	}

	public static MediaPlayer accessGetMediaPlayer(NeutronMPService service) {
		return service.mMediaPlayer;
	}

	/**
	 * Each call queues its own message 47 after 1000 ms. Repeated calls are not merged.
	 */
	public final void scheduleRefresh() {
		mServiceHandler.sendEmptyMessageDelayed(47, 1000L);
	}

	public void onSettingsChanged(boolean changed) {
		reloadSettings();
	}

	public void requestSync() {
		sendMessageCode(38);
	}

	public void clearPlaylistCursor() {
		mPlaylistCursor = null;
	}

	public void postStatusText(String text) {
		mServiceHandler.obtainMessage(20, text).sendToTarget();
	}

	/**
	 * The result is handed to FileUtil on the handler thread, not the caller's thread.
	 */
	public void handleActivityResult(final int requestCode, final Intent data) {
		mServiceHandler.post(new Runnable() {
			@Override
			public void run() {
				FileUtil.getInstance().handleActivityResult(requestCode, data);
			}
		});
	}

	public final void clearConnectionStateHandler() {
		mConnectionStateHandler = null;
	}

	public PendingIntent createPendingIntent(String action) {
		return NeutronMP.getActionPendingIntent(getApplicationContext(), action);
	}

	/**
	 * Bit 8 of mUiFlags marks the UI as suspended.
	 */
	public final boolean isUiSuspended() {
		return (mUiFlags & 8) == 8;
	}

	public PendingIntent createPendingIntentWithCode(String action, int code) {
		return NeutronMP.getActionPendingIntentWithCode(getApplicationContext(), action, code);
	}

	public boolean isRestrictedMode() {
		return NeutronMP.isRestrictedMode();
	}

	/**
	 * Sends event 37 with the opposite of the current repeat state. mRepeatState itself is not
	 * changed here.
	 */
	public final void toggleRepeat() {
		sendEventWithParam(37, !mRepeatState ? 1 : 0);
	}

	/**
	 * mStatsSaver must be non-null here. Pending work means totals that are not negative, a state
	 * that is not stopped, and a timer with either a start time or a duration.
	 */
	public final boolean hasPendingWork() {
		if (!hasInvalidStats() && !isStopped()) {
			TimerState timerState = mStatsSaver;
			if (timerState.startTime != 0L || timerState.duration != 0L) {
				return true;
			}
		}
		return false;
	}

	public final void toggleShuffle() {
		setShuffle(!mShuffleState);
	}

	public boolean isSeekable() {
		return (mStateFlags & 4) == 4;
	}

	/**
	 * Any negative total marks the stats as invalid.
	 */
	public boolean hasInvalidStats() {
		TimerState timerState = mStatsSaver;
		return timerState.totalSeconds < 0 || timerState.totalMinutes < 0 || timerState.totalHours < 0;
	}

	public final void onEmptyHook() {}

	public final boolean isAppVisible() {
		return NeutronMP.isAppVisible(this);
	}

	public boolean hasMediaSession() {
		return mMediaSessionHandler != null;
	}

	public boolean isBuffering() {
		return (mStateFlags & 2) == 2;
	}

	public void sendEvent(int eventId) {
		sendEventWithParam(eventId, 0);
	}

	/**
	 * Scales the level to 0..10000. For example, 3 of 4 gives 7500. max must not be zero, and
	 * value times 10000 must fit in an int.
	 */
	public final void updateLevel(int value, int max) {
		mLevel = value * 10000 / max;
	}

	public void sendEventWithArg(int eventId, int delay) {
		sendEventWithTwoArgs(eventId, 0, delay);
	}

	/**
	 * Events posted this way use type 1 and no delay.
	 */
	public void sendEventWithParam(int eventId, int param) {
		postEventDelayed(eventId, param, 0L);
	}

	public final void showToast(String text) {
		NeutronMP.showToast(this, text);
	}

	public final boolean isPrimaryOptionSet() {
		return (mOptionFlags & 1) == 1;
	}

	public void sendEventWithTwoArgs(int eventId, int param, int delay) {
		postEventWithDelay(eventId, param, 0L, delay);
	}

	public void onPlayerStateChange(boolean isPlaying) {
		mPlaybackCapabilities.invalidate();
	}

	public final boolean isSecondaryOptionSet() {
		return (mOptionFlags & 2) == 2;
	}

	public void postEventDelayed(int eventId, int param, long value) {
		postDelayedEvent(eventId, 1, param, value);
	}

	public String getInstallSource() {
		if (NeutronMP.isStoreInstall(this)) {
			return "APP_STORE";
		}
		return "NONE";
	}

	public final boolean isIdle() {
		return !isBusy();
	}

	public void postEventWithDelay(int eventId, int param, long value, int delay) {
		postDelayedCommand(eventId, 1, param, value, delay);
	}

	/**
	 * first is ignored. The value passed is 2 when second is set and 0 otherwise.
	 */
	public final void sendLevelUpdate(boolean first, boolean second) {
		postEventDelayed(12, mLevel, (second ? 2 : 0) | 0);
	}

	public boolean isActiveOrKeepAlive() {
		return isPlaying() || mKeepAlive;
	}

	public void postDelayedEvent(int eventId, int type, int param, long value) {
		postDelayedCommand(eventId, type, param, value, 0);
	}

	/**
	 * Any failure of the lookup, not only a missing package, is reported as not installed.
	 */
	public final boolean isPackageInstalled(String packageName) {
		try {
			getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * All event helpers end here. The action is wrapped as message 12 and runs coreAction on the
	 * handler thread after delay milliseconds; the helpers above pass 0.
	 */
	public void postDelayedCommand(final int action, final int type, final int arg, final long value, int delay) {
		Handler handler = mServiceHandler;
		handler.sendMessageDelayed(handler.obtainMessage(12, new Runnable() {
			@Override
			public void run() {
				NeutronMPService.accessCoreAction(NeutronMPService.this, action, type, arg, value);
			}
		}), delay);
	}

	public final void syncWidgets() {
		PlaybackReports.WidgetSync.update(this, mPlaybackCapabilities.getState());
	}

	public int getShuffleIcon() {
		return mShuffleState ? com.ralbenex.rceval.R.drawable.button_ms_flat_shuffle
				: com.ralbenex.rceval.R.drawable.button_ms_flat_shuffle_off;
	}

	/**
	 * mStateFlags bits: 1 playing, 2 buffering, 4 seekable, 8 stopped.
	 */
	public boolean isPlaying() {
		return (mStateFlags & 1) == 1;
	}

	public void postSyncMessage() {
		mServiceHandler.sendEmptyMessage(21);
	}

	public final boolean isUiVisible() {
		return isAppVisible();
	}

	/**
	 * mVolumeMultiplier is fixed point with 1000000 meaning 1.0, so the default gives 1.0 and
	 * 500000 gives 0.5.
	 */
	public float getPlaybackRate() {
		return mVolumeMultiplier / 1E06F;
	}

	public final boolean isReadyToTerminate(int mode) {
		return NeutronMP.APPIsReadyToTerminate(getTimeoutForMode(mode, true));
	}

	public final void notifyAppState(boolean state) {
		NeutronMP.APPNotify(true, false, false, state, null, null, null, null);
	}

	public final void notifyAppStopped() {
		NeutronMP.APPNotify(false, true, false, false, null, null, null, null);
	}

	public final void requestStop() {
		mStopRequested = true;
	}

	public void disable() {
		setEnabledState(false);
	}

	public PlaybackHost getAudioProvider() {
		return null;
	}

	public boolean isStopped() {
		return (mStateFlags & 8) == 8;
	}

	public void enable() {
		setEnabledState(true);
	}

	public final void vibrateLegacy(Vibrator vibrator, int duration) {
		vibrator.vibrate(duration);
	}

	public final void requestRefresh() {
		refresh();
	}

	/**
	 * True only when the stopped and playing bits are both set.
	 */
	public boolean isStoppedAndActive() {
		return isStopped() && isPlaying();
	}

	/**
	 * An amplitude of -1 is VibrationEffect.DEFAULT_AMPLITUDE. This call needs API 26;
	 * vibrateLegacy serves older devices.
	 */
	@TargetApi(26)
	public final void vibrateOneShot(Vibrator vibrator, int duration) {
		vibrator.vibrate(VibrationEffect.createOneShot(duration, -1));
	}

	public MediaSessionHandler getMediaSessionHandler() {
		return mMediaSessionHandler;
	}

	/**
	 * The checks short-circuit in order, so hasRemoteVolume is called only when a session handler
	 * exists.
	 */
	public boolean isStreamerReady() {
		return NeutronMP.isApi21OrLater() && hasMediaSession() && mMediaSessionHandler.hasRemoteVolume();
	}

	public final void coreAction(int action, int type, int arg, long value) {
		NeutronMP.COREAction(action, type, arg, value);
	}

	@TargetApi(9)
	public int getNotificationIcon() {
		// The play icon is shown only when playing and not stopped.
		return isPlaying() && !isStopped() ? com.ralbenex.rceval.R.drawable.notification_play
				: com.ralbenex.rceval.R.drawable.notification_record;
	}

	public final void sendCommand(int command) {
		dispatchCommand(command, 0, 0L);
	}

	public boolean isBlueToothConnected() {
		return mBlueToothConnected;
	}

	public void postIntentAction(final String action) {
		mServiceHandler.post(new Runnable() {
			@Override
			public void run() {
				NeutronMPService.this.handleIntent(new Intent(action));
			}
		});
	}

	public final void sendCommandWithArg(int command, int arg) {
		dispatchCommand(command, arg, 0L);
	}

	public boolean isHeadPhonePlugged() {
		return mHeadPhonePlugged;
	}

	public final boolean isInitialized() {
		return mInitialized;
	}

	public final boolean isPlaybackActive() {
		return !mIdle && mPlaybackCapabilities.isPlaying();
	}

	public final PlaybackCapabilities getPlaybackCapabilities() {
		return mPlaybackCapabilities;
	}

	public boolean isReady() {
		return mReady;
	}

	public final boolean isInactive() {
		return isIdle();
	}

	public UriQueue getPlaylistCursor() {
		return mPlaylistCursor;
	}

	public final boolean isNotInitialized() {
		return !isInitialized();
	}

	/**
	 * Mode 1 gives 300000 whether busy or not. Modes 2 and 3 give 60000 when busy and 250
	 * otherwise. Every other mode gives 0.
	 */
	public final int getTimeoutForMode(int mode, boolean busy) {
		return mode != 1 ? mode != 2 && mode != 3 ? 0 : busy ? 60000 : 250 : 300000;
	}

	/**
	 * Settings.System.canWrite exists only from API 23.
	 */
	@TargetApi(23)
	public final boolean canWriteSettings() {
		return Settings.System.canWrite(this);
	}

	/**
	 * Returns 0 when the total is 0. For example, 30000 of 120000 at scale 100 gives 25.
	 */
	public int scaleProgress(float scale) {
		long total = mCurTotalTime;
		return (int) ((total != 0L ? (float) mCurElapsedTime / total : 0.0F) * scale);
	}

	public final void postObjectMessage(int what, Object obj) {
		sendObjectMessageDelayed(what, obj, 100);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		handleIntent(intent);
	}

	/**
	 * Returning 1 (START_STICKY) lets the system recreate the service after it is killed. It may
	 * then deliver a null intent, so handleIntent must accept null.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleIntent(intent);
		return 1;
	}

	/**
	 * The session update runs 100 ms later on the handler thread.
	 */
	public void postUpdateLater() {
		Handler handler = mServiceHandler;
		handler.sendMessageDelayed(handler.obtainMessage(32, new Runnable() {
			@Override
			public void run() {
				NeutronMPService.accessUpdateSession(NeutronMPService.this);
			}
		}), 100L);
	}

	public void postFlagMessage(boolean flag) {
		mServiceHandler.obtainMessage(10, flag ? 1 : 0, 0).sendToTarget();
	}

	public final void setPlayerText(String text) {
		mPlaybackCapabilities.setText(text);
	}

	public void postTextMessage(String text) {
		mServiceHandler.obtainMessage(26, text).sendToTarget();
	}

	public final boolean hasActionId(int id) {
		return mActionIds.contains(id);
	}

	public void setPausedDataSynced(boolean paused) {
		sendDelayedMessage(40, paused ? 1 : 0, 0, 100);
	}

	public void onEmptyCallback() {}

	public final void clearA2DPHandledHelper() {
		mA2DPHandledHelper = null;
	}

	public void clearTrackInfo() {
		mPendingCommand = null;
	}

	public void setMuteDataSynced(boolean muteState) {
		sendDelayedMessage(7, muteState ? 1 : 0, 0, 100);
	}

	public void resetPlayerCore() {
		mPlaybackCapabilities.invalidate();
	}

	public final Notification buildNotification(Notification notification) {
		return NotificationBuilder.build(this, notification);
	}

	public final void refreshUiFlags() {
		mUiFlags = computeUiFlags();
	}
}
