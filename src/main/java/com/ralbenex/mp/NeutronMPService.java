package com.ralbenex.mp;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.RemoteViews;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import support.DeviceIdStore;
import support.RandomSource;
import support.ServiceListener;
import unnamed.ProximityListener;
import unnamed.UsbDeviceHandler;

public class NeutronMPService extends Service{

	public class ServiceBinder extends Binder {
		public NeutronMPService getService(){
			return NeutronMPService.this;
		}
	}

	public class ExternalStorageBroadcastHandler extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			NeutronMPService.this.onExternalStorageChanged();
		}
	}

	public class ConnectionStateHandler {
		public int lastState = -1;

		public ConnectionStateHandler(Context context) {
			update(context, true);
		}

		public void update(Context context, boolean force) {
			int state = NeutronMP.getAudioMode(context);
			// Only a change is forwarded, unless forced as in the constructor. States other than 0
			// to 2 are recorded but never forwarded.
			if(!force && state == lastState) return;
			lastState = state;
			if(state == 0) {
				setMediaStateStatic(NeutronMPService.this, 0);
			} else if(state == 1) {
				setMediaStateStatic(NeutronMPService.this, 1);
			} else if(state == 2) {
				setMediaStateStatic(NeutronMPService.this, 2);
			}
		}
	}

	public class ExternalPowerHandler {
		public boolean lastValue = false;

		public ExternalPowerHandler(Context context){
			update(context, true);
		}

		public void update(Context context, boolean force){
			// Forwards the screen-on state, not the power source. Repeats of the same value are
			// dropped unless forced.
			boolean value = NeutronMP.isScreenOnCompat(context);
			if(!force && value == lastValue) return;
			lastValue = value;
			if(value){
				NeutronMPService.this.postPlaybackFlag(true);
			}else{
				NeutronMPService.this.postPlaybackFlag(false);
			}
		}
	}

	public class PowerBroadcastHandler extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent){
			if(intent == null) return;
			String action = intent.getAction();
			if(action == null) return;
			if(action.equals("android.intent.action.ACTION_POWER_CONNECTED")){
				NeutronMPService.this.onPowerConnected(true);
			}else if(action.equals("android.intent.action.ACTION_POWER_DISCONNECTED")){
				NeutronMPService.this.onPowerConnected(false);
			}
		}
	}

	public class RebootShutdownBroadcastHandler extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent){
			new StringBuilder().append("detected: ").append(intent.getAction()).append(", stopping self...");
			NeutronMPCore core = NeutronMPService.this.getCore();
			if(core != null){
				// Prefers the core's exit path. Without a core the service schedules stop type 4
				// itself.
				core.scheduleExit(true);
			}else{
				NeutronMPService.this.scheduleStop(4);
			}
		}
	}

	public class SettingsObserver extends ContentObserver {
		public SettingsObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Changes are ignored while the service runs. Otherwise bursts are collapsed into one
			// message 46, sent 250 ms after the last change.
			if(NeutronMPService.isRunningStatic(NeutronMPService.this)) return;
			NeutronMPService.this.serviceHandler.removeMessages(46);
			NeutronMPService.this.serviceHandler.sendEmptyMessageDelayed(46, 250L);
		}

		@Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}
	}

	public static class TimerState {
		public int hours;
		public int minutes;
		public int seconds;
		public int totalHours;
		public int totalMinutes;
		public int totalSeconds;
		public int bufferSize;
		public long position;
		public long duration;
	}

	public static class ArtworkData {
		public String mimeType;
		public byte[] data;
	}

	public enum NotificationState
	{
		NOTIFICATION__NONE, NOTIFICATION__IDLE, NOTIFICATION__ACTIVE;

		public static NotificationState[] allStates(){
			// Returns a new array on each call.
			return(new NotificationState[]{ NOTIFICATION__NONE, NOTIFICATION__IDLE, NOTIFICATION__ACTIVE});
		}

		NotificationState(){}
	}

	public class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper){
			super(looper);
		}

		@Override
		public void handleMessage(Message message) {
			// All messages are handled on this handler's looper thread.
			NeutronMPService.dispatchMessage(NeutronMPService.this, message);
		}
	}

	public static class TrackState {
		public boolean isPlaying;
		public boolean isDefault;
		public long origin;
		public long timestamp;
	}

	public class UriQueue {
		public final ArrayList<Uri> uris = StorageUris.getMusicTreeUris(NeutronMPService.this);
		/**
		 * Created once, so each playNext adds the next uri. Changing uris afterwards makes next()
		 * throw ConcurrentModificationException.
		 */
		public final Iterator<Uri> uriIterator = uris.iterator();

		public void playNext() {
			if(!uriIterator.hasNext()) {
				// Once the list is exhausted, the cursor is cleared instead of adding a file.
				NeutronMPService.this.clearPlaylistCursor();
				return;
			}
			StorageUris.addFileIfMissing(NeutronMPService.this, uriIterator.next());
		}
	}

	public static class TrackInfo {
		public String title;
		public String artist;
		public String album;
	}

	public class EmptyMarker {}

	public static Method foregroundMethod;
	public ProximityListener audioEffect;
	public TrackState featureFlags;
	public UsbDeviceHandler audioGate;
	public MediaPlayer mediaPlayer;
	public String currentPath;
	public TrackInfo trackInfo;
	public UriQueue playlistCursor;
	public HandlerThread handlerThread;
	public ServiceHandler serviceHandler;
	public WeakReference<NeutronMPCore> coreRef = null;
	public final Object lock = new Object();
	public final IBinder binder = new ServiceBinder();
	public boolean playing = false;
	public boolean active = true;
	public boolean pausedByCall = false;
	public boolean holdFlag = false;
	public int repeatMode = 0;
	public int repeatCount = 0;
	public int coreState = 0;
	public long lastTimeMs = 0L;
	public int progressPermille = 0;
	public int idleCounter = 0;
	public boolean hasContent = false;
	public long lastCallTime = 0L;
	public String currentTitle = null;
	public String albumArtist = null;
	public String album = null;
	public String album2 = null;
	public int elapsedMs = 0;
	public long duration = 0L;
	public long position = 0L;
	public int sampleRate = 0;
	public int channelCount = 0;
	public boolean busy = false;
	public boolean destroyed = false;
	//delay of the currently scheduled stop, -1 when none is scheduled
	public int scheduledStopDelay = -1;
	public long lastChangeTime = 0L;
	public boolean headsetPlugged = false;
	public boolean bluetoothConnected = false;
	public boolean shuffleEnabled = false;
	public boolean loopEnabled = false;
	public int errorCount = 0;
	public boolean buffering = false;
	public String artPath = null;
	public String lastDirPath = null;
	public boolean hasFocus = false;
	public long focusLostMs = 0L;
	public long focusGainedMs = 0L;
	public DetachBroadcastHandler detachReceiver = null;
	public ExternalStorageBroadcastHandler storageReceiver = null;
	public ConnectionStateHandler connectionStateHandler = null;
	public HeadsetBroadcastsHandler headsetReceiver = null;
	public A2DPHeadsetBroadcastsHandler a2dpReceiver = null;
	public Object audioDeviceCallback = null;
	public NeutronMPMediaButtonHandler mediaButtonHandler = null;
	public MediaServiceBroadcastHandler mediaServiceReceiver = null;
	public ComponentName componentName = null;
	public RemoteControlHandler remoteControlHandler = null;
	public MediaSessionHandler mediaSessionHandler = null;
	public ExternalPowerHandler externalPowerHandler = null;
	public PowerBroadcastHandler powerReceiver = null;
	public RebootShutdownBroadcastHandler rebootReceiver = null;
	public SettingsObserver settingsObserver = null;
	public SessionTracker sessionTracker = null;
	public int logoSize = 1000000;
	public String placeholderText = new String("-");
	public TimerState pendingRequest = null;
	public String artworkKey = null;
	public long artworkTimestamp = 0L;
	public int artworkHash = 0;
	public Bitmap artwork = null;
	public ArtworkData artworkData = null;
	//time of the last headset button press
	public long lastEventStamp = 0L;
	public int lastKeyAction = 0;
	public boolean headsetKeyReleased = true;
	public int lastKeyCode = 0;
	public int repeatKeyCode = 0;
	public int coreFlags = 0;
	public long lastStopTime = 0L;
	public boolean displayWidgetsActive = false;
	public boolean doublePressed = false;
	public long lastNotifyTime = 0L;
	public boolean notificationShown = false;
	public int notificationId = 3486;
	public ServiceListener listener = null;
	public boolean finishing = false;
	public NotificationState notificationState = NotificationState.NOTIFICATION__NONE;
	public int notificationFlags = 0;
	public WifiManager.WifiLock wifiLock = null;
	public PowerManager.WakeLock wakeLock = null;
	public int timeoutValue = 300;
	public int firstRandom = 0;
	public int secondRandom = 0;
	public Vector<Integer> pendingIds = null;
	public String tagText = new String(new int[]{85}, 0, 1) + new String(new int[]{73}, 0, 1)
			+ new String(new int[]{86}, 0, 1) + new String(new int[]{101}, 0, 1) + new String(new int[]{114}, 0, 1);
	public long startClock = NeutronMP.getCurrentTimeMillis();
	public RandomSource randomSource = new RandomSource(startClock);
	public boolean coreAttached = false;
	public final Set<Integer> activeIds = new HashSet<>();
	public final PlaybackCapabilities capabilities = new PlaybackCapabilities();
	public int defaultColor = 2130706432;
	public int defaultId = -1;
	public int accentColor = -2433293;
	public int primaryColor = 1862270976;
	public int accentColor2 = -16777216;
	public int currentSession = 0;
	public int lastSession = 0;
	public final List<String> pendingPaths = new ArrayList<>();
	public int lastRemoteState = 0;
	public int orientation = 0;

	public static void updateWidget(AppWidgetManager appWidgetManager, ComponentName componentName, RemoteViews rv,
									int widgetId) {
		if(appWidgetManager != null && rv != null) {
			// Id 15 replaces the whole widget. Other ids use a partial update, which exists only
			// from API 11. Below 11 they are not sent at all.
			if(widgetId == 15)
				appWidgetManager.updateAppWidget(componentName, rv);
			else if(NeutronMP.isApi11OrLater())
				partiallyUpdateWidget(appWidgetManager, componentName, rv, widgetId);
		}
	}

	@TargetApi(11)
	public static void partiallyUpdateWidget(AppWidgetManager appWidgetManager, ComponentName componentName,
											 RemoteViews rv, int widgetId) {
		// Applies rv to every widget of this provider. A partial update merges into the current
		// views instead of replacing them.
		int[] widgetIds = appWidgetManager.getAppWidgetIds(componentName);
		if(widgetIds != null) {
			appWidgetManager.partiallyUpdateAppWidget(widgetIds, rv);
		}
	}

	//hex string of the hashed device identity
	public static String getDeviceId(Context context) {
		// An empty config value falls back to the device name plus CPU ABI. Any failure while
		// reading the secure id is swallowed, and the id is then used without that suffix.
		String id = NeutronMP.getConfigValue("DeviceId");
		if(id.length() == 0) {
			id = Build.DEVICE + Build.CPU_ABI;
		}
		try {
			String secureId = DeviceIdStore.load(context);
			if(secureId == null) {
				secureId = Settings.Secure.getString(context.getContentResolver(), unnamed.StringTable.settingKey());
				if(secureId != null) {
					secureId = secureId.toUpperCase(Locale.US);
					// Stores the upper-cased value so that later calls read the same string from
					// DeviceIdStore.
					DeviceIdStore.save(context, secureId);
				}
			}
			if(secureId != null) {
				id = id + secureId;
			}
		} catch(Throwable e) {}
		int index;
		byte[] digest;
		try {
			MessageDigest md = MessageDigest.getInstance(unnamed.StringTable.digestAlgorithm());
			byte[] bytes = id.getBytes();
			int length = id.length();
			index = 0;
			md.update(bytes, 0, length);
			digest = md.digest();
		} catch(Throwable e) {
			// If hashing fails, the raw, unhashed id is returned instead of hex.
			return id;
		}
		StringBuilder builder = new StringBuilder();
		int length = digest.length;
		// Each byte becomes two upper-case hex digits, so the result is twice the digest length.
		// For example, byte -1 masks to 255 and gives "FF", and 10 is padded to "0A".
		for(; index < length; index++) {
			int value = digest[index] & 0xff;
			if(value <= 15) {
				builder.append('0');
			}
			builder.append(Integer.toHexString(value));
		}
		return builder.toString().toUpperCase(Locale.US);
	}

	public static void scheduleIdleAlarm(Context context, boolean play) {
		// Acts only when no service instance exists.
		if(NeutronMP.getService() == null){
			int sdk = Build.VERSION.SDK_INT;
			String action = "com.ralbenex.mp.ACTION_IDLE";
			// From API 31 the start goes through an RTC_WAKEUP alarm one second ahead instead of a
			// direct start. On that path the play flag is ignored and the idle action is always
			// sent.
			if(sdk >= 31) {
				AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
				if(alarmManager != null) {
					PendingIntent pi = NeutronMP.getServicePendingIntentCompat(context,
							new Intent(context, NeutronMPService.class).setAction("com.ralbenex.mp.ACTION_IDLE"), 0);
					if(pi != null) {
						Calendar time = Calendar.getInstance();
						time.setTimeInMillis(System.currentTimeMillis());
						time.add(Calendar.SECOND, 1);
						alarmManager.set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pi);
					}
				}
			} else {
				NeutronMP.startServiceCompat(context, play ? "com.ralbenex.mp.ACTION_PLAYER_PLAY" : action, true);
			}
		}
	}

	public static void sendStopAction(Context ctx){
		NeutronMP.startServiceCompat(ctx, "com.ralbenex.mp.ACTION_PLAYER_STOP", true);
	}

	public final void postIdleNotification(){
		if(isIdleNotificationPosted()) return;
		NotificationHelper.ensureChannel(this, "com.ralbenex.rc.ntf_idle", busy);
		// Bit 1 marks the idle notification and bit 2 the active one.
		notificationFlags |= 1;
	}

	public final void seedRandom(){
		firstRandom = randomSource.nextInt();
		// Makes up to 1025 draws so that secondRandom differs from firstRandom.
		for(int attempts = 0; attempts <= 1024; attempts++){
			secondRandom = randomSource.nextInt();
			if(secondRandom != firstRandom) return;
		}
		// Used only when every draw matched. It is derived from the first value, for example 5
		// gives 11.
		secondRandom = firstRandom * 2 + 1;
	}

	public final void postIntCommand(int value) {
		serviceHandler.obtainMessage(8, new Runnable() {
			@Override
			public void run() {
				NeutronMPService.runIntCommand(NeutronMPService.this, value);
			}
		}).sendToTarget();
	}

	public void setPlaybackState(boolean hold, int repeatMode, int repeatCount){
		this.holdFlag = hold;
		this.repeatMode = repeatMode;
		this.repeatCount = repeatCount;
		stopPlayback();
		scheduleStopCheck();
	}

	public final void unregisterRebootReceiver() {
		RebootShutdownBroadcastHandler receiver = rebootReceiver;
		if(receiver != null) {
			// Cleared after unregistering, so a second call does nothing instead of throwing
			// IllegalArgumentException.
			unregisterReceiver(receiver);
			rebootReceiver = null;
		}
	}

	public final void postActiveNotification(){
		if(isActiveNotificationPosted()) return;
		NotificationHelper.ensureChannel(this, "com.ralbenex.rc.ntf_active", busy);
		notificationFlags |= 2;
	}

	public final boolean tryStopCore(){
		if(getCore() == null) return false;
		try{
			NeutronMP.getPlatformBridge();
			return false;
		} catch(Throwable e) {
			e.printStackTrace();
			return false;
		}
	}

	public void postIntent(Intent intent){
		Handler handler = this.serviceHandler;
		// Without a handler the intent is dropped.
		if(handler == null) return;
		Message msg = handler.obtainMessage(13);
		if(msg != null){
			msg.obj = intent;
			msg.sendToTarget();
		}
	}

	/**
	 * Keeps only the earliest pending stop. A new request is dropped only when a stop is already
	 * queued and its own delay is longer. For example, with 2000 pending, a request for 5000 is
	 * ignored and one for 1000 replaces it. The stored delay is the requested delay, not the time
	 * still left.
	 */
	public void scheduleStop(int stopType) {
		int delay = getStopDelay(stopType, false);
		if(this.serviceHandler.hasMessages(1)) {
			int current = scheduledStopDelay;
			//an earlier stop is already pending
			if(current >= 0 && delay > current) return;
		}
		new StringBuilder().append("SERVICE: schedule stop type[").append(stopType).append("]");
		scheduledStopDelay = delay;
		this.serviceHandler.removeMessages(1);
		Handler handler = this.serviceHandler;
		handler.sendMessageDelayed(handler.obtainMessage(1, new Runnable() {
			@Override
			public void run() {
				// Clears the recorded delay before stopping, so a later scheduleStop does not
				// compare against a stop that has already fired.
				NeutronMPService.setPendingStopDelay(NeutronMPService.this, -1);
				NeutronMPService.stopWithType(NeutronMPService.this, stopType);
			}
		}), delay);
	}

	public void clearListener() {
		ServiceListener current = this.listener;
		if(current != null) current.onServiceDestroyed(this);
		this.listener = null;
	}

	public final Notification buildIdleNotification() {
		if(NeutronMP.isApi16OrLater())
			return BigTextNotification.buildNotification(this);
		if(NeutronMP.isApi11OrLater())
			return NotificationFactory.buildNotification(this);
		return LegacyNotification.buildNotification(this);
	}

	public final void resetState(){
		logoSize = 1000000;
		placeholderText = getString(com.ralbenex.rceval.R.string.time_zero_pl);
		pendingRequest = null;
		lastCallTime = 0L;
		currentTitle = getString(com.ralbenex.rceval.R.string.none);
		albumArtist = getString(com.ralbenex.rceval.R.string.none);
		album = getString(com.ralbenex.rceval.R.string.none);
		album2 = getString(com.ralbenex.rceval.R.string.none);
		elapsedMs = 0;
		featureFlags = null;
		clearTrackInfo();
		// The deferred update is skipped when no handler exists yet.
		if(serviceHandler != null) sendDeferredUpdates(true, true);
	}

	public void postCommand(Intent intent){
		Handler handler = this.serviceHandler;
		if(handler == null) return;
		// Without a handler the intent is dropped.
		Message msg = handler.obtainMessage(50);
		if(msg != null){
			msg.obj = intent;
			msg.sendToTarget();
		}
	}

	public void updateTrackDisplay(boolean withArtwork) {
		refreshDisplayWidgets();
		if(withArtwork) {
			setArtworkInfo(artworkData);
		}
	}

	public void postRefreshState() {
		serviceHandler.obtainMessage(56, new Runnable() {
			@Override
			public void run() {
				NeutronMPService.this.refreshSessionState(false);
			}
		}).sendToTarget();
	}

	public final void unregisterSettingsObserver() {
		if(settingsObserver == null) return;
		// Cleared after unregistering, so a second call does nothing.
		getApplicationContext().getContentResolver().unregisterContentObserver(settingsObserver);
		settingsObserver = null;
	}

	public final NotificationState refreshActiveNotification() {
		if(!canShowNotification()) {
			return NotificationState.NOTIFICATION__NONE;
		}
		// Leaves the idle foreground state before switching. The idle notification is cancelled
		// before the active one is posted, so only one is shown.
		if(notificationState == NotificationState.NOTIFICATION__IDLE) stopForegroundNotification();
		cancelIdleNotification();
		postActiveNotification();
		startForegroundCompat(buildActiveNotification());
		return NotificationState.NOTIFICATION__ACTIVE;
	}

	public final boolean hasPermission() {
		// 0 is PackageManager.PERMISSION_GRANTED.
		return checkPermission(unnamed.StringTable.permissionName()) == 0;
	}

	public void onPowerConnected(boolean connected) {
		serviceHandler.obtainMessage(30, new Runnable() {
			@Override
			public void run() {
				NeutronMPService.this.applyPowerState(connected);
			}
		}).sendToTarget();
	}

	public final void handleMediaKey(int mode, boolean flag) {
		// Metadata is always updated first. Modes 1 and 4 refresh the display, 2 only the config,
		// and 3 and 5 both. Other modes stop after the metadata.
		onMetadataChanged(mode, flag);
		if(mode == 1) {
			updateTrackDisplay(flag);
		} else if(mode == 2) {
			onConfigChanged(flag);
		} else if(mode == 3) {
			updateTrackDisplay(flag);
			onConfigChanged(flag);
		} else if(mode == 4) {
			updateTrackDisplay(flag);
		} else if(mode == 5) {
			updateTrackDisplay(flag);
			onConfigChanged(flag);
		}
	}

	public final NotificationState refreshIdleNotification() {
		// Without busy set, it proceeds even when canShowNotification is false.
		if(busy && !canShowNotification()) {
			return NotificationState.NOTIFICATION__NONE;
		}
		// Also drops foreground when the idle channel check fails, before the notification is
		// posted again.
		if(!checkNotificationChannel("com.ralbenex.rc.ntf_idle")
			|| notificationState == NotificationState.NOTIFICATION__ACTIVE)
			stopForegroundNotification();
		cancelActiveNotification();
		postIdleNotification();
		startForegroundCompat(buildIdleNotification());
		return NotificationState.NOTIFICATION__IDLE;
	}

	public boolean isBluetoothA2dpConnected() {
		AudioManager audM = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if(audM == null) return false;
		if(NeutronMP.isApi23OrLater()) {
			// From API 23 bit 8 of the device flags is used. Older levels use isBluetoothA2dpOn.
			return (getAudioDeviceFlags(audM) & 8) != 0;
		}
		return audM.isBluetoothA2dpOn();
	}

	public final void applyState(boolean flag3, boolean flag4) {
		// Does nothing without targets. A stop check is scheduled only when one of the flags is
		// set.
		if(!hasUpdateTargets()) return;
		sendDeferredUpdates(flag3, flag4);
		if(flag3 || flag4) {scheduleStopCheck();}
	}

	public void sendArtwork(String mimeType, byte[] data) {
		ArtworkData art = new ArtworkData();
		art.mimeType = mimeType;
		art.data = data;
		// Delivered as message 5 after 100 ms.
		postObjectMessageDelayed(5, art, 100);
	}

	public boolean handleKeyEvent(int action, int keyCode, boolean isRepeat){
		if(!hasActiveSession()){
			return false;
		}
		// Repeats are swallowed when the capability is off, so held keys do nothing.
		if(isRepeat && !getPlaybackCapabilities().isEnabled()){
			return true;
		}
		// 79 is the headset hook key
		if(keyCode == 79 && keyCode != lastKeyCode && NeutronMP.isInCall(this)){
			return false;
		}

		// Action 0 is KeyEvent.ACTION_DOWN. Anything else is handled as key up.
		if(action == 0){
			// key down
			if(isRepeat){
				// A repeat of the key already being repeated is consumed without acting again.
				if(lastKeyCode == repeatKeyCode){
					return true;
				}
				repeatKeyCode = keyCode;
			}else{
				repeatKeyCode = 0;
			}
			switch(keyCode){
				case 79:
				case 85:
					// headsetKeyReleased separates a new press from the auto-repeat of a held key.
					// A held key goes to the branch below and starts message 18.
					if(headsetKeyReleased){
						long millis = NeutronMP.getCurrentTimeMillis();
						long offset = millis - lastEventStamp;
						// Counts as a quick second press only within 550 ms of the previous press.
						// The lower bound rejects a clock that went backwards.
						if(offset >= 0L && offset <= 550L) {
							// quick repeated press
							if(lastKeyAction == 2){
								// Removing message 12 cancels the action queued by the first
								// press, so the pair acts once.
								serviceHandler.removeMessages(12);
								setPlayState(3);
							}else if(lastKeyAction == 4){
								serviceHandler.removeMessages(12);
								setPlayStateAndFlag(2, 700);
							}
						} else {
							setPlayStateAndFlag(4, 700);
						}
						lastEventStamp = millis;
					}else{
						serviceHandler.removeMessages(12);
						lastKeyAction = 18;
						setPlayStateAndMode(18, 1);
					}
					headsetKeyReleased = false;
				break;
				// 126 is MEDIA_PLAY, 127 MEDIA_PAUSE and 86 MEDIA_STOP.
				case 126:
					setPlayState(1);
				break;
				case 127:
					setPlayState(0);
				break;
				case 86:
					setPlayStateAndMode(0, 0);
				break;
				// 87 is MEDIA_NEXT. A tap queues a delayed action, and holding it cancels that and
				// starts state 18.
				case 87:
					if(!isRepeat){
						setPlayStateAndFlag(2, 500);
					}else{
						serviceHandler.removeMessages(12);
						setPlayStateAndMode(18, 1);
					}
				break;
				case 88:
					if(!isRepeat){
						setPlayStateAndFlag(3, 500);
					}else{
						serviceHandler.removeMessages(12);
						setPlayStateAndMode(19, 1);
					}
				break;
				case 89:
					if(!isRepeat){
						setPlayStateAndFlag(17, 500);
					}else{
						serviceHandler.removeMessages(12);
						setPlayStateAndMode(19, 1);
					}
				break;
				// 90 is FAST_FORWARD, and 272 and 274 are the skip and step forward keys. 273 and
				// 275 below are their backward twins.
				case 90:
				case 272:
				case 274:
					setPlayStateAndMode(18, 1);
				break;
				case 273:
				case 275:
					setPlayStateAndMode(19, 1);
				break;
				default:
				break;
			}
			lastKeyCode = keyCode;
		}else{
			// key up
			if(keyCode != 79 && keyCode != 85){
				// Releasing a seek key sends mode 0 for the same state, ending the seek that the
				// held key started.
				switch(keyCode){
					case 87:
					case 90:
					case 272:
					case 274:
						setPlayStateAndMode(18, 0);
					break;
					case 88:
					case 89:
					case 273:
					case 275:
						setPlayStateAndMode(19, 0);
					break;
					default:
					break;
				}
			}else{
				headsetKeyReleased = true;
			}
			// Reset on every key up, so the next down is never taken as a repeat of this one.
			lastKeyCode = 0;
			repeatKeyCode = 0;
		}
		return true;
	}

	public void postPlaybackFlag(boolean flag) {
		Handler handler = this.serviceHandler;
		if(handler == null) return;
		// Drops a queued value so that only the latest flag is delivered.
		handler.removeMessages(39);
		this.serviceHandler.obtainMessage(39, flag ? 1 : 0, 0).sendToTarget();
	}

	public final void unregisterStorageReceiver() {
		ExternalStorageBroadcastHandler handler = storageReceiver;
		if(handler != null) {
			// Cleared after unregistering, so a second call does nothing instead of throwing
			// IllegalArgumentException.
			unregisterReceiver(handler);
			storageReceiver = null;
		}
	}

	public final boolean isTelevision() {
		// Always false below API 21.
		if(NeutronMP.isApi21OrLater()) {
			return NeutronMP.isTelevisionIfSupported(this);
		}
		return false;
	}

	public void sendTrackProgress(int hours, int minutes, int seconds, int totalHours, int totalMinutes, int totalSeconds, int bufferSize, long position, long duration){
		// Any failure, including a missing handler, is printed and the update is lost.
		try{
			TimerState state = new TimerState();
			state.hours = hours;
			state.minutes = minutes;
			state.seconds = seconds;
			state.totalHours = totalHours;
			state.totalMinutes = totalMinutes;
			state.totalSeconds = totalSeconds;
			state.bufferSize = bufferSize;
			state.position = position;
			state.duration = duration;
			serviceHandler.obtainMessage(4, state).sendToTarget();
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}
}
