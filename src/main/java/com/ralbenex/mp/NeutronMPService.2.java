package com.ralbenex.mp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import unnamed.AssetInstaller;
import unnamed.ProximityListener;
import unnamed.ServiceConfig;

// Media playback service that hosts the native player core and its system integrations.
public class NeutronMPService extends Service {

    public static Method foregroundMethod;
    public WeakReference<NeutronMPCore> coreRef = null;
    /**
     * Guards coreRef in setCore.
     */
    public final Object lock = new Object();
    public boolean playing = false;
    public boolean active = true;
    public PendingRequest trackInfo;
    public long lastCallTime = 0;
    public boolean busy = false;
    public boolean shuffleEnabled = false;
    public boolean loopEnabled = false;
    public String currentPath = null;
    public String stateText;
    public boolean hasFocus = false;
    public long focusGainedMs = 0;
    public ConnectionStateHandler connectionState = null;
    public ServiceHandler serviceHandler;
    public NeutronMPMediaButtonHandler mediaButtonHandler = null;
    public ComponentName componentName = null;
    public RemoteControlHandler remoteControlHandler = null;
    public MediaSessionHandler mediaSessionHandler = null;
    public RebootShutdownBroadcastHandler rebootReceiver = null;
    public SettingsObserver settingsObserver = null;
    public MediaPlayer mediaPlayer;
    public TrackState featureFlags;
    public DetachHelper detachHelper = null;
    public int bufferSize = 1000000;
    public TimerState pendingRequest = null;
    public String artworkKey = null;
    public long artworkTimestamp = 0;
    public int artworkHash = 0;
    public Bitmap artwork = null;
    public ArtworkData artwork2 = null;
    public long lastEventStamp = 0;
    public int retryCount = 0;
    public int focusState = 0;
    public int coreFlags = 0;
    public long lastStopTime = 0;
    public long lastNotifyTime = 0;
    public int notificationId = 3486;
    public boolean finishing = false;
    public NotificationState notificationState = NotificationState.NOTIFICATION__NONE;
    public int notificationFlags = 0;
    public WifiManager.WifiLock wifiLock = null;
    public PowerManager.WakeLock wakeLock = null;
    public ProximityListener audioEffect;
    public int logoSize = 300;
    public int pendingCommand = 0;
    public Vector<Integer> pendingCodes = null;
    public String brandName = new String(new int[]{0x55}, 0, 1) + new String(new int[]{0x49}, 0, 1) + new String(new int[]{0x56}, 0, 1) + new String(new int[]{0x65}, 0, 1) + new String(new int[]{0x72}, 0, 1);
    public long startClock = NeutronMP.getCurrentTimeMillis();
    public MediaHelpers.RandomSource randomSource = new MediaHelpers.RandomSource(startClock);
    public boolean coreAttached = false;
    public final Set<Integer> activeIds = new HashSet<>();
    public final PlaybackCapabilities capabilities = new PlaybackCapabilities();
    public int defaultColor = 0x7F000000;
    public int defaultId = -1;
    public int accentColor = 0xFFDADEF3;
    public int accentColor2 = 0xFF000000;
    public int currentSession = 0;
    public int lastSession = 0;
    public int lastRemoteState = 0;

    @TargetApi(8)
    public void registerMediaButton() {
        if (!NeutronMP.isApi8OrLater())
            return;
        // componentName doubles as the registered flag. unregisterMediaButton clears it, so
        // registration can happen again.
        if (this.componentName != null)
            return;
        AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (manager == null)
            return;
        this.componentName = new ComponentName(getApplicationContext(), NeutronMPMediaButtonHandler.class);
        manager.registerMediaButtonEventReceiver(this.componentName);
    }

    public void scheduleUpdate() {
        if (this.serviceHandler == null)
            return;
        // Removing the pending message first collapses rapid calls into one update, sent 1 s after
        // the last call.
        this.serviceHandler.removeMessages(37);
        this.serviceHandler.sendEmptyMessageDelayed(37, 1000);
    }

