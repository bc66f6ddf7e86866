/*
 * Runs the player engine inside an Android service and keeps the system side in step with it: the
 * foreground notification, home-screen widgets, the media session or remote-control client, audio
 * focus and volume, and headset, Bluetooth, call and power state. Work is funnelled onto one
 * HandlerThread. Callers post message codes or Runnables to serviceHandler, processMessage
 * dispatches them, and receivers and system callbacks mostly just forward there. Intents enter
 * through onStartCommand and dispatchIntent, which start the engine with startPlayback and
 * startCore before handleAction runs them. Engine commands leave through coreAction. Stops run
 * through scheduleStop, applyIntSetting and release, which undoes what startCore registered.
 */
package com.ralbenex.mp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.Rating;
import android.media.RemoteControlClient;
import android.media.RingtoneManager;
import android.media.VolumeProvider;
import android.media.audiofx.AudioEffect;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;
import android.widget.RemoteViews;
import com.ralbenex.rceval.R;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import support.ServiceListener;
import unnamed.AssetInstaller;
import unnamed.ConfigEntry;
import unnamed.NotificationBuilder;
import unnamed.NotificationFullStyle;
import unnamed.NotificationLargeStyle;
import unnamed.PlaybackSession;
import unnamed.ProximityListener;
import unnamed.ServiceConfig;
import unnamed.StoragePaths;
import unnamed.UsbDeviceHandler;

public class NeutronMPService extends Service {


    /**
     * Returned by onBind, so a bound client gets this service instance directly. Calls it then
     * makes run on the client's own thread, not on serviceHandler, unless they post through one of
     * the post helpers.
     */
    public class ServiceBinder extends Binder {
        public NeutronMPService getService() {
            return NeutronMPService.this;
        }
    }

