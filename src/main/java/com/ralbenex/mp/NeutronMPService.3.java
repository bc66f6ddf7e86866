package com.ralbenex.mp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import unnamed.ProximityListener;
import unnamed.StoragePaths;
import unnamed.UsbDeviceHandler;

public class NeutronMPService extends Service {
	
	public UsbDeviceHandler usbDeviceHandler;
	public ServiceStateStore stateStore;
	public ProximityListener proximityListener;
	public MediaPlayer mediaPlayer;
	public String serviceId;
	public ServiceIntentHandler intentHandler;
	public HandlerThread handlerThread;
	public ServiceHandler serviceHandler;
	
	public final Object lock = new Object();
	
	public boolean active = true;
	public boolean pausedByCall = false;
	public boolean holdFlag = false;
	
	public int volumeLevel = 0;
	public long lastTimeMs = 0L;
	public int idleCounter = 0;
	public boolean hasContent = false;
	public String album = null;
	public boolean busy = false;
	public boolean loopEnabled = false;
	public int loopMode = 0;
	public HeadsetBroadcastsHandler headsetReceiver = null;
	public A2DPHeadsetBroadcastsHandler a2dpReceiver = null;
	public Object audioDeviceCallback = null;
	public NeutronMPMediaButtonHandler mediaButtonHandler = null;
	public MediaSessionHandler eHandler = null;
	
	public ExternalPowerHandler ejectReceiver = null;
	public RebootShutdownBroadcastHandler rebootReceiver = null;
	public SettingsObserver settingsObserver = null;
	public PlayerHelper detachHelper = null;
	
	public int bufferSize = 1000000;
	public String placeholderText = new String("-");
	public TimerState pendingRequest = null;
	public long artworkTimestamp = 0L;
	public ArtworkData artwork2 = null;
	public long lastEventStamp = 0L;
	
	public int featureFlags = 0;
	public boolean autoResume = true;
	
	public int coreFlags = 0;
	public long lastStopTime = 0L;
	public boolean displayWidgetsActive = false;
	public boolean ctrlWidgetsActive = false;
	public long lastWidgetUpdateTime = 0L;
	public boolean powerConnected = false;
	public boolean forceNotification = false;
	
	public int pendingCommand = 0;
	
	public String brandName = new String(new int[]{85}, 0, 1) + new String(new int[]{73}, 0, 1)
			+ new String(new int[]{86}, 0, 1) + new String(new int[]{101}, 0, 1) + new String(new int[]{114}, 0, 1);
	public boolean coreAttached = false;
	
	public final Set<Integer> activeIds = new HashSet<>();
	public final PlaybackCapabilities capabilities = new PlaybackCapabilities();
	
	public int defaultColor = 2130706432;
	public int primaryColor = 1862270976;
	
	public int lastSession = 0;
	
	public final List<String> pendingPaths = new ArrayList<>();
	public int lastRemoteState = 0;
	
	public static class IntentRequest {
		public Intent intent;
		public String action;
		
		public IntentRequest(Intent intent, String action) {
			this.intent = intent;
			this.action = action;
		}
	}
	
	public class ConnectionStateHandler {
		
		public int lastConnectionState = -1;
		
		public ConnectionStateHandler(Context context) {
			// Forced on creation, so the current state is always reported once. States outside
			// 0..2 are recorded but not forwarded.
			this.applyState(context, true);
		}
		
		public void applyState(Context context, boolean force) {
			
			int state = NeutronMP.getConnectionState(context);
			
			if (!force && (state == lastConnectionState))
				return;
			
			lastConnectionState = state;
			
			switch (state) {
				
				case 0:
					onDeviceStateChanged(NeutronMPService.this, 0);
					break;
					
				case 1:
					onDeviceStateChanged(NeutronMPService.this, 1);
					break;
					
				case 2:
					onDeviceStateChanged(NeutronMPService.this, 2);
					break;
					
				default:
					break;
			}
		}
		
	}
	
	public class ExternalPowerHandler {
		 
		public boolean cachedFlag = false;
		
		public ExternalPowerHandler(Context context) {
			// Forced on creation, so setExternalPower always receives the initial value.
			this.updateState(context, true);
		}
		