    public final void applyMuteVolume(boolean enable, int sessionId) {
        // Session 0 is never announced to effect controllers.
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

    public final void acquireWakeLock() {
        if (wakeLock != null)
            return;
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager == null)
            return;
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.ralbenex.rc:NeutronPlayback");
        if (wakeLock == null)
            return;
        // Without reference counting, a single release frees the lock however often it was
        // acquired.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
    }

    public void postProgressUpdate(final long timestamp, final int value) {
        // The Runnable travels as the message object and runs on the service handler's thread.
        // serviceHandler must already be set, since it is not checked here.
        serviceHandler.obtainMessage(36, new Runnable() {
            public void run() {
                updateStatusTimeStatic(NeutronMPService.this, timestamp, value);
            }
        }).sendToTarget();
    }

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
            // A failed session is discarded so the next call tries again. The browser service is
            // attached either way.
            if (!this.mediaSessionHandler.createSession()) {
                this.mediaSessionHandler = null;
            }
            NeutronMPMediaBrowserService mbs = NeutronMPMediaBrowserService.getInstance();
            if (mbs != null) {
                mbs.attachSession(this);
            }
        }
    }

    public final void sendDeferredUpdates(boolean updateA, boolean updateB) {
        if (updateA)
            sendCommand2(33);
        if (updateB)
            sendCommand2(35);
    }

    public final void reinitialize() {
        busy = false;
        this.startClock = NeutronMP.getCurrentTimeMillis();
        // The port is added to the current id, so each call shifts it again.
        this.notificationId += ServiceConfig.port;
        measureScreen();
        findContextMethod();
        startWorkerThread();
    }

    public void postFullUpdate(final int status, final long position, final String title,
                               final String album, final String albumArtist, final String art, final long available,
                               final long duration, final int loop, final int shuffle) {
        serviceHandler.obtainMessage(3, new Runnable() {
            public void run() {
                applyNowPlaying(NeutronMPService.this, status, position, title, album, albumArtist, art,
                        available, duration, loop, shuffle);
            }
        }).sendToTarget();
    }

    @TargetApi(14)
    public void createVisualizer() {
        if (!NeutronMP.isApi14OrLater())
            return;
        if (this.remoteControlHandler != null)
            return;
        this.remoteControlHandler = new RemoteControlHandler();
        // A failed registration leaves the field null, so a later call retries.
        if (!this.remoteControlHandler.registerClient()) {
            this.remoteControlHandler = null;
        }
    }

    public void sendToCore(Message message) {
        NeutronMPCore core = getCore();
        if (core != null) {
            NeutronMPCore.CoreMessageHandler coreHandler = core.handler;
            if (coreHandler != null) {
                // With no core or no core handler, the message is silently dropped.
                message.setTarget(coreHandler);
                message.sendToTarget();
            }
        }
    }

    public final void acquireWifiLock() {
        if (wifiLock != null)
            return;
        WifiManager wifiManager = (WifiManager)
                getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null)
            return;
        // High-performance Wi-Fi mode exists only from API 12, so older devices fall back to full
        // mode.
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

    public final void setNotificationId(int id, boolean send) {
        if (send)
            activeIds.add(id);
        else
            activeIds.remove(id);
    }

    public final void sendDelayedMessage(int what, int arg0, int arg1, int delayMillis) {
        if (serviceHandler == null)
            return;
        // Only the newest message of this kind survives, carrying its own arguments.
        serviceHandler.removeMessages(what);
        Message msg = serviceHandler.obtainMessage(what, arg0, arg1);
        serviceHandler.sendMessageDelayed(msg, delayMillis);
    }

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

    public final void stopIfActive() {
        if (isMediaReady()) {
            markFinishing();
            scheduleStopCheck();
        }
    }

    public final void postObjectMessageDelayed(int what, Object object, int delayMillis) {
        if (serviceHandler == null)
            return;
        serviceHandler.removeMessages(what);
        Message msg = serviceHandler.obtainMessage(what, object);
        serviceHandler.sendMessageDelayed(msg, delayMillis);
    }

    public void restartIfNeeded() {
        if (!active) return;
        if (isRunning() || getCore() != null)
            return;
        if (!isMediaReady() && finishing)
            return;
        // A remote state of 0 is replaced by 1.
        scheduleStop(lastRemoteState != 0 ? lastRemoteState : 1);
    }

    public void forwardToCore(int progress) {
        if (!coreAttached || NeutronMP.getService() == null)
            return;
        NeutronMPCore core = getCore();
        if (core == null)
            return;
        core.setProgress2(progress);
    }

    public final void reportHeadset() {
        boolean hasProximity = ProximityListener.isProximityAvailable(this);
        postEventDelayed(25, 11, hasProximity ? 1 : 0);
    }

    public final void cancelIdleNotification() {
        if (!isFocusHeld())
            return;
        NotificationHelper.removeChannelIfEnabled(this, "com.ralbenex.rc.ntf_idle");
        // Bit 0 of notificationFlags tracks the idle channel and bit 1 (value 2) tracks the active
        // one.
        notificationFlags &= ~1;
    }

    public boolean isHardwareChange(String action) {
        // action must be non-null.
        if (action.equals("HW_DEVICE_CHANGED"))
            return true;
        return false;
    }

    public void postObjectUpdate(final Object object, final boolean z) {
        this.serviceHandler.obtainMessage(44, new Runnable() {
            public void run() {
                setAudioGateStatic(NeutronMPService.this, object, z);
            }
        }).sendToTarget();
    }

    public final void sendHFeedbackSetting() {
        boolean feedbackEnabled;
        feedbackEnabled = NeutronMP.isHapticFeedbackEnabled(this);
        this.sendTrackMessage("DeviceHFeedback", feedbackEnabled ? "1" : "0", false);
    }

    @TargetApi(21)
    public void setMediaBrowserActive(boolean activate) {
        if (!NeutronMP.isApi21OrLater())
            return;
        if (this.mediaSessionHandler != null) {
            this.mediaSessionHandler.deactivateSession(activate);
            // Passing true also drops the handler, so the next toggleMediaBrowser builds a new
            // session.
            if (activate) {
                this.mediaSessionHandler = null;
            }
        }
    }

    public final void cancelActiveNotification() {
        if (!isFocusDucked()) return;
        NotificationHelper.removeChannelIfEnabled(this, "com.ralbenex.rc.ntf_active");
        notificationFlags &= ~2;
    }

    public boolean hasActiveSession() {
        if (NeutronMP.isApi21OrLater() && this.mediaSessionHandler != null) {
            return this.mediaSessionHandler.isMediaButtonEnabled();
        }
        return (this.mediaButtonHandler != null);
    }

    public void postStateUpdate(final boolean supportsSeek, final int capabilities, final int currentPos) {
        this.serviceHandler.obtainMessage(6, new Runnable() {
            public void run() {
                setPlaybackState(supportsSeek, capabilities, currentPos);
            }
        }).sendToTarget();
    }

    public final void notifyIfNotPlaying() {
        if (isStopped())
            return;
        if (detachHelper != null) {
            detachHelper.detach(this);
        }
    }

    public final void setLoopEnabled(boolean value) {
        loopEnabled = value;
        sendTrackMessage("Loop", value ? "1" : "0", true);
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
        // Clearing the field lets acquireWakeLock create a fresh lock next time.
        wakeLock = null;
    }

    public void sendDelayedStatus(int status, boolean play) {
        if (serviceHandler == null || !coreAttached)
            return;
        // Unlike sendDelayedMessage, earlier status messages are not removed, so every call is
        // delivered.
        serviceHandler.sendMessageDelayed(serviceHandler.obtainMessage(16, status, play ? 1 : 0), 100);
    }

    public final void updateNotificationId(final boolean send) {
        // Acts only once per finishing period, because the flag is cleared before the optional
        // stop check.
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
        sendTrackMessage("Shuffle", value ? "1" : "0", true);
    }

    public final boolean loadLogoIfChanged() {
        // artwork2 must be set before this call, since it is dereferenced unconditionally. Without
        // image bytes, a change of the mime key alone decides. With bytes, the checksum and call
        // time decide instead, and a key change by itself is ignored.
        boolean changed =
                artworkKey == null || !artworkKey.equals(this.artwork2.mimeType);
        // Stays 0 when there are no bytes, so the stored hash is reset for the next comparison.
        int cs = 0;
        if (this.artwork2.data != null) {
            cs = computeChecksum(this.artwork2.data);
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
            // An empty key or "LOGO" leaves artwork null instead of loading a file.
            if (artworkKey != null && artworkKey.length() != 0 && !artworkKey.equals("LOGO")) {
                artwork = BitmapLoader.loadScaledFile(
                        artworkKey, logoSize, logoSize);
            }
        } else {
            artwork = BitmapLoader.decodeScaledBytes(
                    this.artwork2.data, logoSize, logoSize);
        }
        // The bytes are dropped after decoding, so a repeat call with the same key reports no
        // change.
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
            sendCommand2(41);
        }
    }

    public class ServiceBinder extends Binder {
        public NeutronMPService getService() {
            return NeutronMPService.this;
        }
    }

    /**
     * Only a weak reference is held, so the service never keeps the core alive. All changes to
     * coreRef happen under lock.
     */
    public void setCore(NeutronMPCore instance) {
        synchronized (lock) {
            if (this.coreRef != null) {
                // Setting the same instance again is a no-op. Passing null just clears the
                // reference.
                if (this.coreRef.get() == instance)
                    return;
                this.coreRef.clear();
                this.coreRef = null;
            }
            if (instance != null)
                this.coreRef = new WeakReference<>(instance);
        }
    }

    public boolean startCore(boolean appVisible, boolean wasKeepAlive, IntentRequest intentRequest) {
        FileUtil.getInstance().init(this);
        AssetInstaller assets = loadAssets();
        // Without installed assets nothing else is started, and the caller then stops the service.
        if (assets == null) {
            return false;
        }
        // Reports 90 to the core before the native start, and 100 once it returns.
        forwardToCore(90);

        String cacheDir = addRecentPath(assets.syncedFolder);
        String dbPath = (NeutronMP.isApi21OrLater() ? NeutronMP.joinWithSemicolon(
                FileUtil.getInstance().getGrantedPaths(this)) : null);
        hasFocus = isRepeatOff();
        currentPath = new String(NeutronMP.PACKAGE);
        seedRandom();
        resetState();
        saveVolume();
        refreshUiFlags();

        // Background keep-alive is requested only when some core flag is set and the app is either
        // not visible or was already kept alive.
        boolean keepAlive = coreFlags != 0 && (!appVisible || wasKeepAlive);

        // Only the idle action starts hidden. When a request is present, its action must be
        // non-null.
        boolean startHidden = (intentRequest != null)
                && (intentRequest.action.equals("com.ralbenex.mp.ACTION_IDLE"));

        // Packs two versions into one int: the running SDK in the low 16 bits and the target SDK
        // above them. Example: SDK 30 with target 33 gives 0x0021001E.
        int startFlags =
                (NeutronMP.sdkVersion | (getApplicationInfo().targetSdkVersion << 16));
        // The sign bit asks the core to keep running in the background.
        int options =
                (coreFlags | (keepAlive ? Integer.MIN_VALUE : 0));
        // Bit 0 is always set and bit 8 marks a hidden start, so a hidden start yields 0x101 and a
        // normal one yields 0x1.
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
                getAppName(),
                getStoreName(),
                NeutronMP.getDeviceFingerprint(),
                MediaHelpers.getLocaleName(this)
        );
        forwardToCore(100);
        // Only a result of exactly 1 counts as started. Any other code is shown to the user in hex
        // and the start fails.
        busy = (result == 1);
        if (!busy) {
            sendObjectMessage(8, getString(com.ralbenex.rceval.R.string.fail_core) + ": " + Integer.toHexString(result));
            return false;
        }
        if (appVisible) {
            NeutronMP.UIOnVisible(false, false, false);
            serviceHandler.sendEmptyMessageDelayed(31, 5000);
        }
        resetPlaylistModes();
        reportHeadset();
        sendHFeedbackSetting();
        registerStorageReceiver();
        initRouteMonitor();
        registerHeadsetReceiver();
        registerA2dpReceiver();
        startPlaybackService();
        initStateHandler();
        registerPowerReceiver();
        registerShutdownReceiver();
        initMediaPlayerHelper();
        initDataSync();
        registerSettingsObserver();
        registerConnectivityReceiver();
        onVolumeChanged();
        refreshDisplayWidgets();
        startScrobbling();
        flushPending();
        syncVolume();
        if (appVisible && !wasKeepAlive)
            sendEvent(0);
        scheduleRefresh();
        scheduleStatusPoll();
        cancelAllNotifications();

        return true;
    }

    @TargetApi(26)
    public final boolean isChannelEnabled(String channelId) {
        // A failure, a missing manager or a missing channel all count as enabled. Only an
        // explicitly blocked channel returns false.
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
        // Channels exist only from API 26, so earlier versions always report enabled.
        if (NeutronMP.isApi26OrLater()) {
            enabled = isChannelEnabled(channelId);
        }
        return enabled;
    }

    public final void setPlaying(boolean state) {
        playing = state;
        if (state) {
            if (!isNotPlaying())
                stopForegroundNotification();
            resetSeekState();
            stopIfActive();
            reportFatalError();
        } else {
            restartIfNeeded();
            if (notificationState == NotificationState.NOTIFICATION__NONE)
                updateNotificationState();
            sendDeferredUpdates(true, true);
        }
    }

    public final void onPlaybackStart() {
        if (!NeutronMP.isApi9OrLater())
            return;
        // The control panel is started for a result through the core activity, so nothing opens
        // while no core is attached.
        Activity sender = getCore();
        if (sender == null) return;
        int sessionId = getAudioSessionId();
        // An open effect session id takes precedence over the player's own id.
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

    @SuppressLint("InlinedApi")
    public void updateAudioSession(boolean force) {
        if (!NeutronMP.isApi9OrLater())
            return;
        boolean enable = isPlaybackActive();
        // force always takes the disabling path, even while playback is active.
        if (force)
            enable = false;
        currentSession = this.getAudioSessionId();
        // When the player's session id changes, the effect session opened for the old id is closed
        // first, so it is never left open.
        if (lastSession != 0 && currentSession != lastSession) {
            applyMuteVolume(false, lastSession);
            lastSession = 0;
        }
        if (currentSession != 0) {
            // A broadcast goes out when enabling, or when disabling a session that was opened
            // before. Disabling a session that was never opened sends nothing.
            if (enable || (!enable && lastSession != 0)) {
                // Keep at least 200 ms between session broadcasts.
                long dt = NeutronMP.getCurrentTimeMillis() - this.focusGainedMs;
                if (dt > 0 && dt < 200) {
                    try {
                        Thread.sleep(200 - dt);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                applyMuteVolume(enable, currentSession);
                focusGainedMs = NeutronMP.getCurrentTimeMillis();
            }
        }
        // lastSession keeps the id only while its effect session is open, so a later disable knows
        // there is something to close.
        lastSession = enable ? currentSession : 0;
    }

    public int invokeStringLookup(String packageName) {
        if (foregroundMethod != null) {
            try {
                // A null result fails when unboxed and is caught. Callers see -1 for that case as
                // well as for an unset method.
                return (Integer) foregroundMethod.invoke(this, packageName);
            } catch (Throwable ignore) {
                return -1;
            }
        }
        return -1;
    }

    public final void handleServiceCommand(boolean appVisible, boolean wasKeepAlive, IntentRequest intentRequest) {
        if (!restorePlayback(appVisible, wasKeepAlive, intentRequest))
            stopSelf();
    }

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

    public final void enterIdle() {
        if (isMediaAvailable()) {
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

    public final void applyIntSetting(int state) {
        // State 4 finishes at once. State 3 is stored as 2 but still asks a live core to exit.
        // Without a core, it falls through to the feature check for state 2.
        if (state == 4) {
            stopAndFinish();
        } else {
            lastRemoteState = state;
            if (state == 3) {
                lastRemoteState = 2;
            }
            updateNotificationState();
            if (state == 3) {
                NeutronMPCore core = getCore();
                if (core != null) {
                    core.scheduleExit(false);
                    return;
                }
            }
            if (isFeatureEnabled(lastRemoteState)) {
                NeutronMPCore core = getCore();
                if (core != null) {
                    core.scheduleExit(false);
                    return;
                }
                stopAndFinish();
            }
        }
    }

    public enum NotificationState {
        NOTIFICATION__NONE,
        NOTIFICATION__IDLE,
        NOTIFICATION__ACTIVE;

        /**
         * Builds a new array on each call, in declaration order, so callers may modify it.
         */
        public static NotificationState[] allStates() {
            return new NotificationState[]{
                    NOTIFICATION__NONE,
                    NOTIFICATION__IDLE,
                    NOTIFICATION__ACTIVE,
            };
        }
    }

    public static class ArtworkData {
        public String mimeType;
        public byte[] data;
    }

    public class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            NeutronMPService.dispatchMessage(NeutronMPService.this, message);
        }
    }

    public static class IntentRequest {
        public Intent intent;
        public String action;

        public IntentRequest(Intent intent, String originalAction) {
            this.intent = intent;
            this.action = originalAction;
        }
    }

    public class ExternalPowerHandler {
        public boolean cachedFlag = false;

        public ExternalPowerHandler(Context context) {
            // force makes the first reading post even when it matches the initial false.
            updateState(context, true);
        }

        public void updateState(Context context, boolean force) {
            boolean enabled = NeutronMP.isScreenOnCompat(context);
            if (force || enabled != cachedFlag) {
                cachedFlag = enabled;
                if (enabled == true) {
                    postPlaybackFlag(true);
                } else {
                    postPlaybackFlag(false);
                }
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
            if (NeutronMPService.shouldIgnoreSettingsChange(NeutronMPService.this)) {
                return;
            }
            // Coalesce rapid changes into one delayed update.
            NeutronMPService.this.serviceHandler.removeMessages(46);
            // The update runs 250 ms after the last change in a burst.
            NeutronMPService.this.serviceHandler.sendEmptyMessageDelayed(46, 250L);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }
    }

    public class UriQueue {
        public final ArrayList<Uri> uris =
                StorageUris.getMusicTreeUris(NeutronMPService.this);
        /**
         * Must be declared after uris so that list is initialized first. Each playNext consumes
         * one URI, and the playlist cursor is cleared once they run out.
         */
        public final Iterator<Uri> uriIterator =
                uris.iterator();

        public void playNext() {
            if (!uriIterator.hasNext()) {
                clearPlaylistCursor();
                return;
            }
            StorageUris.addFileIfMissing(NeutronMPService.this, uriIterator.next());
        }
    }

    public static class PendingRequest {
        public String first;
        public String second;
        public String third;
    }

    public class ServiceMarker {}

}
