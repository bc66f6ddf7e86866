package com.ralbenex.mp;

import android.annotation.TargetApi;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import scrobble.Scrobbler;
import unnamed.ConfigOption;
import unnamed.ProximityListener;
import unnamed.UsbDeviceHandler;

public class NeutronMPService extends Service {
    public static Method cachedMethod;
    public ProximityListener audioEffect;
    public UsbDeviceHandler audioGate;
    public MediaPlayer mediaPlayer;
    public PlayerMonitor playerMonitor;
    public UriQueue playlistCursor;
    public ServiceHandler serviceHandler;
    public final Object lock = new Object();
    public boolean active = true;
    public String currentTitle = null;
    public boolean busy = false;
    public boolean destroyed = false;
    public ConnectivityBroadcastHandler connectivityReceiver = null;
    public ConnectionStateHandler connectionHandler = null;
    public HeadsetBroadcastsHandler headsetReceiver = null;
    public A2DPHeadsetBroadcastsHandler a2dpReceiver = null;
    public NeutronMPMediaButtonHandler mediaButtonHandler = null;
    public MediaServiceBroadcastHandler mediaServiceReceiver = null;
    public ComponentName componentName = null;
    public RemoteControlHandler hHandler = null;
    public MediaSessionHandler eHandler = null;
    public ExternalPowerHandler ejectReceiver = null;
    public PowerBroadcastHandler powerReceiver = null;
    public RebootShutdownBroadcastHandler rebootReceiver = null;
    public SettingsObserver settingsObserver = null;
    public DetachHelper detachHelper = null;
    public int bufferSize = 1000000;
    public String statusText = new String("-");
    public TrackInfo trackInfo = null;
    public Bitmap artwork = null;
    public ArtworkData artwork2 = null;
    public long lastEventTime = 0L;
    public int eventCount = 0;
    public boolean firstRun = true;
    public int receiverOptions = 0;
    public boolean notificationShown = false;
    public boolean widgetsEnabled = false;
    public boolean charging = false;
    public Scrobbler scrobbler = null;
    public NotificationState notificationState = NotificationState.NOTIFICATION__NONE;
    /**
     * null means no batch of codes is pending for message 25.
     */
    public Vector<Integer> pendingCodes = null;
    public long startClock = NeutronMP.getCurrentTimeMillis();
    public final PlaybackCapabilities capabilities = new PlaybackCapabilities();
    public int defaultColor = 2130706432;
    public int defaultId = -1;
    public int accentColor = -2433293;
    public int primaryColor = 1862270976;
    public int accentColor2 = -16777216;
    public final List<String> pendingPaths = new ArrayList<>();

    public class ConnectionStateHandler {
        public int lastConnectionState = -1;

        /**
         * Forced so that the initial mode is always pushed, even if it equals the -1 starting
         * value.
         */
        public ConnectionStateHandler(Context context) {
            applyState(context, true);
        }

        /**
         * The mode is cached so repeats do nothing unless forced. Modes other than 0, 1 and 2 are
         * recorded but trigger no update.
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
                        NeutronMPService.setMediaStateStatic(NeutronMPService.this, 2);
                    }
                } else {
                    NeutronMPService.setMediaStateStatic(NeutronMPService.this, 1);
                }
            } else {
                NeutronMPService.setMediaStateStatic(NeutronMPService.this, 0);
            }
        }
    }

    public class ExternalPowerHandler {
        public boolean cachedFlag = false;

        /**
         * Forced so that the initial screen state is always posted once.
         */
        public ExternalPowerHandler(Context context) {
            updateState(context, true);
        }

        /**
         * Only a change from the cached screen state is posted unless forced.
         */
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

    public class PowerBroadcastHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast with a null intent or action is ignored.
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

    public class RebootShutdownBroadcastHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            new StringBuilder().append("detected: ").append(intent.getAction()).append(", stopping self...");
            // Without a core the service stops itself through scheduleStop(4) instead.
            NeutronMPCore core = NeutronMPService.this.getCore();
            if (core != null) {
                core.shutdown(true);
            } else {
                NeutronMPService.this.scheduleStop(4);
            }
        }
    }

    public static class TrackInfo {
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

    public static class ArtworkData {
        public String path;
        public byte[] data;
    }

    public enum NotificationState {
        NOTIFICATION__NONE,
        NOTIFICATION__IDLE,
        NOTIFICATION__ACTIVE;

        /**
         * Returns a new array on every call.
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
            NeutronMPService.dispatchMessage(NeutronMPService.this, message);
        }
    }

    public static class ProgressUpdate {
        public boolean playing;
        public boolean seeking;
        public long position;
        public long duration;
    }

    /**
     * The tree URI list and its iterator are fixed at construction, and uris must be initialised
     * before uriIterator. Each playNext scans one tree; once exhausted the cursor is cleared.
     */
    public class UriQueue {
        public final ArrayList<Uri> uris = StorageUris.getMusicTreeUris(NeutronMPService.this);
        public final Iterator<Uri> uriIterator = uris.iterator();

        public void playNext() {
            if (!uriIterator.hasNext()) {
                NeutronMPService.this.clearPlaylistCursor();
                return;
            }
            StorageUris.scanTreeUri(NeutronMPService.this, uriIterator.next());
        }
    }

    public class Token {}

    public void startPlaybackService() {
        if (NeutronMP.isApi21OrLater()) {
            toggleMediaBrowser();
            // On API 26 and later a silent clip is played once, and only when no player is already
            // held.
            if (NeutronMP.isApi26OrLater() && mediaPlayer == null) {
                try {
                    // MediaPlayer.create returns null on failure. The exception that follows is
                    // caught, mediaPlayer stays null, and a later call tries again.
                    this.mediaPlayer = MediaPlayer.create((Context) this, com.ralbenex.rceval.R.raw.silence);
                    this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            // The player is released only if it is still the held one, so a
                            // replaced player is left alone.
                            if (player == NeutronMPService.getMediaPlayer(NeutronMPService.this)) {
                                NeutronMPService.getMediaPlayer(NeutronMPService.this).release();
                                NeutronMPService.setMediaPlayer(NeutronMPService.this, null);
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

    public final void updateWidgets2() {
        if (isRunning()) {
            return;
        }
        // Nothing is built unless widgets are enabled and at least one widget of type 2 or 5
        // exists; only the types found are rebuilt.
        if (!widgetsEnabled) {
            return;
        }
        boolean hasMiniCtrl = hasWidgetsOfType(2);
        boolean hasMaxi = hasWidgetsOfType(5);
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
     * True only when both the package check and the receiver API check pass.
     */
    public final boolean containsFlag(final int n) {
        if (!isNeutronPackage()) {
            return false;
        }
        if (!isReceiverApiAllowed(n)) {
            return false;
        }
        return true;
    }

    public final void setActive(final boolean active) {
        this.active = active;
        // Order matters: state is updated first, then the service state, the play/pause state and
        // the audio session are refreshed for both outcomes.
        if (active) {
            if (this.notificationState != NotificationState.NOTIFICATION__NONE) {
                this.scheduleStopCheck();
            }
            this.restartIfNeeded();
        } else {
            // When deactivating, any pending restart is cleared before the not-playing
            // notification and the stop check.
            this.clearPendingRestart();
            this.notifyIfNotPlaying();
            this.scheduleStopCheck();
        }
        this.updateServiceState();
        this.updatePlayPauseState();
        this.updateAudioSession(active);
    }

    public void registerMediaReceivers() {
        // A non-null mediaButtonHandler marks the media-button and settings receivers as
        // registered; both are created together, so this one check guards both.
        if (null != this.mediaButtonHandler) {
            return;
        }
        if (!this.capabilities.supportsMediaButtons()) {
            return;
        }
        this.mediaButtonHandler = new NeutronMPMediaButtonHandler();
        final IntentFilter intentFilter = new IntentFilter("android.intent.action.MEDIA_BUTTON");
        // 2147483646 is Integer.MAX_VALUE - 1.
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

    public final void refreshWidgetColors() {
        // Overwrites all five colour fields from settings; the field initialisers apply only until
        // this runs.
        this.defaultColor = NeutronMP.getSettingInt("WidgetBGColor");
        this.defaultId = NeutronMP.getSettingInt("WidgetButtonFGColor");
        this.accentColor = NeutronMP.getSettingInt("WidgetMetadataColor");
        this.primaryColor = NeutronMP.getSettingInt("WidgetLabelBGColor");
        this.accentColor2 = NeutronMP.getSettingInt("NotifcBGColor");
        this.sendDeferredUpdates(true, true);
        this.scheduleStopCheck();
    }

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
                    TrackInfo info = (TrackInfo) message.obj;
                    if (info != null) {
                        applyTrackInfo(info);
                    }
                    break;
                }
            case 5:
                {
                    ArtworkData data = (ArtworkData) message.obj;
                    if (data != null) {
                        applyArtwork(data);
                    }
                    break;
                }
            case 7:
                onPlaybackStateChanged(message.arg1 == 1);
                break;
            case 9:
                updateTitle();
                break;
            case 10:
                resetTimers();
                stopPlayback(message.arg1 == 1);
                // Stopping discards both a pending batched report (25) and a pending report (48).
                // Pausing below keeps the batch.
                serviceHandler.removeMessages(25);
                serviceHandler.removeMessages(48);
                updateForeground();
                break;
            case 11:
                resetTimers();
                pausePlayback();
                serviceHandler.removeMessages(48);
                updateForeground();
                break;
            case 13:
                handleIntent((Intent) message.obj);
                break;
            case 14:
                handleScreenEvent();
                break;
            case 16:
                onVolumeKey(message.arg1, message.arg2 == 1);
                break;
            case 17:
                handleCommand(message.arg1);
                break;
            case 19:
                {
                    A2DPHeadsetBroadcastsHandler handler = a2dpReceiver;
                    if (handler != null) {
                        handler.process((Intent) message.obj);
                    }
                    break;
                }
            case 20:
                handleCommandString((String) message.obj);
                break;
            case 21:
                startScrobbling();
                break;
            case 22:
                {
                    ConfigOption option = (ConfigOption) message.obj;
                    if (option != null) {
                        NeutronMP.setConfigOption(option.key, option.value, option.flag);
                    }
                    break;
                }
            case 24:
                {
                    // Codes are collected while messages keep arriving. Each new code pushes the
                    // single pending message 25 back to 30 s after the latest one.
                    if (pendingCodes == null) {
                        pendingCodes = new Vector<>();
                    }
                    pendingCodes.add(Integer.valueOf(message.arg1));
                    serviceHandler.removeMessages(25);
                    serviceHandler.sendEmptyMessageDelayed(25, 30000L);
                    break;
                }
            case 25:
                {
                    // A batch is reported at most once, and only if some code is neither 0 nor 2.
                    // The batch is then discarded either way.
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
                refreshLibrary();
                break;
            case 28:
                updateWidgets2();
                break;
            // Handling 31 does nothing. Only its presence in the queue matters, because
            // hasPendingScan tests for it.
            case 31:
                break;
            case 33:
                refreshWidgets(15);
                break;
            case 35:
                refreshNotification();
                break;
            case 37:
                refreshLockScreen();
                break;
            case 38:
                releaseHelper();
                break;
            case 39:
                onHeadsetStateChanged(message.arg1 == 1);
                break;
            case 40:
                setScreenOn(message.arg1 == 1);
                break;
            case 41:
                startForegroundState(true);
                break;
            case 43:
                {
                    ProgressUpdate update = (ProgressUpdate) message.obj;
                    if (update != null) {
                        updateProgress(update.playing, update.seeking, update.position, update.duration);
                    }
                    break;
                }
            case 45:
                onTimerExpired();
                break;
            case 46:
                onServiceReady();
                break;
            case 47:
                {
                    ConnectionStateHandler connection = connectionHandler;
                    if (connection != null) {
                        // force is false, so only a changed connection mode or screen state is
                        // propagated.
                        connection.applyState(this, false);
                    }
                    ExternalPowerHandler power = ejectReceiver;
                    if (power != null) {
                        power.updateState(this, false);
                    }
                    updateAudioRouting();
                    break;
                }
            case 48:
                reportScrobble(false);
                break;
            case 49:
                {
                    HeadsetBroadcastsHandler handler = headsetReceiver;
                    if (handler != null) {
                        handler.process((Intent) message.obj);
                    }
                    break;
                }
            case 50:
                processIntent((Intent) message.obj, null, null);
                break;
            case 51:
                // On API 21 and later only the media session is refreshed; the break keeps the
                // remote-control path for API 14 to 20.
                if (NeutronMP.isApi21OrLater()) {
                    MediaSessionHandler session = eHandler;
                    if (session != null) {
                        session.refreshSession();
                    }
                    break;
                }
                if (NeutronMP.isApi14OrLater()) {
                    RemoteControlHandler remote = hHandler;
                    if (remote != null) {
                        remote.refreshState();
                    }
                }
                break;
            case 53:
                pingMediaBrowser();
                break;
            case 54:
                applyState(message.arg1);
                break;
            case 55:
                onIdleTimeout();
                break;
            default:
                {
                    Object obj = message.obj;
                    // Runnables posted with an otherwise unhandled what code, such as 34, are
                    // executed here. Any other unknown code is dropped.
                    if (obj != null && obj instanceof Runnable) {
                        ((Runnable) obj).run();
                        break;
                    }
                    String.format("SERVICE: unprocessed message: %d", Integer.valueOf(what));
                    break;
                }
        }
    }

    public void startScrobbling() {
        // Turning the setting off clears the scrobbler. Turning it on creates one only if none
        // exists, so repeated calls keep the same instance.
        if (!NeutronMP.hasSettingTrue("ScrobbleLastFM")) {
            this.clearScrobbler();
        } else if (null == this.scrobbler) {
            this.scrobbler = new Scrobbler();
        }
    }

    public final void onDeviceChanged(final boolean b) {
        if (NeutronMP.isApi21OrLater()) {
            MediaSessionHandler session = this.eHandler;
            if (session != null) {
                session.configureVolume();
            }
        }
        // false refreshes the audio session; true posts a refresh and a stop check instead. The
        // media-session volume is reconfigured first on API 21 and later in both cases.
        if (!b) {
            this.updateAudioSession(true);
        } else {
            this.postRefresh();
            this.scheduleStopCheck();
        }
    }

    public final void registerConnectivityReceiver() {
        // Registered at most once; a non-null receiver means it is already registered.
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
        DetachHelper helper = detachHelper;
        if (helper != null) {
            helper.run(this);
        }
    }

    public String getFirstPath() {
        // Returns null when nothing has been added yet.
        if (pendingPaths.size() == 0) {
            return null;
        }
        return pendingPaths.get(0);
    }

    public final void pingMediaBrowser() {
        if (!NeutronMP.isApi21OrLater()) {
            return;
        }
        final NeutronMPMediaBrowserService instance = NeutronMPMediaBrowserService.getInstance();
        // The browser service is stopped only if it exists and has not been accessed.
        if (instance != null && !instance.hasAccessed()) {
            instance.stopSelfService();
        }
    }

    public void postStateMessage(final int arg1) {
        final Handler serviceHandler = this.serviceHandler;
        if (serviceHandler == null) {
            return;
        }
        // Only the newest state survives: an older 54 still queued is removed first.
        serviceHandler.removeMessages(54);
        this.serviceHandler.obtainMessage(54, arg1, 0).sendToTarget();
    }

    public final void registerPowerReceiver() {
        if (this.powerReceiver != null) {
            return;
        }
        // The current charging state is cached and applied before the receiver is registered, so
        // the first broadcast is not the only source.
        onPowerConnected(this.charging = isPowerConnected(false));
        final IntentFilter intentFilter = new IntentFilter("android.intent.action.ACTION_POWER_CONNECTED");
        intentFilter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
        this.registerReceiver(this.powerReceiver = new PowerBroadcastHandler(), intentFilter);
    }

    /**
     * Returns the path, a bar, then the joined volumes, or just the path if the join is null. A
     * null path with a null join gives "". pendingPaths keeps growing with no duplicate check.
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
            path = path + "|" + joinWithSemicolon;
        }
        return path == null ? "" : path;
    }

    public final void applyTrackFlags(final boolean b, final boolean b2) {
        // For b, the foreground notification is stopped only while something is playing. Otherwise
        // the notification is updated, and b2 also schedules a stop. The Bluetooth event is sent
        // in every case.
        if (b) {
            if (!this.isNotPlaying()) {
                this.stopForegroundNotification();
            }
        } else {
            this.updateNotificationState();
            if (b2) {
                this.scheduleStop(2);
            }
        }
        this.sendEventWithParam(8, isBluetoothAvailable() ? 1 : 0);
    }

    public void resetMediaState() {
        final Handler serviceHandler = this.serviceHandler;
        if (serviceHandler == null) {
            return;
        }
        serviceHandler.removeMessages(55);
        final Handler serviceHandler2 = this.serviceHandler;
        // Restarts the 15-minute (900000 ms) countdown to message 55. Each call removes the
        // previous one first.
        serviceHandler2.sendMessageDelayed(serviceHandler2.obtainMessage(55), 900000L);
    }

    public final void registerAudioReceiver() {
        // A listener is started only once, and only when the capability and the sensor are both
        // available.
        if (this.audioEffect != null) {
            return;
        }
        if (!this.capabilities.supportsProximity()) {
            return;
        }
        if (!ProximityListener.isProximityAvailable(this)) {
            return;
        }
        (this.audioEffect = new ProximityListener()).startListening(this);
    }

    public boolean hasPendingScan() {
        // Synchronises on the handler itself while it is queried for message 31.
        synchronized (this.serviceHandler) {
            return this.serviceHandler.hasMessages(31);
        }
    }

    public final void applyMetadataInternal(final String s, final String s2) {
        if (s == null) {
            return;
        }
        if (s.equals("APP_TERMINATE_CHECK")) {
            this.restartIfNeeded();
        } else if (s.equals("WIDGET_UI_UPDATED")) {
            this.refreshWidgetColors();
        } else if (s.equals("HW_OPEN_USB_DEVICE")) {
            // An unparsable or missing value falls back to 0, which is still passed to
            // requestDevice.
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
            // An unparsable or missing value falls back to -1, which is still passed to
            // closeConnection.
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
                core.scheduleKeepScreen(NeutronMP.parseBoolean(s2));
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
                    core3.requestTreeUri(null);
                }
            } else if (s.equals("DB_FOLDER_DEL")) {
                if (NeutronMP.isApi21OrLater()) {
                    FileUtil.releaseAccess((Context) this, new FileUtil.PathEntry(s2, false));
                }
            } else if (s.equals("DB_SOURCE_AUTOSCAN")) {
                this.startQueueScan();
            }
        } else if (NeutronMP.isApi21OrLater()) {
            FileUtil.getInstance().requestAccess((Context) this, s2, false);
        }
    }

    public final void scheduleDelayedAction(final int n) {
        if (this.isSupported()) {
            final Handler serviceHandler = this.serviceHandler;
            // Message 34 has no case in processMessage, so the Runnable runs through the default
            // branch about 100 ms later.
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

    public final void registerShutdownReceiver() {
        if (this.rebootReceiver != null) {
            return;
        }
        registerReceiver(this.rebootReceiver = new RebootShutdownBroadcastHandler(),
                new IntentFilter("android.intent.action.ACTION_SHUTDOWN"));
    }

    public final int computeUiFlags() {
        final AudioManager audioManager = (AudioManager) this.getSystemService("audio");
        if (null == audioManager) {
            return 0;
        }
        int n = 0;
        int audioDeviceFlags = 0;
        // Before API 23 only bits 1 and 8 can be produced, so callers must not rely on bits 2 or
        // 0x10 on older devices.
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
            // 268435456 is FLAG_ACTIVITY_NEW_TASK, which is required when starting an activity
            // from a Service context.
            intent.addFlags(268435456);
            startActivity(intent);
        } catch (Throwable t) {
            t.printStackTrace();
            // Without a store app, fall back to the web page
            if (url.equals("market://details?id=com.ralbenex.rc")) {
                openBrowserUrl("http://remote-app.example");
            }
        }
    }

    public final void registerSettingsObserver() {
        if (this.settingsObserver != null) {
            return;
        }
        // Handler() binds to the calling thread's Looper, so this must run on a thread that has
        // one.
        this.settingsObserver = new SettingsObserver(new Handler());
        getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, this.settingsObserver);
    }

    @TargetApi(23)
    public final int getAudioDeviceFlags(AudioManager manager) {
        // GET_DEVICES_OUTPUTS (2) lists outputs only. Types: 3 and 4 are wired headset and
        // headphones, 8 is A2DP, 26 and 27 are BLE headset and speaker, 6 is digital line, 9 is
        // HDMI, 22 is USB headset, and 11 to 13 are USB device, USB accessory and dock.
        AudioDeviceInfo[] devices = (manager == null ? (AudioManager) getSystemService("audio") : manager).getDevices(2);
        if (devices == null) {
            return 0;
        }
        int hasBuiltinOutput = 0;
        int flags = 0;
        for (AudioDeviceInfo info : devices) {
            if (info.isSink()) {
                int type = info.getType();
                // Built-in earpiece or speaker (1, 2) sets no flag, only hasBuiltinOutput. Wired,
                // USB and dock sinks fall through to bit 1; a wired headset (3) also sets bit 2.
                // Unlisted types add nothing.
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

    public final void applyTimeoutValue(final int n) {
        if (!this.busy) {
            return;
        }
        // Maps 0 to 0, 1 to 2 and 2 to 1; any other value sends 0. Nothing is sent unless busy.
        invokeCoreAction(22, 2, (n != 0) ? ((n != 1) ? ((n != 2) ? 0 : 1) : 2) : 0, 0L);
    }

    public void scheduleMediaBrowserPing() {
        if (!NeutronMP.isApi21OrLater()) {
            return;
        }
        // Earlier pending pings are not removed, so repeated calls queue several 30-second pings.
        this.serviceHandler.sendEmptyMessageDelayed(53, 30000L);
    }

    public void startQueueScan() {
        (this.playlistCursor = new UriQueue()).playNext();
    }
}