		public void updateState(Context context, boolean force) {
			
			boolean flag = NeutronMP.isExternalPowerEnabled(context);
			
			if (!force && (flag == this.cachedFlag))
				return;
			
			this.cachedFlag = flag;
			setExternalPower(flag);
		}
		
	}
	
	public class SettingsObserver extends ContentObserver {
		public SettingsObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			if (NeutronMPService.isObserverSuppressed(NeutronMPService.this))
				return;
			// Debounce: a burst of setting changes collapses into a single message 46, sent 250 ms
			// after the last change.
			serviceHandler.removeMessages(46);
			serviceHandler.sendEmptyMessageDelayed(46, 250L);
		}
		
		@Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}
	}
	
	public static class TimerState {
		public int elapsedHours;
		public int elapsedMinutes;
		public int elapsedSeconds;
		public int totalHours;
		public int totalMinutes;
		public int totalSeconds;
		public int state;
		public long startTime;
		public long duration;
	}
	
	public static class ArtworkData {
		public String mimeType;
		public byte[] data;
	}
	
	public enum NotificationState {
		
		NOTIFICATION__NONE,
		
		NOTIFICATION__IDLE,
		
		NOTIFICATION__ACTIVE;
	}
	
	public class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			NeutronMPService.handleServiceMessage(NeutronMPService.this, msg);
		}	
	}
	
	public class UriProcessor {
		/**
		 * The Uri list is taken once, at construction. Uris added later are not seen by this
		 * iterator.
		 */
		public final ArrayList<Uri> uris = UriHelper.collectUris(NeutronMPService.this);
		public final Iterator<Uri> iterator = uris.iterator();
		
		// Handles one pending Uri per call; reports completion when none are left.
		public void processNext() {
			if (!iterator.hasNext()) {
				NeutronMPService.this.onUrisProcessed();
				return;
			}
			UriHelper.processUri(NeutronMPService.this, iterator.next());
		}
	}
	
	public class EmptyMarker {
		
	}
	
	@SuppressLint("InlinedApi")
	public void registerA2dpReceiver() {
		// API 23+ tracks Bluetooth sinks through AudioDeviceCallback. Older releases listen for
		// the three A2DP broadcast action names in use across platform versions, and register at
		// most one receiver.
		if (NeutronMP.isApi23OrLater()) {
			registerAudioDevices();
		}
		else if (a2dpReceiver == null) {
			IntentFilter filter = new IntentFilter("android.bluetooth.a2dp.action.SINK_STATE_CHANGED");
			filter.addAction("android.bluetooth.a2dp.intent.action.SINK_STATE_CHANGED");
			filter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
			a2dpReceiver = new A2DPHeadsetBroadcastsHandler();
			registerReceiver(a2dpReceiver, filter);
		}
	}
	
	public final void updateNotification() {
		boolean playing = isPlaying();
		// The notification stays active while playing, or when forceNotification is set and
		// lastRemoteState is 0. A paused player keeps an idle notification only while
		// lastRemoteState is non-zero.
		boolean showActive = playing || (forceNotification && lastRemoteState == 0);
		boolean showPaused = !showActive && lastRemoteState != 0 && isPaused();
		// With nothing to show, foreground is dropped only while active is set.
		if (!showActive && !showPaused && !holdFlag && !forceNotification) {
			if (active) {
				stopForegroundNotification();
			}
		}
		else {
			ensureForeground();
			showNotification(showActive ? NotificationState.NOTIFICATION__ACTIVE : NotificationState.NOTIFICATION__IDLE);
		}
	}
	
	// Call states: 0 = idle, 2 = off-hook; bit 8 of coreFlags marks an ongoing call.
	public final void onCallStateChanged(int state) {
		// Only 2 sets the call bit. Any other non-zero state, such as ringing, changes nothing.
		if (state != 0) {
			if (state == 2) {
				int flags = this.coreFlags;
				// The bit makes repeated off-hook reports a no-op, so playback is paused and the
				// event is sent only once per call.
				if ((flags & 8) != 0) {
					return;
				}
				this.coreFlags = flags | 8;
				// The last argument is 3 when fading is enabled and 1 otherwise. The call end
				// sends -1 for the same event.
				sendCoreEvent(20, 1, 8, isFadeEnabled() ? 3L : 1L);
				pausePlayback(true);
			}
		}
		else {
			int flags = this.coreFlags;
			if ((flags & 8) == 0) {
				return;
			}
			this.coreFlags = flags & ~8;
			lastStopTime = NeutronMP.currentTimeMs();
			sendCoreEvent(20, 1, 8, -1L);
			// After the call, playback resumes through message 41 unless the player is already
			// paused.
			if (!isPaused()) {
				postMessage(41);
			}
		}
	}
	
	@TargetApi(23)
	public class APIE_AudioDeviceCallback extends AudioDeviceCallback {
		
		@TargetApi(23)
		@Override
		public void onAudioDevicesAdded(AudioDeviceInfo[] deviceInfo) {
			for (AudioDeviceInfo device : deviceInfo) {
				if (device.isSink()) {
					int type = device.getType();
					if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP			||
						type == AudioDeviceInfo.TYPE_BLE_HEADSET			||
						type == AudioDeviceInfo.TYPE_BLE_SPEAKER) {
						// Reported once per matching sink, so a batch holding two such devices
						// gives two calls. 2 means connected and 0 means disconnected.
						onA2dpStateChanged(NeutronMPService.this, 2);
					}
				}
			}
		}
		
		@TargetApi(23)
		@Override
		public void onAudioDevicesRemoved(AudioDeviceInfo[] deviceInfo) {
			for (AudioDeviceInfo device : deviceInfo ) {
				if (device.isSink()) {
					int type = device.getType();
					if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP 	||
						type == AudioDeviceInfo.TYPE_BLE_HEADSET  		||
						type == AudioDeviceInfo.TYPE_BLE_SPEAKER  		) {
						onA2dpStateChanged(NeutronMPService.this, 0);
					}
				}
			}
		}
		
	}
	
	@TargetApi(23)
	public void registerAudioDevices() {
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (audio != null) {
			APIE_AudioDeviceCallback audioDeviceCallback;
			audioDeviceCallback = new APIE_AudioDeviceCallback();
			this.audioDeviceCallback = audioDeviceCallback;
			// Device callbacks arrive on the Player::Core thread, not the main thread.
			audio.registerAudioDeviceCallback(audioDeviceCallback, serviceHandler);
		}
	}
	
	public final void updateNotificationChannels() {
		if (hasIdleNotification()) {
			NotificationChannels.update(this, "com.ralbenex.rc.ntf_idle", busy);
		}
		if (hasActiveNotification()) {
			NotificationChannels.update(this, "com.ralbenex.rc.ntf_active", busy);
		}
	}
	
	public final void vibrate(int pattern) {
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			if (NeutronMP.isVibrationEffectSupported()) {
				vibrateEffect(vibrator, pattern);
			}
			else {
				vibrateLegacy(vibrator, pattern);
			}
		}
	}
	
	public void startPlayerHelper() {
		if (detachHelper != null) {
			return;
		}
		if (!capabilities.allowsPlayerHelper()) {
			return;
		}
		detachHelper = new PlayerHelper();
		// On failure the field is reset to null, so a later call can try again.
		if (!detachHelper.attach(this)) {
			detachHelper = null;
		}
	}
	
	// Simple checksum over the length and the first 64 bytes.
	public final int hashBytes(byte[] bytes) {
		// Example: {1, 2} gives 2 ^ (1 << 0) ^ (2 << 1) = 2 ^ 1 ^ 4 = 7. An empty array returns 0.
		int hash = bytes.length;
		int count = Math.min(bytes.length, 64);
		for (int i = 0; i < count; i++) {
			// Each byte is sign-extended before the shift, so a negative byte sets every higher
			// bit. The shift is taken modulo 32, so byte 32 lines up with byte 0 again.
			hash ^= bytes[i] << i % 32;
		}
		return hash;
	}
	
	public void adjustVolume(boolean up) {
		if (usesSessionVolume()) {
			eHandler.adjustVolume(up);
		}
		else {
			adjustStreamVolume(up);
		}
	}
	
	public final boolean startPlayback(boolean restored, boolean forcePlay, IntentRequest request) {
		new StringBuilder().append("SERVICE: - restored  = ").append(restored);
		new StringBuilder().append("SERVICE: - forcePlay = ").append(forcePlay);
		if (!busy && !preparePlayback(restored, forcePlay, request)) {
			return false;
		}
		resetIdleState();
		notifyClients(9);
		if (request != null) {
			handleAction(request.intent, request.action);
		}
		return true;
	}
	
	public final void updateIdleStop() {
		// The idle stop is scheduled only while active is set and playback is not paused by a
		// call.
		if (active && !pausedByCall) {
			scheduleIdleStop();
		}
		else {
			cancelIdleStop();
		}
	}
	
	public int getLoopModeIcon() {
		int icon;
		if (loopEnabled) {
			icon = com.ralbenex.rceval.R.drawable.button_ms_flat_loop;
			// Mode 0 and unknown modes keep the plain loop icon. When looping is off, the mode is
			// ignored.
			switch (loopMode) {
				case 1:
					icon = com.ralbenex.rceval.R.drawable.button_ms_flat_loop_single;
					break;
				case 2:
					icon = com.ralbenex.rceval.R.drawable.button_ms_flat_single;
					break;
				case 3:
					icon = com.ralbenex.rceval.R.drawable.button_ms_flat_loop_ab;
					break;
				case 4:
					icon = com.ralbenex.rceval.R.drawable.button_ms_flat_plist_once;
					break;
				case 5:
					icon = com.ralbenex.rceval.R.drawable.button_ms_flat_sequential;
					break;
				case 6:
					icon = com.ralbenex.rceval.R.drawable.button_ms_flat_single_next;
					break;
				default:
					break;
			}
		}
		else {
			icon = com.ralbenex.rceval.R.drawable.button_ms_flat_loop_off;
		}
		return icon;
	}
	
	public void adjustStreamVolume(boolean up) {
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (audio == null) {
			return;
		}
		int volumeMax = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC) + (up ? 1 : -1);
		// The target is cached before the stream is set, and lastTimeMs is stamped, so
		// syncStreamVolume ignores the resulting change for one second.
		volumeLevel = volume;
		lastTimeMs = NeutronMP.currentTimeMs();
		setVolumeDisplay(volumeLevel, volumeMax);
		// Flags are AudioManager bits: 8 is FLAG_REMOVE_SOUND_AND_VIBRATE, and 1 (FLAG_SHOW_UI) is
		// added only when showVolumeUi() allows it.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, (showVolumeUi() ? 1 : 0) | 8);
		// If the stream did not take the new value, it is set once more with flags 9, which always
		// shows the system volume UI.
		if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) != volume) {
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 9);
		}
		notifyVolumeChanged(true, true);
		// Drops any refresh (message 46) the settings observer has already queued.
		serviceHandler.removeMessages(46);
	}
	
	public final void startProximityListener() {
		if (!NeutronMP.isSensorHandlerSupported()) {
			return;
		}
		// Before API 23, the listener also needs the capability to allow a sensor handler.
		if (!NeutronMP.isApi23OrLater() && !capabilities.allowsSensorHandler()) {
			return;
		}
		if (proximityListener != null) {
			return;
		}
		proximityListener = new ProximityListener();
		// On failure the field is reset to null, so a later call can try again.
		if (!proximityListener.register(this)) {
			proximityListener = null;
		}
	}
	
	public final void openPurchasePage(int store) {
		if (store != 1 && store != 2) {
			if (isDirectPurchaseBuild()) {
				new EmptyMarker();
				throw null;
			}
			openUrl("http://shop.example/buy");
		}
		else if (isPackageInstalled("com.android.vending")) {
			openUrl("market://details?id=com.ralbenex.rc");
		}
		else if (isPackageInstalled("com.huawei.appmarket")) {
			openUrl("market://details?id=com.ralbenex.rc.huawei");
		}
		else if (isPackageInstalled("com.sec.android.app.samsungapps")) {
			openUrl("market://details?id=com.ralbenex.rc.samsung");
		}
		else {
			openUrl("http://shop.example/buy");
		}
	}
	
	public final void startForegroundCompat(Notification notification) {
		if (Build.VERSION.SDK_INT >= 29) {
			// The third argument, 2, is ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, which
			// API 29+ accepts. The notification id is always 1, so later calls replace the same
			// notification.
			startForeground(1, notification, 2);
		}
		else {
			startForeground(1, notification);
		}
	}
	
	public final void updateTimeText() {
		if (pendingRequest != null) {
			if (hasTrackTime()) {
				int mode = capabilities.getTimeDisplayMode();
				TimerState timer = pendingRequest;
				int hours = timer.elapsedHours;
				if (hours == 0 && timer.totalHours == 0) {
					if (mode == 1) {
						// Mode 1 puts total before elapsed. Mode 2 writes elapsed and then appends
						// getTotalTimeText(). Any other mode writes elapsed / total. The hour
						// fields are left out only when both elapsed and total hours are 0, so
						// 3:07 of 4:30 reads "03:07 / 04:30".
						placeholderText = String.format(Locale.US, "%02d:%02d / %02d:%02d", Integer.valueOf(timer.totalMinutes),
								Integer.valueOf(pendingRequest.totalSeconds), Integer.valueOf(pendingRequest.elapsedMinutes),
								Integer.valueOf(pendingRequest.elapsedSeconds));
					}
					else if (mode == 2) {
						placeholderText = String.format(Locale.US, "%02d:%02d / ", Integer.valueOf(timer.elapsedMinutes),
								Integer.valueOf(pendingRequest.elapsedSeconds));
						placeholderText = placeholderText + getTotalTimeText();
					}
					else {
						placeholderText = String.format(Locale.US, "%02d:%02d / %02d:%02d", Integer.valueOf(timer.elapsedMinutes),
								Integer.valueOf(pendingRequest.elapsedSeconds), Integer.valueOf(pendingRequest.totalMinutes),
								Integer.valueOf(pendingRequest.totalSeconds));
					}
				}
				else if (mode == 1) {
					placeholderText = String.format(Locale.US, "%02d:%02d:%02d / %02d:%02d:%02d", Integer.valueOf(timer.totalHours),
							Integer.valueOf(pendingRequest.totalMinutes), Integer.valueOf(pendingRequest.totalSeconds),
							Integer.valueOf(pendingRequest.elapsedHours), Integer.valueOf(pendingRequest.elapsedMinutes),
							Integer.valueOf(pendingRequest.elapsedSeconds));
				}
				else if (mode == 2) {
					placeholderText = String.format(Locale.US, "%02d:%02d:%02d / ", Integer.valueOf(hours),
							Integer.valueOf(pendingRequest.elapsedMinutes), Integer.valueOf(pendingRequest.elapsedSeconds));
					placeholderText = placeholderText + getTotalTimeText();
				}
				else {
					placeholderText = String.format(Locale.US, "%02d:%02d:%02d / %02d:%02d:%02d", Integer.valueOf(hours),
							Integer.valueOf(pendingRequest.elapsedMinutes), Integer.valueOf(pendingRequest.elapsedSeconds),
							Integer.valueOf(pendingRequest.totalHours), Integer.valueOf(pendingRequest.totalMinutes),
							Integer.valueOf(pendingRequest.totalSeconds));
				}
			}
			else {
				placeholderText = getIdleTimeText();
			}
		}
		else {
			placeholderText = getString(com.ralbenex.rceval.R.string.time_zero_pl);
		}
	}
	
	public final String getEncodedPath(Uri uri) {
		String path;
		if (NeutronMP.isApi21OrLater()) {
			// The document lookup runs first on API 21+. The storage-root lookup is the fallback.
			// Without a path, or with an invalid one, the method returns null; otherwise it
			// returns the Uri-encoded path.
			path = StoragePaths.getDocumentPath(this, uri);
		}
		else {
			path = null;
		}
		if (path == null) {
			path = StoragePaths.getPath(uri, getStorageRoot(), pendingPaths);
			if (path == null) {
				return null;
			}
		}
		if (!StoragePaths.isValidPath(path)) {
			return null;
		}
		return Uri.encode(path);
	}
	
	// Plugged values 1 and 2 are AC and USB power.
	public boolean isCharging(boolean cached) {
		if (cached) {
			return powerConnected;
		}
		// Registering a null receiver only returns the current sticky BATTERY_CHANGED intent and
		// registers nothing.
		int plugged = registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"))
				.getIntExtra("plugged", -1);
		return plugged == 1 || plugged == 2;
	}
	
	public final void exitProcess() {
		// The coreAttached guard makes repeated calls no-ops. Teardown runs before System.exit(0),
		// because nothing after the exit call runs.
		if (!coreAttached) {
			return;
		}
		NeutronMP.setInstance(null);
		coreAttached = false;
		unregisterReceivers();
		unregisterObservers();
		stopHelpers();
		setCore(null);
		stopForegroundNotification();
		releaseResources();
		System.exit(0);
	}
	
	public void sendCommand(int command) {
		// Commands 4 and 5 stop playback at once on the calling thread. Every other command is
		// queued as message 9, with the command in arg1.
		if (command != 5 && command != 4) {
			serviceHandler.obtainMessage(9, command, 0).sendToTarget();
			return;
		}
		stopPlayback();
	}
	
	public final void startHandlerThread() {
		// This must run before anything that posts to serviceHandler or registers the audio device
		// callback, since both use this looper.
		handlerThread = new HandlerThread("Player::Core", 0);
		handlerThread.start();
		serviceHandler = new ServiceHandler(handlerThread.getLooper());
	}
	
	public final void updateWakeLock() {
		// Because && binds tighter than ||, pausedByCall alone is enough to take the wake lock;
		// the other three conditions only matter when no call pause is in effect.
		if (isWakeLockEnabled() && isPlaying() && !active || pausedByCall) {
			acquireWakeLock();
		}
		else {
			releaseWakeLock();
		}
	}
	
	public float getVolume() {
		return usesSessionVolume() ? eHandler.getVolume() : getStreamVolumeLevel();
	}
	
	public final void saveExternalStoragePath() {
		String path = NeutronMP.normalizePath(NeutronMP.getStoragePath(this, getStorageRoot()));
		putSetting("ExtStorage", path == null ? "" : path, true);
	}
	
	public void setHelperValue(int value) {
		serviceHandler.obtainMessage(42, new Runnable() {
			@Override
			public void run() {
				// The helper is re-read on the handler thread, since it may be gone by the time
				// the message runs.
				if (NeutronMPService.getPlayerHelper(NeutronMPService.this) != null) {
					PlayerHelper.applyValue(NeutronMPService.getPlayerHelper(NeutronMPService.this), value);
				}
			}
		}).sendToTarget();
	}
	
	public final void registerHeadsetReceiver() {
		if (headsetReceiver != null) {
			return;
		}
		headsetReceiver = new HeadsetBroadcastsHandler();
		IntentFilter filter = new IntentFilter("android.media.AUDIO_BECOMING_NOISY");
		filter.addAction("android.intent.action.HEADSET_PLUG");
		filter.addAction("android.intent.action.BALANCE_OUT_PLUG");
		registerReceiver(headsetReceiver, filter);
	}
	
	public final void updateControlWidgets() {
		if (isWidgetUpdateSuspended()) {
			return;
		}
		if (!ctrlWidgetsActive) {
			return;
		}
		boolean hasMiniCtrl = hasWidgets(2);
		boolean hasMini = hasWidgets(3);
		boolean hasMaxi = hasWidgets(5);
		if (!hasMiniCtrl && !hasMini && !hasMaxi) {
			return;
		}
		NeutronMP.isPartialUpdateSupported();
		Context context = getApplicationContext();
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		if (manager != null) {
			// Control widgets are always rebuilt with the full mask 15.
			if (hasMiniCtrl) {
				updateWidget(manager, new ComponentName(context, NeutronMPWidgetMiniCtrl.class),
						NeutronMPWidgetMiniCtrl.buildViews(context, 15, !hasContent), 15);
			}
			if (hasMini) {
				updateWidget(manager, new ComponentName(context, NeutronMPWidgetMini.class),
						NeutronMPWidgetMini.buildViews(context, 15, !hasContent), 15);
			}
			if (hasMaxi) {
				updateWidget(manager, new ComponentName(context, NeutronMPWidgetMaxi.class),
						NeutronMPWidgetMaxi.buildViews(context, 15, !hasContent), 15);
			}
		}
	}
	
	public float getStreamVolumeLevel() {
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		float level = 0.0F;
		if (audio == null) {
			return 0.0F;
		}
		int volumeMax = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Gives a level from 0 to 1, for example 7 of 15 is about 0.467. A max of 0 yields 0.
		return volumeMax != 0 ? (float) volume / volumeMax : level;
	}
	
	// Picks up volume changes made outside the service, ignoring those within a second of our own.
	public final void syncStreamVolume() {
		if (usesSessionVolume()) {
			return;
		}
		if (NeutronMP.currentTimeMs() - lastTimeMs <= 1000L) {
			return;
		}
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (audio == null) {
			return;
		}
		int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		// The delta is taken before the cache is overwritten. Listeners are told only when the
		// level actually moved.
		int delta = volumeLevel - volume;
		volumeLevel = volume;
		if (delta != 0) {
			int volumeMax = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			setVolumeDisplay(volumeLevel, volumeMax);
			notifyVolumeChanged(true, true);
		}
	}
	
	public void setPlayingPositionMsec(int position) {
		serviceHandler.obtainMessage(29, new Runnable() {
			@Override
			public void run() {
				NeutronMPService.applyPlayingPosition(NeutronMPService.this, position);
			}
		}).sendToTarget();
	}
	
	public final void startExternalPowerHandler() {
		if (ejectReceiver != null) {
			return;
		}
		ejectReceiver = new ExternalPowerHandler(this);
	}
	
	public final void updateDisplayWidgets(int flags) {
		if (isWidgetUpdateSuspended()) {
			return;
		}
		if (!displayWidgetsActive) {
			return;
		}
		boolean hasMiniDisplay = hasWidgets(1);
		boolean hasMaxiDisplay = hasWidgets(4);
		boolean hasMini = hasWidgets(3);
		boolean hasMaxi = hasWidgets(5);
		if (!hasMiniDisplay && !hasMaxiDisplay && !hasMini && !hasMaxi) {
			return;
		}
		// Without partial update support, every widget gets a full rebuild (all four bits, 15).
		// The time text is refreshed first, because the views are built from it.
		if (!NeutronMP.isPartialUpdateSupported()) {
			flags = 15;
		}
		updateTimeText();
		Context context = getApplicationContext();
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		if (manager != null) {
			if (hasMiniDisplay) {
				updateWidget(manager, new ComponentName(context, NeutronMPWidgetMiniDisplay.class),
						NeutronMPWidgetMiniDisplay.buildViews(context, flags), flags);
			}
			if (hasMaxiDisplay) {
				updateWidget(manager, new ComponentName(context, NeutronMPWidgetMaxiDisplay.class),
						NeutronMPWidgetMaxiDisplay.buildViews(context, flags), flags);
			}
			if (hasMini) {
				updateWidget(manager, new ComponentName(context, NeutronMPWidgetMini.class),
						NeutronMPWidgetMini.buildViews(context, flags, !hasContent), flags);
			}
			if (hasMaxi) {
				updateWidget(manager, new ComponentName(context, NeutronMPWidgetMaxi.class),
						NeutronMPWidgetMaxi.buildViews(context, flags, !hasContent), flags);
			}
		}
		lastWidgetUpdateTime = NeutronMP.currentTimeMs();
	}
	
	public String getServiceId() {
		// Computed on first use from the application context, then cached.
		if (serviceId == null) {
			serviceId = computeServiceId(getApplicationContext());
		}
		return serviceId;
	}
	
	public final boolean canStopService() {
		boolean api21 = NeutronMP.isApi21OrLater();
		boolean result = false;
		if (api21 && NeutronMPMediaBrowserService.getInstance() != null) {
			return false;
		}
		if (isBoundToClient()) {
			return false;
		}
		// The service may stop only when, on API 21+, no media browser instance exists, no client
		// is bound, widget updates are not suspended, and active is set.
		return !isWidgetUpdateSuspended() && active ? true : result;
	}
	
	public void requestStateUpdate() {
		serviceHandler.obtainMessage(57, new Runnable() {
			@Override
			public void run() {
				if (!NeutronMPService.isStateLocked(NeutronMPService.this)) {
					NeutronMPService service = NeutronMPService.this;
					NeutronMPService.applyState(service, false, NeutronMPService.getCurrentState(service));
				}
			}
		}).sendToTarget();
	}
	
	public final void postAdjustVolume(boolean up) {
		serviceHandler.obtainMessage(18, new Runnable() {
			@Override
			public void run() {
				NeutronMPService.this.adjustVolume(up);
			}
		}).sendToTarget();
	}
}