    /**
     * Registered for storage mount, unmount and removal. Each event calls scheduleTick, which
     * posts message 45 one second later. That message stores the current external storage path as
     * the ExtStorage setting.
     */
    public class ExternalStorageBroadcastHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            NeutronMPService.this.scheduleTick();
        }
	}

    /**
     * Polls NeutronMP.getAudioMode and forwards only changes of its value to onCallStateChanged.
     * The constructor forces the first report, and message 47 calls applyState once a second with
     * force false. update does the same check against its own lastState.
     */
    public class ConnectionStateHandler {
		public int lastState = -1;

        public ConnectionStateHandler(Context context) {
            applyState(context, true);
        }

		public void update(Context context, boolean force) {
			int state = NeutronMP.getAudioMode(context);
			if(!force && state == lastState) return;
			lastState = state;
			if(state == 0) {
				onCallStateChanged(0);
			} else if(state == 1) {
				onCallStateChanged(1);
			} else if(state == 2) {
				onCallStateChanged(2);
			}
		}
        public int lastConnectionState = -1;

        /**
         * Values other than 0, 1 and 2 are stored but not forwarded. Example: readings 0, 0, 2
         * forward 0 because the first is forced, skip the repeated 0, then forward 2.
         */
        public void applyState(Context context, boolean force) {
            int audioMode = NeutronMP.getAudioMode(context);
            if (!force && audioMode == lastConnectionState) {
                return;
            }
            lastConnectionState = audioMode;
            if (audioMode != 0) {
                if (audioMode != 1) {
                    if (audioMode == 2) {
                        NeutronMPService.this.onCallStateChanged(2);
                    }
                } else {
                    NeutronMPService.this.onCallStateChanged(1);
                }
            } else {
                NeutronMPService.this.onCallStateChanged(0);
            }
        }
	}

    /**
     * Tracks NeutronMP.isScreenOnCompat and posts each change as message 39, which ends in
     * setScreenOn. The constructor forces the first post, and message 47 polls updateState every
     * second.
     */
    public class ExternalPowerHandler {
		public boolean lastValue = false;

        public ExternalPowerHandler(Context context) {
            updateState(context, true);
        }

		public void update(Context context, boolean force){
			boolean value = NeutronMP.isScreenOnCompat(context);
			if(!force && value == lastValue) return;
			lastValue = value;
			if(value){
				NeutronMPService.this.postPlaybackFlag(true);
			}else{
				NeutronMPService.this.postPlaybackFlag(false);
			}
		}
        public boolean cachedFlag = false;

        public void updateState(Context context, boolean force) {
            boolean screenOn = NeutronMP.isScreenOnCompat(context);
            if (!force && screenOn == cachedFlag) {
                return;
            }
            cachedFlag = screenOn;
            if (screenOn) {
                NeutronMPService.this.postPlaybackFlag(true);
            } else {
                NeutronMPService.this.postPlaybackFlag(false);
            }
        }
	}

    /**
     * Turns power connect and disconnect broadcasts into onPowerConnected. That call stores the
     * state on the service thread through message 30, and isCharging(true) later answers from the
     * stored value.
     */
    public class PowerBroadcastHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals("android.intent.action.ACTION_POWER_CONNECTED")) {
                NeutronMPService.this.onPowerConnected(true);
            } else if (action.equals("android.intent.action.ACTION_POWER_DISCONNECTED")) {
                NeutronMPService.this.onPowerConnected(false);
            }
        }
	}

    /**
     * On shutdown a bound core activity is asked to exit. Without one, stop type 4 is scheduled
     * instead; its delay from getTimeoutForMode is 0 and applyIntSetting turns it into
     * shutdownAndStop.
     */
    public class RebootShutdownBroadcastHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            new StringBuilder().append("detected: ").append(intent.getAction()).append(", stopping self...");

            final NeutronMPCore core = NeutronMPService.this.getCore();

            if (core != null)
                core.scheduleExit(
                        true
                );
            else NeutronMPService.this.scheduleStop(
                    4
            );
        }
	}

    /**
     * Watches Settings.System and its descendants (see registerSettingsObserver). Any change made
     * while the engine runs ends in syncStreamVolume through message 46.
     */
    public class SettingsObserver extends ContentObserver {
        public SettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // Changes are ignored while the engine is not running.
            if (!NeutronMPService.this.busy)
                return;

            // Debounce bursts of change notifications
            NeutronMPService.this.serviceHandler.removeMessages(46);
            // Example: five changes within 250 ms leave a single message 46, which runs 250 ms
            // after the last change.
            NeutronMPService.this.serviceHandler.sendEmptyMessageDelayed(
                46, 250L
            );
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }
	}

    /**
     * Progress snapshot posted by sendTrackProgress as message 4 and then kept as pendingRequest.
     * The plain hours, minutes and seconds triple and the total* triple are the two halves of the
     * widgets' time text. position is in milliseconds, and duration is added to position to give
     * the track length. bufferSize becomes the playback rate times 1,000,000.
     */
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
		public int elapsedHours;
		public int elapsedMinutes;
		public int elapsedSeconds;
		public int state;
        public long startTime;
		public int targetHours;
		public int targetMinutes;
		public int targetSeconds;
		public int totalMillis;
	}

    /**
     * Cover for the current track. It holds either raw image bytes, or no bytes with mimeType
     * holding a file path or the key LOGO; loadLogoIfChanged reads it in that form.
     */
    public static class ArtworkData {
        public String mimeType;
        public byte[] data;
        public String path;
	}

    /**
     * NONE means no foreground notification is shown, IDLE the idle one and ACTIVE the playing
     * one. setNotificationState moves between them, and stopForegroundNotification always returns
     * to NONE.
     */
    public enum NotificationState {
		NOTIFICATION__NONE, NOTIFICATION__IDLE, NOTIFICATION__ACTIVE;


		public static NotificationState[] allStates(){
			return(new NotificationState[]{ NOTIFICATION__NONE, NOTIFICATION__IDLE, NOTIFICATION__ACTIVE});
		}

        NotificationState() {}

		public static NotificationState[] all() {
			return new NotificationState[]{NOTIFICATION__NONE, NOTIFICATION__IDLE, NOTIFICATION__ACTIVE};
		}
	}

    /**
     * Runs on handlerThread's looper. Every message goes to processMessage, which drops it once
     * destroyed is set.
     */
    public class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            NeutronMPService.this.processMessage(message);
        }
	}

    public static class TrackState {
		public boolean isPlaying;
		public boolean isDefault;
		public long origin;
		public long timestamp;
        public boolean isRepeat;
        public boolean isShuffle;
        public long anchorTime;
        public long anchorPosition;
	}

    /**
     * Takes a snapshot of the music tree URIs when the queue is made. Each playNext call imports
     * one URI with StorageUris.addFileIfMissing. Once the list is used up, the service's
     * playlistCursor is cleared so the queue can be collected. uriIterator and iterator walk the
     * same list independently, so playNext and processNext each go through all of it.
     */
    public class UriQueue {
		public final ArrayList<Uri> uris = StorageUris.getMusicTreeUris(NeutronMPService.this);
        public final Iterator<Uri> uriIterator =
                uris.iterator();

		public void playNext() {
			if(!uriIterator.hasNext()) {
				NeutronMPService.this.clearPlaylistCursor();
				return;
			}
			StorageUris.addFileIfMissing(NeutronMPService.this, uriIterator.next());
		}
        public final Iterator<Uri> iterator = uris.iterator();

		// Imports the next queued uri, or drops the queue once all were handled
		public void processNext() {
			if (!iterator.hasNext()) {
				NeutronMPService.this.clearPlaylistCursor();
				return;
			}
			StorageUris.addFileIfMissing(NeutronMPService.this, iterator.next());
		}
	}

    public static class TrackInfo {
		public String title;
		public String artist;
		public String album;
        public int state;
        public int position;
        public int duration;
        public int trackIndex;
        public int trackCount;
        public int repeatMode;
        public int shuffleMode;
        public long startTime;
        public long updateTime;
	}
	
	public class EmptyMarker {
		
	}

    /**
     * Filled by findContextMethod with a Context method found by name through reflection.
     * invokeStringLookup calls it and returns -1 while it is null.
     */
    public static Method foregroundMethod;
    public ProximityListener audioEffect;
	public TrackState featureFlags;
    public UsbDeviceHandler audioGate;

    /**
     * Holds the silent clip started in startPlaybackService on SDK 26 and later. The clip releases
     * itself on completion, and release() drops the reference through accessSetMediaPlayer.
     */
    public MediaPlayer mediaPlayer;
    public String currentPath = null;
    public TrackInfo trackInfo = null;
    /**
     * The folder import started by startQueueScan. UriQueue sets it back to null once its URIs run
     * out.
     */
    public UriQueue playlistCursor;
    public HandlerThread handlerThread;
    public ServiceHandler serviceHandler;
    /**
     * Weak, so a bound activity can still be collected. It is read and written only under lock,
     * through getCore and setCore.
     */
    public WeakReference<NeutronMPCore> coreRef = null;
    public final Object lock = new Object();
	public final IBinder binder = new ServiceBinder();
    public boolean playing = false;
    /**
     * Set by setActive. While it is true, a stop may be scheduled when nothing plays
     * (restartIfNeeded, canStopService). Setting it false makes updateServiceState post the idle
     * notification.
     */
    public boolean active = true;
	/**
	 * True from a call taking the line (onCallStateChanged) until message 41. While set,
	 * updateWakeLock holds the wake lock.
	 */
	public boolean pausedByCall = false;
	/**
	 * When set, updateNotification keeps a foreground notification even with nothing playing or
	 * paused.
	 */
	public boolean holdFlag = false;
	public int repeatMode = 0;
	public int repeatCount = 0;

    /**
     * Music stream volume index read by saveVolume when the engine starts.
     */
    public int coreState = 0;
    /**
     * Time of the service's own last change to the stream volume. syncStreamVolume ignores
     * readings within 1000 ms of it, so its own change is not echoed back.
     */
    public long lastTimeMs = 0L;
	/**
	 * Volume level on a 0..10000 scale, set by updateLevel. It is sent to the engine as event 12
	 * and used as the start value of the remote volume provider.
	 */
	public int progressPermille = 0;
    public int idleCounter = 0;
    /**
     * True once updateTrackInfo saw a title, artist or album, or saw playback. isMediaReady and
     * isPaused read it.
     */
    public boolean hasContent = false;
    /**
     * Track id from the last updateTrackInfo call. It serves as the media id, as the stamp of the
     * artwork cache, and as the check that drops stale rating reports in updatePlayState.
     */
    public long lastCallTime = 0L;
    public String currentTitle = null;
    public String albumArtist = null;
    public String album = null;
    public String album2 = null;
    public int elapsedMs = 0;
    /**
     * Track length in milliseconds: elapsed plus remaining in updateTrackInfo, or position plus
     * time left in updatePlaybackInfo.
     */
    public long duration = 0L;
    public long position = 0L;
    public int sampleRate = 0;
    public int channelCount = 0;
    /**
     * True while the engine started by startCore runs, from APPStart returning 1 until release.
     * The settings observer, wake lock and several teardown steps depend on it.
     */
    public boolean busy = false;
    public boolean destroyed = false;
	//delay of the currently scheduled stop, -1 when none is scheduled
	public int scheduledStopDelay = -1;
    /**
     * lastCallTime as it was at the last setScreenOn call. A later screen-on uses it to tell
     * whether the track changed while the screen was off.
     */
    public long lastChangeTime = 0L;
	public boolean headsetPlugged = false;
	/**
	 * Set only by onHeadsetEvent when an A2DP or BLE output connects or disconnects.
	 */
	public boolean bluetoothConnected = false;
    public boolean shuffleEnabled = false;
    public boolean loopEnabled = false;
    public int errorCount = 0;
    public boolean buffering = false;
    public String artPath = null;
    /**
     * Filled from the setting whose key equals brandName (see PlaybackFlags.onSettingChanged).
     */
    public String lastDirPath = null;
    public boolean hasFocus = false;
    public long focusLostMs = 0L;
    /**
     * Time of the last audio effect session broadcast. updateAudioSession uses it to keep 200 ms
     * between broadcasts.
     */
    public long focusGainedMs = 0L;
    /**
     * Each registration field below is null while unregistered. The register methods check it
     * first, so a second call does not register twice, and the unregister methods set it back to
     * null.
     */
    public ExternalStorageBroadcastHandler storageReceiver = null;
	public ConnectionStateHandler connectionStateHandler = null;
    public HeadsetBroadcastsHandler headsetReceiver = null;
    public A2DPHeadsetBroadcastsHandler a2dpReceiver = null;
    /**
     * Holds the APIE_AudioDeviceCallback registered on SDK 23 and later;
     * unregisterAudioDeviceCallback casts it back.
     */
    public Object audioDeviceCallback = null;
    public NeutronMPMediaButtonHandler mediaButtonHandler = null;
    public MediaServiceBroadcastHandler mediaServiceReceiver = null;
    /**
     * Media button receiver component registered with AudioManager before SDK 21. It is also the
     * target of the remote-control client's media button intent.
     */
    public ComponentName componentName = null;
    public RemoteControlHandler remoteControlHandler = null;
    public MediaSessionHandler mediaSessionHandler = null;
	public ExternalPowerHandler externalPowerHandler = null;
    public PowerBroadcastHandler powerReceiver = null;
    public RebootShutdownBroadcastHandler rebootReceiver = null;
    public SettingsObserver settingsObserver = null;
    /**
     * Target edge in pixels for decoded artwork. measureScreen replaces the 300 default with the
     * shorter side of the screen.
     */
    public int logoSize = 300;
    /**
     * Time text drawn by the widgets; updateTimeText rebuilds it from pendingRequest.
     */
    public String placeholderText = new String("-");
    /**
     * Last TimerState from message 4, or null after resetState or resetTimers. The time text and
     * hasPendingWork read it.
     */
    public TimerState pendingRequest = null;

    /**
     * Cache keys of the decoded cover: the path or key, the lastCallTime stamp and the hashBytes
     * value of the data. loadLogoIfChanged decodes again only when one of them changes.
     */
    public String artworkKey = null;
    public long artworkTimestamp = 0L;

    public int artworkHash = 0;
    public Bitmap artwork = null;
    public ArtworkData artworkData = null;
	//time of the last headset button press
	public long lastEventStamp = 0L;
	/**
	 * False from a hook or play/pause key down until its key up. A further down while it is false
	 * means the key is held, and forward seeking starts.
	 */
	public boolean headsetKeyReleased = true;
	/**
	 * Key of the previous down event, set back to 0 on key up.
	 */
	public int lastKeyCode = 0;
	/**
	 * Key whose first auto-repeat was acted on; further repeats of the same key are swallowed.
	 */
	public int repeatKeyCode = 0;
    /**
     * Bit 8 is set during a call by onCallStateChanged. The value is also passed to APPStart as
     * options, and keepAlive is only possible when it is non-zero.
     */
    public int coreFlags = 0;
	public long lastStopTime = 0L;
    public boolean displayWidgetsActive = false;
    public long lastNotifyTime = 0;
    public boolean notificationShown = false;
    /**
     * Starts at 3486, gets ServiceConfig.port added in reinitialize, and is passed to APPStart.
     */
    public int notificationId = 3486;
	public ServiceListener listener = null;
    /**
     * Set by markFinishing when a loaded track should end. updateNotificationId clears it, and
     * while it is set requestStateUpdate does nothing.
     */
    public boolean finishing = false;
    public NotificationState notificationState = NotificationState.NOTIFICATION__NONE;
    public int notificationFlags = 0;
    public WifiManager.WifiLock wifiLock = null;
    public PowerManager.WakeLock wakeLock = null;
	public int timeoutValue = 300;
	/**
	 * Two values drawn by seedRandom at each engine start; seedRandom keeps drawing until they
	 * differ.
	 */
	public int firstRandom = 0;
	public int secondRandom = 0;
	public Vector<Integer> pendingIds = null;
	public String tagText = new String(new int[]{85}, 0, 1) + new String(new int[]{73}, 0, 1)
			+ new String(new int[]{86}, 0, 1) + new String(new int[]{101}, 0, 1) + new String(new int[]{114}, 0, 1);
    /**
     * Creation time, reset in reinitialize. Its first value also seeds randomSource.
     */
    public long startClock = NeutronMP.getCurrentTimeMillis();
	public MediaHelpers.XorShiftRandom randomSource = new MediaHelpers.XorShiftRandom(startClock);
    public boolean coreAttached = false;
    /**
     * Widget kinds found installed, as NOTIFICATION_ID_* values. hasActionId, containsFlag and
     * hasUpdateTargets read it.
     */
    public final Set<Integer> activeIds = new HashSet<>();
    /**
     * Setting flags read across the service. reloadSettings loads them all and onSettingChanged
     * updates them one key at a time.
     */
    public final PlaybackFlags capabilities = new PlaybackFlags();
    /**
     * Default widget colors as ARGB ints, replaced from settings by refreshWidgetColors. Example:
     * 2130706432 is 0x7F000000, half-transparent black, and -16777216 is 0xFF000000, opaque black.
     */
    public int defaultColor = 2130706432;
    public int defaultId = -1;
    public int accentColor = -2433293;
    public int primaryColor = 1862270976;
    public int accentColor2 = -16777216;
    /**
     * Audio effect session ids. currentSession is the one read from the AudioSession setting;
     * lastSession is the one last announced as open, or 0.
     */
    public int currentSession = 0;
    public int lastSession = 0;
    /**
     * Storage roots known at engine start: the synced folder first, then the volumes found by
     * NeutronMP.findStorageVolumes. getFirstPath returns the first entry.
     */
    public final List<String> pendingPaths = new ArrayList<>();
    /**
     * Stop type last applied by applyIntSetting, with 3 stored as 2, or 0 after clearPendingFocus.
     * restartIfNeeded reuses it, and updateNotification shows a paused notification only while it
     * is non-zero.
     */
    public int lastRemoteState = 0;
    public int orientation = 0;

	/**
	 * The value 15 asks for a full updateAppWidget of the component. Any other value makes a
	 * partial update of all its instances on SDK 11 and later, and does nothing on older systems.
	 */
	public static void updateWidget(AppWidgetManager appWidgetManager, ComponentName componentName, RemoteViews rv,
									int widgetId) {
		if(appWidgetManager != null && rv != null) {
			if(widgetId == 15)
				appWidgetManager.updateAppWidget(componentName, rv);
			else if(NeutronMP.isApi11OrLater())
				partiallyUpdateWidget(appWidgetManager, componentName, rv, widgetId);
		}
	}

	/**
	 * A partial update merges rv into each widget's current views instead of replacing them, so rv
	 * only needs the changed parts.
	 */
	@TargetApi(11)
	public static void partiallyUpdateWidget(AppWidgetManager appWidgetManager, ComponentName componentName,
											 RemoteViews rv, int widgetId) {
		int[] widgetIds = appWidgetManager.getAppWidgetIds(componentName);
		if(widgetIds != null) {
			appWidgetManager.partiallyUpdateAppWidget(widgetIds, rv);
		}
	}

	//hex string of the hashed device identity
	public static String getDeviceId(Context context) {
		// The base id is the DeviceId setting, or Build.DEVICE plus Build.CPU_ABI when that
		// setting is empty. The secure id, cached upper-case in preferences after the first read,
		// is appended when available. Any error while reading it leaves the base unchanged.
		String id = NeutronMP.getSettingString("DeviceId");
		if(id.length() == 0) {
			id = Build.DEVICE + Build.CPU_ABI;
		}
		try {
			String secureId = MediaHelpers.PreferenceStore.getAndroidId(context);
			if(secureId == null) {
				secureId = Settings.Secure.getString(context.getContentResolver(), unnamed.StringTable.settingKey());
				if(secureId != null) {
					secureId = secureId.toUpperCase(Locale.US);
					MediaHelpers.PreferenceStore.setAndroidId(context, secureId);
				}
			}
			if(secureId != null) {
				id = id + secureId;
			}
		} catch(Throwable e) {}
		// index is set to 0 inside the try, and the hex loop below starts from it. If hashing
		// throws, the unhashed id is returned instead.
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
			return id;
		}
		// Each byte becomes two hex digits, with a leading 0 for values up to 15. Example: bytes
		// 0x0A and 0xFF give 0aff, which is returned as 0AFF.
		StringBuilder builder = new StringBuilder();
		int length = digest.length;
		for(; index < length; index++) {
			int value = digest[index] & 0xff;
			if(value <= 15) {
				builder.append('0');
			}
			builder.append(Integer.toHexString(value));
		}
		return builder.toString().toUpperCase(Locale.US);
	}

	/**
	 * Does nothing while a service instance is registered with NeutronMP. On SDK 31 and later it
	 * sets an RTC_WAKEUP alarm one second ahead that starts the service with ACTION_IDLE, and play
	 * is not used there. Earlier systems start the service at once with ACTION_PLAYER_PLAY or
	 * ACTION_IDLE.
	 */
	public static void scheduleIdleAlarm(Context context, boolean play) {
		if(NeutronMP.getService() == null){
			int sdk = Build.VERSION.SDK_INT;
			String action = "com.ralbenex.mp.ACTION_IDLE";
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
				NeutronMP.startNeutronService(context, play ? "com.ralbenex.mp.ACTION_PLAYER_PLAY" : action, true);
			}
		}
	}

	public static void sendStopAction(Context ctx){
		NeutronMP.startNeutronService(ctx, "com.ralbenex.mp.ACTION_PLAYER_STOP", true);
	}

	/**
	 * Skips when bit 1 is already set. ensureChannel gets the busy state, and the bit tells
	 * cancelIdleNotification and updateNotificationChannels that the idle channel is in use.
	 */
	public final void postIdleNotification(){
		if(isIdleNotificationPosted()) return;
		NotificationHelper.ensureChannel(this, "com.ralbenex.rc.ntf_idle", busy);
		notificationFlags |= 1;
	}

	/**
	 * Draws secondRandom up to 1025 times until it differs from firstRandom. Only if every draw
	 * matches is it set to firstRandom * 2 + 1; for example 5 gives 11.
	 */
	public final void seedRandom(){
		firstRandom = randomSource.nextInt();
		for(int attempts = 0; attempts <= 1024; attempts++){
			secondRandom = randomSource.nextInt();
			if(secondRandom != firstRandom) return;
		}
		secondRandom = firstRandom * 2 + 1;
	}

	/**
	 * Runs applyIntSetting on the service thread. Code 8 has no case in processMessage, so its
	 * Runnable branch runs it.
	 */
	public final void postIntCommand(int value) {
		serviceHandler.obtainMessage(8, new Runnable() {
			@Override
			public void run() {
				NeutronMPService.this.applyIntSetting(value);
			}
		}).sendToTarget();
	}

	/**
	 * Reached from postStateUpdate(boolean, int, int) through message 6. The stored hold lets
	 * updateNotification keep the notification. stopPlayback then marks a loaded, playing track as
	 * finishing, and scheduleStopCheck may queue a stop.
	 */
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
			unregisterReceiver(receiver);
			rebootReceiver = null;
		}
	}

	public final void postActiveNotification(){
		if(isActiveNotificationPosted()) return;
		NotificationHelper.ensureChannel(this, "com.ralbenex.rc.ntf_active", busy);
		notificationFlags |= 2;
	}

	/**
	 * Returns false on every path. With a core bound it only calls NeutronMP.getPlatformBridge and
	 * prints anything that call throws.
	 */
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

	/**
	 * Queues the intent as message 13, which dispatchIntent handles on the service thread. Once
	 * the thread is gone the intent is dropped.
	 */
	public void postIntent(Intent intent){
		Handler handler = this.serviceHandler;
		if(handler == null) return;
		Message msg = handler.obtainMessage(13);
		if(msg != null){
			msg.obj = intent;
			msg.sendToTarget();
		}
	}

	/**
	 * The delay comes from getTimeoutForMode: type 1 waits 300000 ms, types 2 and 3 wait 250 ms,
	 * and type 4 or any other waits 0. A pending stop with a shorter delay is kept, and delays are
	 * compared, not the time left. Example: a pending type 2 (250) makes a later type 1 (300000)
	 * return early, while a pending type 1 is replaced by a new type 2.
	 */
	public void scheduleStop(int stopType) {
		int delay = getTimeoutForMode(stopType, false);
		if(this.serviceHandler.hasMessages(1)) {
			int current = scheduledStopDelay;
			//an earlier stop is already pending
			if(current >= 0 && delay > current) return;
		}
		new StringBuilder().append("SERVICE: schedule stop type[").append(stopType).append("]");
		// Replacing message 1 keeps at most one stop pending. The Runnable clears
		// scheduledStopDelay before calling applyIntSetting, so a stop scheduled from inside that
		// call is not blocked by the old value.
		scheduledStopDelay = delay;
		this.serviceHandler.removeMessages(1);
		Handler handler = this.serviceHandler;
		handler.sendMessageDelayed(handler.obtainMessage(1, new Runnable() {
			@Override
			public void run() {
				NeutronMPService.this.scheduledStopDelay = -1;
				NeutronMPService.this.applyIntSetting(stopType);
			}
		}), delay);
	}

	/**
	 * Tells the current listener that the service is going away, then forgets it so the listener
	 * is told only once.
	 */
	public void clearListener() {
		ServiceListener current = this.listener;
		if(current != null) current.onServiceDestroyed(this);
		this.listener = null;
	}

	/**
	 * SDK 16 and later get the big-text form, SDK 11 to 15 the factory form, and older systems the
	 * legacy one.
	 */
	public final Notification buildIdleNotification() {
		if(NeutronMP.isApi16OrLater())
			return BigTextNotification.buildNotification(this);
		if(NeutronMP.isApi11OrLater())
			return NotificationFactory.buildNotification(this);
		return LegacyNotification.buildNotification(this);
	}

	/**
	 * Puts the shown track back to the none text and the zero time. bufferSize returns to 1000000
	 * (rate 1.0 in getPlaybackRate) and the progress snapshot is dropped. Widgets and notification
	 * are redrawn only when the handler already exists.
	 */
	public final void resetState(){
		bufferSize = 1000000;
		placeholderText = getString(com.ralbenex.rceval.R.string.time_zero_pl);
		pendingRequest = null;
		lastCallTime = 0L;
		title = getString(com.ralbenex.rceval.R.string.none);
		albumArtist = getString(com.ralbenex.rceval.R.string.none);
		album = getString(com.ralbenex.rceval.R.string.none);
		album2 = getString(com.ralbenex.rceval.R.string.none);
		elapsedMs = 0;
		featureFlags = null;
		clearTrackInfo();
		if(serviceHandler != null) sendDeferredUpdates(true, true);
	}

	/**
	 * Message 50 turns the intent's search extras into a search-play request through
	 * handleSearchPlay.
	 */
	public void postCommand(Intent intent){
		Handler handler = this.serviceHandler;
		if(handler == null) return;
		Message msg = handler.obtainMessage(50);
		if(msg != null){
			msg.obj = intent;
			msg.sendToTarget();
		}
	}

	/**
	 * Looks for display widgets again. With withArtwork it also re-applies the cached artwork2,
	 * which redraws only if loadLogoIfChanged sees a change.
	 */
	public void updateTrackDisplay(boolean withArtwork) {
		refreshDisplayWidgets();
		if(withArtwork) {
			setArtworkInfo(artwork2);
		}
	}

	/**
	 * Message 56 re-evaluates the audio effect session with updateAudioSession(false).
	 */
	public void postRefreshState() {
		serviceHandler.obtainMessage(56, new Runnable() {
			@Override
			public void run() {
				NeutronMPService.this.updateAudioSession(false);
			}
		}).sendToTarget();
	}

	public final void unregisterSettingsObserver() {
		if(settingsObserver == null) return;
		getApplicationContext().getContentResolver().unregisterContentObserver(settingsObserver);
		settingsObserver = null;
	}

	/**
	 * Returns the state for the caller to store. With notifications blocked it returns NONE
	 * without touching the foreground notification. Otherwise an idle foreground notification is
	 * removed first, the channel bits are switched, and the playing notification is started under
	 * id 1.
	 */
	public final NotificationState refreshActiveNotification() {
		if(!canShowNotification()) {
			return NotificationState.NOTIFICATION__NONE;
		}
		if(notificationState == NotificationState.NOTIFICATION__IDLE) stopForegroundNotification();
		cancelIdleNotification();
		postActiveNotification();
		startForegroundCompat(buildNotification2());
		return NotificationState.NOTIFICATION__ACTIVE;
	}

	/**
	 * 0 is PackageManager.PERMISSION_GRANTED.
	 */
	public final boolean hasPermission() {
		return checkCallingOrSelfPermission(unnamed.StringTable.permissionName()) == 0;
	}

	/**
	 * Called from the power receiver on the main thread; the state is stored on the service thread
	 * through message 30.
	 */
	public void onPowerConnected(boolean connected) {
		serviceHandler.obtainMessage(30, new Runnable() {
			@Override
			public void run() {
				NeutronMPService.this.applyPowerState(connected);
			}
		}).sendToTarget();
	}

	/**
	 * Every mode first pushes metadata through onMetadataChanged. Modes 1 and 4 also redraw the
	 * track display, mode 2 reloads widget colors, and modes 3 and 5 do both. Any other mode stops
	 * after the metadata push.
	 */
	public final void handleMediaKey(int mode, boolean flag) {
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

	/**
	 * While busy with notifications blocked it returns NONE, but when the engine is not running
	 * the idle notification is started even then. The foreground is stopped first when the idle
	 * channel is turned off or the playing notification is up; then the idle one takes id 1.
	 */
	public final NotificationState refreshIdleNotification() {
		if(busy && !canShowNotification()) {
			return NotificationState.NOTIFICATION__NONE;
		}
		if(!checkNotificationChannel("com.ralbenex.rc.ntf_idle")
			|| notificationState == NotificationState.NOTIFICATION__ACTIVE)
			stopForegroundNotification();
		cancelActiveNotification();
		postIdleNotification();
		startForegroundCompat(buildIdleNotification());
		return NotificationState.NOTIFICATION__IDLE;
	}

	/**
	 * On SDK 23 and later this is bit 8 of getAudioDeviceFlags, set for A2DP and BLE outputs.
	 * Older systems ask AudioManager.isBluetoothA2dpOn.
	 */
	public boolean isBluetoothA2dpConnected() {
		AudioManager audM = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if(audM == null) return false;
		if(NeutronMP.isApi23OrLater()) {
			return (getAudioDeviceFlags(audM) & 8) != 0;
		}
		return audM.isBluetoothA2dpOn();
	}

	/**
	 * Does nothing when there are no widgets and no notification to redraw. With either flag set,
	 * a stop check follows the redraw.
	 */
	public final void applyState(boolean flag3, boolean flag4) {
		if(!hasUpdateTargets()) return;
		sendDeferredUpdates(flag3, flag4);
		if(flag3 || flag4) {scheduleStopCheck();}
	}

	/**
	 * Wraps the cover as message 5, sent after 100 ms. A newer cover within that time replaces the
	 * pending one, so only the last cover is decoded.
	 */
	public void sendArtwork(String mimeType, byte[] data) {
		ArtworkData art = new ArtworkData();
		art.mimeType = mimeType;
		art.data = data;
		postObjectMessageDelayed(5, art, 100);
	}

	/**
	 * Returns false to leave the key to others: when there is no session or receiver, or for the
	 * hook key during a call when it was not the key already held. Auto-repeats are consumed but
	 * ignored unless MediaButtonLPress is on. Everything else returns true.
	 */
	public boolean handleKeyEvent(int action, int keyCode, boolean isRepeat){
		if(!hasActiveSession()){
			return false;
		}
		if(isRepeat && !getPlaybackCapabilities().isMediaButtonLongPress()){
			return true;
		}
		// 79 is the headset hook key
		if(keyCode == 79 && keyCode != lastKeyCode && NeutronMP.isInCall(this)){
			return false;
		}

		if(action == 0){
			// key down
			if(isRepeat){
				if(lastKeyCode == repeatKeyCode){
					return true;
				}
				repeatKeyCode = keyCode;
			}else{
				repeatKeyCode = 0;
			}
			// Key codes are the KeyEvent values: 85 play/pause, 86 stop, 87 next, 88 previous, 89
			// rewind, 90 fast forward, 126 play, 127 pause, and 272 to 275 skip forward, skip
			// backward, step forward and step backward.
			switch(keyCode){
				case 79:
				case 85:
					// A first press sends command 4 after 700 ms. A second press within 550 ms
					// finds lastCommand 4, cancels it and sends 2 after 700 ms. A third press
					// within 550 ms finds 2, cancels it and sends 3 at once. Message 12 holds
					// whichever command is pending.
					if(headsetKeyReleased){
						long millis = NeutronMP.getCurrentTimeMillis();
						long offset = millis - lastEventStamp;
						if(offset >= 0L && offset <= 550L) {
							// quick repeated press
							if(lastCommand == 2){
								serviceHandler.removeMessages(12);
								setPlayState(3);
							}else if(lastCommand == 4){
								serviceHandler.removeMessages(12);
								setPlayStateAndFlag(2, 700);
							}
						} else {
							setPlayStateAndFlag(4, 700);
						}
						lastEventStamp = millis;
					}else{
						// A down while the key was not released means the key is held. The pending
						// command is dropped and forward seeking starts (command 18, mode 1).
						serviceHandler.removeMessages(12);
						lastCommand = 18;
						setPlayStateAndMode(18, 1);
					}
					headsetKeyReleased = false;
				break;
				case 126:
					setPlayState(1);
				break;
				case 127:
					setPlayState(0);
				break;
				case 86:
					setPlayStateAndMode(0, 0);
				break;
				case 87:
					// A tap sends next or previous after 500 ms. The first repeat cancels that and
					// starts seeking instead, and the key up below ends the seek.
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
				// Key up of a seek key ends the seek started for it with mode 0: 18 for the
				// forward keys and 19 for the backward ones.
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
				// The hook and play/pause keys only mark the key as released, which re-enables the
				// press counting above.
				headsetKeyReleased = true;
			}
			// Clearing both fields makes the next down of any key count as a fresh press.
			lastKeyCode = 0;
			repeatKeyCode = 0;
		}
		return true;
	}

	/**
	 * Only the newest screen state is kept: a pending message 39 is removed before the new one is
	 * sent.
	 */
	public void postPlaybackFlag(boolean flag) {
		Handler handler = this.serviceHandler;
		if(handler == null) return;
		handler.removeMessages(39);
		this.serviceHandler.obtainMessage(39, flag ? 1 : 0, 0).sendToTarget();
	}

	public final void unregisterStorageReceiver() {
		ExternalStorageBroadcastHandler handler = storageReceiver;
		if(handler != null) {
			unregisterReceiver(handler);
			storageReceiver = null;
		}
	}

	public final boolean isTelevision() {
		if(NeutronMP.isApi21OrLater()) {
			return NeutronMP.isTelevisionIfSupported(this);
		}
		return false;
	}

	/**
	 * Packs the engine's progress into a TimerState for message 4, which runs updatePlaybackInfo.
	 * Any failure, such as a missing handler, is printed and that report is lost.
	 */
	public void sendTrackProgress(int hours, int minutes, int seconds, int totalHours, int totalMinutes, int totalSeconds, int bufferSize, long position, long duration){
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
    public String stateText;
    public ConnectionStateHandler connectionState = null;

    /**
     * Playback rate times 1,000,000, so 1000000 is rate 1.0 (see getPlaybackRate).
     */
    public int bufferSize = 1000000;

    /**
     * Last ArtworkData given to setArtworkInfo. loadLogoIfChanged clears its bytes once they are
     * decoded.
     */
    public ArtworkData artwork2 = null;
    public int retryCount = 0;
    public int focusState = 0;
    public int pendingCommand = 0;
    /**
     * Codes collected by message 24 and checked 30 seconds after the last one by message 25.
     */
    public Vector<Integer> pendingCodes = null;
    /**
     * Built from single code points. onSettingChanged compares setting keys with it.
     */
    public String brandName = new String(new int[]{0x55}, 0, 1) + new String(new int[]{0x49}, 0, 1) + new String(new int[]{0x56}, 0, 1) + new String(new int[]{0x65}, 0, 1) + new String(new int[]{0x72}, 0, 1);

    /**
     * Media button routing used before media sessions. NeutronMPMediaButtonHandler is registered
     * once, and a non-null componentName marks it as registered.
     */
    @TargetApi(8)
    public void registerMediaButton() {
        if (!NeutronMP.isApi8OrLater())
            return;
        if (this.componentName != null)
            return;
        AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (manager == null)
            return;
        this.componentName = new ComponentName(getApplicationContext(), NeutronMPMediaButtonHandler.class);
        manager.registerMediaButtonEventReceiver(this.componentName);
    }

    /**
     * Moves message 37 to one second after the last call; that message pushes metadata again.
     */
    public void scheduleUpdate() {
        if (this.serviceHandler == null)
            return;
        this.serviceHandler.removeMessages(37);
        this.serviceHandler.sendEmptyMessageDelayed(37, 1000);
    }

    /**
     * Broadcasts the opening or closing of an audio effect control session for sessionId, so
     * effect apps can attach to it or detach from it. Session 0 is skipped.
     */
    public final void applyMuteVolume(boolean enable, int sessionId) {
        if (sessionId == 0)
            return;
        Intent intent = new Intent(enable ? AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION
                : AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
        intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, sessionId);
        intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
        intent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC);
        this.sendBroadcast(intent);
    }

    @TargetApi(8)
    public void unregisterMediaButton() {
        if (!NeutronMP.isApi8OrLater())
            return;
        if (componentName == null)
            return;
        AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (manager == null)
            return;
        manager.unregisterMediaButtonEventReceiver(componentName);
        componentName = null;
    }

    /**
     * A partial lock keeps the CPU running with the screen off. It is not reference counted, so
     * the single release in releaseWakeLock frees it.
     */
    public final void acquireWakeLock() {
        if (wakeLock != null)
            return;
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager == null)
            return;
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.ralbenex.rc:NeutronPlayback");
        if (wakeLock == null)
            return;
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
    }

    /**
     * Message 36 runs updatePlayState, which ignores the value once timestamp no longer matches
     * the current track id.
     */
    public void postProgressUpdate(final long timestamp, final int value) {
        serviceHandler.obtainMessage(36, new Runnable() {
            public void run() {
                updatePlayState(timestamp, value);
            }
        }).sendToTarget();
    }

    /**
     * With a session: it is reactivated and a running browser service is told its root changed.
     * Without one: a session is created, the handler is dropped if creation fails, and a running
     * browser is attached to the service either way.
     */
    @TargetApi(21)
    public void toggleMediaBrowser() {
        if (!NeutronMP.isApi21OrLater())
            return;
        if (this.mediaSessionHandler != null) {
            this.mediaSessionHandler.activateSession();
            NeutronMPMediaBrowserService mbs = NeutronMPMediaBrowserService.getInstance();
            if (mbs != null) {
                mbs.notifyRootChanged();
            }
        } else {
            this.mediaSessionHandler = new MediaSessionHandler();
            if (!this.mediaSessionHandler.createSession()) {
                this.mediaSessionHandler = null;
            }
            NeutronMPMediaBrowserService mbs = NeutronMPMediaBrowserService.getInstance();
            if (mbs != null) {
                mbs.attachSession(this);
            }
        }
    }

    /**
     * updateA redraws the display widgets (message 33); updateB redraws the notification and the
     * control widgets (message 35). rescheduleMessage debounces each to 100 ms.
     */
    public final void sendDeferredUpdates(boolean updateA, boolean updateB) {
        if (updateA)
            rescheduleMessage(33);
        if (updateB)
            rescheduleMessage(35);
    }

    /**
     * Called from onCreate. The handler thread is started last, so nothing before it may post to
     * serviceHandler.
     */
    public final void reinitialize() {
        busy = false;
        this.startClock = NeutronMP.getCurrentTimeMillis();
        this.notificationId += ServiceConfig.port;
        measureScreen();
        findContextMethod();
        startHandlerThread();
    }

    /**
     * Passes the values as message 3 to accessUpdateTrackInfo on the service thread. Each argument
     * lands in the parameter at the same place: title goes to artist, album to albumArtist,
     * albumArtist to track, and art to album.
     */
    public void postFullUpdate(final int status, final long position, final String title,
                               final String album, final String albumArtist, final String art, final long available,
                               final long duration, final int loop, final int shuffle) {
        serviceHandler.obtainMessage(3, new Runnable() {
            public void run() {
                accessUpdateTrackInfo(NeutronMPService.this, status, position, title, album, albumArtist, art,
                        available, duration, loop, shuffle);
            }
        }).sendToTarget();
    }

    /**
     * Registers a RemoteControlClient once on SDK 14 and later. The handler is dropped when it
     * could not build a client.
     */
    @TargetApi(14)
    public void createVisualizer() {
        if (!NeutronMP.isApi14OrLater())
            return;
        if (this.remoteControlHandler != null)
            return;
        this.remoteControlHandler = new RemoteControlHandler();
        if (!this.remoteControlHandler.registerClient()) {
            this.remoteControlHandler = null;
        }
    }

    /**
     * Re-targets the message at the core activity's handler. With no core or no handler, the
     * message is not sent.
     */
    public void sendToCore(Message message) {
        NeutronMPCore core = getCore();
        if (core != null) {
            NeutronMPCore.CoreMessageHandler coreHandler = core.handler;
            if (coreHandler != null) {
                message.setTarget(coreHandler);
                message.sendToTarget();
            }
        }
    }

    /**
     * WIFI_MODE_FULL_HIGH_PERF is used from SDK 12 on. Like the wake lock, it is not reference
     * counted, so one release frees it.
     */
    public final void acquireWifiLock() {
        if (wifiLock != null)
            return;
        WifiManager wifiManager = (WifiManager)
                getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null)
            return;
        wifiLock = wifiManager.createWifiLock(
                NeutronMP.isApi12OrLater() ? WifiManager.WIFI_MODE_FULL_HIGH_PERF : WifiManager.WIFI_MODE_FULL, "NeutronStreaming");
        if (wifiLock == null)
            return;
        wifiLock.setReferenceCounted(false);
        wifiLock.acquire();
    }

    public void sendCoreMessage(int what) {
        Message message = Message.obtain();
        if (message == null)
            return;
        message.what = what;
        sendToCore(message);
    }

    /**
     * send true adds the widget kind to activeIds; false removes it.
     */
    public final void setNotificationId(int id, boolean send) {
        if (send) {
            activeIds.add(id);
            // A widget kind enabled while the service runs is drawn from now on.
            displayWidgetsActive = ctrlWidgetsActive = true;
        } else
            activeIds.remove(id);
    }

    /**
     * Replaces any pending message with the same code, so only the last values within the delay
     * arrive.
     */
    public final void sendDelayedMessage(int what, int arg0, int arg1, int delayMillis) {
        if (serviceHandler == null)
            return;
        serviceHandler.removeMessages(what);
        Message msg = serviceHandler.obtainMessage(what, arg0, arg1);
        serviceHandler.sendMessageDelayed(msg, delayMillis);
    }

    /**
     * Marks the track as finishing only when one is loaded and it plays or mKeepAlive is set.
     */
    public final void stopPlayback() {
        if (isMediaReady() && isActiveOrKeepAlive())
            markFinishing();
    }

    public final void clearNotifications() {
        cancelIdleNotification();
        cancelActiveNotification();
    }

    public void sendObjectMessage(int what, Object object) {
        Message message = Message.obtain();
        if (message == null)
            return;
        message.what = what;
        message.obj = object;
        sendToCore(message);
    }

    /**
     * A loaded track is marked finishing and the service may then schedule its stop.
     */
    public final void stopIfActive() {
        if (isMediaReady()) {
            markFinishing();
            scheduleStopCheck();
        }
    }

    /**
     * Replaces any pending message with the same code, so only the newest object is handled.
     */
    public final void postObjectMessageDelayed(int what, Object object, int delayMillis) {
        if (serviceHandler == null)
            return;
        serviceHandler.removeMessages(what);
        Message msg = serviceHandler.obtainMessage(what, object);
        serviceHandler.sendMessageDelayed(msg, delayMillis);
    }

    /**
     * Schedules a stop when the service is active, nothing plays, no core is bound, and it is not
     * the case that no track is loaded while finishing is set. It reuses the last stop type, or
     * type 1 (300000 ms) when none was applied.
     */
    public void restartIfNeeded() {
        if (!active) return;
        if (isPlaying() || getCore() != null)
            return;
        if (!isMediaReady() && finishing)
            return;
        scheduleStop(lastRemoteState != 0 ? lastRemoteState : 1);
    }

    /**
     * Reports start-up progress to the core: 90 before APPStart and 100 after it. Skipped unless
     * startCore has begun and the service is registered.
     */
    public void forwardToCore(int progress) {
        if (!coreAttached || NeutronMP.getService() == null)
            return;
        NeutronMPCore core = getCore();
        if (core == null)
            return;
        core.setProgress2(progress);
    }

    /**
     * Sends event 25 with parameter 11 and value 1 or 0, for whether a proximity sensor exists.
     */
    public final void reportHeadset() {
        boolean hasProximity = ProximityListener.isProximityAvailable(this);
        postEventDelayed(25, 11, hasProximity ? 1 : 0);
    }

    /**
     * Removes the idle channel when its bit is set and clears the bit.
     */
    public final void cancelIdleNotification() {
        if (!isIdleNotificationPosted())
            return;
        NotificationHelper.removeChannelIfEnabled(this, "com.ralbenex.rc.ntf_idle");
        notificationFlags &= ~1;
    }

    public boolean isHardwareChange(String action) {
        if (action.equals("HW_DEVICE_CHANGED"))
            return true;
        return false;
    }

    /**
     * Message 44 hands the status to the USB handler on the service thread.
     */
    public void postObjectUpdate(final Object object, final boolean z) {
        this.serviceHandler.obtainMessage(44, new Runnable() {
            public void run() {
                accessNotifyStatusObserver(NeutronMPService.this, object, z);
            }
        }).sendToTarget();
    }

    /**
     * Stores the system haptic feedback state as the DeviceHFeedback setting, "1" or "0", with the
     * last flag false; Loop and Shuffle pass true.
     */
    public final void sendHFeedbackSetting() {
        boolean feedbackEnabled;
        feedbackEnabled = NeutronMP.isHapticFeedbackEnabled(this);
        NeutronMP.setSettingValue("DeviceHFeedback", feedbackEnabled ? "1" : "0", false);
    }

    /**
     * Deactivates the session. With activate true the session is also released and the handler
     * dropped, so a later toggleMediaBrowser creates a new one.
     */
    @TargetApi(21)
    public void setMediaBrowserActive(boolean activate) {
        if (!NeutronMP.isApi21OrLater())
            return;
        if (this.mediaSessionHandler != null) {
            this.mediaSessionHandler.deactivateSession(activate);
            if (activate) {
                this.mediaSessionHandler = null;
            }
        }
    }

    public final void cancelActiveNotification() {
        if (!isActiveNotificationPosted()) return;
        NotificationHelper.removeChannelIfEnabled(this, "com.ralbenex.rc.ntf_active");
        notificationFlags &= ~2;
    }

    /**
     * On SDK 21 and later with a session, the MediaButton setting as read when the session was
     * created decides; otherwise a registered button receiver does.
     */
    public boolean hasActiveSession() {
        if (NeutronMP.isApi21OrLater() && this.mediaSessionHandler != null) {
            return this.mediaSessionHandler.isMediaButtonEnabled();
        }
        return (this.mediaButtonHandler != null);
    }

    /**
     * Message 6 runs setPlaybackState with these values in order: hold flag, repeat mode, repeat
     * count.
     */
    public void postStateUpdate(final boolean supportsSeek, final int capabilities, final int currentPos) {
        this.serviceHandler.obtainMessage(6, new Runnable() {
            public void run() {
                setPlaybackState(supportsSeek, capabilities, currentPos);
            }
        }).sendToTarget();
    }

    /**
     * Unless playback is stopped, the focus helper asks for audio focus again if it does not hold
     * it.
     */
    public final void notifyIfNotPlaying() {
        if (isStopped())
            return;
        if (audioFocusHelper != null) {
            audioFocusHelper.refreshFocus(this);
        }
    }

    /**
     * Stored in the field and as the Loop setting.
     */
    public final void setLoopEnabled(boolean value) {
        loopEnabled = value;
        NeutronMP.setSettingValue("Loop", value ? "1" : "0", true);
    }

    @TargetApi(14)
    public void releaseVisualizer() {
        if (!NeutronMP.isApi14OrLater())
            return;
        if (this.remoteControlHandler != null) {
            this.remoteControlHandler.unregisterClient();
            this.remoteControlHandler = null;
        }
    }

    public final void releaseWakeLock() {
        if (wakeLock == null)
            return;
        wakeLock.release();
        wakeLock = null;
    }

    /**
     * Message 16, sent after 100 ms, calls adjustVolume with play as the direction. status travels
     * in arg1, which that case does not read.
     */
    public void sendDelayedStatus(int status, boolean play) {
        if (serviceHandler == null || !coreAttached)
            return;
        serviceHandler.sendMessageDelayed(serviceHandler.obtainMessage(16, status, play ? 1 : 0), 100);
    }

    /**
     * Nothing happens unless finishing was set. It is then cleared, and with send a stop check
     * follows.
     */
    public final void updateNotificationId(final boolean send) {
        if (!finishing) {
            return;
        }
        finishing = false;
        if (send) {
            scheduleStopCheck();
        }
    }

    public final void setShuffleEnabled(boolean value) {
        shuffleEnabled = value;
        NeutronMP.setSettingValue("Shuffle", value ? "1" : "0", true);
    }

    /**
     * Change test: without bytes, a different key counts; with bytes, a different hashBytes value
     * or track stamp counts. Bytes are decoded at logoSize; otherwise the key is loaded as a file
     * unless it is empty or LOGO. The bytes are then dropped, so a later call compares keys only.
     * Returns whether the cover was replaced.
     */
    public final boolean loadLogoIfChanged() {
        boolean changed =
                artworkKey == null || !artworkKey.equals(this.artwork2.mimeType);
        int cs = 0;
        if (this.artwork2.data != null) {
            cs = hashBytes(this.artwork2.data);
            changed = artworkHash != cs || artworkTimestamp != lastCallTime;
        }
        if (!changed)
            return false;
        if (artwork != null)
            artwork = null;
        artworkKey = this.artwork2.mimeType;
        artworkTimestamp = lastCallTime;
        artworkHash = cs;
        if (this.artwork2.data == null || this.artwork2.data.length == 0) {
            if (artworkKey != null && artworkKey.length() != 0 && !artworkKey.equals("LOGO")) {
                artwork = BitmapLoader.loadScaledFile(
                        artworkKey, logoSize, logoSize);
            }
        } else {
            artwork = BitmapLoader.decodeScaledBytes(
                    this.artwork2.data, logoSize, logoSize);
        }
        this.artwork2.data = null;

        return true;
    }

    public final void releaseWifiLock() {
        if (wifiLock == null)
            return;
        wifiLock.release();
        wifiLock = null;
    }

    public final void notifyIfNotActive(boolean sync) {
        if (sync && !isMediaReady()) {
            rescheduleMessage(41);
        }
    }

    /**
     * Setting the same instance does nothing. Otherwise the old reference is cleared, and a null
     * instance leaves no reference.
     */
    public void setCore(NeutronMPCore instance) {
        synchronized (lock) {
            if (this.coreRef != null) {
                if (this.coreRef.get() == instance)
                    return;
                this.coreRef.clear();
                this.coreRef = null;
            }
            if (instance != null)
                this.coreRef = new WeakReference<>(instance);
        }
    }

    /**
     * Runs on the service thread from startPlayback. Assets must exist before paths are built, and
     * state is reset before APPStart. Receivers are registered only after the engine reports 1. A
     * missing asset set or a failed start returns false, and handleServiceCommand then stops the
     * service; coreAttached stays set either way.
     */
    public boolean startCore(boolean appVisible, boolean wasKeepAlive, IntentRequest intentRequest) {
        FileUtil.getInstance().init(this);
        coreAttached = true;
        AssetInstaller assets = loadAssets();
        if (assets == null) {
            return false;
        }
        forwardToCore(90);

        // The synced folder joined with the storage volumes (addRecentPath); the same call fills
        // pendingPaths.
        String cacheDir = addRecentPath(assets.syncedFolder);
        String dbPath = (NeutronMP.isApi21OrLater() ? NeutronMP.joinWithSemicolon(
                FileUtil.getInstance().getGrantedPaths(this)) : null);
        hasFocus = !loopEnabled;
        currentPath = new String(NeutronMP.PACKAGE);
        seedRandom();
        resetState();
        saveVolume();
        refreshUiFlags();

        // keepAlive needs a non-zero coreFlags and either no visible app or an earlier keep-alive
        // start.
        boolean keepAlive = coreFlags != 0 && (!appVisible || wasKeepAlive);

        boolean startHidden = (intentRequest != null)
                && (intentRequest.action.equals("com.ralbenex.mp.ACTION_IDLE"));

        // Low 16 bits hold the running SDK, the high bits the target SDK. Example: SDK 33 with
        // target 34 gives 0x00220021.
        int startFlags =
                (NeutronMP.sdkVersion | (getApplicationInfo().targetSdkVersion << 16));
        // The sign bit asks the core to keep running in the background.
        int options =
                (coreFlags | (keepAlive ? Integer.MIN_VALUE : 0));
        // Bit 0 is always set and bit 8 marks a start by ACTION_IDLE, giving 0x101 for such a
        // start and 0x1 otherwise.
        int init =
                ((startHidden ? 1 : 0) << 8) | 1;

        int result = NeutronMP.APPStart(this,
                notificationId,
                startFlags,
                options,
                init,
                assets.homeFolder,
                assets.homeDir,
                assets.privateDir,
                assets.cacheDir,
                cacheDir,
                assets.libDir,
                dbPath,
                ServiceConfig.appName,
                getInstallSource(),
                NeutronMP.getDeviceFingerprint(),
                MediaHelpers.getLocaleName(this)
        );
        forwardToCore(100);
        // Only result 1 counts as started. Any other result is sent to the core as message 8 with
        // the failure text and the code in hex; for example 2 gives the text followed by ": 2".
        busy = (result == 1);
        if (!busy) {
            sendObjectMessage(8, getString(com.ralbenex.rceval.R.string.fail_core) + ": " + Integer.toHexString(result));
            return false;
        }
        // With the app visible, the engine is told so and message 31 is set 5 seconds ahead. While
        // it waits, hasPendingScan is true.
        if (appVisible) {
            NeutronMP.UIOnVisible(false, false, false);
            serviceHandler.sendEmptyMessageDelayed(31, 5000);
        }
        // Settings are loaded before the registrations so each one sees the current flags; for
        // example startPlayerHelper needs AudioFocus and flushPending needs SfxDirectUSB.
        reloadSettings();
        reportHeadset();
        sendHFeedbackSetting();
        registerExternalStorageReceiver();
        refreshUiFlags();
        registerHeadsetReceiver();
        registerA2dpReceiver();
        startPlaybackService();
        createConnectionHandler();
        registerPowerReceiver();
        registerShutdownReceiver();
        startPlayerHelper();
        startExternalPowerHandler();
        registerSettingsObserver();
        registerConnectivityReceiver();
        onVolumeChanged2();
        refreshDisplayWidgets();
        startScrobbling();
        flushPending();
        syncStreamVolume();
        // An app opened fresh, not after a keep-alive start, gets event 0 at once.
        if (appVisible && !wasKeepAlive)
            sendEvent(0);
        scheduleRefresh();
        scheduleStatusPoll();
        // Cancels every notification of the app, drops the foreground state and redraws the
        // widgets; startPlayback then posts the idle notification.
        cancelNotifications();

        return true;
    }

    /**
     * False only for a channel whose importance is NONE. A missing channel, or any failure while
     * looking, counts as enabled.
     */
    @TargetApi(26)
    public final boolean isChannelEnabled(String channelId) {
        try {
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                NotificationChannel notificationChannel =
                        notificationManager.getNotificationChannel(channelId);
                if (notificationChannel != null)
                    return (notificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return true;
    }

    public final boolean checkNotificationChannel(String channelId) {
        boolean enabled = true;
        if (NeutronMP.isApi26OrLater()) {
            enabled = isChannelEnabled(channelId);
        }
        return enabled;
    }

    /**
     * Reached through message 7. On true: the foreground notification is removed while isPlaying
     * reports playing, lastCommand and errorCount are reset, and a loaded track is marked
     * finishing. On false: a stop may be scheduled, a notification is posted if none is shown, and
     * everything is redrawn.
     */
    public final void setPlaying(boolean state) {
        playing = state;
        if (state) {
            if (isPlaying())
                stopForegroundNotification();
            lastCommand = 0;
            stopIfActive();
            errorCount = 0;
        } else {
            restartIfNeeded();
            if (notificationState == NotificationState.NOTIFICATION__NONE)
                updateNotification();
            sendDeferredUpdates(true, true);
        }
    }

    /**
     * Opens the system effect panel from the core activity with request code 3. The AudioSession
     * setting's id is used unless an effect session is already current. Failures are printed.
     */
    public final void onPlaybackStart() {
        if (!NeutronMP.isApi9OrLater())
            return;
        Activity sender = getCore();
        if (sender == null) return;
        int sessionId = getAudioSessionId();
        if (currentSession != 0)
            sessionId = currentSession;
        try {
            Intent i = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
            i.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, sessionId);
            i.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, this.getPackageName());
            i.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC);
            sender.startActivityForResult(i, 3);
        } catch (final Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * enable follows isPlaybackActive, but force makes it false, which closes an open session. A
     * changed session id first closes the old one.
     */
    @SuppressLint("InlinedApi")
    public void updateAudioSession(boolean force) {
        if (!NeutronMP.isApi9OrLater())
            return;
        boolean enable = isPlaybackActive();
        if (force)
            enable = false;
        currentSession = this.getAudioSessionId();
        if (lastSession != 0 && currentSession != lastSession) {
            applyMuteVolume(false, lastSession);
            lastSession = 0;
        }
        if (currentSession != 0) {
            // Example: session 42 while playing broadcasts open and keeps 42 in lastSession. After
            // pausing, enable is false but lastSession is 42, so close is broadcast and
            // lastSession becomes 0. A second pause sends nothing.
            if (enable || (!enable && lastSession != 0)) {
                // Keep at least 200 ms between session broadcasts.
                long dt = NeutronMP.getCurrentTimeMillis() - this.focusGainedMs;
                if (dt > 0 && dt < 200) {
                    try {
                        // Sleeping here blocks the service thread for up to 200 ms.
                        Thread.sleep(200 - dt);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                applyMuteVolume(enable, currentSession);
                focusGainedMs = NeutronMP.getCurrentTimeMillis();
            }
        }
        lastSession = enable ? currentSession : 0;
    }

    /**
     * Returns the method's Integer result for packageName, or -1 when no method was found or the
     * call fails in any way, including a null or non-Integer result.
     */
    public int invokeStringLookup(String packageName) {
        if (foregroundMethod != null) {
            try {
                return (Integer) foregroundMethod.invoke(this, packageName);
            } catch (Throwable ignore) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Reached from postAction through message 0. If the engine cannot be started, the service
     * stops itself.
     */
    public final void handleServiceCommand(boolean appVisible, boolean wasKeepAlive, IntentRequest intentRequest) {
        if (!startPlayback(appVisible, wasKeepAlive, intentRequest))
            stopSelf();
    }

    /**
     * Pushes the current title, artwork, rating and state to the media session on SDK 21 and
     * later, or to the remote-control client on SDK 14 to 20. Messages 27, 37 and 38 all end here.
     */
    public final void releaseHelper() {
        if (NeutronMP.isApi21OrLater()) {
            if (this.mediaSessionHandler != null) {
                this.mediaSessionHandler.refreshMetadata();
            }
        } else if (NeutronMP.isApi14OrLater()) {
            if (this.remoteControlHandler != null) {
                this.remoteControlHandler.pushMetadata();
            }
        }
    }

    /**
     * With a loaded track: its state is reset, it is marked finishing, and the idle notification
     * is shown. On SDK 21 and later a running browser service also gets the session activated or
     * created.
     */
    public final void enterIdle() {
        if (isMediaReady()) {
            resetState();
            markFinishing();
            setNotificationState(NotificationState.NOTIFICATION__IDLE);
        }
        if (NeutronMP.isApi21OrLater()) {
            if (NeutronMPMediaBrowserService.getInstance() != null) {
                toggleMediaBrowser();
            }
        }
    }

    /**
     * Runs when a scheduled stop fires. Type 4 tears down at once. Other types are kept for the
     * notification (3 as 2). Type 3 asks a bound core to exit. Otherwise, when nothing plays, a
     * bound core is asked to exit, or without one the service shuts down. Types 1 and 2 while
     * playing only refresh the notification.
     */
    public final void applyIntSetting(int state) {
        if (state == 4) {
            shutdownAndStop();
        } else {
            lastRemoteState = state;
            if (state == 3) {
                lastRemoteState = 2;
            }
            updateNotification();
            if (state == 3) {
                NeutronMPCore core = getCore();
                if (core != null) {
                    core.scheduleExit(false);
                    return;
                }
            }
            if (!isPlaying()) {
                NeutronMPCore core = getCore();
                if (core != null) {
                    core.scheduleExit(false);
                    return;
                }
                shutdownAndStop();
            }
        }
    }

    /**
     * The intent and the action to carry out; dispatchIntent gives ACTION_IDLE for null or
     * action-less intents.
     */
    public static class IntentRequest {

        public Intent intent;
        public String action;

        public IntentRequest(Intent intent, String originalAction) {
            this.intent = intent;
            this.action = originalAction;
        }
	}

    /**
     * Ringtone request; setRingtone reads its path, title and artist.
     */
    public static class PendingRequest {
        public String first;
        public String second;
        public String third;
        public String path;
        public String title;
        public String artist;
        public String album;
	}

    public class ServiceMarker {}
    public UsbDeviceHandler usbDeviceHandler;
	public ProximityListener proximityListener;
	public String serviceId;
    public int volumeLevel = 0;
    public int loopMode = 0;
    public MediaSessionHandler eHandler = null;
    public ExternalPowerHandler ejectReceiver = null;
    public boolean autoResume = true;
	public boolean ctrlWidgetsActive = false;
	public long lastWidgetUpdateTime = 0L;
	public boolean powerConnected = false;
	public boolean forceNotification = false;
	
	/**
	 * Same one-URI-per-call import as UriQueue, over its own snapshot of the music tree URIs.
	 */
	public class UriProcessor {
		public final ArrayList<Uri> uris = StorageUris.getMusicTreeUris(NeutronMPService.this);
		public final Iterator<Uri> iterator = uris.iterator();
		
		// Handles one pending Uri per call; reports completion when none are left.
		public void processNext() {
			if (!iterator.hasNext()) {
				NeutronMPService.this.clearPlaylistCursor();
				return;
			}
			StorageUris.addFileIfMissing(NeutronMPService.this, iterator.next());
		}
	}
	
	/**
	 * SDK 23 and later watch output devices through a callback. Older systems listen for the three
	 * A2DP state broadcasts used by different releases, once.
	 */
	@SuppressLint("InlinedApi")
	public void registerA2dpReceiver() {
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
	
	/**
	 * Playing shows the active notification, and forceNotification with no stop type shows it too.
	 * A paused, loaded track after a stop type shows the idle one, as do holdFlag and
	 * forceNotification. With none of these the foreground is dropped, but only while active.
	 */
	public final void updateNotification() {
		boolean playing = isPlaying();
		boolean showActive = playing || (forceNotification && lastRemoteState == 0);
		boolean showPaused = !showActive && lastRemoteState != 0 && isPaused();
		if (!showActive && !showPaused && !holdFlag && !forceNotification) {
			if (active) {
				stopForegroundNotification();
			}
		}
		else {
			ensureForeground();
			setNotificationState(showActive ? NotificationState.NOTIFICATION__ACTIVE : NotificationState.NOTIFICATION__IDLE);
		}
	}
	
	// Call states: 0 = idle, 2 = off-hook; bit 8 of coreFlags marks an ongoing call.
	public final void onCallStateChanged(int state) {
		if (state != 0) {
			// Off-hook sets bit 8 once and tells the engine, with value 3 when fading is on and 1
			// otherwise, then records the pause as caused by the call. Repeats are ignored because
			// of the bit check.
			if (state == 2) {
				int flags = this.coreFlags;
				if ((flags & 8) != 0) {
					return;
				}
				this.coreFlags = flags | 8;
				coreAction(20, 1, 8, isFadeEnabled() ? 3L : 1L);
				pausePlayback(true);
			}
		}
		else {
			// Idle after a call clears the bit and reports -1. Unless a track is paused, message
			// 41 is queued, which clears pausedByCall and redraws the notification. State 1
			// changes nothing.
			int flags = this.coreFlags;
			if ((flags & 8) == 0) {
				return;
			}
			this.coreFlags = flags & ~8;
			lastStopTime = NeutronMP.getCurrentTimeMillis();
			coreAction(20, 1, 8, -1L);
			if (!isPaused()) {
				rescheduleMessage(41);
			}
		}
	}
	
	/**
	 * Runs on serviceHandler (see registerAudioDevices). Any added A2DP or BLE output reports
	 * connected (2) and any removed one reports disconnected (0). onHeadsetEvent ignores repeats,
	 * so several such devices in one callback report once.
	 */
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
						accessOnHeadsetEvent(NeutronMPService.this, 2);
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
						accessOnHeadsetEvent(NeutronMPService.this, 0);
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
			audio.registerAudioDeviceCallback(audioDeviceCallback, serviceHandler);
		}
	}
	
	/**
	 * Re-applies the channel settings of posted notifications with the current busy state.
	 */
	public final void updateNotificationChannels() {
		if (isIdleNotificationPosted()) {
			NotificationHelper.ensureChannel(this, "com.ralbenex.rc.ntf_idle", busy);
		}
		if (isActiveNotificationPosted()) {
			NotificationHelper.ensureChannel(this, "com.ralbenex.rc.ntf_active", busy);
		}
	}
	
	/**
	 * pattern is a duration in milliseconds. SDK 26 and later use a one-shot effect with the
	 * default amplitude (-1).
	 */
	public final void vibrate(int pattern) {
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			if (NeutronMP.isApi26OrLater()) {
				vibrateOneShot(vibrator, pattern);
			}
			else {
				vibrateLegacy(vibrator, pattern);
			}
		}
	}
	
	/**
	 * Creates the focus helper once, when the AudioFocus setting is on, and requests focus at
	 * once. A refused request drops the helper, so a later call tries again.
	 */
	public void startPlayerHelper() {
		if (audioFocusHelper != null) {
			return;
		}
		if (!capabilities.isAudioFocus()) {
			return;
		}
		audioFocusHelper = new AudioFocusHelper();
		if (!audioFocusHelper.requestFocus(this)) {
			audioFocusHelper = null;
		}
	}
	
	// Simple checksum over the length and the first 64 bytes.
	public final int hashBytes(byte[] bytes) {
		int hash = bytes.length;
		int count = Math.min(bytes.length, 64);
		for (int i = 0; i < count; i++) {
			// Bytes are signed, so values above 127 spread ones through the high bits. Example:
			// {1, 2} starts from 2, then 2 ^ 1 = 3, then 3 ^ (2 << 1) = 7.
			hash ^= bytes[i] << i % 32;
		}
		return hash;
	}
	
	/**
	 * Uses the remote volume provider when the session routes volume remotely, otherwise the music
	 * stream.
	 */
	public void adjustVolume(boolean up) {
		if (isStreamerReady()) {
			mediaSessionHandler.adjustVolume(up);
		}
		else {
			adjustStreamVolume(up);
		}
	}
	
	/**
	 * Starts the engine on first use. It then shows the idle notification, asks the core to retry
	 * its setup, and runs the request's action. Returns false only when startCore fails.
	 */
	public final boolean startPlayback(boolean restored, boolean forcePlay, IntentRequest request) {
		new StringBuilder().append("SERVICE: - restored  = ").append(restored);
		new StringBuilder().append("SERVICE: - forcePlay = ").append(forcePlay);
		if (!busy && !startCore(restored, forcePlay, request)) {
			return false;
		}
		setNotificationState(NotificationState.NOTIFICATION__IDLE);
		sendCoreMessage(NeutronMPCore.HDL_RETRY_INIT);
		if (request != null) {
			handleAction(request.intent, request.action);
		}
		return true;
	}
	
	/**
	 * While active and not paused by a call, the five-minute message 48 is re-armed; otherwise it
	 * is cancelled.
	 */
	public final void updateIdleStop() {
		if (active && !pausedByCall) {
			scheduleIdleTimeout(true);
		}
		else {
			serviceHandler.removeMessages(48);
		}
	}
	
	/**
	 * loopMode comes from the LoopMode setting in onSettingChanged. For example, Track gives 1 and
	 * the loop-single icon. 0 or an unknown value keeps the plain loop icon, and Loop off
	 * overrides all of them.
	 */
	public int getLoopModeIcon() {
		int icon;
		if (loopEnabled) {
			icon = com.ralbenex.rceval.R.drawable.button_ms_flat_loop;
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
	
	/**
	 * Moves the music stream one step. volumeLevel and lastTimeMs are set first, so
	 * syncStreamVolume ignores this change within its 1000 ms window. Flag 1 shows the system
	 * panel while the app is hidden and 8 suppresses the sound; if the read-back differs, the set
	 * is retried with 9.
	 */
	public void adjustStreamVolume(boolean up) {
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (audio == null) {
			return;
		}
		int volumeMax = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC) + (up ? 1 : -1);
		// The step stays within the stream's range, so the ends are not shown past it.
		volume = Math.max(0, Math.min(volume, volumeMax));
		volumeLevel = volume;
		lastTimeMs = NeutronMP.getCurrentTimeMillis();
		updateLevel(volumeLevel, volumeMax);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, (showVolumeUi() ? 1 : 0) | 8);
		if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) != volume) {
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 9);
		}
		// Sends the new level as event 12 and drops a pending message 46, so the observer's echo
		// of this change is not synced.
		sendLevelUpdate(true, true);
		serviceHandler.removeMessages(46);
	}
	
	/**
	 * Skipped on emulators, and before SDK 23 also when ProximityCtrl is off. Runs only while no
	 * listener exists.
	 */
	public final void startProximityListener() {
		if (NeutronMP.isEmulator()) {
			return;
		}
		if (!NeutronMP.isApi23OrLater() && !capabilities.isProximityCtrl()) {
			return;
		}
		if (audioEffect != null) {
			return;
		}
		audioEffect = new ProximityListener();
		audioEffect.startListening(this);
		// On failure (no sensor) the field is reset to null, so a later call can try again.
		if (audioEffect.proximitySensor == null) {
			audioEffect = null;
		}
	}
	
	/**
	 * Stores 1 and 2 try the installed store apps in turn and fall back to the shop web page; any
	 * other value goes to the web page.
	 */
	public final void openPurchasePage(int store) {
		if (store != 1 && store != 2) {
			if (isDirectPurchaseBuild()) {
				new EmptyMarker();
				throw null;
			}
			openLink("http://shop.example/buy");
		}
		else if (isPackageInstalled("com.android.vending")) {
			openLink("market://details?id=com.ralbenex.rc");
		}
		else if (isPackageInstalled("com.huawei.appmarket")) {
			openLink("market://details?id=com.ralbenex.rc.huawei");
		}
		else if (isPackageInstalled("com.sec.android.app.samsungapps")) {
			openLink("market://details?id=com.ralbenex.rc.samsung");
		}
		else {
			openLink("http://shop.example/buy");
		}
	}
	
	/**
	 * Idle and playing notifications share id 1, so each call replaces the one shown. On SDK 29
	 * and later, type 2 is the media playback foreground service type.
	 */
	public final void startForegroundCompat(Notification notification) {
		if (Build.VERSION.SDK_INT >= 29) {
			startForeground(1, notification, 2);
		}
		else {
			startForeground(1, notification);
		}
	}
	
	/**
	 * Builds the widgets' time text. clockMode 1 puts the total* fields first, 2 puts the first
	 * triple then formatElapsedTime, and other modes the first triple then the total* fields.
	 * Example for mode 0 at 1:05 of 3:30: 01:05 / 03:30. Non-zero hours switch to the hh:mm:ss
	 * form.
	 */
	public final void updateTimeText() {
		if (pendingRequest != null) {
			if (hasPendingWork()) {
				int mode = capabilities.clockMode;
				TimerState timer = pendingRequest;
				int hours = timer.hours;
				if (hours == 0 && timer.totalHours == 0) {
					if (mode == 1) {
						placeholderText = String.format(Locale.US, "%02d:%02d / %02d:%02d", Integer.valueOf(timer.totalMinutes),
								Integer.valueOf(pendingRequest.totalSeconds), Integer.valueOf(pendingRequest.minutes),
								Integer.valueOf(pendingRequest.seconds));
					}
					else if (mode == 2) {
						placeholderText = String.format(Locale.US, "%02d:%02d / ", Integer.valueOf(timer.minutes),
								Integer.valueOf(pendingRequest.seconds));
						placeholderText = placeholderText + formatElapsedTime();
					}
					else {
						placeholderText = String.format(Locale.US, "%02d:%02d / %02d:%02d", Integer.valueOf(timer.minutes),
								Integer.valueOf(pendingRequest.seconds), Integer.valueOf(pendingRequest.totalMinutes),
								Integer.valueOf(pendingRequest.totalSeconds));
					}
				}
				else if (mode == 1) {
					placeholderText = String.format(Locale.US, "%02d:%02d:%02d / %02d:%02d:%02d", Integer.valueOf(timer.totalHours),
							Integer.valueOf(pendingRequest.totalMinutes), Integer.valueOf(pendingRequest.totalSeconds),
							Integer.valueOf(pendingRequest.hours), Integer.valueOf(pendingRequest.minutes),
							Integer.valueOf(pendingRequest.seconds));
				}
				else if (mode == 2) {
					placeholderText = String.format(Locale.US, "%02d:%02d:%02d / ", Integer.valueOf(hours),
							Integer.valueOf(pendingRequest.minutes), Integer.valueOf(pendingRequest.seconds));
					placeholderText = placeholderText + formatElapsedTime();
				}
				else {
					placeholderText = String.format(Locale.US, "%02d:%02d:%02d / %02d:%02d:%02d", Integer.valueOf(hours),
							Integer.valueOf(pendingRequest.minutes), Integer.valueOf(pendingRequest.seconds),
							Integer.valueOf(pendingRequest.totalHours), Integer.valueOf(pendingRequest.totalMinutes),
							Integer.valueOf(pendingRequest.totalSeconds));
				}
			}
			else {
				placeholderText = formatTimeLabel();
			}
		}
		else {
			placeholderText = getString(com.ralbenex.rceval.R.string.time_zero_pl);
		}
	}
	
	/**
	 * SDK 21 and later resolve the uri directly. Otherwise, or when that fails, it is matched
	 * against pendingPaths. An unresolved or unreadable path gives null. The result is
	 * Uri-encoded, so a space becomes %20.
	 */
	public final String getEncodedPath(Uri uri) {
		String path;
		if (NeutronMP.isApi21OrLater()) {
			path = StoragePaths.getPathFromUri(this, uri);
		}
		else {
			path = null;
		}
		if (path == null) {
			path = StoragePaths.resolveDocumentPath(uri, getFirstPath(), pendingPaths);
			if (path == null) {
				return null;
			}
		}
		if (!StoragePaths.fileCanRead(path)) {
			return null;
		}
		return Uri.encode(path);
	}
	
	// Plugged values 1 and 2 are AC and USB power.
	public boolean isCharging(boolean cached) {
		// With cached false, the sticky battery broadcast is read directly. Wireless charging
		// (plugged value 4) is not counted.
		if (cached) {
			return powerConnected;
		}
		int plugged = registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"))
				.getIntExtra("plugged", -1);
		return plugged == 1 || plugged == 2;
	}
	
	/**
	 * Runs once per attached engine. It unregisters from NeutronMP first, tears everything down,
	 * then System.exit(0) ends the whole process.
	 */
	public final void exitProcess() {
		if (!coreAttached) {
			return;
		}
		NeutronMP.setService(null);
		coreAttached = false;
		unregisterReceivers();
		unregisterSettingsObserver();
		releaseDetachHelper();
		setCore(null);
		stopForegroundNotification();
		release();
		System.exit(0);
	}
	
	/**
	 * Commands 4 and 5 mark the loaded track finishing at once. Other commands queue message 9,
	 * which only refreshes the notification.
	 */
	public void sendCommand(int command) {
		if (command != 5 && command != 4) {
			serviceHandler.obtainMessage(9, command, 0).sendToTarget();
			return;
		}
		stopPlayback();
	}
	
	/**
	 * Priority 0 is THREAD_PRIORITY_DEFAULT. serviceHandler exists only after this runs.
	 */
	public final void startHandlerThread() {
		handlerThread = new HandlerThread("Player::Core", 0);
		handlerThread.start();
		serviceHandler = new ServiceHandler(handlerThread.getLooper());
	}
	
	/**
	 * Reads as (busy and playing and not active) or pausedByCall, so a pause caused by a call
	 * holds the lock even without playback.
	 */
	public final void updateWakeLock() {
		if (isWakeLockEnabled() && isPlaying() && !active || pausedByCall) {
			acquireWakeLock();
		}
		else {
			releaseWakeLock();
		}
	}
	
	/**
	 * Returns a fraction from 0 to 1, from the remote provider or the music stream.
	 */
	public float getVolume() {
		return isStreamerReady() ? mediaSessionHandler.getVolumeFraction() : getStreamVolumeLevel();
	}
	
	/**
	 * Stores the normalized storage path for the first known root as the ExtStorage setting, or an
	 * empty string when there is none.
	 */
	public final void saveExternalStoragePath() {
		String path = NeutronMP.normalizePath(NeutronMP.getStoragePath(this, getFirstPath()));
		postPlaylistUpdate("ExtStorage", path == null ? "" : path, true);
	}
	
	/**
	 * Focus changes from the system arrive here and are handled on the service thread as message
	 * 42.
	 */
	public void setHelperValue(int value) {
		serviceHandler.obtainMessage(42, new Runnable() {
			@Override
			public void run() {
				if (NeutronMPService.this.audioFocusHelper != null) {
					AudioFocusHelper.dispatchFocusChange(NeutronMPService.this.audioFocusHelper, value);
				}
			}
		}).sendToTarget();
	}
	
	/**
	 * The receiver passes each intent on as message 49, 200 ms later, replacing an earlier one.
	 */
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
	
	/**
	 * Full redraws of the control, mini and maxi widgets. Skipped while the screen is off or none
	 * of these is installed. The views are built with !hasContent.
	 */
	public final void updateControlWidgets() {
		if (isWidgetUpdateSuspended()) {
			return;
		}
		if (!ctrlWidgetsActive) {
			return;
		}
		boolean hasMiniCtrl = hasActionId(NOTIFICATION_ID_MINI_CONTROL);
		boolean hasMini = hasActionId(NOTIFICATION_ID_STANDARD);
		boolean hasMaxi = hasActionId(NOTIFICATION_ID_MAXI);
		if (!hasMiniCtrl && !hasMini && !hasMaxi) {
			return;
		}
		NeutronMP.isApi11OrLater();
		Context context = getApplicationContext();
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		if (manager != null) {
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
	
	/**
	 * Example: index 7 of 15 gives about 0.467. A maximum of 0 gives 0.
	 */
	public float getStreamVolumeLevel() {
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		float level = 0.0F;
		if (audio == null) {
			return 0.0F;
		}
		int volumeMax = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		return volumeMax != 0 ? (float) volume / volumeMax : level;
	}
	
	// Picks up volume changes made outside the service, ignoring those within a second of our own.
	public final void syncStreamVolume() {
		// Run by message 46 and at engine start. A changed index updates progressPermille and
		// sends it to the engine.
		if (isStreamerReady()) {
			return;
		}
		if (NeutronMP.getCurrentTimeMillis() - lastTimeMs <= 1000L) {
			return;
		}
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (audio == null) {
			return;
		}
		int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		int delta = volumeLevel - volume;
		volumeLevel = volume;
		if (delta != 0) {
			int volumeMax = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			updateLevel(volumeLevel, volumeMax);
			sendLevelUpdate(true, true);
		}
	}
	
	/**
	 * Message 29 sends event 30 with the position as its value.
	 */
	public void setPlayingPositionMsec(int position) {
		serviceHandler.obtainMessage(29, new Runnable() {
			@Override
			public void run() {
				NeutronMPService.accessSeekTo(NeutronMPService.this, position);
			}
		}).sendToTarget();
	}
	
	/**
	 * The handler's constructor posts the current screen state at once.
	 */
	public final void startExternalPowerHandler() {
		if (externalPowerHandler != null) {
			return;
		}
		externalPowerHandler = new ExternalPowerHandler(this);
	}
	
	/**
	 * flags is an update mask for the widget builders, with 15 meaning a full redraw. The time
	 * text is rebuilt first, and the time of the update is kept.
	 */
	public final void updateDisplayWidgets(int flags) {
		if (isWidgetUpdateSuspended()) {
			return;
		}
		if (!displayWidgetsActive) {
			return;
		}
		boolean hasMiniDisplay = hasActionId(NOTIFICATION_ID_MINI_DISPLAY);
		boolean hasMaxiDisplay = hasActionId(NOTIFICATION_ID_MAXI_DISPLAY);
		boolean hasMini = hasActionId(NOTIFICATION_ID_STANDARD);
		boolean hasMaxi = hasActionId(NOTIFICATION_ID_MAXI);
		if (!hasMiniDisplay && !hasMaxiDisplay && !hasMini && !hasMaxi) {
			return;
		}
		// Partial updates need SDK 11, so older systems always redraw fully.
		if (!NeutronMP.isApi11OrLater()) {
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
		lastWidgetUpdateTime = NeutronMP.getCurrentTimeMillis();
	}
	
	/**
	 * Computed once by getDeviceId, then cached.
	 */
	public String getServiceId() {
		if (serviceId == null) {
			serviceId = getDeviceId(getApplicationContext());
		}
		return serviceId;
	}
	
	/**
	 * False while a media browser service runs or a core is bound. Otherwise true only when the
	 * screen is on and the service is active.
	 */
	public final boolean canStopService() {
		boolean api21 = NeutronMP.isApi21OrLater();
		boolean result = false;
		if (api21 && NeutronMPMediaBrowserService.getInstance() != null) {
			return false;
		}
		if (isBoundToClient()) {
			return false;
		}
		return !isWidgetUpdateSuspended() && active ? true : result;
	}
	
	/**
	 * Message 57 re-posts the current notification when one is shown and the track is not
	 * finishing.
	 */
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
	
	/**
	 * Message 18 runs adjustVolume on the service thread.
	 */
	public final void postAdjustVolume(boolean up) {
		serviceHandler.obtainMessage(18, new Runnable() {
			@Override
			public void run() {
				NeutronMPService.this.adjustVolume(up);
			}
		}).sendToTarget();
	}
    public static Method cachedMethod;
    public ConnectivityBroadcastHandler connectivityReceiver = null;
    public ConnectionStateHandler connectionHandler = null;
    public RemoteControlHandler hHandler = null;
    public String statusText = new String("-");
    public long lastEventTime = 0L;
    public int eventCount = 0;
    public boolean firstRun = true;
    public int receiverOptions = 0;
    public boolean charging = false;
    public MediaHelpers.PlaybackNotifier scrobbler = null;

    public static class ProgressUpdate {
        public boolean playing;
        public boolean seeking;
        public long position;
        public long duration;
    }

    public class Token {}

    /**
     * SDK 21 and later create or reactivate the media session. On SDK 26 and later, when no player
     * exists, the bundled silence clip is also played once and released on completion. Older
     * systems register button receivers instead. Metadata is pushed last.
     */
    public void startPlaybackService() {
        if (NeutronMP.isApi21OrLater()) {
            toggleMediaBrowser();
            if (NeutronMP.isApi26OrLater() && mediaPlayer == null) {
                try {
                    this.mediaPlayer = MediaPlayer.create((Context) this, com.ralbenex.rceval.R.raw.silence);
                    this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            // The identity check keeps an older player's completion from releasing
                            // a newer one.
                            if (player == NeutronMPService.accessGetMediaPlayer(NeutronMPService.this)) {
                                NeutronMPService.accessGetMediaPlayer(NeutronMPService.this).release();
                                NeutronMPService.accessSetMediaPlayer(NeutronMPService.this, null);
                            }
                        }
                    });
                    this.mediaPlayer.start();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        } else {
            registerMediaReceivers();
        }
        releaseHelper();
    }

    /**
     * Only while nothing plays; rebuilds the control and maxi widgets with buildViewsSafely.
     */
    public final void updateWidgets2() {
        if (isPlaying()) {
            return;
        }
        if (!ctrlWidgetsActive) {
            return;
        }
        boolean hasMiniCtrl = hasActionId(NOTIFICATION_ID_MINI_CONTROL);
        boolean hasMaxi = hasActionId(NOTIFICATION_ID_MAXI);
        if (!hasMiniCtrl && !hasMaxi) {
            return;
        }
        NeutronMP.isApi11OrLater();
        Context context = getApplicationContext();
        AppWidgetManager instance = AppWidgetManager.getInstance(context);
        if (instance != null) {
            if (hasMiniCtrl) {
                updateWidget(instance, new ComponentName(context, NeutronMPWidgetMiniCtrl.class),
                        NeutronMPWidgetMiniCtrl.buildViewsSafely(context, 15, false), 15);
            }
            if (hasMaxi) {
                updateWidget(instance, new ComponentName(context, NeutronMPWidgetMaxi.class),
                        NeutronMPWidgetMaxi.buildViewsSafely(context, 15, false), 15);
            }
        }
    }

    /**
     * The cached widget list counts only in the package named by ServiceConfig.packageName.
     * Elsewhere this returns false, so callers look the widgets up again.
     */
    public final boolean containsFlag(final int n) {
        if (!ServiceConfig.packageName.equals(NeutronMP.PACKAGE)) {
            return false;
        }
        if (!hasActionId(n)) {
            return false;
        }
        return true;
    }

    /**
     * On true, a stop check runs if a notification is shown, and a stop may be scheduled. On
     * false, a pending stop (message 1) is cancelled, focus is refreshed and a stop check runs.
     * updateAudioSession(active) closes the effect session when true.
     */
    public final void setActive(final boolean active) {
        this.active = active;
        if (active) {
            if (this.notificationState != NotificationState.NOTIFICATION__NONE) {
                this.scheduleStopCheck();
            }
            this.restartIfNeeded();
        } else {
            this.serviceHandler.removeMessages(1);
            this.notifyIfNotPlaying();
            this.scheduleStopCheck();
        }
        this.updateServiceState();
        this.releaseHelper();
        this.updateAudioSession(active);
    }

    /**
     * Before SDK 21: the button receiver and the settingchanged receiver get priority 2147483646,
     * one below Integer.MAX_VALUE. The component is registered with AudioManager, and a
     * remote-control client is added from SDK 14.
     */
    public void registerMediaReceivers() {
        if (null != this.mediaButtonHandler) {
            return;
        }
        if (!this.capabilities.isMediaButton()) {
            return;
        }
        this.mediaButtonHandler = new NeutronMPMediaButtonHandler();
        final IntentFilter intentFilter = new IntentFilter("android.intent.action.MEDIA_BUTTON");
        intentFilter.setPriority(2147483646);
        this.registerReceiver((BroadcastReceiver) this.mediaButtonHandler, intentFilter);
        this.mediaServiceReceiver = new MediaServiceBroadcastHandler();
        final IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction("com.android.music.settingchanged");
        intentFilter2.setPriority(2147483646);
        this.registerReceiver((BroadcastReceiver) this.mediaServiceReceiver, intentFilter2);
        if (NeutronMP.isApi8OrLater()) {
            this.registerMediaButton();
        }
        if (NeutronMP.isApi14OrLater()) {
            this.createVisualizer();
        }
    }

    /**
     * Reads five color settings, then redraws widgets and notification and runs a stop check.
     */
    public final void refreshWidgetColors() {
        this.defaultColor = NeutronMP.getSettingInt("WidgetBGColor");
        this.defaultId = NeutronMP.getSettingInt("WidgetButtonFGColor");
        this.accentColor = NeutronMP.getSettingInt("WidgetMetadataColor");
        this.primaryColor = NeutronMP.getSettingInt("WidgetLabelBGColor");
        this.accentColor2 = NeutronMP.getSettingInt("NotifcBGColor");
        this.sendDeferredUpdates(true, true);
        this.scheduleStopCheck();
    }

    /**
     * Dispatches service-thread work by code. Codes without a case run a Runnable in obj, which is
     * how the post helpers deliver their work; anything else is dropped.
     */
    public final void processMessage(Message message) {
        if (destroyed) {
            new StringBuilder().append("SERVICE: MessageHandler::handleMessage service destroyed, will not handle msg[")
                    .append(message.what).append("]");
            return;
        }
        if (message == null) {
            return;
        }
        int what = message.what;
        switch (what) {
            case 4:
                {
                    TimerState info = (TimerState) message.obj;
                    if (info != null) {
                        updatePlaybackInfo(info);
                    }
                    break;
                }
            case 5:
                {
                    ArtworkData data = (ArtworkData) message.obj;
                    if (data != null) {
                        setArtworkInfo(data);
                    }
                    break;
                }
            case 7:
                setPlaying(message.arg1 == 1);
                break;
            case 9:
                updateNotification();
                break;
            // Stop: the progress snapshot is dropped, the track is marked finishing, and the
            // pending scrobble check (25) and idle report (48) are cancelled.
            case 10:
                resetTimers();
                stopPlayback();
                serviceHandler.removeMessages(25);
                serviceHandler.removeMessages(48);
                updateNotification();
                break;
            // Pause not caused by a call: pausedByCall is cleared and the idle report cancelled.
            case 11:
                resetTimers();
                pausePlayback(false);
                serviceHandler.removeMessages(48);
                updateNotification();
                break;
            case 13:
                dispatchIntent((Intent) message.obj);
                break;
            case 14:
                setScreenOn(NeutronMP.isScreenOnCompat(this));
                break;
            case 16:
                adjustVolume(message.arg2 == 1);
                break;
            case 17:
                applyVolume(message.arg1);
                break;
            case 19:
                {
                    A2DPHeadsetBroadcastsHandler handler = a2dpReceiver;
                    if (handler != null) {
                        handler.dispatchStateChange((Intent) message.obj);
                    }
                    break;
                }
            case 20:
                showToast((String) message.obj);
                break;
            case 21:
                startScrobbling();
                break;
            case 22:
                {
                    ConfigEntry option = (ConfigEntry) message.obj;
                    if (option != null) {
                        NeutronMP.setSettingValue(option.key, option.value, option.selected);
                    }
                    break;
                }
            // Each code is kept, and the check in message 25 moves to 30 seconds after the latest
            // code.
            case 24:
                {
                    if (pendingCodes == null) {
                        pendingCodes = new Vector<>();
                    }
                    pendingCodes.add(Integer.valueOf(message.arg1));
                    serviceHandler.removeMessages(25);
                    serviceHandler.sendEmptyMessageDelayed(25, 30000L);
                    break;
                }
            // One scrobble report is sent if any collected code is neither 0 nor 2; the list is
            // then dropped.
            case 25:
                {
                    Vector<Integer> codes = pendingCodes;
                    if (codes != null) {
                        for (Integer code : codes) {
                            if (code.intValue() != 0 && code.intValue() != 2) {
                                reportScrobble(false);
                                break;
                            }
                        }
                        pendingCodes = null;
                    }
                    break;
                }
            case 26:
                openLink((String) message.obj);
                break;
            case 27:
                releaseHelper();
                break;
            case 28:
                updateWidgets2();
                break;
            // Marker only: while it is pending, hasPendingScan is true.
            case 31:
                break;
            case 33:
                updateDisplayWidgets(15);
                break;
            case 35:
                updateNotification();
                // The play, record and mode buttons of the control widgets follow the same flags.
                updateControlWidgets();
                break;
            case 37:
                releaseHelper();
                break;
            case 38:
                releaseHelper();
                break;
            case 39:
                setScreenOn(message.arg1 == 1);
                break;
            case 40:
                setScreenOn(message.arg1 == 1);
                break;
            case 41:
                startForegroundState(true);
                break;
            case 43:
                {
                    StateUpdate update = (StateUpdate) message.obj;
                    if (update != null) {
                        updateProgress(update.trackChanged, update.modeChanged, update.position, update.timestamp);
                    }
                    break;
                }
            case 45:
                saveExternalStoragePath();
                break;
            case 46:
                syncStreamVolume();
                break;
            // The once-a-second poll from scheduleStatusPoll: call state, screen state and output
            // device flags.
            case 47:
                {
                    ConnectionStateHandler connection = connectionStateHandler;
                    if (connection != null) {
                        connection.applyState(this, false);
                    }
                    ExternalPowerHandler power = externalPowerHandler;
                    if (power != null) {
                        power.updateState(this, false);
                    }
                    refreshUiFlags();
                    break;
                }
            case 48:
                reportScrobble(false);
                break;
            case 49:
                {
                    HeadsetBroadcastsHandler handler = headsetReceiver;
                    if (handler != null) {
                        handler.processHeadsetIntent((Intent) message.obj);
                    }
                    break;
                }
            case 50:
                handleSearchPlay((Intent) message.obj, null, null);
                break;
            // SDK 21 and later refresh the session metadata; SDK 14 to 20 refresh only the
            // client's play state.
            case 51:
                if (NeutronMP.isApi21OrLater()) {
                    MediaSessionHandler session = mediaSessionHandler;
                    if (session != null) {
                        session.refreshMetadata();
                    }
                    break;
                }
                if (NeutronMP.isApi14OrLater()) {
                    RemoteControlHandler remote = remoteControlHandler;
                    if (remote != null) {
                        remote.updatePlaybackState();
                    }
                }
                break;
            case 53:
                pingMediaBrowser();
                break;
            case 54:
                applyIntSetting(message.arg1);
                break;
            case 55:
                scheduleStopCheck();
                break;
            default:
                {
                    Object obj = message.obj;
                    if (obj != null && obj instanceof Runnable) {
                        ((Runnable) obj).run();
                        break;
                    }
                    String.format("SERVICE: unprocessed message: %d", Integer.valueOf(what));
                    break;
                }
        }
    }

    /**
     * The notifier exists only while ScrobbleLastFM is on; an existing one is kept.
     */
    public void startScrobbling() {
        if (!NeutronMP.hasSettingTrue("ScrobbleLastFM")) {
            this.scrobbler = null;
        } else if (null == this.scrobbler) {
            this.scrobbler = new MediaHelpers.PlaybackNotifier();
        }
    }

    /**
     * The session re-checks volume routing first. b false closes the effect session. b true
     * re-evaluates it through message 56 and runs a stop check.
     */
    public final void onDeviceChanged(final boolean b) {
        if (NeutronMP.isApi21OrLater()) {
            MediaSessionHandler session = this.mediaSessionHandler;
            if (session != null) {
                session.configureVolume();
            }
        }
        if (!b) {
            this.updateAudioSession(true);
        } else {
            this.postRefreshState();
            this.scheduleStopCheck();
        }
    }

    /**
     * Reports network and hotspot changes to the engine as event 35.
     */
    public final void registerConnectivityReceiver() {
        if (this.connectivityReceiver != null) {
            return;
        }
        this.connectivityReceiver = new ConnectivityBroadcastHandler();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        this.registerReceiver(this.connectivityReceiver, intentFilter);
    }

    public final void runDetachHelper() {
        AudioFocusHelper helper = audioFocusHelper;
        if (helper != null) {
            helper.refreshFocus(this);
        }
    }

    public String getFirstPath() {
        if (pendingPaths.size() == 0) {
            return null;
        }
        return pendingPaths.get(0);
    }

    /**
     * 30 seconds after a browser connects (scheduleMediaBrowserPing), a browser service that has
     * not been accessed stops itself.
     */
    public final void pingMediaBrowser() {
        if (!NeutronMP.isApi21OrLater()) {
            return;
        }
        final NeutronMPMediaBrowserService instance = NeutronMPMediaBrowserService.getInstance();
        if (instance != null && !instance.hasAccessed()) {
            instance.stopSelfService();
        }
    }

    /**
     * Replaces a pending message 54, so applyIntSetting sees only the newest value.
     */
    public void postStateMessage(final int arg1) {
        final Handler serviceHandler = this.serviceHandler;
        if (serviceHandler == null) {
            return;
        }
        serviceHandler.removeMessages(54);
        this.serviceHandler.obtainMessage(54, arg1, 0).sendToTarget();
    }

    /**
     * The current charging state is read and stored before registering, so the first value does
     * not wait for a broadcast.
     */
    public final void registerPowerReceiver() {
        if (this.powerReceiver != null) {
            return;
        }
        onPowerConnected(this.charging = isCharging(false));
        final IntentFilter intentFilter = new IntentFilter("android.intent.action.ACTION_POWER_CONNECTED");
        intentFilter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
        this.registerReceiver(this.powerReceiver = new PowerBroadcastHandler(), intentFilter);
    }

    /**
     * Returns the path, a bar, then the joined volumes, or just the path if the join is null. A
     * null path with a null join gives "". pendingPaths keeps growing with no duplicate check.
     * A null path with volumes gives the joined volumes alone.
     */
    public final String addRecentPath(final String e) {
        String path = e;
        if (path != null) {
            this.pendingPaths.add(path);
        }
        final List<String> storageVolumes = NeutronMP.findStorageVolumes(this, path);
        this.pendingPaths.addAll(storageVolumes);
        final String joinWithSemicolon = NeutronMP.joinWithSemicolon(storageVolumes);
        if (joinWithSemicolon != null) {
            path = (path == null ? "" : path + "|") + joinWithSemicolon;
        }
        return path == null ? "" : path;
    }

    /**
     * Sends event 8 with 1 when Bluetooth audio is connected, else 0.
     */
    public final void applyTrackFlags(final boolean b, final boolean b2) {
        if (b) {
            if (this.isPlaying()) {
                this.stopForegroundNotification();
            }
        } else {
            this.updateNotification();
            if (b2) {
                this.scheduleStop(2);
            }
        }
        this.sendEventWithParam(8, isBluetoothA2dpConnected() ? 1 : 0);
    }

    /**
     * 900000 ms is 15 minutes; each call restarts the wait before message 55 runs a stop check.
     */
    public void resetMediaState() {
        final Handler serviceHandler = this.serviceHandler;
        if (serviceHandler == null) {
            return;
        }
        serviceHandler.removeMessages(55);
        final Handler serviceHandler2 = this.serviceHandler;
        serviceHandler2.sendMessageDelayed(serviceHandler2.obtainMessage(55), 900000L);
    }

    /**
     * Starts the proximity listener when ProximityCtrl is on and a sensor exists.
     */
    public final void registerAudioReceiver() {
        if (this.audioEffect != null) {
            return;
        }
        if (!this.capabilities.isProximityCtrl()) {
            return;
        }
        if (!ProximityListener.isProximityAvailable(this)) {
            return;
        }
        (this.audioEffect = new ProximityListener()).startListening(this);
    }

    /**
     * Locks on the handler while asking whether message 31 is still queued.
     */
    public boolean hasPendingScan() {
        synchronized (this.serviceHandler) {
            return this.serviceHandler.hasMessages(31);
        }
    }

    /**
     * Handles string events from the engine by name, with s2 carrying the argument. A failed parse
     * falls back to 0 for the USB device id and -1 for the descriptor.
     */
    public final void applyMetadataInternal(final String s, final String s2) {
        if (s == null) {
            return;
        }
        if (s.equals("APP_TERMINATE_CHECK")) {
            this.restartIfNeeded();
        } else if (s.equals("WIDGET_UI_UPDATED")) {
            this.refreshWidgetColors();
        } else if (s.equals("HW_OPEN_USB_DEVICE")) {
            long long1 = 0L;
            if (s2 != null) {
                try {
                    long1 = Long.parseLong(s2);
                } catch (Throwable t) {
                    t.printStackTrace();
                    long1 = 0L;
                }
            }
            if (null != this.audioGate) {
                this.audioGate.requestDevice(long1);
            }
        } else if (s.equals("HW_CLOSE_USB_FD")) {
            int int1 = -1;
            if (s2 != null) {
                try {
                    int1 = Integer.parseInt(s2);
                } catch (Throwable t2) {
                    t2.printStackTrace();
                    int1 = -1;
                }
            }
            if (null != this.audioGate) {
                this.audioGate.closeConnection(int1);
            }
        } else if (s.equals("UI_WAKE_LOCK")) {
            final NeutronMPCore core = this.getCore();
            if (null != core) {
                core.setKeepScreenOnStatic(NeutronMP.parseBoolean(s2));
            }
        } else if (!s.equals("IO_EXT_DELETE_FILE") && !s.equals("IO_EXT_DELETE_DIR")) {
            if (s.equals("HW_DEVICE_CHANGED")) {
                this.onDeviceChanged(NeutronMP.parseBoolean(s2));
            } else if (s.equals("DB_UPDATED")) {
                if (NeutronMP.isApi21OrLater()) {
                    final NeutronMPMediaBrowserService instance = NeutronMPMediaBrowserService.getInstance();
                    if (instance != null) {
                        instance.notifyRootChanged();
                    }
                }
            } else if (s.equals("REC_FAILED")) {
                final NeutronMPCore core2 = this.getCore();
                if (null != core2) {
                    core2.scheduleAction(4, true);
                }
            } else if (s.equals("DB_FOLDER_ADD")) {
                final NeutronMPCore core3 = this.getCore();
                if (null != core3) {
                    this.permissionRequest = new PermissionRequest();
                    core3.requestTreeUri(null);
                }
            } else if (s.equals("DB_FOLDER_DEL")) {
                if (NeutronMP.isApi21OrLater()) {
                    FileUtil.releaseUriPermission(this, new FileUtil.PathEntry(s2, false));
                }
            } else if (s.equals("DB_SOURCE_AUTOSCAN")) {
                this.startQueueScan();
            }
        } else if (NeutronMP.isApi21OrLater()) {
            // The delete events ask for access to the path in s2 on SDK 21 and later.
            FileUtil.getInstance().requestAccess(this, s2, false);
        }
    }

    /**
     * With AVRCP on, after 100 ms the metadata is pushed again and lastNotifyTime is stamped
     * (scheduleAction); n is passed along but not read there. With it off, only the display
     * widgets are redrawn.
     */
    public final void scheduleDelayedAction(final int n) {
        if (this.capabilities.isAvrcp()) {
            final Handler serviceHandler = this.serviceHandler;
            serviceHandler.sendMessageDelayed(serviceHandler.obtainMessage(34, new Runnable() {
                @Override
                public void run() {
                    NeutronMPService.scheduleAction(NeutronMPService.this, n);
                }
            }), 100L);
        } else {
            this.sendDeferredUpdates(true, false);
        }
    }

    /**
     * A shutdown broadcast makes the core exit or the service stop at once.
     */
    public final void registerShutdownReceiver() {
        if (this.rebootReceiver != null) {
            return;
        }
        registerReceiver(this.rebootReceiver = new RebootShutdownBroadcastHandler(),
                new IntentFilter("android.intent.action.ACTION_SHUTDOWN"));
    }

    /**
     * Before SDK 23: 1 for a wired headset and 8 for A2DP; bit 2 comes only from the SDK 23 path.
     */
    public final int computeUiFlags() {
        final AudioManager audioManager = (AudioManager) this.getSystemService("audio");
        if (null == audioManager) {
            return 0;
        }
        int n = 0;
        int audioDeviceFlags = 0;
        if (NeutronMP.isApi23OrLater()) {
            audioDeviceFlags = this.getAudioDeviceFlags(audioManager);
        } else {
            if (audioManager.isWiredHeadsetOn()) {
                audioDeviceFlags = 1;
            }
            if (audioManager.isBluetoothA2dpOn()) {
                n = 8;
            }
            audioDeviceFlags = (n | audioDeviceFlags);
        }
        return audioDeviceFlags;
    }

    public final void openLink(String url) {
        if (url == null) {
            return;
        }
        if (url.startsWith("x-web-search://")) {
            url = "http://www.google.com/search?q=" + url.substring(15);
        }
        try {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(url));
            // 268435456 is FLAG_ACTIVITY_NEW_TASK, which starting an activity from a service
            // needs.
            intent.addFlags(268435456);
            startActivity(intent);
        } catch (Throwable t) {
            t.printStackTrace();
            // Without a store app, fall back to the web page
            if (url.equals("market://details?id=com.ralbenex.rc")) {
                openLink("http://remote-app.example");
            }
        }
    }

    /**
     * new Handler() binds to the calling thread's looper. startCore calls this on the service
     * thread, so onChange runs there.
     */
    public final void registerSettingsObserver() {
        if (this.settingsObserver != null) {
            return;
        }
        this.settingsObserver = new SettingsObserver(new Handler());
        getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, this.settingsObserver);
    }

    /**
     * Bits: 1 for wired, USB or dock outputs (types 3, 4, 22, 11 to 13), 2 for a wired headset
     * with microphone (type 3), 8 for A2DP or BLE (8, 26, 27), and 0x10 for digital line or HDMI
     * (6, 9). getDevices(2) lists outputs only.
     */
    @TargetApi(23)
    public final int getAudioDeviceFlags(AudioManager manager) {
        AudioDeviceInfo[] devices = (manager == null ? (AudioManager) getSystemService("audio") : manager).getDevices(2);
        if (devices == null) {
            return 0;
        }
        // Example: a speaker plus a wired headset gives 3. A wired headset alone, with no built-in
        // output listed, gives 0.
        int hasBuiltinOutput = 0;
        int flags = 0;
        for (AudioDeviceInfo info : devices) {
            if (info.isSink()) {
                int type = info.getType();
                if (type != 1 && type != 2) {
                    if (type != 3 && type != 4) {
                        if (type == 6) {
                            flags |= 0x10;
                            continue;
                        }
                        if (type != 22) {
                            if (type == 8) {
                                flags |= 8;
                                continue;
                            }
                            if (type == 9) {
                                flags |= 0x10;
                                continue;
                            }
                            if (type == 26 || type == 27) {
                                flags |= 8;
                                continue;
                            }
                            switch (type) {
                                case 11:
                                case 12:
                                case 13:
                                    break;
                                default:
                                    continue;
                            }
                        }
                    }
                    flags |= 1;
                    if (type == 3) {
                        flags |= 2;
                    }
                } else {
                    hasBuiltinOutput = 1;
                }
            }
        }
        // The wired bits are dropped when no built-in output is listed
        return hasBuiltinOutput == 0 ? flags & ~3 : flags;
    }

    /**
     * Maps n = 0 to 0, 1 to 2, 2 to 1 and anything else to 0 before coreAction 22. Skipped while
     * the engine is not running.
     */
    public final void applyTimeoutValue(final int n) {
        if (!this.busy) {
            return;
        }
        coreAction(22, 2, (n != 0) ? ((n != 1) ? ((n != 2) ? 0 : 1) : 2) : 0, 0L);
    }

    /**
     * Message 53, sent 30 seconds later, runs pingMediaBrowser.
     */
    public void scheduleMediaBrowserPing() {
        if (!NeutronMP.isApi21OrLater()) {
            return;
        }
        this.serviceHandler.sendEmptyMessageDelayed(53, 30000L);
    }

    /**
     * A new queue replaces any running one, and its first URI is imported at once.
     */
    public void startQueueScan() {
        (this.playlistCursor = new UriQueue()).playNext();
    }
    public static Method contextMethod;
    public StateUpdate pendingStateUpdate;
    public PlaybackSession playbackSession;
    public int lastVolumeIndex = 0;
    public String trackTitle = null;
    public int trackNumber = 0;
    public int trackCount = 0;
    public boolean running = false;
    public boolean stopped = false;
    public int audioFocus = -1;
    public boolean wasPlaying = false;
    public boolean screenOn = false;
    public boolean setupDone = false;
    public MediaSessionHandler sessionHandler = null;
    public TimerState timerState = null;
    public int lastCommand = 0;
    public int intervalCounter = 0;
    public boolean keepAwake = false;
    public boolean created = false;

    public static class StateUpdate {
        public boolean trackChanged;
        public boolean modeChanged;
        public long position;
        public long timestamp;
    }

    /**
     * Remembers the command so the headset press counting can see it, then sends it with type 65.
     */
    public final void sendPlayState(int command, int value, long timestamp) {
        lastCommand = command;
        coreAction(command, 65, value, timestamp);
    }

    public final int getAudioSessionId() {
        return NeutronMP.getSettingInt("AudioSession");
    }

    /**
     * detachFd hands ownership of the descriptor to the engine, so closing the wrapper afterwards
     * leaves it open. A failure to open returns without playing.
     */
    @TargetApi(12)
    public final void playContentUri(Uri uri) {
        int detachFd;
        try {
            ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(uri, "r");
            if (descriptor != null) {
                detachFd = descriptor.detachFd();
                descriptor.close();
            } else {
                detachFd = -1;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return;
        }
        if (detachFd != -1) {
            NeutronMP.COREOnPlayFile(StorageUris.toAfsPath(uri), detachFd);
        }
    }

    /**
     * Replaces a pending message 52, so only the newest pair of flags is applied.
     */
    public void postStateUpdate(boolean timeChanged, boolean playingChanged) {
        serviceHandler.removeMessages(52);
        serviceHandler.obtainMessage(52, new Runnable() {
            @Override
            public void run() {
                NeutronMPService.this.applyState(timeChanged, playingChanged);
            }
        }).sendToTarget();
    }

    /**
     * Call watching runs only on devices with telephony.
     */
    public final void createConnectionHandler() {
        if (!NeutronMP.hasTelephony) {
            return;
        }
        connectionStateHandler = new ConnectionStateHandler(this);
    }

    /**
     * Returns false when scoped storage applies or no readable path is found. handlePlayFileIntent
     * then passes a descriptor instead.
     */
    public final boolean playResolvedUri(Uri uri) {
        if (StorageUris.isScopedStorageRequired(this)) {
            return false;
        }
        String path = getEncodedPath(uri);
        if (path == null) {
            return false;
        }
        NeutronMP.COREOnPlayFile(path, -1);
        return true;
    }

    public void setPlayState(int command) {
        lastCommand = command;
        sendEventWithParam(command, 0);
    }

    /**
     * 268566528 is 0x10020000, the new-task and reorder-to-front flags, so a running activity is
     * brought forward.
     */
    public final void launchActivity() {
        if (isUiVisible()) {
            return;
        }
        Intent intent = new Intent(getApplicationContext(), NeutronMPCore.class);
        intent.setAction("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        intent.setFlags(268566528);
        startActivity(intent);
    }

    /**
     * 0 is PERMISSION_GRANTED.
     */
    public final boolean canWriteSettings() {
        if (NeutronMP.isApi23OrLater()) {
            return Settings.System.canWrite(this);
        }
        return checkPermission("android.permission.WRITE_SETTINGS", android.os.Process.myPid(), android.os.Process.myUid()) == 0;
    }

    /**
     * Content uris are played by path when possible, else by descriptor on SDK 12 and later. Other
     * schemes are played by the path taken from the intent.
     */
    public final void handlePlayFileIntent(Intent intent) {
        String action = intent.getAction();
        Uri data = intent.getData();
        if (action != null && data != null) {
            new StringBuilder().append("onPlayFile: [").append(action).append("] scheme[").append(data.getScheme())
                    .append("] path[").append(data.getPath()).append("]");
            if ("content".equalsIgnoreCase(data.getScheme())) {
                if (!playResolvedUri(data) && NeutronMP.isApi12OrLater()) {
                    playContentUri(data);
                }
            } else {
                String path = StoragePaths.getPathFromIntent(intent);
                if (path != null) {
                    NeutronMP.COREOnPlayFile(path, -1);
                }
            }
        }
    }

    /**
     * flag is a delay in milliseconds. The command waits in message 12, which the key handling can
     * cancel.
     */
    public void setPlayStateAndFlag(int command, int flag) {
        lastCommand = command;
        postDelayedCommand(command, 65, 0, 0L, flag);
    }

    /**
     * Mount broadcasts carry file: data, so without the data scheme the filter would match none of
     * them.
     */
    public final void registerExternalStorageReceiver() {
        if (storageReceiver != null) {
            return;
        }
        storageReceiver = new ExternalStorageBroadcastHandler();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.MEDIA_MOUNTED");
        filter.addAction("android.intent.action.MEDIA_UNMOUNTED");
        filter.addAction("android.intent.action.MEDIA_REMOVED");
        filter.addDataScheme("file");
        registerReceiver(storageReceiver, filter);
    }

    // Builds a "search-play://" request from the search extras of an intent or a bundle.
    public final void handleSearchPlay(Intent intent, String query, Bundle bundle) {
        String focus;
        String album;
        String artist;
        String genre;
        String playlist;
        String title;
        // An intent supplies its own query. A bundle keeps the query argument. With neither,
        // nothing is sent.
        if (intent != null) {
            query = intent.getStringExtra("query");
            focus = intent.getStringExtra("android.intent.extra.focus");
            album = intent.getStringExtra("android.intent.extra.album");
            artist = intent.getStringExtra("android.intent.extra.artist");
            genre = intent.getStringExtra("android.intent.extra.genre");
            playlist = intent.getStringExtra("android.intent.extra.playlist");
            title = intent.getStringExtra("android.intent.extra.title");
        } else {
            if (bundle == null) {
                return;
            }
            focus = bundle.getString("android.intent.extra.focus");
            album = bundle.getString("android.intent.extra.album");
            artist = bundle.getString("android.intent.extra.artist");
            genre = bundle.getString("android.intent.extra.genre");
            playlist = bundle.getString("android.intent.extra.playlist");
            title = bundle.getString("android.intent.extra.title");
        }
        String request;
        // A query without a focus is an unstructured search, sent as "raw:" plus the query.
        if (!TextUtils.isEmpty(query)) {
            if (TextUtils.equals(focus, "vnd.android.cursor.item/*")) {
                if (TextUtils.isEmpty(query)) {
                    request = new StringBuilder().append("raw:").append("last").toString();
                } else {
                    String raw = "raw:" + query;
                    request = raw + "|artist:" + query;
                }
            } else {
                // Example: query abba with the artist focus and no artist extra gives
                // raw:abba|artist:abba. A genre extra rock adds |genre:rock.
                request = "raw:" + query;
                if (TextUtils.equals(focus, "vnd.android.cursor.item/artist")) {
                    request = request + "|artist:" + (artist != null ? artist : query);
                    if (genre != null) {
                        request = request + "|genre:" + genre;
                    }
                } else if (TextUtils.equals(focus, "vnd.android.cursor.item/album")) {
                    request = request + "|album:" + (album != null ? album : query);
                    if (artist != null) {
                        request = request + "|artist:" + artist;
                    }
                } else if (TextUtils.equals(focus, "vnd.android.cursor.item/genre")) {
                    request = request + "|genre:" + (genre != null ? genre : query);
                } else if (TextUtils.equals(focus, "vnd.android.cursor.item/audio")) {
                    request = request + "|title:" + (title == null ? query : title);
                    if (album != null) {
                        request = request + "|album:" + album;
                    }
                    if (artist != null) {
                        request = request + "|artist:" + artist;
                    }
                    if (genre != null) {
                        request = request + "|genre:" + genre;
                    }
                } else if (TextUtils.equals(focus, "vnd.android.cursor.item/playlist")) {
                    request = request + "|playlist:" + (playlist != null ? playlist : query);
                    if (album != null) {
                        request = request + "|album:" + album;
                    }
                    if (artist != null) {
                        request = request + "|artist:" + artist;
                    }
                    if (genre != null) {
                        request = request + "|genre:" + genre;
                    }
                    if (title != null) {
                        request = request + "|title:" + title;
                    }
                }
            }
        } else {
            // An empty query asks for raw:last.
            request = new StringBuilder().append("raw:").append("last").toString();
        }
        NeutronMP.COREOnPlayFile("search-play://" + request, -1);
    }

    /**
     * The command goes to the engine at once with type 65 and mode as its argument.
     */
    public void setPlayStateAndMode(int command, int mode) {
        lastCommand = command;
        postDelayedEvent(command, 65, mode, 0L);
    }

    public void unregisterA2dpReceiver() {
        if (NeutronMP.isApi23OrLater()) {
            unregisterAudioDeviceCallback();
        } else {
            A2DPHeadsetBroadcastsHandler handler = a2dpReceiver;
            if (handler != null) {
                unregisterReceiver(handler);
                a2dpReceiver = null;
            }
        }
    }

    /**
     * true removes the notification as well.
     */
    public final void stopForegroundNotification() {
        stopForeground(true);
        notificationState = NotificationState.NOTIFICATION__NONE;
    }

    /**
     * Example: 3725000 ms gives 01:02:05 and 185000 ms gives 03:05. Hours wrap at 24.
     */
    public final String formatElapsedTime() {
        if (pendingRequest == null) {
            return null;
        }
        if (hasInvalidStats()) {
            return null;
        }
        long duration = this.duration;
        int seconds = (int) (duration / 1000L % 60L);
        int minutes = (int) (duration / 60000L % 60L);
        int hours = (int) (duration / 3600000L % 24L);
        return hours != 0
                ? String.format(Locale.US, "%02d:%02d:%02d", Integer.valueOf(hours), Integer.valueOf(minutes),
                Integer.valueOf(seconds)) : String.format(Locale.US, "%02d:%02d", Integer.valueOf(minutes), Integer.valueOf(seconds));
    }

    /**
     * Searches Context's declared methods for one whose name matches AssetInstaller.decodeN(),
     * ignoring case. The first match is kept, and errors leave the field null.
     */
    public final void findContextMethod() {
        try {
            foregroundMethod = null;
            String name = AssetInstaller.decodeN();
            for (Method method : Context.class.getDeclaredMethods()) {
                if (method.getName().equalsIgnoreCase(name)) {
                    foregroundMethod = method;
                    return;
                }
            }
            return;
        } catch (Throwable ignored) {}
    }

    /**
     * Event 28 carries 1 or 0.
     */
    public void setKeepAwake(boolean keepAwake) {
        this.keepAwake = keepAwake;
        sendEventWithParam(28, keepAwake ? 1 : 0);
    }

    /**
     * A pending message with the code is replaced, so bursts collapse to one message 100 ms after
     * the last call.
     */
    public final void rescheduleMessage(int what) {
        Handler handler = this.serviceHandler;
        if (handler == null) {
            return;
        }
        handler.removeMessages(what);
        this.serviceHandler.sendEmptyMessageDelayed(what, 100L);
    }

    @TargetApi(23)
    public void unregisterAudioDeviceCallback() {
        AudioManager audioManager = (AudioManager) getSystemService("audio");
        if (audioManager != null) {
            Object callback = audioDeviceCallback;
            if (callback != null) {
                audioManager.unregisterAudioDeviceCallback((AudioDeviceCallback) callback);
            }
        }
    }

    /**
     * Also cancels a pending stop (message 1) and forgets the last stop type.
     */
    public final void clearPendingFocus() {
        audioFocus = -1;
        lastRemoteState = 0;
        serviceHandler.removeMessages(1);
    }

    /**
     * Loads every flag, then applies Shuffle and Loop through onSettingChanged, which also queues
     * the widget and metadata refreshes, and pushes metadata.
     */
    public final void reloadSettings() {
        capabilities.loadSettings();
        loadSetting("Shuffle");
        loadSetting("Loop");
        releaseHelper();
    }

    /**
     * Acts only on changes.
     */
    public final void setScreenOn(boolean on) {
        if (screenOn == on) {
            return;
        }
        screenOn = on;
        if (on) {
            if (isPlaying()) {
                NeutronMPCore core = getCore();
                // A track playing when the screen turns on opens the activity if LockScreen is on
                // and the core is absent or paused.
                if ((core == null || !core.resumed) && capabilities.isLockScreen()) {
                    launchActivity();
                }
            }
            // Redraws with flags for a track change and a play-state change, both measured against
            // the last screen change.
            applyState(lastChangeTime != lastCallTime, wasPlaying != isPlaying());
        }
        lastChangeTime = lastCallTime;
        wasPlaying = isPlaying();
    }

    public void releaseDetachHelper() {
        AudioFocusHelper helper = audioFocusHelper;
        if (helper != null) {
            helper.release(this);
            audioFocusHelper = null;
        }
    }

    /**
     * An orientation change refreshes the session metadata through message 51, unless a display
     * mode is forced.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        int orientation = configuration.orientation;
        if (orientation != this.orientation) {
            this.orientation = orientation;
            if (NeutronMP.getForcedDisplayMode() == -1) {
                rescheduleMessage(51);
            }
        }
    }

    /**
     * Registers this instance with NeutronMP before reinitialize, so static helpers find it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        created = true;
        NeutronMP.setService(this);
        reinitialize();
    }

    /**
     * destroyed is set after the thread is joined. An exception stops the sequence and is only
     * printed.
     */
    @Override
    public void onDestroy() {
        try {
            release();
            stopForegroundNotification();
            releaseHandlerThread();
            destroyed = true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: 0 hours, 1 minute and 5 seconds give 01:05, or 01:05 / in clock mode 2. Without a
     * snapshot the zero-time text is returned.
     */
    public String formatTimeLabel() {
        TimerState state = pendingRequest;
        if (state != null) {
            if (state.hours != 0) {
                String format = isShowingDuration() ? "%02d:%02d:%02d /" : "%02d:%02d:%02d";
                return String.format(Locale.US, format, Integer.valueOf(pendingRequest.hours), Integer.valueOf(pendingRequest.minutes), Integer.valueOf(pendingRequest.seconds));
            }
            String format = isShowingDuration() ? "%02d:%02d /" : "%02d:%02d";
            return String.format(Locale.US, format, Integer.valueOf(pendingRequest.minutes), Integer.valueOf(pendingRequest.seconds));
        }
        return getString(com.ralbenex.rceval.R.string.time_zero);
    }

    /**
     * With TrackNr on and both numbers known, for example 3 of 12, the title is prefixed with
     * 3/12.
     */
    public String getTrackLabel() {
        return getPlaybackCapabilities().isTrackNr() && trackNumber != 0 && trackCount != 0 ? Integer.toString(trackNumber) + "/" + Integer.toString(trackCount) + " " + title : title;
    }

    /**
     * level is on the 0..10000 scale.
     */
    public final void applyVolume(int level) {
        if (isStreamerReady()) {
            sessionHandler.setRemoteVolume(level);
        } else {
            applySystemVolume(level);
        }
        volumeLevel = level;
    }

    /**
     * Example: an update with trackChanged is still pending and the new one has only modeChanged;
     * the new message carries both.
     */
    public final void queueStateUpdate(boolean trackChanged, boolean modeChanged, long position, long timestamp) {
        StateUpdate update = new StateUpdate();
        StateUpdate previous = pendingStateUpdate;
        // flags of an update that has not been handled yet are carried over
        if (previous != null) {
            if (previous.trackChanged) {
                trackChanged = true;
            }
            if (previous.modeChanged) {
                modeChanged = true;
            }
        }
        update.trackChanged = trackChanged;
        update.modeChanged = modeChanged;
        update.position = position;
        update.timestamp = timestamp;
        postObjectMessage(43, update);
        pendingStateUpdate = update;
    }

    /**
     * Only a running engine is torn down, receivers first and APPStop after them. The core gets
     * message 10 in any case.
     */
    public final void release() {
        if (busy) {
            releasePlaybackSession();
            unregisterHeadsetReceiver();
            unregisterA2dpReceiver();
            setMediaButtonsEnabled(true);
            accessSetMediaPlayer(this, null);
            unregisterPowerReceiver();
            unregisterRebootReceiver();
            releaseDetachHelper();
            releaseUsbDeviceHandler();
            unregisterSettingsObserver();
            clearConnectionStateHandler();
            unregisterStorageReceiver();
            unregisterWiredReceiver();
            NeutronMP.APPStop();
            busy = false;
            hasContent = false;
            lastCallTime = 0L;
            clearListener();
            releaseWifiLock();
            releaseWakeLock();
            releaseSession(this);
            stopped = true;
        }
        sendCoreMessage(10);
    }

    // Re-arms the idle timeout of five minutes.
    public final void scheduleIdleTimeout(boolean restart) {
        // When it fires, message 48 sends a scrobble report.
        serviceHandler.removeMessages(48);
        serviceHandler.sendEmptyMessageDelayed(48, 300000L);
        updateNotification();
    }

    /**
     * Null when no core was set or the activity was collected.
     */
    public final NeutronMPCore getCore() {
        synchronized (lock) {
            Reference ref = this.coreRef;
            if (ref == null) {
                return null;
            }
            return (NeutronMPCore) ref.get();
        }
    }

    /**
     * Hands out a copy, using ARGB_8888 when the source has no config. If copying fails, the app
     * logo is decoded instead. Returns null when no artwork is loaded.
     */
    public Bitmap copyArtwork() {
        Bitmap source = artwork;
        Bitmap bitmap = null;
        if (source == null) {
            return null;
        }
        try {
            Bitmap.Config config = source.getConfig();
            Bitmap.Config copyConfig = config == null ? Bitmap.Config.ARGB_8888 : config;
            bitmap = artwork.copy(copyConfig, false);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (bitmap == null) {
            try {
                bitmap = BitmapFactory.decodeResource(getResources(), com.ralbenex.rceval.R.drawable.logo);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    public final void applySystemVolume(int level) {
        AudioManager audioManager = (AudioManager) getSystemService("audio");
        if (audioManager == null) {
            return;
        }
        int streamMaxVolume = audioManager.getStreamMaxVolume(3);
        int streamVolume = audioManager.getStreamVolume(3);
        // level runs from 0 to 10000; half a step is added so the index is rounded
        int index = (level + (int) (1.0F / streamMaxVolume / 2.0F * 10000.0F)) * streamMaxVolume / 10000;
        // Example: a maximum of 15 adds 333, so level 5000 gives (5333 * 15) / 10000 = 7 and level
        // 0 gives 0. An unchanged index is not set again.
        if (index != streamVolume) {
            lastVolumeIndex = index;
            lastTimeMs = NeutronMP.getCurrentTimeMillis();
            audioManager.setStreamVolume(3, index, (showVolumeUi() ? 1 : 0) | 8);
            serviceHandler.removeMessages(46);
        }
    }

    /**
     * Releases the playback session once and forgets it.
     */
    public final void releasePlaybackSession() {
        PlaybackSession session = playbackSession;
        if (session == null) {
            return;
        }
        session.release();
        playbackSession = null;
    }

    public final void ensureSetup() {
        if (!setupDone && needsSetup()) {
            setupDone = true;
            new Object() {};
            throw null;
        }
    }

    /**
     * Maps service actions to engine events: 2 next, 3 previous, 1 play, 0 stop (with param 2 for
     * the full stop), 38 with 0 or -1, 16 after 250 ms for search, and 40 for record. FOREGROUND
     * does nothing here. CLOSE marks idle when the service may stop, then ends the engine with
     * stop type 3 or stops the service.
     */
    public void handleAction(Intent intent, String action) {
        if (!TextUtils.equals(action, "com.ralbenex.mp.ACTION_FOREGROUND")) {
            if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_CLOSE")) {
                setIdle(!keepsRunningOnClose());
                if (busy) {
                    sendEvent(0);
                    scheduleStop(3);
                } else {
                    stopSelf();
                }
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_IDLE")) {
                setIdle(true);
                sendEvent(0);
                scheduleStop(2);
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_NEXT")) {
                sendEvent(2);
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_PREV")) {
                sendEvent(3);
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_PNEXT")) {
                sendEventWithParam(38, 0);
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_PPREV")) {
                sendEventWithParam(38, -1);
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_STOP")) {
                // A stopped, unloaded, finishing state also marks the service idle before the stop
                // event.
                if (!isMediaReady() && !isPlaying() && finishing) {
                    setIdle(true);
                }
                sendEvent(0);
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_STOP_NF")) {
                // The NF variants clear the notifications when no track is loaded.
                if (!isMediaReady()) {
                    clearNotifications();
                }
                sendEvent(0);
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_STOP_FULL")) {
                sendEventWithParam(0, 2);
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_STOP_FULL_NF")) {
                if (!isMediaReady()) {
                    clearNotifications();
                }
                sendEventWithParam(0, 2);
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_PLAY")) {
                sendEvent(1);
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_UI")) {
                launchActivity();
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_SEARCH")) {
                sendEventWithArg(16, 250);
            } else if (!TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_MODE.LOOP")
                    && !TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_MODE.SHUFFLE")) {
                if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_RECORDER_RECORD")) {
                    sendEvent(40);
                }
            } else if (intent != null) {
                // Shuffle is set locally from the v extra, while Loop is toggled through the
                // engine with event 37.
                if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_MODE.SHUFFLE")) {
                    setShuffleEnabled(intent.getBooleanExtra("v", shuffleEnabled));
                } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_MODE.LOOP")) {
                    toggleRepeat();
                }
            }
        }
    }

    private static final int NOTIFICATION_ID_MINI_DISPLAY = 1;
    private static final int NOTIFICATION_ID_MINI_CONTROL = 2;
    private static final int NOTIFICATION_ID_STANDARD = 3;
    private static final int NOTIFICATION_ID_MAXI_DISPLAY = 4;
    private static final int NOTIFICATION_ID_MAXI = 5;

    /**
     * Message codes named here; processMessage also handles many codes written as numbers.
     */
    private static final int MSG_CMD                       = 0;
    private static final int MSG_RINGTONE                  = 15;
    private static final int MSG_SET_PROGRESS              = 17;
    private static final int MSG_INTENT                    = 19;
    private static final int MSG_UPDATE_PLAYLIST           = 22;
    private static final int MSG_UPDATE_STORAGE            = 23;
    private static final int MSG_THREAD_TICK               = 45;
    private static final int MSG_SETTINGS_CHANGED          = 46;
    private static final int MSG_DELAYED_INTENT            = 49;
    public PendingRequest ringtoneRequest;

    public RebootShutdownBroadcastHandler bootReceiver = null;
    public int pendingRequests = 0;

    /**
     * Message 19: the A2DP handler reads the intent on the service thread.
     */
    public void sendIntentMessage(Intent intent) {
        if (serviceHandler == null) {
            return;
        }
        serviceHandler.obtainMessage(MSG_INTENT, intent).sendToTarget();
    }

    /**
     * When permission checking is requested and a core is bound without the write-settings
     * permission, the request is kept in ringtoneRequest and the core asks for the permission.
     * Otherwise the file is registered as a ringtone in MediaStore and set as the default. The
     * outcome is shown through setLastApp.
     */
    public void setRingtone(PendingRequest request, boolean checkPermission) {
        if (checkPermission) {
            NeutronMPCore core = getCore();
            if (core != null) {
                if (!canWriteSettings()) {
                    // Keep the request until the core has obtained the settings permission
                    ringtoneRequest = request;
                    core.requestWriteSettings();
                    return;
                }
            }
        }
        // The three failure texts (file, format, system error) are built once for the checks
        // below.
        Uri uri = null;
        String err = getString(R.string.msg_ringtone_fail) + ". " + getString(R.string.fail_file) + "!";
        String err2 = getString(R.string.msg_ringtone_fail) + ". " + getString(R.string.fail_format) + "!";
        String err3 = getString(R.string.msg_ringtone_fail) + ". " + getString(R.string.fail_sys_error) + ": ";
        long size;
        MediaHelpers.GenericPair opened;
        FileInputStream in;
        File file;
        // The content branch reads opened.first as a FileInputStream, and the file branch reads
        // opened.second as a File.
        if ((opened = FileUtil.openFileStream(request.path)) == null) {
            setLastApp(err);
            return;
        }
        String path;
        Uri sourceUri;
        if (StorageUris.isContentUri(request.path)) {
            sourceUri = Uri.parse(request.path);
            if (sourceUri == null) {
                setLastApp(err);
                return;
            }
            path = FileUtil.getFullPath(this, sourceUri);
            try {
                in = (FileInputStream) opened.first;
                size = in.getChannel().size();
            } catch (IOException ex2) {
                setLastApp(err);
                return;
            }
        } else {
            file = new File(request.path);
            if (!file.exists() || !file.isFile()) {
                setLastApp(err);
                return;
            }
            path = ((File) opened.second).getAbsolutePath();
            size = ((File) opened.second).length();
            sourceUri = null;
        }
        // SDK 30 and later rebuild sourceUri from the second uri that StorageUris.buildSafUris
        // returns for the path.
        if (NeutronMP.isApi30OrLater()) {
            sourceUri = Uri.parse(Uri.decode(StorageUris.buildSafUris(this, path, false)[1].toString()));
        }
        // A missing extension, or no MIME type known for it, ends with the format failure.
        String ext = FileUtil.getExtension(path);
        if (ext == null) {
            setLastApp(err2);
            return;
        }
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        final String formatType;
        if ((formatType = mimeTypeMap.getMimeTypeFromExtension(ext)) == null) {
            setLastApp(err2);
            return;
        }
        ContentValues content = new ContentValues();
        content.put(MediaStore.MediaColumns.DATA, path);
        content.put(MediaStore.MediaColumns.TITLE, request.title);
        content.put(MediaStore.MediaColumns.MIME_TYPE, formatType);
        content.put(MediaStore.MediaColumns.SIZE, size);
        content.put(MediaStore.Audio.Media.ARTIST, request.artist);
        content.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        content.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        content.put(MediaStore.Audio.Media.IS_ALARM, false);
        content.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri base = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        // Any existing MediaStore row for the path is deleted first; failures here are printed and
        // ignored.
        try {
            resolver.delete(base, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        } catch (Throwable exr) {
            exr.printStackTrace();
        }
        String insertMsg;
        try {
            uri = resolver.insert(base, content);
            insertMsg = null;
        } catch (Throwable t2) {
            // Insert errors become the message only without sourceUri. With one, the fallback
            // below is tried without an error text.
            if (sourceUri == null) {
                if (t2.getMessage() != null) {
                    insertMsg = err3 + t2.getMessage();
                } else {
                    insertMsg = err3;
                }
            } else {
                insertMsg = null;
            }
        }
        // FileUtil.getUri is used when the insert gave no uri.
        if (uri == null) {
            uri = FileUtil.getUri(this, request.path);
        }
        String msg = err3;
        if (uri != null) {
            try {
                Context context = getApplicationContext();
                // On success the message is the ringtone label (LBL__RNGT, or Ringtone) followed
                // by the title.
                RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
                String label = NeutronMP.getAppString("LBL__RNGT");
                if (label == null) {
                    label = "Ringtone";
                }
                label += ": ";
                msg = label + request.title;
            } catch (Throwable t3) {
                if (sourceUri == null) {
                    if (t3.getMessage() != null) {
                        msg += t3.getMessage();
                    }
                } else {
                    msg = insertMsg;
                }
            }
        } else {
            msg = getString(R.string.msg_ringtone_fail) + ": " + path;
        }
        if (opened.first != null) {
            try {
                ((FileInputStream) opened.first).close();
            } catch (IOException ex3) {
                ex3.printStackTrace();
            }
        }
        setLastApp(msg);
    }

    /**
     * Message 23 sets mIdle on the service thread.
     */
    public void scheduleStorageUpdate(final boolean enabled) {
        serviceHandler.obtainMessage(MSG_UPDATE_STORAGE, new Runnable() {
            @Override
            public void run() {
                accessSetIdle(NeutronMPService.this, enabled);
            }
        }).sendToTarget();
    }

    /**
     * join waits for the message in progress. The queue is then cleared, and serviceHandler is set
     * to null, after which the post helpers that check for null do nothing.
     */
    public final void releaseHandlerThread() {
        if (handlerThread == null) {
            return;
        }
        handlerThread.quit();
        try {
            handlerThread.join();
        } catch (InterruptedException exf1) {
            exf1.printStackTrace();
        }
        handlerThread = null;
        if (serviceHandler != null) {
            // Drop whatever is still queued for every message code
            int i, size = 0x3A;
            for (i = 0; i < size; i++) {
                serviceHandler.hasMessages(i);
                serviceHandler.removeMessages(i);
            }
        }
        serviceHandler = null;
    }

    /**
     * Each widget kind not already flagged is looked up among the installed widgets, and its flag
     * is set from the result. ctrlWidgetsActive ends true when any of the three kinds is present.
     */
    public final void onVolumeChanged2() {
        final Context context = getApplicationContext();
        final AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) {
            return;
        }
        int[] array;
        boolean reqCtrl = containsFlag(NOTIFICATION_ID_MINI_CONTROL);
        boolean reqStd = containsFlag(NOTIFICATION_ID_STANDARD);
        boolean reqFull = containsFlag(NOTIFICATION_ID_MAXI);
        if (!reqCtrl) {
            array = manager.getAppWidgetIds(new ComponentName(context, NeutronMPWidgetMiniCtrl.class));
            reqCtrl = array != null && array.length != 0;
            setNotificationId(NOTIFICATION_ID_MINI_CONTROL, reqCtrl);
        }
        if (!reqStd) {
            array = manager.getAppWidgetIds(new ComponentName(context, NeutronMPWidgetMini.class));
            reqStd = array != null && array.length != 0;
            setNotificationId(NOTIFICATION_ID_STANDARD, reqStd);
        }
        if (!reqFull) {
            array = manager.getAppWidgetIds(new ComponentName(context, NeutronMPWidgetMaxi.class));
            reqFull = array != null && array.length != 0;
            setNotificationId(NOTIFICATION_ID_MAXI, reqFull);
        }
        ctrlWidgetsActive = reqCtrl || reqStd || reqFull;
    }

    /**
     * busy is read into wasBusy before anything runs. When the engine is not running, a known
     * action queues postAction, so startPlayback starts it and then runs the action; PLAY also
     * passes forcePlay. When it is running, handleAction runs now. FOREGROUND and CLOSE never
     * start the engine.
     */
    public void dispatchIntent(Intent intent) {
        String action;
        // A null intent, as after a sticky restart, is handled as ACTION_IDLE.
        if (intent == null) {
            postAction(true, false, new IntentRequest(intent, "com.ralbenex.mp.ACTION_IDLE"));
            action = "com.ralbenex.mp.ACTION_IDLE";
        } else if ((action = intent.getAction()) == null) {
            if (busy) {
                return;
            }
            postAction(true, false, new IntentRequest(intent, "com.ralbenex.mp.ACTION_IDLE"));
            action = "com.ralbenex.mp.ACTION_IDLE";
        }
        boolean wasBusy = busy;
        if (!TextUtils.equals(action, "com.ralbenex.mp.ACTION_FOREGROUND")
                && !TextUtils.equals(action, "com.ralbenex.mp.ACTION_CLOSE")) {
            if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_IDLE")) {
                if (busy) {
                } else {
                    postAction(true, false, new IntentRequest(intent, action));
                }
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_NEXT")) {
                if (busy) {
                } else {
                    postAction(true, false, new IntentRequest(intent, action));
                }
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_PREV")) {
                if (busy) {
                } else {
                    postAction(true, false, new IntentRequest(intent, action));
                }
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_PNEXT")) {
                if (busy) {
                } else {
                    postAction(true, false, new IntentRequest(intent, action));
                }
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_PPREV")) {
                if (busy) {
                } else {
                    postAction(true, false, new IntentRequest(intent, action));
                }
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_STOP")) {
                if (busy) {
                } else {
                    postAction(true, false, new IntentRequest(intent, action));
                }
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_STOP_NF")) {
                if (busy) {
                } else {
                    postAction(true, false, new IntentRequest(intent, action));
                }
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_PLAY")) {
                if (busy) {
                } else {
                    postAction(true, true, new IntentRequest(intent, action));
                }
            } else if (TextUtils.equals(action,  "com.ralbenex.mp.ACTION_UI")) {
                if (busy) {
                } else {
                    postAction(true, false, new IntentRequest(intent, action));
                }
            } else if (TextUtils.equals(action,  "com.ralbenex.mp.ACTION_PLAYER_MODE.LOOP")
                    || TextUtils.equals(action,  "com.ralbenex.mp.ACTION_PLAYER_MODE.SHUFFLE")) {
                if (busy) {
                } else {
                    postAction(true, false, new IntentRequest(intent, action));
                }
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_RECORDER_RECORD")) {
                if (busy) {
                } else {
                    postAction(true, false, new IntentRequest(intent, action));
                }
            } else if (TextUtils.equals(action,  "com.ralbenex.mp.ACTION_STOP_FULL")) {
                if (busy) {
                } else {
                    postAction(true, false, new IntentRequest(intent, action));
                }
            } else if (TextUtils.equals(action,  "com.ralbenex.mp.ACTION_STOP_FULL_NF")) {
                if (busy) {
                } else {
                    postAction(true, false, new IntentRequest(intent, action));
                }
            }
        }
        if (wasBusy) {
            handleAction(intent, action);
        }
    }

    public final void unregisterHeadsetReceiver() {
        if (headsetReceiver != null) {
            unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
        }
    }

    /**
     * Same lookup as onVolumeChanged2, for the four display kinds. displayWidgetsActive ends true
     * when any of them is present.
     */
    public final void refreshDisplayWidgets() {
        final Context context = getApplicationContext();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) {
            return;
        }
        int[] array;
        boolean reqMini = containsFlag(NOTIFICATION_ID_MINI_DISPLAY);
        boolean reqMaxi = containsFlag(NOTIFICATION_ID_MAXI_DISPLAY);
        boolean reqStd = containsFlag(NOTIFICATION_ID_STANDARD);
        boolean reqFull = containsFlag(NOTIFICATION_ID_MAXI);
        if (!reqMini) {
            array = manager.getAppWidgetIds(new ComponentName(context, NeutronMPWidgetMiniDisplay.class));
            reqMini = array != null && array.length != 0;
            setNotificationId(NOTIFICATION_ID_MINI_DISPLAY, reqMini);
        }
        if (!reqMaxi) {
            array = manager.getAppWidgetIds(new ComponentName(context, NeutronMPWidgetMaxiDisplay.class));
            reqMaxi = array != null && array.length != 0;
            setNotificationId(NOTIFICATION_ID_MAXI_DISPLAY, reqMaxi);
        }
        if (!reqStd) {
            array = manager.getAppWidgetIds(new ComponentName(context, NeutronMPWidgetMini.class));
            reqStd = array != null && array.length != 0;
            setNotificationId(NOTIFICATION_ID_STANDARD, reqStd);
        }
        if (!reqFull) {
            array = manager.getAppWidgetIds(new ComponentName(context, NeutronMPWidgetMaxi.class));
            reqFull = array != null && array.length != 0;
            setNotificationId(NOTIFICATION_ID_MAXI, reqFull);
        }
        displayWidgetsActive = reqMini || reqMaxi || reqStd || reqFull; 
    }

    /**
     * Example: 0.5 becomes 5000, which message 17 applies as the volume level.
     */
    public void sendProgressFraction(float fraction) {
        Message msg = serviceHandler.obtainMessage(MSG_SET_PROGRESS);
        if (msg == null) {
            return;
        }
        msg.arg1 = (int) (fraction * 10000.0F);
        msg.sendToTarget();
    }

    /**
     * Clears the cover cache, so the next loadLogoIfChanged decodes again.
     */
    public final void clearTrackInfo2() {
        artworkKey = null;
        artwork = null;
        artworkTimestamp = 0;
        artworkHash = 0;
    }

    /**
     * A replaced cover redraws everything. With Bluetooth audio it is pushed again and a stop
     * check runs, and the session or client is told when lock-screen art is on.
     */
    public final void setArtworkInfo(ArtworkData data) {
        if (data == null) {
            return;
        }
        artwork2 = data;
        if (loadLogoIfChanged()) {
            // The new cover is drawn on the widgets and the notification.
            sendDeferredUpdates(true, true);
            if (isBlueToothConnected()) {
                scheduleDelayedAction(2);
                scheduleStopCheck();
            }
            if (NeutronMP.isApi21OrLater()) {
                if (mediaSessionHandler != null) {
                    mediaSessionHandler.onArtworkChanged();
                }
            } else if (NeutronMP.isApi14OrLater()) {
                if (remoteControlHandler != null) {
                    remoteControlHandler.onArtworkChanged();
                }
            }
        }
    }

    /**
     * An empty path is ignored. Otherwise message 15 builds the request and calls setRingtone with
     * permission checking.
     */
    public void requestRingtone(final String path, final String title, final String artist) {
        if (path == null || path.length() == 0) {
            return;
        }
        serviceHandler.obtainMessage(MSG_RINGTONE, new Runnable() {
            @Override
            public void run() {
                PendingRequest request = new PendingRequest();
                request.path = path;
                request.title = title;
                request.artist = artist;
                setRingtone(request, true);
            }
        }).sendToTarget();
    }

    /**
     * SDK 21 and later: true releases the session, false only deactivates it. Older systems drop
     * all button receivers either way.
     */
    public void setMediaButtonsEnabled(boolean enabled) {
        if (NeutronMP.isApi21OrLater()) {
            setMediaBrowserActive(enabled);
        } else {
            unregisterReceivers();
        }
    }

    public final void stopPlaybackTasks() {
        postIdleNotification();
        postActiveNotification();
    }

    /**
     * Uses the shorter screen side, for example 1080 on a 1080x2400 screen, or 300 when it cannot
     * be read.
     */
    public final void measureScreen() {
        int dim = 0;
        try {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            dim = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        } catch (Throwable ignored) {}
        if (dim == 0) {
            dim = 300;
        }
        logoSize = dim;
    }

    public final void updatePlaybackInfo(TimerState pending) {
        pendingRequest = pending;
        // pending.duration is the time left, so duration is its sum with the position; for example
        // position 60000 with 120000 left gives 180000. delta is old minus new position, and a
        // jump from 10000 to 60000 counts below.
        long delta = position - pending.position;
        position = pending.position;
        duration = pending.position + pending.duration;
        bufferSize = pending.bufferSize;
        if (isBlueToothConnected()) {
            // Bluetooth metadata is refreshed at most once a second with AVRCP on, and every 10
            // seconds otherwise.
            int delay = capabilities.isAvrcp() ? 1000 : 10000;
            if (NeutronMP.getCurrentTimeMillis() - lastNotifyTime > delay) {
                scheduleDelayedAction(4);
            }
        }
        // Only a jump in position needs to be pushed to the media controls
        if (Math.abs(delta) > 2500L) {
            if (NeutronMP.isApi21OrLater()) {
                if (mediaSessionHandler != null) {
                    mediaSessionHandler.publishPosition(position);
                }
            } else if (NeutronMP.isApi14OrLater()) {
                if (remoteControlHandler != null) {
                    remoteControlHandler.setPosition(position);
                }
            }
        }
        // The widgets' time text and progress bars move with each report (mode 4).
        updateDisplayWidgets(4);
    }

    /**
     * Message 22 writes the setting on the service thread.
     */
    public void postPlaylistUpdate(String key, String value, boolean enabled) {
        ConfigEntry entry = new ConfigEntry();
        entry.key = key;
        entry.value = value;
        entry.selected = enabled;
        Message msg = serviceHandler.obtainMessage(MSG_UPDATE_PLAYLIST);
        if (msg == null) {
            return;
        }
        msg.obj = entry;
        msg.sendToTarget();
    }

    /**
     * Undoes registerMediaReceivers: the remote-control client, the AudioManager component and
     * both receivers.
     */
    public void unregisterReceivers() {
        if (NeutronMP.isApi14OrLater()) {
            releaseVisualizer();
        }
        if (NeutronMP.isApi8OrLater()) {
            unregisterMediaButton();
        }
        if (mediaButtonHandler != null) {
            unregisterReceiver(mediaButtonHandler);
            mediaButtonHandler = null;
        }
        if (mediaServiceReceiver != null) {
            unregisterReceiver(mediaServiceReceiver);
            mediaServiceReceiver = null;
        }
    }

    /**
     * Anything but ACTIVE, NONE included, shows the idle notification. A failure while posting
     * leaves NONE and runs a stop check.
     */
    public final void setNotificationState(NotificationState state) {
        try {
            if (state == NotificationState.NOTIFICATION__ACTIVE) {
                notificationState = refreshActiveNotification();
            } else {
                notificationState = refreshIdleNotification();
            }
        } catch (Throwable exn) {
            exn.printStackTrace();
            notificationState = NotificationState.NOTIFICATION__NONE;
            scheduleStopCheck();
        }
    }

    /**
     * AssetInstaller.create is retried once a second for up to 10 seconds. After that, error
     * message 8 is sent and null is returned, so callers must handle null.
     */
    public final AssetInstaller loadAssets() {
        long timeoutAt = NeutronMP.getCurrentTimeMillis() + 10000L;
        do {
            AssetInstaller inst = AssetInstaller.create(this);
            if (inst != null) {
                return inst;
            }
            try {
                // Each wait blocks the service thread, and an interrupt ends the retries early.
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                break;
            }
        } while (NeutronMP.getCurrentTimeMillis() < timeoutAt);
        sendObjectMessage(8, getString(R.string.fail_assets));
        return null;
    }

    /**
     * Each storage broadcast adds its own message 45; they are not merged.
     */
    public void scheduleTick() {
        serviceHandler.sendMessageDelayed(serviceHandler.obtainMessage(MSG_THREAD_TICK), 1000);
    }

    /**
     * Values for an earlier track are dropped. A changed rating pushes metadata again.
     */
    public final void updatePlayState(long timestamp, int state) {
        if (lastCallTime != timestamp) {
            return;
        }
        boolean changed = rating != state;
        rating = state;
        if (changed) {
            if (NeutronMP.isApi21OrLater()) {
                if (mediaSessionHandler != null) {
                    mediaSessionHandler.requestMetadataUpdate();
                }
            } else if (NeutronMP.isApi14OrLater()) {
                if (remoteControlHandler != null) {
                    remoteControlHandler.onRatingChanged();
                }
            }
        }
    }

    /**
     * Message 0 runs handleServiceCommand with these flags as restored and forcePlay.
     */
    public void postAction(final boolean refreshLogo, final boolean ready, final IntentRequest request) {
        serviceHandler.obtainMessage(MSG_CMD, new Runnable() {
			@Override
			public void run() {
				handleServiceCommand(refreshLogo, ready, request);
			}
		}).sendToTarget();
    }

    public final void unregisterWiredReceiver() {
        if (bootReceiver != null) {
            unregisterReceiver(bootReceiver);
            bootReceiver = null;
        }
    }

    /**
     * SDK 26 and later use the media-style notification when standard view is requested. Otherwise
     * a Notification opens the app and sends ACTION_CLOSE on dismissal, styled on SDK 14 and
     * later. Ticker text, play icon, and the ongoing, no-clear and foreground flags are set on
     * either result.
     */
    public final Notification buildNotification2() {
        Notification ret;
        if (NeutronMP.isApi26OrLater() && MediaStyleNotification.shouldUseStandardView()) {
            ret = MediaStyleNotification.createMediaNotification(this, null);
        } else {
            PendingIntent openIntent = createPendingIntentWithCode(null, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = new Notification();
            notification.contentIntent = openIntent;
            notification.deleteIntent = createPendingIntent("com.ralbenex.mp.ACTION_CLOSE");
            if (NeutronMP.isApi14OrLater()) {
                ret = applyNotificationStyles(notification);
            } else {
                ret = buildNotification(notification);
            }
        }

        String title = getTrackLabel() + " - " + this.title + " - " + album;
        ret.tickerText = title;
        ret.icon = R.drawable.notification_play;
        ret.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR
                | Notification.FLAG_FOREGROUND_SERVICE;
        return ret;
    }

    /**
     * Reads the music stream index and maximum and stores the level on the 0..10000 scale.
     */
    public final void saveVolume() {
        AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (manager == null) {
            return;
        }
        int maxValue = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        coreState = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
        lastTimeMs = NeutronMP.getCurrentTimeMillis();
        updateLevel(coreState, maxValue);
    }

    /**
     * Delays a headset intent to message 49 by 200 ms; a newer intent replaces a pending one.
     */
    public void startActivityForResult(Intent intent) {
        if (serviceHandler == null) {
            return;
        }
        serviceHandler.removeMessages(MSG_DELAYED_INTENT);
        serviceHandler.sendMessageDelayed(serviceHandler.obtainMessage(MSG_DELAYED_INTENT, intent), 200);
    }

	public static Method sStartForegroundMethod;
	public UsbDeviceHandler mUsbDeviceHandler;
	public MediaPlayer mMediaPlayer;
	public TrackLabels mTrackLabels;
	public UriQueue mPlaylistCursor;
	public HandlerThread mHandlerThread;
	public ServiceHandler mServiceHandler;
	public final Object this_sync = new Object();
	public boolean mInitialized = false;
	/**
	 * Set by setIdle; isPlaybackActive needs it false.
	 */
	public boolean mIdle = true;
	public boolean mKeepAlive = false;
	public int mStartCount = 0;
	public int mLevel = 0;
	/**
	 * Engine state bits, read by isPlaying, isBuffering, isSeekable, isStopped and isRecording.
	 */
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
	public PowerBroadcastHandler mPowerReceiver = null;
	public RebootShutdownBroadcastHandler mRebootPowerOffIntentReceiver = null;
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
	/**
	 * Output device bits from computeUiFlags: 1 wired, 2 wired with microphone, 8 Bluetooth, 0x10
	 * digital. isUiSuspended tests the same bit 8.
	 */
	public int mUiFlags = 0;
	public long mUiFlagsTime = 0L;
	public boolean mPowerReceiverRegistered = false;
	public int mNotificationId = 3486;
	public boolean mStopRequested = false;
	public int mOptionFlags = 0;
	public int mLogoWidth = 300;
	public int mStartRefCounter = 0;
	public long mLaunchTime = NeutronMP.getCurrentTimeMillis();
	public boolean mReady = false;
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

    public class LocalBinder extends Binder {
        public NeutronMPService getService() {
            return NeutronMPService.this;
        }
    }

	public static class TrackLabels {
		public String artist;
		public String album;
		public String title;
	}

	/**
	 * Called through accessUpdateTrackInfo with the engine's report. elapsed plus remaining gives
	 * the length in milliseconds.
	 */
	public final void updateTrackInfo(int flags, long trackId, String artist, String albumArtist, String track,
			String album, long elapsed, long remaining, int sampleRate, int channelCount) {
		boolean flagsChanged = mStateFlags != flags;
		boolean trackChanged = lastCallTime != trackId;
		long previousTotal = duration;
		long previousElapsed = position;
		mStateFlags = flags;
		// hasContent turns false only when artist, track and album are all empty and nothing
		// plays.
		hasContent = !(artist.length() == 0 && track.length() == 0 && album.length() == 0 && !isPlaying());
		lastCallTime = trackId;
		this.artist = artist;
		title = track;
		// A track without a title shows the "none" placeholder, as before the first report.
		if (track.length() == 0) {
			title = getString(com.ralbenex.rceval.R.string.none);
		}
		this.album = album;
		if (albumArtist != null && albumArtist.length() != 0) {
			this.albumArtist = albumArtist;
		} else {
			this.albumArtist = artist;
		}
		duration = elapsed + remaining;
		position = elapsed;
		this.sampleRate = sampleRate;
		this.channelCount = channelCount;
		if (trackChanged) {
			rating = 0;
		}
		// Metadata is pushed before the UI refresh. onPlaybackFinished gets the previous position
		// and length.
		releaseHelper();
		if (!isUiVisible()) {
			if (isPlaying()) {
				updateNotification();
			}
		} else {
			updateVisibleUi();
		}
		if (trackChanged || flagsChanged) {
			onPlaybackFinished(trackChanged, flagsChanged, previousElapsed, previousTotal);
		}
	}

	/**
	 * Also clears mPowerReceiverRegistered.
	 */
	public final void unregisterPowerReceiver() {
		mPowerReceiverRegistered = false;
		PowerBroadcastHandler receiver = powerReceiver;
		if (receiver != null) {
			unregisterReceiver(receiver);
			powerReceiver = null;
		}
	}

	/**
	 * Each style wraps the previous result: full, then large on SDK 16 and later, then media style
	 * on SDK 21 and later.
	 */
	public final Notification applyNotificationStyles(Notification notification) {
		Notification styled = NotificationFullStyle.buildFullNotification(this, notification);
		if (NeutronMP.isApi16OrLater()) {
			styled = NotificationLargeStyle.buildLargeNotification(this, styled);
		}
		return NeutronMP.isApi21OrLater() ? MediaStyleNotification.createMediaNotification(this, styled) : styled;
	}

	public final void cancelNotifications() {
		NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
		if (notificationManager != null) {
			notificationManager.cancelAll();
		}
		stopForegroundNotification();
		clearWidgets();
	}

	/**
	 * Updates the session or client first, then scrobbling, then reloads settings and redraws.
	 */
	public final void onPlaybackFinished(boolean trackChanged, boolean flagsChanged, long elapsed, long total) {
		// A track counts as completed once at least 90% of it was played
		boolean completed = trackChanged && elapsed != 0L && (float) ((double) elapsed / (double) total) >= 0.9F;
		// Example: 180000 of 200000 ms is 0.9 and counts. With total 0 and a non-zero elapsed the
		// quotient is infinite, which also counts.
		if (NeutronMP.isApi21OrLater()) {
			MediaSessionHandler sessionHandler = mediaSessionHandler;
			if (sessionHandler != null) {
				sessionHandler.updatePlayback(trackChanged, flagsChanged);
			}
		} else if (NeutronMP.isApi14OrLater()) {
			RemoteControlHandler remoteControlHandler = this.remoteControlHandler;
			if (remoteControlHandler != null) {
				remoteControlHandler.updatePlayback(trackChanged, flagsChanged);
			}
		}
		// With scrobbling on, a track change reports completion when it was reached, then the new
		// metadata. A flags change reports metadata while playing, and playback completion
		// otherwise.
		MediaHelpers.PlaybackNotifier reporter = scrobbler;
		if (reporter != null) {
			if (trackChanged) {
				if (completed) {
					reporter.onPlaybackComplete(this);
				}
				scrobbler.sendMetaChanged(this, isPlaying());
			} else if (isPlaying()) {
				scrobbler.sendMetaChanged(this, isPlaying());
			} else {
				scrobbler.notifyPlaybackComplete(this);
			}
		}
		capabilities.loadSettings();
		applyState(trackChanged, flagsChanged);
	}

	/**
	 * Runs recover at most once every 3000 ms.
	 */
	public final void recoverThrottled() {
		if (NeutronMP.getCurrentTimeMillis() - mLastRecoverTime >= 3000L) {
			mLastRecoverTime = NeutronMP.getCurrentTimeMillis();
			recover();
		}
	}

	public final void shutdownAndStop() {
		release();
		stopSelf();
	}

	/**
	 * Runs at once on the service thread or before the handler exists; otherwise the command is
	 * queued as message 2.
	 */
	public void postCommand(final String command, final String argument) {
		if (canRunNow(command)) {
			runCommand(command, argument);
		} else {
			serviceHandler.obtainMessage(2, new Runnable() {
				@Override
				public void run() {
					NeutronMPService.accessRunCommand(NeutronMPService.this, command, argument);
				}
			}).sendToTarget();
		}
	}

	/**
	 * Passes the status to the USB handler when one runs.
	 */
	public final void notifyStatusObserver(Object status, boolean flag) {
		UsbDeviceHandler observer = audioGate;
		if (observer != null) {
			observer.notifyCoreDevice(status, flag);
		}
	}

	/**
	 * Detaches the USB handler once and forgets it.
	 */
	public final void releaseUsbDeviceHandler() {
		UsbDeviceHandler handler = audioGate;
		if (handler == null) {
			return;
		}
		handler.detachService();
		audioGate = null;
	}

	/**
	 * Static accessors for inner and outside classes, each forwarding to the member of the same
	 * role.
	 */
	public static MediaPlayer accessSetMediaPlayer(NeutronMPService service, MediaPlayer mediaPlayer) {
		service.mediaPlayer = mediaPlayer;
		return mediaPlayer;
	}

	public static ComponentName accessGetMediaReceiverName(NeutronMPService service) {
		return service.componentName;
	}

	public static PlaybackFlags accessGetPlaybackCapabilities(NeutronMPService service) {
		return service.capabilities;
	}

	public static void accessSendCommand(NeutronMPService service, int command) {
		service.sendCommand(command);
	}

	public static void accessStartPlayback(NeutronMPService service) {
		service.startPlayback(false, false, null);
	}

	public static void accessSendCommandWithArg(NeutronMPService service, int command, int arg) {
		service.sendCommandWithArg(command, arg);
	}

	public static void accessHandleMediaIntent(NeutronMPService service, Intent intent, String action, Bundle extras) {
		service.handleSearchPlay(intent, action, extras);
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
		return service.progressPermille;
	}

	/**
	 * Seek: event 30 with the position in milliseconds as its value.
	 */
	public static void accessSeekTo(NeutronMPService service, int position) {
		service.postEventDelayed(30, 0, position);
	}

	public static void accessSetShuffle(NeutronMPService service, boolean shuffle) {
		service.setShuffleEnabled(shuffle);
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
		return (int) service.position;
	}

	/**
	 * value is not used.
	 */
	public static void accessUpdatePlayingState(NeutronMPService service, boolean playing, int value) {
		service.setPlaying(playing);
	}

	public static void accessUpdateButtons(NeutronMPService service, boolean first, boolean second) {
		service.sendDeferredUpdates(first, second);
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
		service.rescheduleMessage(what);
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
		service.updatePlayState(position, time);
	}

	public static void accessUpdateSession(NeutronMPService service) {
		service.releaseHelper();
	}

	public static void accessCoreAction(NeutronMPService service, int action, int type, int arg, long value) {
		service.coreAction(action, type, arg, value);
	}

	/**
	 * Converts an IntentCommand into the IntentRequest that handleServiceCommand expects; null
	 * stays null.
	 */
	public static void accessHandleIntentCommand(NeutronMPService service, boolean first, boolean second,
			IntentCommand command) {
		service.handleServiceCommand(first, second, command == null ? null : new IntentRequest(command.intent, command.source));
	}

	public static int accessSetHeadsetConnectionState(NeutronMPService service, int state) {
		service.mHeadsetConnectionState = state;
		return state;
	}

	/**
	 * Needs audioFocusHelper to be set.
	 */
	public static void accessOnFocusChange(NeutronMPService service, int focusChange) {
		service.audioFocusHelper.onFocusChanged(focusChange);
	}

	public static void accessOnConnectionStateChanged(NeutronMPService service, int state) {
		service.onCallStateChanged(state);
	}

	public static void accessOnCallState(NeutronMPService service, int state) {
		service.onCallStateChanged(state);
	}

	public static void accessApplyVolume(NeutronMPService service, int volume) {
		service.applyVolume(volume);
	}

	public static void accessHandleServiceMessage(NeutronMPService service, Message message) {
		service.processMessage(message);
	}

	public static void accessOnMediaKey(NeutronMPService service, int key) {
		service.onMediaKey(key);
	}

	public static int accessGetUiFlags(NeutronMPService service) {
		return service.mUiFlags;
	}

	/**
	 * Keeps only the bits in mask; callers pass ~flags to clear those flags.
	 */
	public static int accessMaskUiFlags(NeutronMPService service, int mask) {
		return service.mUiFlags = mask & service.mUiFlags;
	}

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
		return service.mediaPlayer;
	}

	/**
	 * First message 47, one second after start.
	 */
	public final void scheduleRefresh() {
		serviceHandler.sendEmptyMessageDelayed(47, 1000L);
	}

	public void onSettingsChanged(boolean changed) {
		reloadSettings();
	}

	public void requestSync() {
		rescheduleMessage(38);
	}

	public void clearPlaylistCursor() {
		playlistCursor = null;
	}

	public void postStatusText(String text) {
		serviceHandler.obtainMessage(20, text).sendToTarget();
	}

	/**
	 * FileUtil handles the result on the service thread.
	 */
	public void handleActivityResult(final int requestCode, final Intent data) {
		serviceHandler.post(new Runnable() {
			@Override
			public void run() {
				FileUtil.getInstance().onActivityResult(requestCode, data);
			}
		});
	}

	public final void clearConnectionStateHandler() {
		connectionStateHandler = null;
	}

	public PendingIntent createPendingIntent(String action) {
		return NeutronMP.getActionPendingIntent(getApplicationContext(), action);
	}

	public final boolean isUiSuspended() {
		return (mUiFlags & 8) == 8;
	}

	public PendingIntent createPendingIntentWithCode(String action, int code) {
		return NeutronMP.getActivityPendingIntent(getApplicationContext(), action, code);
	}

	public boolean isRestrictedMode() {
		return NeutronMP.isRestrictedMode();
	}

	/**
	 * Event 37 asks the engine to switch Loop, with 1 when it is off now.
	 */
	public final void toggleRepeat() {
		sendEventWithParam(37, !loopEnabled ? 1 : 0);
	}

	/**
	 * True when the stats are valid, playback is not stopped, and position or duration is
	 * non-zero. Needs pendingRequest to be set.
	 */
	public final boolean hasPendingWork() {
		if (!hasInvalidStats() && !isStopped()) {
			TimerState timerState = pendingRequest;
			if (timerState.position != 0L || timerState.duration != 0L) {
				return true;
			}
		}
		return false;
	}

	public final void toggleShuffle() {
		setShuffleEnabled(!shuffleEnabled);
	}

	public boolean isSeekable() {
		return (mStateFlags & 4) == 4;
	}

	/**
	 * Any negative total* field marks the snapshot unusable. Needs pendingRequest to be set.
	 */
	public boolean hasInvalidStats() {
		TimerState timerState = pendingRequest;
		return timerState.totalSeconds < 0 || timerState.totalMinutes < 0 || timerState.totalHours < 0;
	}

	public final void onEmptyHook() {}

	public final boolean isAppVisible() {
		NeutronMPCore core = getCore();
		return core != null && core.resumed;
	}

	public boolean hasMediaSession() {
		return mediaSessionHandler != null;
	}

	public boolean isBuffering() {
		return (mStateFlags & 2) == 2;
	}

	public void sendEvent(int eventId) {
		sendEventWithParam(eventId, 0);
	}

	/**
	 * Example: 7 of 15 gives 4666. max must not be 0.
	 */
	public final void updateLevel(int value, int max) {
		progressPermille = value * 10000 / max;
	}

	public void sendEventWithArg(int eventId, int delay) {
		sendEventWithTwoArgs(eventId, 0, delay);
	}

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
		capabilities.loadSettings();
	}

	public final boolean isSecondaryOptionSet() {
		return (mOptionFlags & 2) == 2;
	}

	public void postEventDelayed(int eventId, int param, long value) {
		postDelayedEvent(eventId, 1, param, value);
	}

	public String getInstallSource() {
		if (getPackageManager().getInstallerPackageName(getPackageName()) != null) {
			return "APP_STORE";
		}
		return "NONE";
	}

	public final boolean isIdle() {
		return !busy;
	}

	public void postEventWithDelay(int eventId, int param, long value, int delay) {
		postDelayedCommand(eventId, 1, param, value, delay);
	}

	/**
	 * Event 12 with the level, and value 2 when second is set; first is not read.
	 */
	public final void sendLevelUpdate(boolean first, boolean second) {
		postEventDelayed(12, progressPermille, second ? 2 : 0);
	}

	public boolean isActiveOrKeepAlive() {
		return isPlaying() || mKeepAlive;
	}

	public void postDelayedEvent(int eventId, int type, int param, long value) {
		postDelayedCommand(eventId, type, param, value, 0);
	}

	public final boolean isPackageInstalled(String packageName) {
		try {
			getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Every engine command goes through message 12 as a Runnable calling COREAction. Events use
	 * type 1 (sendEvent, sendEventWithParam, postEventDelayed, postDelayedEvent), and player
	 * commands use type 65. Removing message 12 cancels every command still delayed, as the key
	 * handling does.
	 */
	public void postDelayedCommand(final int action, final int type, final int arg, final long value, int delay) {
		Handler handler = serviceHandler;
		handler.sendMessageDelayed(handler.obtainMessage(12, new Runnable() {
			@Override
			public void run() {
				NeutronMPService.accessCoreAction(NeutronMPService.this, action, type, arg, value);
			}
		}), delay);
	}

	public final void syncWidgets() {
		updateDisplayWidgets(15);
	}

	public int getShuffleIcon() {
		return shuffleEnabled ? com.ralbenex.rceval.R.drawable.button_ms_flat_shuffle
				: com.ralbenex.rceval.R.drawable.button_ms_flat_shuffle_off;
	}

	public boolean isPlaying() {
		return (mStateFlags & 1) == 1;
	}

	public void postSyncMessage() {
		serviceHandler.sendEmptyMessage(21);
	}

	public final boolean isUiVisible() {
		return isAppVisible();
	}

	/**
	 * Example: 1500000 gives 1.5.
	 */
	public float getPlaybackRate() {
		return bufferSize / 1E06F;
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

	public boolean isStoppedAndActive() {
		return isStopped() && isPlaying();
	}

	@TargetApi(26)
	public final void vibrateOneShot(Vibrator vibrator, int duration) {
		vibrator.vibrate(VibrationEffect.createOneShot(duration, -1));
	}

	public MediaSessionHandler getMediaSessionHandler() {
		return mediaSessionHandler;
	}

	/**
	 * True only on SDK 21 and later with a session using the remote volume provider; volume calls
	 * then go to it instead of the music stream.
	 */
	public boolean isStreamerReady() {
		return NeutronMP.isApi21OrLater() && hasMediaSession() && mediaSessionHandler.hasRemoteVolume();
	}

	public final void coreAction(int action, int type, int arg, long value) {
		NeutronMP.COREAction(action, type, arg, value);
	}

	@TargetApi(9)
	public int getNotificationIcon() {
		return isPlaying() && !isStopped() ? com.ralbenex.rceval.R.drawable.notification_play
				: com.ralbenex.rceval.R.drawable.notification_record;
	}

	public boolean isBlueToothConnected() {
		return bluetoothConnected;
	}

	public void postIntentAction(final String action) {
		serviceHandler.post(new Runnable() {
			@Override
			public void run() {
				NeutronMPService.this.dispatchIntent(new Intent(action));
			}
		});
	}

	public final void sendCommandWithArg(int command, int arg) {
		postDelayedCommand(command, 65, arg, 0L, 0);
	}

	public boolean isHeadPhonePlugged() {
		return headsetPlugged;
	}

	public final boolean isInitialized() {
		return mInitialized;
	}

	public final boolean isPlaybackActive() {
		return !mIdle && isPlaying();
	}

	public final PlaybackFlags getPlaybackCapabilities() {
		return capabilities;
	}

	public boolean isReady() {
		return busy;
	}

	public final boolean isInactive() {
		return isIdle();
	}

	public UriQueue getPlaylistCursor() {
		return playlistCursor;
	}

	public final boolean isNotInitialized() {
		return !isInitialized();
	}

	/**
	 * Example: mode 2 gives 250 ms for a scheduled stop and 60000 ms for isReadyToTerminate. Mode
	 * 1 gives 300000 either way.
	 */
	public final int getTimeoutForMode(int mode, boolean busy) {
		return mode != 1 ? mode != 2 && mode != 3 ? 0 : busy ? 60000 : 250 : 300000;
	}

	/**
	 * Example: position 30000 of 120000 with scale 1000 gives 250. A duration of 0 gives 0.
	 */
	public int scaleProgress(float scale) {
		long total = duration;
		return (int) ((total != 0L ? (float) position / total : 0.0F) * scale);
	}

	public final void postObjectMessage(int what, Object obj) {
		postObjectMessageDelayed(what, obj, 100);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		dispatchIntent(intent);
	}

	/**
	 * 1 is START_STICKY: after a kill the system restarts the service with a null intent, which
	 * dispatchIntent handles as ACTION_IDLE.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		dispatchIntent(intent);
		return 1;
	}

	/**
	 * Message 32 pushes metadata after 100 ms.
	 */
	public void postUpdateLater() {
		Handler handler = serviceHandler;
		handler.sendMessageDelayed(handler.obtainMessage(32, new Runnable() {
			@Override
			public void run() {
				NeutronMPService.accessUpdateSession(NeutronMPService.this);
			}
		}), 100L);
	}

	/**
	 * Message 10 handles a stop; the flag in arg1 is not read there.
	 */
	public void postFlagMessage(boolean flag) {
		serviceHandler.obtainMessage(10, flag ? 1 : 0, 0).sendToTarget();
	}

	public final void setPlayerText(String text) {
		postStatusText(text);
	}

	public void postTextMessage(String text) {
		serviceHandler.obtainMessage(26, text).sendToTarget();
	}

	public final boolean hasActionId(int id) {
		return activeIds.contains(id);
	}

	/**
	 * Message 40, after 100 ms and replacing a pending one, ends in setScreenOn.
	 */
	public void setPausedDataSynced(boolean paused) {
		sendDelayedMessage(40, paused ? 1 : 0, 0, 100);
	}

	public void onEmptyCallback() {}

	public void clearTrackInfo() {
		pendingCommand = 0;
	}

	/**
	 * Message 7, after 100 ms and replacing a pending one, ends in setPlaying.
	 */
	public void setMuteDataSynced(boolean muteState) {
		sendDelayedMessage(7, muteState ? 1 : 0, 0, 100);
	}

	public void resetPlayerCore() {
		capabilities.loadSettings();
	}

	public final Notification buildNotification(Notification notification) {
		return NotificationBuilder.buildNotification(this, notification);
	}

	public final void refreshUiFlags() {
		mUiFlags = computeUiFlags();
	}
    public boolean pendingScan = false;
    public ConnectivityBroadcastHandler connectivityHandler = null;
    public AudioFocusHelper audioFocusHelper = null;

    public void sendDefaultCommand() {
        rescheduleMessage(0x0E);
    }

    /**
     * SDK 26 and later use an AudioFocusRequest, SDK 8 to 25 the listener form. focusState is the
     * last change handled, -1 before any.
     */
    public class AudioFocusHelper {
        public AudioFocusHelper.LegacyAudioFocus legacyFocus;
        public AudioFocusHelper.OreoAudioFocus oreoFocus;
        public int focusState;

        public AudioFocusHelper() {
            if (NeutronMP.isApi26OrLater()) {
                this.oreoFocus = new AudioFocusHelper.OreoAudioFocus();
            } else if (NeutronMP.isApi8OrLater()) {
                this.legacyFocus = new AudioFocusHelper.LegacyAudioFocus();
            }
            this.focusState = -1;
        }

        public void release(NeutronMPService player) {
            if (NeutronMP.isApi26OrLater() && this.oreoFocus != null) {
                this.oreoFocus.abandonFocus(player);
            } else if (NeutronMP.isApi8OrLater() && this.legacyFocus != null) {
                this.legacyFocus.abandonFocus(player);
            }

            this.focusState = -1;
        }

        public boolean requestFocus(NeutronMPService player) {
            if (NeutronMP.isApi26OrLater() && this.oreoFocus != null) {
                return this.oreoFocus.createRequest(player);
            } else {
                return NeutronMP.isApi8OrLater() && this.legacyFocus != null ? this.legacyFocus.createRequest(player) : false;
            }
        }

        public final void onFocusChanged(int focusChange) {
            new StringBuilder().append("onAudioFocusChanged(").append(focusChange).append(")");
            // -3 is loss with ducking: the engine gets 21/2/2. -2 and -1 are transient and full
            // loss: event 21 type 2, and media buttons are dropped. 1 is gain: buttons come back
            // and the engine gets 21/2/1.
            switch(focusChange) {
                case -3:
                    NeutronMPService.this.coreAction(0x15, 0x02, 0x02, 0L);
                    break;
                case -2:
                case -1:
                    NeutronMPService.this.postDelayedEvent(21, 2, 0, 0L);
                    NeutronMPService.this.setMediaButtonsEnabled(false);
                    break;
                case 1:
                    NeutronMPService.this.startPlaybackService();
                    NeutronMPService.this.coreAction(0x15, 0x02, 0x01, 0L);
            }

            this.focusState = focusChange;
        }

        public void refreshFocus(NeutronMPService player) {
            // Asks only when the last change was not a gain.
            if (this.focusState != 1) {
                int result;

                if (NeutronMP.isApi26OrLater() && this.oreoFocus != null) {
                    result = this.oreoFocus.requestFocus(player);
                } else {
                    if (!NeutronMP.isApi8OrLater()) {
                        return;
                    }

                    if (this.legacyFocus == null) {
                        return;
                    }

                    result = this.legacyFocus.requestFocus(player);
                }

                // 1 is AUDIOFOCUS_REQUEST_GRANTED; any other result is handled as a full loss.
                this.onFocusChanged(result != 1 ? -1 : 1);
            }

        }

        public static void dispatchFocusChange(AudioFocusHelper helper, int focusChange) {
            helper.onFocusChanged(focusChange);
        }

        /**
         * The request gets serviceHandler, so system callbacks already arrive on the service
         * thread; they still pass through message 42.
         */
        @TargetApi(26)
        public class OreoAudioFocus implements AudioManager.OnAudioFocusChangeListener {
            public AudioAttributes attributes = null;
            public AudioFocusRequest focusRequest = null;

            @Override
            public void onAudioFocusChange(int focusChange) {
                NeutronMPService.this.setHelperValue(focusChange);
            }

            public void abandonFocus(NeutronMPService player) {
                AudioManager audioMgr = (AudioManager)player.getSystemService(Context.AUDIO_SERVICE);
                if(audioMgr != null) {
                    audioMgr.abandonAudioFocusRequest(this.focusRequest);
                }
            }

            public int requestFocus(NeutronMPService player) {
                AudioManager audioMgr = (AudioManager)player.getSystemService(Context.AUDIO_SERVICE);
                return audioMgr != null ? audioMgr.requestAudioFocus(this.focusRequest) : 0;
            }

            public boolean createRequest(NeutronMPService player) {
                this.attributes = (new android.media.AudioAttributes.Builder()).setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
                // Must run before requestFocus or abandonFocus, which use focusRequest.
                this.focusRequest = (new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)).setAudioAttributes(this.attributes).setAcceptsDelayedFocusGain(false).setWillPauseWhenDucked(false).setOnAudioFocusChangeListener(this, player.serviceHandler).build();
                return this.attributes != null && this.focusRequest != null;
            }
        }

        @TargetApi(8)
        public class LegacyAudioFocus implements AudioManager.OnAudioFocusChangeListener {
            @Override
            public void onAudioFocusChange(int focusChange) {
                NeutronMPService.this.setHelperValue(focusChange);
            }

            public void abandonFocus(NeutronMPService player) {
                AudioManager audioMgr = (AudioManager)player.getSystemService(Context.AUDIO_SERVICE);
                if(audioMgr != null) {
                    audioMgr.abandonAudioFocus(this);
                }
            }

            public int requestFocus(NeutronMPService player) {
                AudioManager audioMgr = (AudioManager)player.getSystemService(Context.AUDIO_SERVICE);
                return audioMgr != null ? audioMgr.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) : 0;
            }

            /**
             * No request object is needed in this form.
             */
            public boolean createRequest(NeutronMPService player) {
                return true;
            }
        }
    }

    /**
     * onReceive runs on the main thread and only forwards the intent as message 19.
     * dispatchStateChange reads the state extra of the action that arrived, -1 when missing and 0
     * for other actions, and onHeadsetEvent counts only 2 as connected.
     */
    public class A2DPHeadsetBroadcastsHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                NeutronMPService.this.sendIntentMessage(intent);
            }
        }

        public void dispatchStateChange(Intent intent) {
            String action = intent.getAction();
            int state;
            new StringBuilder("A2DPHeadsetBroadcastsHandler: ").append(action);
            if (action.equals("android.bluetooth.a2dp.action.SINK_STATE_CHANGED")) {
                state = intent.getIntExtra("android.bluetooth.a2dp.extra.SINK_STATE", -1);
                intent.getIntExtra("android.bluetooth.a2dp.extra.PREVIOUS_SINK_STATE", -1);
            } else if (action.equals("android.bluetooth.a2dp.intent.action.SINK_STATE_CHANGED")) {
                state = intent.getIntExtra("android.bluetooth.a2dp.intent.SINK_STATE", -1);
                intent.getIntExtra("android.bluetooth.a2dp.intent.SINK_PREVIOUS_STATE", -1);
            } else if (action.equals("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED")) {
                state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", -1);
                intent.getIntExtra("android.bluetooth.profile.extra.PREVIOUS_STATE", -1);
            } else {
                state = 0;
            }

            NeutronMPService.accessOnHeadsetEvent(NeutronMPService.this, state);
        }
    }

    /**
     * Unless it carries the neutron extra, which leaves it untouched, a settingchanged broadcast
     * sets shuffle and repeat from its extras (non-zero means on) where they differ, and an
     * ordered one is aborted.
     */
    public class MediaServiceBroadcastHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                intent.getStringExtra("command");
                boolean isShuffle = false;
                boolean isLoop = false;
                if (action != null) {
                    isShuffle = action.equalsIgnoreCase("com.android.music.settingchanged");
                } else {
                    isShuffle = false;
                }
                if (isShuffle) {
                    if (intent.getBooleanExtra("neutron", false)) {
                        return;
                    }
                    isShuffle = intent.getIntExtra("shuffle", 0) != 0;
                    isLoop = intent.getIntExtra("repeat", 0) != 0;
                    boolean shuffleChanged = isShuffle != NeutronMPService.this.shuffleEnabled;
                    boolean loopChanged = isLoop != NeutronMPService.this.loopEnabled;
                    if (shuffleChanged) {
                        NeutronMPService.accessSetShuffle(NeutronMPService.this, isShuffle);
                    }
                    if (loopChanged) {
                        NeutronMPService.this.setLoopEnabled(isLoop);
                    }
                }
                if (isOrderedBroadcast()) {
                    abortBroadcast();
                }
            }
        }
    }

    /**
     * Fields are volatile, so a write on the service thread is seen at once by receivers and
     * binder callers.
     */
    public class PlaybackFlags {
        public volatile boolean avrcp = false;
        public volatile boolean isEfxHw = false;
        public volatile boolean isLockScreen = false;
        public volatile boolean isLockScreenArt = false;
        public volatile boolean isMediaButton = false;
        public volatile boolean isMediaButtonLongPress = false;
        public volatile boolean isAudioFocus = false;
        public volatile boolean isProximityCtrl = false;
        public volatile boolean isSfxDirectUsb = false;
        public volatile boolean isFullScreen = false;
        public volatile boolean isRotateDockLandscape = false;
        public volatile boolean isAutoRotate = false;
        public volatile boolean isWallpaper = false;
        public volatile boolean isTrackNr = false;
        public volatile boolean isGroupSwitch = false;
        public volatile int forcedDisplayMode = -1;
        public volatile int pbTimer = 0;
        public volatile int clockMode = 0;

        public void loadSettings() {
            this.avrcp = NeutronMP.hasSettingTrue("AVRCP");
            this.isEfxHw = NeutronMP.hasSettingTrue("EfxHW");
            this.isLockScreen = NeutronMP.hasSettingTrue("LockScreen");
            this.isLockScreenArt = NeutronMP.hasSettingTrue("LockScreenAArt");
            this.isMediaButton = NeutronMP.hasSettingTrue("MediaButton");
            this.isMediaButtonLongPress = NeutronMP.hasSettingTrue("MediaButtonLPress");
            this.isAudioFocus = NeutronMP.hasSettingTrue("AudioFocus");
            this.isProximityCtrl = NeutronMP.hasSettingTrue("ProximityCtrl");
            this.isSfxDirectUsb = NeutronMP.hasSettingTrue("SfxDirectUSB");
            this.isFullScreen = NeutronMP.hasSettingTrue("FullScreen");
            this.isRotateDockLandscape = NeutronMP.hasSettingTrue("RotateDockLandscape");
            this.isAutoRotate = NeutronMP.hasSettingTrue("AutoRotate");
            this.isWallpaper = NeutronMP.hasSettingTrue("Wallpaper");
            this.isTrackNr = NeutronMP.hasSettingTrue("TrackNr");
            this.isGroupSwitch = NeutronMP.hasSettingTrue("GroupSwitch");
            this.forcedDisplayMode = NeutronMP.getForcedDisplayMode();
            this.pbTimer = NeutronMP.getSettingInt("PbTimer");
            this.clockMode = NeutronMP.getSettingInt("ClockMode");
        }

        /**
         * Applies one changed setting. Keys with their own side effects return early. Display keys
         * and unknown keys reach core.runSettingAction. Shuffle, Loop, LoopMode and PbTimer
         * refresh metadata (27, and 51 on SDK 14 and later) and the control widgets (28).
         */
        @SuppressLint("InlinedApi")
        public void onSettingChanged(String key) {
            if(key == null) {
                return;
            }
            if(key.equals("ProximityCtrl")) {
                // On starts the proximity listener, off releases it.
                this.isProximityCtrl = NeutronMP.hasSettingTrue(key);
                if(NeutronMP.hasSettingTrue(key)) {
                    NeutronMPService.this.startProximityListener();
                } else {
                    NeutronMPService.releaseSession(NeutronMPService.this);
                }
                return;
            }
            if(key.equals("AudioFocus")) {
                this.isAudioFocus = NeutronMP.hasSettingTrue(key);
                if (this.isAudioFocus) {
                    NeutronMPService.this.startPlayerHelper();
                } else {
                    NeutronMPService.this.releaseDetachHelper();
                }
                return;
            }
            if(key.equals("MediaButton")) {
                // The setting is also stored in preferences, then the session or receivers are
                // started or dropped and metadata refreshed one second later.
                this.isMediaButton = NeutronMP.hasSettingTrue(key);
                // Kept for the button receiver, which starts the service when none runs.
                MediaHelpers.PreferenceStore.setMediaButtonEnabled(NeutronMPService.this, this.isMediaButton);
                if(this.isMediaButton) {
                    NeutronMPService.this.startPlaybackService();
                } else {
                    NeutronMPService.this.setMediaButtonsEnabled(false);
                }
                NeutronMPService.this.scheduleUpdate();
                return;
            }
            if(key.equals("MediaButtonLPress")) {
                this.isMediaButtonLongPress = NeutronMP.hasSettingTrue(key);
                return;
            }
            if(key.equals("AVRCP")) {
                this.avrcp = NeutronMP.hasSettingTrue(key);
                NeutronMPService.this.onPlayerStateChange(true);
                return;
            }
            if(key.equals("ScrobbleLastFM")) {
                NeutronMPService.this.startScrobbling();
                return;
            }
            if(key.equals(NeutronMPService.this.brandName)) {
                NeutronMPService.this.lastDirPath = NeutronMP.getSettingString(key);
                return;
            }
            if(key.equals("SfxDirectUSB")) {
                this.isSfxDirectUsb = NeutronMP.hasSettingTrue(key);
                if(NeutronMP.isApi12OrLater()) {
                    // Direct USB needs SDK 12: on starts the USB handler (flushPending), off
                    // releases it.
                    if(this.isSfxDirectUsb) {
                        NeutronMPService.this.flushPending();
                    } else {
                        NeutronMPService.accessReleaseUsbDeviceHandler(NeutronMPService.this);
                    }
                }
                return;
            }
            if(key.equals("EfxHW")) {
                this.isEfxHw = NeutronMP.hasSettingTrue(key);
                NeutronMPService.this.postRefreshState();
                return;
            }
            if(key.equals("AudioSession")) {
                NeutronMPService.this.onPlaybackStart();
                return;
            }
            // These settings are stored here and then also passed on to the core below
            if(key.equals("LockScreen")) {
                this.isLockScreen = NeutronMP.hasSettingTrue(key);
            } else if(key.equals("LockScreenAArt")) {
                this.isLockScreenArt = NeutronMP.hasSettingTrue(key);
                return;
            } else if(key.equals("FullScreen")) {
                this.isFullScreen = NeutronMP.hasSettingTrue(key);
            } else if(key.equals("RotateDockLandscape")) {
                this.isRotateDockLandscape = NeutronMP.hasSettingTrue(key);
            } else if(key.equals("AutoRotate")) {
                this.isAutoRotate = NeutronMP.hasSettingTrue(key);
                this.forcedDisplayMode = NeutronMP.getForcedDisplayMode();
            } else if(key.equals("Wallpaper")) {
                this.isWallpaper = NeutronMP.hasSettingTrue(key);
            } else if(key.equals("ForceDisplayMode")) {
                this.forcedDisplayMode = NeutronMP.getForcedDisplayMode();
            } else if(key.equals("TrackNr")) {
                this.isTrackNr = NeutronMP.hasSettingTrue(key);
            } else if(key.equals("GroupSwitch")) {
                this.isGroupSwitch = NeutronMP.hasSettingTrue(key);
            } else if(key.equals("ClockMode")) {
                this.clockMode = NeutronMP.getSettingInt(key);
                NeutronMPService.this.scheduleStopCheck();
                return;
            }
            boolean needsMediaStateUpdate = false;
            boolean updatePlaybackMode = true;
            if(key.equals("Shuffle")) {
                NeutronMPService.this.shuffleEnabled = NeutronMP.hasSettingTrue(key);
                needsMediaStateUpdate = true;
            } else if(key.equals("Loop")) {
                NeutronMPService.this.loopEnabled = NeutronMP.hasSettingTrue(key);
                needsMediaStateUpdate = true;
            } else if(key.equals("LoopMode")) {
                // Example: Single gives 2 and LoopAB 3. A missing value skips the updates below
                // and goes to the core.
                String loopKey = NeutronMP.getSettingString(key);
                if(loopKey != null) {
                    switch (loopKey) {
                        case "Single": NeutronMPService.this.loopMode = 2; break;
                        case "ListOnce": NeutronMPService.this.loopMode = 4; break;
                        case "Sequential": NeutronMPService.this.loopMode = 5; break;
                        case "SingleNext": NeutronMPService.this.loopMode = 6; break;
                        case "LoopAB": NeutronMPService.this.loopMode = 3; break;
                        case "Track": NeutronMPService.this.loopMode = 1; break;
                        default: NeutronMPService.this.loopMode = 0;
                    }
                    needsMediaStateUpdate = true;
                } else {
                    updatePlaybackMode = false;
                }
            } else if(key.equals("PbTimer")) {
                this.pbTimer = NeutronMP.getSettingInt(key);
                needsMediaStateUpdate = true;
            } else {
                updatePlaybackMode = false;
            }
            if(!needsMediaStateUpdate && !updatePlaybackMode) {
                NeutronMPCore core = NeutronMPService.this.getCore();
                if(core != null) {
                    core.runSettingAction(key);
                }
            } else {
                if(needsMediaStateUpdate) {
                    NeutronMPService.this.rescheduleMessage(27);
                    if (NeutronMP.isApi14OrLater()) {
                        NeutronMPService.this.rescheduleMessage(51);
                    }
                }
                if(updatePlaybackMode) {
                    NeutronMPService.this.rescheduleMessage(28);
                }
            }
        }

        public boolean isAvrcp() {
            return this.avrcp;
        }

        public boolean isEfxHw() {
            return this.isEfxHw;
        }

        public boolean isLockScreen() {
            return this.isLockScreen;
        }

        public boolean isLockScreenArt() {
            return this.isLockScreenArt;
        }

        public boolean isMediaButton() {
            return this.isMediaButton;
        }

        public boolean isMediaButtonLongPress() {
            return this.isMediaButtonLongPress;
        }

        public boolean isAudioFocus() {
            return this.isAudioFocus;
        }

        public boolean isProximityCtrl() {
            return this.isProximityCtrl;
        }

        public boolean isSfxDirectUsb() {
            return this.isSfxDirectUsb;
        }

        public boolean isRotateDockLandscape() {
            return this.isRotateDockLandscape;
        }

        public boolean isFullScreen() {
            return this.isFullScreen;
        }

        public boolean isWallpaper() {
            return this.isWallpaper;
        }

        public boolean isTrackNr() {
            return this.isTrackNr;
        }

        public boolean isGroupSwitch() {
            return this.isGroupSwitch;
        }

        public int getForcedDisplayMode() {
            return this.forcedDisplayMode;
        }

        public int getPbTimer() {
            return this.pbTimer;
        }

        public boolean isClockModeNormal() {
            return this.clockMode == 0;
        }

        public boolean isAutoRotate() {
            return this.isAutoRotate;
        }
    }

    public class ConnectivityBroadcastHandler extends BroadcastReceiver {
        /**
         * An up interface named with tun, ppp or pptp counts as a VPN, and so as connected.
         */
        public boolean isVpnActive() {
            try {
                for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (networkInterface.isUp()) {
                        String interfaceName = networkInterface.getName();
                        if (interfaceName.contains("tun") || interfaceName.contains("ppp") || interfaceName.contains("pptp")) {
                            return true;
                        }
                    }
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
            return false;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ends in event 35 with 1 for a usable connection or an enabled hotspot, else 0.
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    int state = 0;
                    int previousState = 0;
                    boolean connected = false;
                    new StringBuilder("ConnectivityBroadcastHandler: ").append(action);
                    if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                        NetworkInfo info = (NetworkInfo) intent.getParcelableExtra("networkInfo");
                        int networkType = intent.getIntExtra("networkType", -1);
                        if (networkType == -1 && info != null) {
                            networkType = info.getType();
                        }
                        connected = true;
                        // Types 0 and 2 to 5 are TYPE_MOBILE and its MMS, SUPL, DUN and HIPRI
                        // forms. Any other type, such as Wi-Fi (1), counts as connected.
                        switch (networkType) {
                            case 0:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                                connected = false;
                                break;
                        }
                        if (!connected) {
                            connected = isVpnActive();
                        }
                        // noConnectivity true forces disconnected. Without that extra, the
                        // NetworkInfo must also report connected.
                        if (intent.hasExtra("noConnectivity")) {
                            if (intent.getBooleanExtra("noConnectivity", false)) {
                                connected = false;
                            }
                        } else if (info != null) {
                            connected = connected && info.isConnected();
                        }
                        StringBuilder sb = new StringBuilder("CONNECTIVITY: state = ");
                        sb.append(connected);
                    } else if (action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
                        // % 10 == 3 accepts both 3 and 13 as the enabled value.
                        if (intent.getIntExtra("wifi_state", 0) % 10 == 3) {
                            previousState = 1;
                        }
                        StringBuilder sb2 = new StringBuilder("WIFI_AP_STATE_CHANGED: state = ");
                        sb2.append(previousState != 0);
                    } else {
                        return;
                    }
                    if (connected || previousState != 0) {
                        state = 1;
                    }
                    NeutronMPService.this.sendEventWithParam(0x23, state);
                }
            }
        }
    }

    /**
     * Passes plug and noisy intents to message 49; processHeadsetIntent then updates mUiFlags and
     * tells the engine.
     */
    public class HeadsetBroadcastsHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    NeutronMPService.this.startActivityForResult(intent);
                }
            }
        }

        /**
         * A plug (state 1) adds bit 1, and bit 2 with a microphone, where not already set. The
         * engine gets them with value 3 while message 31 is pending, else 1.
         */
        public void processHeadsetIntent(Intent intent) {
            String action = intent.getAction();
            boolean isHeadsetAction = action.equals("android.intent.action.HEADSET_PLUG");
            boolean isPlugged = false;
            boolean hasMicrophone = false;
            if (isHeadsetAction || action.equals("android.intent.action.BALANCE_OUT_PLUG")) {
                isPlugged = intent.getIntExtra("state", 0) == 1;
                hasMicrophone = intent.getIntExtra("microphone", 0) == 1;
            } else if (!action.equals("android.media.AUDIO_BECOMING_NOISY")) {
                return;
            }
            if (isPlugged) {
                // Only report the devices whose flag is not already set
                int flags = 0;
                if ((NeutronMPService.accessGetUiFlags(NeutronMPService.this) & 1) == 0) {
                    flags = 0x01;
                }
                if ((NeutronMPService.accessGetUiFlags(NeutronMPService.this) & 2) == 0 && hasMicrophone) {
                    flags |= 0x02;
                }
                if (flags != 0) {
                    NeutronMPService.accessAddUiFlags(NeutronMPService.this, flags);
                    NeutronMPService.this.coreAction(0x14, 0x01, flags, NeutronMPService.this.hasPendingScan() ? 3L : 1L);
                }
            } else {
                // An unplug or noisy event with bit 8 set, or within 1500 ms of mUiFlagsTime,
                // while no Bluetooth audio is on, clears bit 8. Otherwise the wired bits present
                // are cleared. The engine gets -1 for the removed bits, and without a loaded track
                // message 41 follows.
                boolean recent = NeutronMPService.accessIsUiSuspended(NeutronMPService.this)
                        || NeutronMP.getCurrentTimeMillis() - NeutronMPService.accessGetUiFlagsTime(NeutronMPService.this) <= 1500L;
                int flags;
                if (recent && !NeutronMPService.this.isBluetoothA2dpConnected()) {
                    flags = 0x08;
                } else {
                    flags = ((NeutronMPService.accessGetUiFlags(NeutronMPService.this) & 1) != 0 ? 1 : 0) | ((NeutronMPService.accessGetUiFlags(NeutronMPService.this) & 2) != 0 ? 2 : 0);
                }
                if (flags != 0) {
                    NeutronMPService.accessMaskUiFlags(NeutronMPService.this, ~flags);
                    NeutronMPService.this.coreAction(0x14, 0x01, flags, -1L);
                    if (!NeutronMPService.this.isMediaReady()) {
                        NeutronMPService.this.rescheduleMessage(0x29);
                    }
                }
            }
        }
    }
    public long mediaId = 0L;
    public String artist = null;
    public String title = null;
    /**
     * User rating 0 to 5 of the current track, reset on a track change.
     */
    public int rating = 0;
    public boolean hasAudioFocus = false;
    public int notificationCounter = 0;

    /**
     * Lock-screen controls for SDK 14 to 20, built around a media button broadcast to
     * componentName.
     */
    @TargetApi(14)
    public class RemoteControlHandler {
        public RemoteControlClient remoteClient = null;
        public PlaybackPositionHandler positionHandler = null;
        public MetadataRatingHandler metadataHandler = null;

        /**
         * The sub-handlers add the position-update (SDK 18) and rating (SDK 19) flags in their
         * constructors. Those run before setTransportControlFlags below, so the set includes them.
         */
        public int transportFlags = (
                RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
                RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                RemoteControlClient.FLAG_KEY_MEDIA_STOP |
                RemoteControlClient.FLAG_KEY_MEDIA_REWIND |
                RemoteControlClient.FLAG_KEY_MEDIA_FAST_FORWARD
        );

        public RemoteControlHandler() {
            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setComponent(NeutronMPService.accessGetMediaReceiverName(NeutronMPService.this));

            PendingIntent mediaPendingIntent = NeutronMP.getBroadcastPendingIntent(
                    NeutronMPService.this.getApplicationContext(), mediaButtonIntent
            );

            // Without a PendingIntent, remoteClient stays null and registerClient fails.
            if (mediaPendingIntent == null)
                return;

            remoteClient = new RemoteControlClient(mediaPendingIntent);

            if (NeutronMP.isApi18OrLater())
                positionHandler = new PlaybackPositionHandler(remoteClient);

            if (NeutronMP.isApi19OrLater())
                metadataHandler = new MetadataRatingHandler(remoteClient);

            remoteClient.setTransportControlFlags(transportFlags);
        }

        @TargetApi(18)
        public class PlaybackPositionHandler {
            public PlaybackPositionListener listenerPosition;
            public PlaybackPositionUpdateListener updateListener;

            public PlaybackPositionHandler(RemoteControlClient remoteControlClient) {
                transportFlags |= RemoteControlClient.FLAG_KEY_MEDIA_POSITION_UPDATE;
                remoteControlClient.setOnGetPlaybackPositionListener(
                    listenerPosition = new PlaybackPositionListener()
                );
                remoteControlClient.setPlaybackPositionUpdateListener(
                    updateListener = new PlaybackPositionUpdateListener()
                );
            }

            public class PlaybackPositionListener
                    implements RemoteControlClient.OnGetPlaybackPositionListener {

                @Override
                public long onGetPlaybackPosition() {
                    return NeutronMPService.this.position;
                }
            }

            public class PlaybackPositionUpdateListener
                    implements RemoteControlClient.OnPlaybackPositionUpdateListener {

                @Override
                public void onPlaybackPositionUpdate(long newPositionMs) {
                    // A seek from the lock screen goes to the engine as event 30 and is shown at
                    // once.
                    NeutronMPService.this.postEventDelayed(30, 0, newPositionMs);
                    PlaybackPositionHandler.this.updatePosition(newPositionMs);
                }
            }

            public void setPlaybackState(int state, long position, float speedMultiplier) {
                RemoteControlHandler.this.remoteClient.setPlaybackState(state, position, speedMultiplier);
            }

            public void updatePosition(long position) {
                setPlaybackState(RemoteControlHandler.this.getPlaybackStateValue(), position,
                        NeutronMPService.this.getPlaybackRate());
            }
        }

        public boolean registerClient() {
            if (remoteClient == null)
                return false;

            AudioManager audioManager = (AudioManager) NeutronMPService.this.getSystemService(
                    Context.AUDIO_SERVICE
            );

            if (audioManager != null)
                audioManager.registerRemoteControlClient(remoteClient);

            return true;
        }

        public void putTextMetadata(RemoteControlClient.MetadataEditor data) {
            data.putString(MediaMetadataRetriever.METADATA_KEY_TITLE,
                    NeutronMPService.this.title);
            data.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM,
                    NeutronMPService.this.album);
            data.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST,
                    NeutronMPService.this.artist);
            data.putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST,
                    NeutronMPService.this.albumArtist);
            data.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION,
                    NeutronMPService.this.duration);
        }

        @TargetApi(19)
        public class MetadataRatingHandler {
            public MetadataUpdateListener metadataUpdateListener;

            public MetadataRatingHandler(RemoteControlClient remoteClient) {
                transportFlags |= RemoteControlClient.FLAG_KEY_MEDIA_RATING;

                remoteClient.setMetadataUpdateListener(
                    metadataUpdateListener = new MetadataUpdateListener()
                );
            }

            public class MetadataUpdateListener
                            implements RemoteControlClient.OnMetadataUpdateListener {

                @Override
                public void onMetadataUpdate(int key, Object newValue) {
                    if (key != RemoteControlClient.MetadataEditor.RATING_KEY_BY_USER)
                        return;

                    try {
                        final Rating rating = (Rating) newValue;

                        if (rating == null)
                            return;

                        // Stars are cut to whole values from 0 to 5 and sent as event 32; for
                        // example 3.5 gives 3.
                        int result = (int) rating.getStarRating();

                        if (result > 5) result = 5;
                        else if (result < 0) result = 0;

                        NeutronMPService.this.sendEventWithParam(32, result);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }

            public void putRatingValue(RemoteControlClient.MetadataEditor data,
                               @SuppressWarnings("SameParameterValue") int rating) {

                final float result = (float) rating;

                try {
                    Rating ratingObject = Rating.newStarRating(Rating.RATING_5_STARS, result);

                    if (ratingObject != null) {
                        data.putObject(
                            RemoteControlClient.MetadataEditor.RATING_KEY_BY_USER,
                            ratingObject
                        );

                        data.addEditableKey(RemoteControlClient.MetadataEditor.RATING_KEY_BY_USER);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        public void unregisterClient() {
            if (remoteClient == null)
                return;

            AudioManager audioManager = (AudioManager) NeutronMPService.this.getSystemService(
                    Context.AUDIO_SERVICE
            );

            if (audioManager != null)
                audioManager.unregisterRemoteControlClient(remoteClient);
        }

        public void onArtworkChanged() {
            if (NeutronMPService.accessGetPlaybackCapabilities(NeutronMPService.this).isLockScreenArt()) {
                NeutronMPService.this.releaseHelper();
            }
        }

        public void updatePlayback(boolean refreshMetadata, boolean refreshState) {
            if (refreshMetadata) {
                NeutronMPService.this.releaseHelper();
                return;
            }

            if (refreshState)
                updatePlaybackState();
        }

        /**
         * editMetadata(true) starts from empty metadata, so every field is written again.
         */
        public void pushMetadata() {
            RemoteControlClient.MetadataEditor data = remoteClient.editMetadata(true);

            if (data == null)
                return;

            applyMetadata(data);

            data.apply();
            updatePlaybackState();
        }

        public void applyMetadata(RemoteControlClient.MetadataEditor data) {
            putTextMetadata(data);
            putArtwork(data);
            putRating(data);
        }

        public void putArtwork(RemoteControlClient.MetadataEditor data) {
            if (!NeutronMPService.accessGetPlaybackCapabilities(NeutronMPService.this).isLockScreenArt())
                return;

            final Bitmap cover = NeutronMPService.this.copyArtwork();
            if (cover != null)
                data.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
                        cover);
        }

        // Rating metadata needs SDK 19+
        public void putRating(RemoteControlClient.MetadataEditor data) {
            if (!NeutronMP.isApi19OrLater())
                return;

            MetadataRatingHandler handler = metadataHandler;
            if (handler != null)
                handler.putRatingValue(
                        data,
                        NeutronMPService.this.rating
                );
        }

        public int getPlaybackStateValue() {
            return NeutronMPService.this.isPlaying()
                    ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED;
        }

        /**
         * SDK 18 and later also report position and rate, so the client can advance the time
         * itself.
         */
        public void updatePlaybackState() {
            int state = getPlaybackStateValue();

            boolean applied = false;

            PlaybackPositionHandler handler;
            if (NeutronMP.isApi18OrLater() && ((handler = positionHandler) != null)) {
                NeutronMPService service = NeutronMPService.this;
                handler.setPlaybackState(state, service.position, service.getPlaybackRate());
                applied = true;
            }

            if (!applied) {
                remoteClient.setPlaybackState(
                        state
                );
            }
        }

        public void setPosition(long position) {
            if (!NeutronMP.isApi18OrLater())
                return;

            PlaybackPositionHandler handler = positionHandler;
            if (handler != null)
                handler.updatePosition(position);
        }

        public void onRatingChanged() {
            if (!NeutronMP.isApi19OrLater())
                return;

            NeutronMPService.this.releaseHelper();
        }
    }

    /**
     * Media session for SDK 21 and later. createSession wires the callbacks and volume,
     * publishPlaybackState and refreshMetadata mirror the service fields, and
     * deactivateSession(true) releases it.
     */
    @TargetApi(21)
    public class MediaSessionHandler {
        public MediaSession session = null;
        public boolean mediaButtonEnabled = false;
        public boolean sessionActive = false;
        public RemoteVolumeProvider remoteVolume = null;

        public MediaSession.Token getSessionToken() {
            MediaSession current = session;
            return current != null ? current.getSessionToken() : null;
        }

        public void updatePlayback(boolean refreshMetadata, boolean refreshState) {
            if (refreshMetadata) {
                NeutronMPService.this.releaseHelper();
                return;
            }

            if (refreshState)
                publishCurrentState();
        }

        /**
         * pendingSeek is the position published. Actions and the loop and shuffle custom actions
         * with their current icons are set each time.
         */
        public void publishPlaybackState(long pendingSeek) {
            if (session == null)
                return;

            PlaybackState.Builder builder = new PlaybackState.Builder();

            builder.setState(
                    NeutronMPService.this.isPlaying() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                    pendingSeek, NeutronMPService.this.getPlaybackRate()
            );

            builder.setActions(getActions());

            builder.addCustomAction("com.ralbenex.mp.ACTION_PLAYER_MODE.LOOP",
                    "Loop", NeutronMPService.this.getLoopModeIcon());

            builder.addCustomAction("com.ralbenex.mp.ACTION_PLAYER_MODE.SHUFFLE",
                    "Shuffle", NeutronMPService.this.getShuffleIcon());

            final PlaybackState state = builder.build();

            if (state != null)
                session.setPlaybackState(state);
        }

        /**
         * Pause and stop while playing, play otherwise; the other actions are always offered.
         */
        public final long getActions() {
            return (
                NeutronMPService.this.isPlaying() ?
                (
                    PlaybackState.ACTION_STOP |
                    PlaybackState.ACTION_PAUSE
                ) :
                PlaybackState.ACTION_PLAY
                ) |
                    PlaybackState.ACTION_REWIND |
                    PlaybackState.ACTION_FAST_FORWARD |
                    (
                        PlaybackState.ACTION_PLAY_PAUSE |
                        PlaybackState.ACTION_SKIP_TO_NEXT |
                        PlaybackState.ACTION_SKIP_TO_PREVIOUS
                    ) |
                    PlaybackState.ACTION_SEEK_TO |
                    PlaybackState.ACTION_SET_RATING |
                    PlaybackState.ACTION_PLAY_FROM_SEARCH;
        }

        public void refreshMetadata() {
            if (session == null)
                return;

            final MediaMetadata.Builder builder = new MediaMetadata.Builder();

            populateMetadata(builder);

            final MediaMetadata metadata = builder.build();
            if (metadata != null)
                session.setMetadata(metadata);

            publishCurrentState();
        }

        public void populateMetadata(MediaMetadata.Builder builder) {
            putTextMetadata(builder);
            putArtwork(builder);
            putRating(builder);
        }

        public void putTextMetadata(MediaMetadata.Builder builder) {
            // The media id is the track id from updateTrackInfo.
            builder.putString(MediaMetadata.METADATA_KEY_MEDIA_ID,
                    Long.toString(
                        NeutronMPService.this.lastCallTime
                    )
            );

            builder.putString(MediaMetadata.METADATA_KEY_TITLE, NeutronMPService.this.title);
            builder.putString(MediaMetadata.METADATA_KEY_ALBUM,
                    NeutronMPService.this.album);
            builder.putString(MediaMetadata.METADATA_KEY_ARTIST,
                    NeutronMPService.this.artist);
            builder.putString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST,
                    NeutronMPService.this.albumArtist);
            builder.putLong(MediaMetadata.METADATA_KEY_DURATION,
                    NeutronMPService.this.duration);
        }

        public void putArtwork(MediaMetadata.Builder builder) {
            if (!NeutronMPService.accessGetPlaybackCapabilities(NeutronMPService.this).isLockScreenArt())
                return;

            final Bitmap cover = NeutronMPService.this.copyArtwork();
            if (cover != null) {
                builder.putBitmap(
                    MediaMetadata.METADATA_KEY_ART,
                    cover
                );

                builder.putBitmap(
                    MediaMetadata.METADATA_KEY_ALBUM_ART,
                    cover
                );
            }
        }

        /**
         * newStarRating returns null for values outside 0 to 5, and no rating is put then.
         */
        public void putRating(MediaMetadata.Builder builder) {
            if (builder == null)
                return;

            final Rating ratingObject = Rating.newStarRating(
                Rating.RATING_5_STARS, NeutronMPService.this.rating
            );

            if (ratingObject != null)
                builder.putRating(
                    MediaMetadata.METADATA_KEY_USER_RATING, ratingObject
                );
        }

        /**
         * Returns true if a session exists. MediaButton decides whether it takes button events.
         * Without a PendingIntent for them, the session is released and false is returned. Rating
         * type, activation and volume routing follow.
         */
        public boolean createSession() {
            if (session != null)
                return true;

            final Context context = NeutronMPService.this.getApplicationContext();

            mediaButtonEnabled = NeutronMPService.accessGetPlaybackCapabilities(NeutronMPService.this).isMediaButton();

            session = new MediaSession(
                context, NeutronMPService.class.getSimpleName()
            );

            session.setFlags(
                (
                    mediaButtonEnabled ?
                    MediaSession.FLAG_HANDLES_MEDIA_BUTTONS :
                    0
                ) |
                MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS |
                MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS
            );

            session.setCallback(
                new MediaSessionCallback()
            );

            if (mediaButtonEnabled) {
                Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);

                intent.setComponent(
                    new ComponentName(
                        context, NeutronMPMediaButtonHandler.class
                    )
                );

                PendingIntent pendingIntent = NeutronMP.getBroadcastPendingIntent(
                        context, intent
                );

                if (pendingIntent == null) {
                    deactivateSession(true);
                    return false;
                }

                session.setMediaButtonReceiver(
                    pendingIntent
                );
            }

            session.setSessionActivity(
                NeutronMPService.this.createPendingIntentWithCode(null, PendingIntent.FLAG_UPDATE_CURRENT)
            );

            if (NeutronMP.isApi22OrLater())
                setRatingType();

            session.setActive(true);

            configureVolume();
            return true;
        }

        @TargetApi(22)
        public boolean setRatingType() {
            if (!NeutronMP.isApi22OrLater())
                return true;

            session.setRatingType(Rating.RATING_5_STARS);
            return true;
        }

        /**
         * Deactivates; with releaseReferences true it also drops the callback and releases the
         * session.
         */
        public void deactivateSession(boolean releaseReferences) {
            if (session == null)
                return;

            session.setActive(false);

            if (releaseReferences) {
                session.setCallback(null);
                session.release();

                session = null;
            }
        }

        public class MediaSessionCallback
                extends MediaSession.Callback {

            public NeutronMPMediaButtonHandler mediaButtonHandler = new NeutronMPMediaButtonHandler();
            // Toggles between starting and stopping a seek on repeated rewind/fast-forward
            public boolean seekToggle = false;

            @Override
            public void onCustomAction(String action, Bundle extras) {
                if (action == null)
                    return;

                if (TextUtils.equals(action,
                        "com.ralbenex.mp.ACTION_PLAYER_MODE.LOOP"))
                    NeutronMPService.accessToggleRepeat(NeutronMPService.this);
                else if (TextUtils.equals(action,
                        "com.ralbenex.mp.ACTION_PLAYER_MODE.SHUFFLE"))
                    NeutronMPService.accessToggleShuffle(NeutronMPService.this);
                else if (TextUtils.equals(action,
                        "com.ralbenex.mp.ACTION_UI"))
                    NeutronMPService.this.launchActivity();
            }

            @Override
            public void onStop() {
                NeutronMPService.this.setPlayStateAndMode(
                        0, 0);
            }

            @Override
            public void onSetRating(Rating rating) {
                if (rating == null)
                    return;

                int result = (int) rating.getStarRating();

                if (result > 5)
                    result = 5;
                else if (result < 0)
                    result = 0;

                NeutronMPService.this.sendEventWithParam(32, result);
            }

            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                NeutronMP.playFile(mediaId);
            }

            @Override
            public void onPrepareFromMediaId(String mediaId, Bundle extras) {
            }

            @Override
            public void onSeekTo(long position) {
                NeutronMPService.this.postEventDelayed(30, 0, position);
            }

            @Override
            public void onRewind() {
                // seekToggle is shared by rewind and fast forward: rewind then fast forward sends
                // 19 mode 1, then 18 mode 0, ending the seek instead of starting another.
                if (!seekToggle) {
                    NeutronMPService.this.setPlayStateAndMode(
                            19, 1);
                    seekToggle = true;
                } else {
                    NeutronMPService.this.setPlayStateAndMode(
                            19, 0);
                    seekToggle = false;
                }
            }

            @Override
            public void onFastForward() {
                if (!seekToggle) {
                    NeutronMPService.this.setPlayStateAndMode(
                            18, 1);
                    seekToggle = true;
                } else {
                    NeutronMPService.this.setPlayStateAndMode(
                            18, 0);
                    seekToggle = false;
                }
            }

            @Override
            public void onPlay() {
                NeutronMPService.this.setPlayState(1);
            }

            @Override
            public void onPlayFromSearch(String query, Bundle extras) {
                NeutronMPService.this.handleSearchPlay(null, query, extras);
            }

            @Override
            public void onSkipToPrevious() {
                NeutronMPService.this.setPlayState(3);
            }

            @Override
            public void onSkipToNext() {
                NeutronMPService.this.setPlayState(2);
            }

            @Override
            public void onPause() {
                NeutronMPService.this.setPlayState(0);
            }

            @Override
            public boolean onMediaButtonEvent(Intent intent) {
                // The handler gets the intent first; if it does not consume it, the session's
                // default handling runs.
                NeutronMPMediaButtonHandler handler = mediaButtonHandler;

                if (
                        (handler != null) &&
                        handler.handleMediaButton(
                            NeutronMPService.this.getApplicationContext(), intent, true
                        )
                ) return true;

                return super.onMediaButtonEvent(
                    intent
                );
            }
        }

        /**
         * RemoteVolume on: a 0 to 100 absolute provider starts at the current level, for example
         * 4666 gives 46. Off: local music playback, and when a provider was active, the stored
         * level goes to the system stream.
         */
        public void configureVolume() {
            if (session == null)
                return;

            final boolean hasSession = remoteVolume != null;
            final boolean sessionRequested = NeutronMP.hasSettingTrue(
                "RemoteVolume"
            );

            if (sessionRequested) {
                if (remoteVolume != null)
                    return;

                int scale = NeutronMPService.accessGetLevel(NeutronMPService.this) * 100 / 10000;

                session.setPlaybackToRemote(remoteVolume =
                        new RemoteVolumeProvider(VolumeProvider.VOLUME_CONTROL_ABSOLUTE,
                                100, scale));
            } else {
                remoteVolume = null;

                AudioAttributes.Builder builder = new AudioAttributes.Builder();

                builder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
                builder.setUsage(AudioAttributes.USAGE_MEDIA);
                builder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);

                AudioAttributes audio = builder.build();
                if (audio != null)
                    session.setPlaybackToLocal(audio);

                if (hasSession) {
                    NeutronMPService service = NeutronMPService.this;
                    NeutronMPService.accessApplyVolume(
                        service, NeutronMPService.accessGetLevel(service)
                    );
                }
            }
        }

        public boolean hasRemoteVolume() {
            return remoteVolume != null;
        }

        public class RemoteVolumeProvider extends VolumeProvider {
            public int maxVolume = 100;
            public int currentVolume = 0;

            public RemoteVolumeProvider(int control, int maxVolume, int currentVolume) {
                super(control, maxVolume, currentVolume);
                this.maxVolume = getMaxVolume();
                this.currentVolume = getCurrentVolume();
            }

            @Override
            public void onSetVolumeTo(int volume) {
                currentVolume = volume;
                applyVolume();
            }

            @Override
            public void onAdjustVolume(int direction) {
                // Direction 1 or -1 moves one step, clamped to 0 to maxVolume, and 0 leaves the
                // volume; the level is then stored and sent.
                if (direction == 1)
                    currentVolume++;
                else if (direction == -1)
                    currentVolume--;

                if (currentVolume > maxVolume)
                    currentVolume = maxVolume;
                else if (currentVolume < 0)
                    currentVolume = 0;

                applyVolume();
            }

            /**
             * Converts back to 0 to 10000 with updateLevel, for example 46 of 100 gives 4600,
             * sends event 12, then reports the volume to the system.
             */
            public void applyVolume() {
                NeutronMPService.accessUpdateLevel(NeutronMPService.this,
                        currentVolume, maxVolume);

                NeutronMPService.accessSendLevelUpdate(NeutronMPService.this,
                        true, true);
                setCurrentVolume(currentVolume);
            }

            // Converts a 0..10000 level into the provider's volume scale
            public void setVolumeLevel(int progress) {
                // Example: 5000 with a maximum of 100 gives 50.
                setCurrentVolume(
                    (currentVolume = (progress * maxVolume) / 10000)
                );
            }

            public float getVolumeFraction() {
                return ((float) getCurrentVolume()) / maxVolume;
            }
        }

        /**
         * Only valid while remote volume is active (isStreamerReady).
         */
        public void adjustVolume(boolean volumeUp) {
            remoteVolume.onAdjustVolume(
                volumeUp ? +1 : -1
            );
        }

        public float getVolumeFraction() {
            return remoteVolume.getVolumeFraction();
        }

        public boolean isMediaButtonEnabled() {
            return mediaButtonEnabled;
        }

        public void publishCurrentState() {
            publishPlaybackState(
                NeutronMPService.this.position
            );
        }

        public void publishPosition(long milliseconds) {
            publishPlaybackState(
                milliseconds
            );
        }

        public void setRemoteVolume(int progressPermille) {
            remoteVolume.setVolumeLevel(progressPermille);
        }

        public void requestMetadataUpdate() {
            NeutronMPService.this.releaseHelper();
        }

        public void onArtworkChanged() {
            if (NeutronMPService.accessGetPlaybackCapabilities(NeutronMPService.this).isLockScreenArt())
                NeutronMPService.this.releaseHelper();
        }

        public void activateSession() {
            MediaSession current = session;
            if (current == null)
                return;

            current.setActive(true);
        }
    }

    /**
     * Same screen tracking as ExternalPowerHandler: each change is posted as message 39.
     */
    public class ScreenStateHandler {
        public boolean cachedFlag = false;

        public ScreenStateHandler(Context context) {
            updateState(context, true);
        }

        public void updateState(Context context, boolean firstIteration) {
            boolean isInteractive = NeutronMP.isScreenOnCompat(context);
            if (!firstIteration && (isInteractive == cachedFlag))
                return;
            cachedFlag = isInteractive;

            if (isInteractive)
                NeutronMPService.this.postPlaybackFlag(true);
            else
                NeutronMPService.this.postPlaybackFlag(false);
        }
    }

	public boolean wakeTimerSet = false;
	public int wakeHour = 0;
	public int wakeMinute = 0;
	public PermissionRequest permissionRequest = null;

	/**
	 * The folder pick that the engine asked for (DB_FOLDER_ADD). FileUtil completes it once the
	 * grant is taken.
	 */
	public class PermissionRequest {
		public void complete() {
			permissionRequest = null;
		}
	}

	public PermissionRequest getPermissionRequest() {
		return permissionRequest;
	}

	public PlaybackFlags getSettings() {
		return capabilities;
	}

	// The call state and the screen state are polled once a second (message 47).
	public final void scheduleStatusPoll() {
		// Re-posts itself every second while the handler thread lives; startCore calls it once.
		serviceHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				serviceHandler.sendEmptyMessage(47);
				scheduleStatusPoll();
			}
		}, 1000L);
	}

	// Stops the service once nothing keeps it (see canStopService and restartIfNeeded).
	public final void scheduleStopCheck() {
		if (canStopService()) {
			restartIfNeeded();
		}
	}

	// A track is loaded when the engine reported any track information.
	public final boolean isMediaReady() {
		return hasContent;
	}

	/**
	 * Read by restartIfNeeded, requestStateUpdate and the stop action.
	 */
	public final void markFinishing() {
		finishing = true;
	}

	// Bit 1 of notificationFlags marks the idle notification, bit 2 the active one.
	public final boolean isIdleNotificationPosted() {
		return (notificationFlags & 1) != 0;
	}

	public final boolean isActiveNotificationPosted() {
		return (notificationFlags & 2) != 0;
	}

	/**
	 * SDK 24 and later also ask whether the user allows notifications.
	 */
	public final boolean canShowNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		return manager != null && (!NeutronMP.isApi24OrLater() || manager.areNotificationsEnabled());
	}

	// Widgets and the notification are the targets of the deferred updates.
	public final boolean hasUpdateTargets() {
		return !activeIds.isEmpty() || notificationState != NotificationState.NOTIFICATION__NONE;
	}

	public final void applyPowerState(boolean connected) {
		powerConnected = connected;
	}

	public final void onMetadataChanged(int mode, boolean flag) {
		releaseHelper();
	}

	public final void onConfigChanged(boolean flag) {
		refreshWidgetColors();
	}

	// Keeps the service started, so it can stay in the foreground after the client unbinds; the
	// foreground action itself does nothing more (dispatchIntent, handleAction).
	public final void ensureForeground() {
		NeutronMP.startNeutronService(this, "com.ralbenex.mp.ACTION_FOREGROUND", true);
	}

	public final void updateServiceState() {
		// Without an active client the service stays in the foreground with its idle notification.
		if (!active && notificationState == NotificationState.NOTIFICATION__NONE) {
			setNotificationState(NotificationState.NOTIFICATION__IDLE);
		}
	}

	// Message 41: the call or the unplug that paused playback is over.
	public final void startForegroundState(boolean resume) {
		pausedByCall = false;
		updateNotification();
	}

	public final void pausePlayback(boolean byCall) {
		pausedByCall = byCall;
	}

	// A loaded track that is neither playing nor stopped.
	public final boolean isPaused() {
		return hasContent && !isPlaying() && !isStopped();
	}

	// The engine fades around a call when audio focus handling is on.
	public final boolean isFadeEnabled() {
		return capabilities.isAudioFocus();
	}

	public final void resetTimers() {
		pendingRequest = null;
	}

	// The system volume panel shows only while the player's own UI is not visible.
	public final boolean showVolumeUi() {
		return !isAppVisible();
	}

	public final boolean isDirectPurchaseBuild() {
		return false;
	}

	public final boolean needsSetup() {
		return false;
	}

	public final boolean isWakeLockEnabled() {
		return busy;
	}

	// Widgets are not redrawn while the screen is off.
	public final boolean isWidgetUpdateSuspended() {
		return !screenOn;
	}

	/**
	 * A bound client means a core activity is set.
	 */
	public final boolean isBoundToClient() {
		return getCore() != null;
	}

	public static boolean isStateLocked(NeutronMPService service) {
		return service.finishing;
	}

	public static NotificationState getCurrentState(NeutronMPService service) {
		return service.notificationState;
	}

	/**
	 * Re-posts the given state unless it is NONE and force is false.
	 */
	public static void applyState(NeutronMPService service, boolean force, NotificationState state) {
		if (force || state != NotificationState.NOTIFICATION__NONE) {
			service.setNotificationState(state);
		}
	}

	public final void reportScrobble(boolean gotLength) {
		if (scrobbler != null) {
			scrobbler.sendMetaChanged(this, gotLength);
		}
	}

	// The engine's state flags carry recording in bit 16 (1 playing, 2 buffering, 4 seekable,
	// 8 stopped).
	public boolean isRecording() {
		return (mStateFlags & 16) == 16;
	}

	// Streams that cannot be seeked have no meaningful progress.
	public boolean isProgressHidden() {
		return !isSeekable();
	}

	public boolean isOngoing() {
		return busy;
	}

	public boolean hasBackgroundTask() {
		String description = NeutronMP.getSettingString("BGTaskDesc");
		return description != null && description.length() != 0;
	}

	/**
	 * Clearing pendingStateUpdate lets the next queueStateUpdate start with fresh flags.
	 */
	public final void updateProgress(boolean trackChanged, boolean modeChanged, long position, long timestamp) {
		pendingStateUpdate = null;
		applyState(trackChanged, modeChanged);
	}

	// Bluetooth and AVRCP: the metadata is pushed again and the time of the push is kept for
	// updatePlaybackInfo's rate limit.
	public static void scheduleAction(NeutronMPService service, int action) {
		service.lastNotifyTime = NeutronMP.getCurrentTimeMillis();
		service.releaseHelper();
	}

	public final boolean isShowingDuration() {
		return capabilities.clockMode == 2;
	}

	/**
	 * Applies one key as if it had just changed.
	 */
	public final void loadSetting(String key) {
		capabilities.onSettingChanged(key);
	}

	/**
	 * True when the service may not stop (see canStopService).
	 */
	public final boolean keepsRunningOnClose() {
		return !canStopService();
	}

	public final void setIdle(boolean idle) {
		mIdle = idle;
	}

	// The ringtone result is shown to the user.
	public final void setLastApp(String message) {
		postStatusText(message);
	}

	// Commands from the service's own thread run at once; the others are queued to it.
	public final boolean canRunNow(String command) {
		return serviceHandler == null || Looper.myLooper() == serviceHandler.getLooper();
	}

	/**
	 * The command is used as a service action name.
	 */
	public final void runCommand(String command, String argument) {
		handleAction(null, command);
	}

	public void runRpcCommand(String command) {
		postCommand(command, null);
	}

	// A2DP sink state: 2 connected, 0 disconnected. Bit 8 is the Bluetooth route, as in
	// computeUiFlags.
	public final void onHeadsetEvent(int state) {
		// Repeated reports of the same state are ignored. A change refreshes mUiFlags, tells the
		// engine 1 or -1 for bit 8, and redraws.
		boolean connected = state == 2;
		if (connected == bluetoothConnected) {
			return;
		}
		bluetoothConnected = connected;
		refreshUiFlags();
		coreAction(20, 1, 8, connected ? 1L : -1L);
		sendDeferredUpdates(true, true);
	}

	/**
	 * Simulates a tap: key down, then key up.
	 */
	public final void onMediaKey(int keyCode) {
		handleKeyEvent(0, keyCode, false);
		handleKeyEvent(1, keyCode, false);
	}

	/**
	 * Sets or clears bit 1 of mOptionFlags.
	 */
	public final void applyOption(boolean value) {
		mOptionFlags = value ? mOptionFlags | 1 : mOptionFlags & ~1;
	}

	public final void saveState() {
		wasPlaying = isPlaying();
	}

	/**
	 * Sends play (event 1) only if playback was on at the last saveState.
	 */
	public final void restoreState() {
		if (wasPlaying) {
			sendEvent(1);
		}
	}

	public final void stepForward() {
		sendEvent(2);
	}

	public final void recover() {
		startPlaybackService();
	}

	public final void refresh() {
		sendDeferredUpdates(true, true);
	}

	/**
	 * Enabled means not idle.
	 */
	public final void setEnabledState(boolean enabled) {
		setIdle(!enabled);
	}

	public final void updateVisibleUi() {
		sendDeferredUpdates(true, true);
	}

	// The widgets are drawn again from the reset state; the kinds found at start stay registered.
	public final void clearWidgets() {
		sendDeferredUpdates(true, true);
	}

	// SfxDirectUSB: the USB audio handler runs while the setting is on.
	public final void flushPending() {
		if (audioGate != null || !capabilities.isSfxDirectUsb()) {
			return;
		}
		audioGate = new UsbDeviceHandler();
		if (!audioGate.attachService(this)) {
			audioGate = null;
		}
	}

	// ProximityCtrl off: the proximity listener stops.
	public static void releaseSession(NeutronMPService service) {
		ProximityListener listener = service.audioEffect;
		if (listener != null) {
			listener.release(service);
			service.audioEffect = null;
		}
	}

	// Input from the activity reaches the engine as events: 13 editor action, 14 character,
	// 15 backspace, 39 key code.
	public void sendInput(int code, int value) {
		sendEventWithParam(code, value);
	}

	public void sendKeyInput(int code, int value, int keyCode) {
		postEventDelayed(code, value, keyCode);
	}

	public void sendEditorAction(int code) {
		sendEvent(code);
	}

	public void setWindowFocused(boolean focused) {
		hasFocus = focused;
	}

	public boolean isDialogMode() {
		return !capabilities.isFullScreen();
	}

	// The audio effect panel (request 3) was closed.
	public void handleSettingsResult() {
		updateAudioSession(false);
	}

	public void onStoragePermissionResult() {
		saveExternalStoragePath();
	}

	/**
	 * Hibernating releases the wake lock; waking takes it again.
	 */
	public void onHibernate(boolean hibernating) {
		if (hibernating) {
			releaseWakeLock();
		} else {
			acquireWakeLock();
		}
	}

	public void onWakeTimerSet(boolean enabled, int hour, int minute) {
		wakeTimerSet = enabled;
		wakeHour = hour;
		wakeMinute = minute;
		sendDeferredUpdates(false, true);
		// The idle notification shows the wake time and icon: it is posted again while shown.
		if (notificationState == NotificationState.NOTIFICATION__IDLE) {
			serviceHandler.post(new Runnable() {
				@Override
				public void run() {
					setNotificationState(NotificationState.NOTIFICATION__IDLE);
				}
			});
		}
	}

	/**
	 * A connect schedules the 30-second check. A disconnect from a browser that started the
	 * service schedules a 250 ms stop (type 2).
	 */
	public void setBrowserConnected(boolean connected, boolean startedByBrowser) {
		if (connected) {
			scheduleMediaBrowserPing();
		} else if (startedByBrowser) {
			scheduleStop(2);
		}
	}

	/**
	 * A browser start only prepares the idle state and the session.
	 */
	public void onStartedByBrowser() {
		enterIdle();
	}

	/**
	 * Browsing needs a media session.
	 */
	public boolean isBrowserAllowed() {
		return mediaSessionHandler != null;
	}
}
