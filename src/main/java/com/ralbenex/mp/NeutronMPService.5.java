package com.ralbenex.mp;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioDeviceCallback;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import unnamed.AssetInstaller;
import unnamed.PlaybackSession;
import unnamed.StoragePaths;

public class NeutronMPService extends Service {
    public static Method contextMethod;
    public StateUpdate pendingStateUpdate;
    public PlaybackSession playbackSession;
    public ServiceHelper serviceHelper;
    public ServiceHandler serviceHandler;
    public WeakReference<NeutronMPCore> coreRef = null;
    public final Object lock = new Object();
    public int lastVolumeIndex = 0;
    public long lastTimeMs = 0L;
    public int volumeLevel = 0;
    public boolean hasContent = false;
    public long lastCallTime = 0L;
    public String trackTitle = null;
    public long duration = 0L;
    public int trackNumber = 0;
    public int trackCount = 0;
    public boolean running = false;
    public boolean stopped = false;
    public int audioFocus = -1;
    public long lastChangeTime = 0L;
    public boolean wasPlaying = false;
    public boolean screenOn = false;
    public boolean shuffleEnabled = false;
    public boolean setupDone = false;
    public ExternalStorageBroadcastHandler storageReceiver = null;
    public ConnectionStateHandler connectionHandler = null;
    public A2DPHeadsetBroadcastsHandler a2dpReceiver = null;
    public Object audioDeviceCallback = null;
    public MediaServiceBroadcastHandler mediaServiceReceiver = null;
    public MediaSessionHandler sessionHandler = null;
    public RebootShutdownBroadcastHandler rebootReceiver = null;
    public DetachHelper detachHelper = null;
    public String placeholderText = new String("-");
    public TimerState timerState = null;
    public long artworkTimestamp = 0L;
    public Bitmap artwork = null;
    public ArtworkData artworkData = null;
    public long lastEventStamp = 0L;
    public int lastCommand = 0;
    public boolean autoResume = true;
    public int intervalCounter = 0;
    public int focusState = 0;
    public boolean keepAwake = false;
    public boolean finishing = false;
    public NotificationState notificationState = NotificationState.NOTIFICATION__NONE;
    public Vector<Integer> pendingCodes = null;
    public boolean created = false;
    public final Set<Integer> activeIds = new HashSet<>();
    public final PlaybackCapabilities capabilities = new PlaybackCapabilities();
    public int defaultId = -1;
    public int accentColor = -2433293;
    public int lastSession = 0;
    public int lastRemoteState = 0;
    public int orientation = 0;

    public static class IntentRequest {
        public Intent intent;
        public String action;

        public IntentRequest(Intent intent, String action) {
            this.intent = intent;
            this.action = action;
        }
    }

    public class ExternalStorageBroadcastHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            NeutronMPService.this.scheduleTick();
        }
    }

    public class ConnectionStateHandler {
        public int lastConnectionState = -1;

        public ConnectionStateHandler(Context context) {
            applyState(context, true);
        }

        public void applyState(Context context, boolean force) {
            int mode = NeutronMP.getAudioMode(context);
            // The constructor passes force so the first state is always applied. Later calls act
            // only when the mode differs from the last one.
            if (!force && mode == lastConnectionState) {
                return;
            }
            lastConnectionState = mode;
            // A mode other than 0, 1 or 2 is recorded but sends no media state.
            if (mode != 0) {
                if (mode != 1) {
                    if (mode == 2) {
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

    public class SettingsObserver extends ContentObserver {
        public SettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Changes are ignored while running. Otherwise repeated changes within 250 ms collapse
            // into one message 46.
            if (NeutronMPService.isRunningStatic(NeutronMPService.this)) {
                return;
            }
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

    public static class StateUpdate {
        public boolean trackChanged;
        public boolean modeChanged;
        public long position;
        public long timestamp;
    }

    public class UriQueue {
        /**
         * The list is read once, when the queue is built. Later storage changes are not seen.
         */
        public final ArrayList<Uri> uris = StorageUris.listUris(NeutronMPService.this);
        public final Iterator<Uri> iterator = uris.iterator();

        public void playNext() {
            // Each call after the end calls onUriQueueFinished again.
            if (!iterator.hasNext()) {
                NeutronMPService.this.onUriQueueFinished();
                return;
            }
            StorageUris.playUri(NeutronMPService.this, iterator.next());
        }
    }

    public class EmptyMarker {}

    public final void sendPlayState(int command, int value, long timestamp) {
        // Like the other set-play-state methods, this records the command before dispatching it.
        lastCommand = command;
        invokeCoreAction(command, 65, value, timestamp);
    }

    public final int getAudioSessionId() {
        return NeutronMP.getSettingInt("AudioSession");
    }

    @TargetApi(12)
    public final void playContentUri(Uri uri) {
        int detachFd;
        try {
            ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(uri, "r");
            if (descriptor != null) {
                // detachFd hands ownership of the descriptor to the native player, so the close
                // below does not close it. Any failure while opening skips playback entirely.
                detachFd = descriptor.detachFd();
                descriptor.close();
            } else {
                detachFd = -1;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return;
        }
        // -1 means the resolver returned no descriptor.
        if (detachFd != -1) {
            NeutronMP.COREOnPlayFile(StorageUris.toAfsPath(uri), detachFd);
        }
    }

    public void postStateUpdate(boolean timeChanged, boolean playingChanged) {
        // Only the newest request survives. Unlike queueStateUpdate, the flags of a dropped
        // request are not merged into the new one.
        serviceHandler.removeMessages(52);
        serviceHandler.obtainMessage(52, new Runnable() {
            @Override
            public void run() {
                NeutronMPService.applyTrackState(NeutronMPService.this, timeChanged, playingChanged);
            }
        }).sendToTarget();
    }

    public final void createConnectionHandler() {
        if (!NeutronMP.hasConnectionMonitor) {
            return;
        }
        connectionHandler = new ConnectionStateHandler(this);
    }

    public final boolean playResolvedUri(Uri uri) {
        // Returning false lets the caller fall back to opening a descriptor when scoped storage
        // applies or the path cannot be resolved.
        if (StorageUris.isScopedStorageRequired(this)) {
            return false;
        }
        String path = resolveUriPath(uri);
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

    public final void launchActivity() {
        // No activity is started while the UI is already visible.
        if (isUiVisible()) {
            return;
        }
        Intent intent = new Intent(getApplicationContext(), NeutronMPCore.class);
        intent.setAction("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        intent.setFlags(268566528);
        startActivity(intent);
    }

    public final boolean canWriteSettings() {
        // Before API 23 the manifest permission is checked; 0 means granted.
        if (NeutronMP.isApi23OrLater()) {
            return canWriteSystemSettings();
        }
        return checkPermissionCompat("android.permission.WRITE_SETTINGS") == 0;
    }

    public final void handlePlayFileIntent(Intent intent) {
        String action = intent.getAction();
        Uri data = intent.getData();
        if (action != null && data != null) {
            new StringBuilder().append("onPlayFile: [").append(action).append("] scheme[").append(data.getScheme())
                    .append("] path[").append(data.getPath()).append("]");
            // The scheme is compared without regard to case.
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

    public void setPlayStateAndFlag(int command, int flag) {
        lastCommand = command;
        postDelayedCommand(command, 65, 0, 0L, flag);
    }

    public final void registerExternalStorageReceiver() {
        // Registration happens only once. Only broadcasts with the "file" data scheme match.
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
        if (intent != null) {
            // The intent path takes the query from its "query" extra and ignores the query
            // argument. The bundle path uses the argument.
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
        if (focus != null && !TextUtils.isEmpty(query)) {
            if (TextUtils.equals(focus, "vnd.android.cursor.item/*")) {
                if (TextUtils.isEmpty(query)) {
                    request = new StringBuilder().append("raw:").append("last").toString();
                } else {
                    String raw = "raw:" + query;
                    request = raw + "|artist:" + query;
                }
            } else {
                // A focus value not matched below leaves the request as "raw:" plus the query.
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
            request = new StringBuilder().append("raw:").append("last").toString();
        }
        NeutronMP.COREOnPlayFile("search-play://" + request, -1);
    }

    public void setPlayStateAndMode(int command, int mode) {
        lastCommand = command;
        postDelayedEvent(command, 65, mode, 0L);
    }

    public void unregisterA2dpReceiver() {
        // On API 23 and later the device callback is used. Otherwise the receiver is unregistered
        // and cleared, so repeat calls do nothing.
        if (NeutronMP.isApi23OrLater()) {
            unregisterAudioDeviceCallback();
        } else {
            // The field is copied first so the null check and the unregister act on the same
            // object.
            A2DPHeadsetBroadcastsHandler handler = a2dpReceiver;
            if (handler != null) {
                unregisterReceiver(handler);
                a2dpReceiver = null;
            }
        }
    }

    public final void stopForegroundNotification() {
        stopForeground(true);
        notificationState = NotificationState.NOTIFICATION__NONE;
    }

    public final String formatElapsedTime() {
        if (timerState == null) {
            return null;
        }
        // Both guards return null rather than a string.
        if (hasInvalidStats()) {
            return null;
        }
        long duration = this.duration;
        // This reads the service's duration, not timerState.duration. Example: 3,725,000 ms gives
        // "01:02:05" and 125,000 ms gives "02:05". Hours wrap at 24.
        int seconds = (int) (duration / 1000L % 60L);
        int minutes = (int) (duration / 60000L % 60L);
        int hours = (int) (duration / 3600000L % 24L);
        return hours != 0
                ? String.format(Locale.US, "%02d:%02d:%02d", Integer.valueOf(hours), Integer.valueOf(minutes),
                Integer.valueOf(seconds)) : String.format(Locale.US, "%02d:%02d", Integer.valueOf(minutes), Integer.valueOf(seconds));
    }

    public final void findContextMethod() {
        try {
            contextMethod = null;
            String name = AssetInstaller.decodeN();
            // Takes the first declared Context method whose name matches without regard to case.
            // Any failure leaves contextMethod null.
            for (Method method : Context.class.getDeclaredMethods()) {
                if (method.getName().equalsIgnoreCase(name)) {
                    contextMethod = method;
                    return;
                }
            }
            return;
        } catch (Throwable ignored) {}
    }

    public void setKeepAwake(boolean keepAwake) {
        this.keepAwake = keepAwake;
        sendEventWithParam(28, keepAwake ? 1 : 0);
    }

    public final void rescheduleMessage(int what) {
        Handler handler = this.serviceHandler;
        // This does nothing until the handler exists. Calls within 100 ms of each other collapse
        // into one message.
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

    public final void clearPendingFocus() {
        // -1 is the same value audioFocus starts with.
        audioFocus = -1;
        lastRemoteState = 0;
        serviceHandler.removeMessages(1);
    }

    public final void reloadSettings() {
        capabilities.reload();
        loadSetting("Shuffle");
        loadSetting("Loop");
        refreshModeState();
    }

    public final void setScreenOn(boolean on) {
        // Only transitions do anything. The snapshot below is taken on both on and off
        // transitions, so turning the screen on refreshes based on what changed while it was off.
        if (screenOn == on) {
            return;
        }
        screenOn = on;
        if (on) {
            if (isPlaying()) {
                NeutronMPCore core = getCore();
                // The UI is opened only while playing, when no core is resumed and capabilities
                // allow it.
                if ((core == null || !core.isResumed) && capabilities.autoShowUi()) {
                    openUi();
                }
            }
            refreshState(lastChangeTime != lastCallTime, wasPlaying != isPlaying());
        }
        lastChangeTime = lastCallTime;
        wasPlaying = isPlaying();
    }

    public void releaseDetachHelper() {
        DetachHelper helper = detachHelper;
        if (helper != null) {
            helper.restore(this);
            detachHelper = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        int orientation = configuration.orientation;
        // The message is rescheduled only on a real orientation change, and only when orientation
        // matters.
        if (orientation != this.orientation) {
            this.orientation = orientation;
            if (NeutronMP.isOrientationAware()) {
                rescheduleMessage(51);
            }
        }
    }

    @Override
    public void onCreate() {
        preInitialize();
        // The created flag is set and the service is published before initialize runs.
        created = true;
        NeutronMP.setService(this);
        initialize();
    }

    @Override
    public void onDestroy() {
        try {
            // Exceptions from shutdown are swallowed so onDestroy never throws.
            shutdown();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final void enterIdle() {
        prepareIdle();
        scheduleIdleTimeout(true);
    }

    public String formatTimeLabel() {
        TimerState state = timerState;
        if (state != null) {
            // Hours appear only when nonzero. The trailing " /" is added when a duration is shown
            // after the time, for example "03:07 /".
            if (state.hours != 0) {
                String format = isShowingDuration() ? "%02d:%02d:%02d /" : "%02d:%02d:%02d";
                return String.format(Locale.US, format, Integer.valueOf(timerState.hours), Integer.valueOf(timerState.minutes), Integer.valueOf(timerState.seconds));
            }
            String format = isShowingDuration() ? "%02d:%02d /" : "%02d:%02d";
            return String.format(Locale.US, format, Integer.valueOf(timerState.minutes), Integer.valueOf(timerState.seconds));
        }
        // Without timer state the label falls back to a resource string.
        return getString(com.ralbenex.rceval.R.string.time_zero);
    }

    public String getTrackLabel() {
        // Example: track 3 of 12 titled "Song" gives "3/12 Song". A zero number or count gives the
        // title alone.
        return getCapabilities().showTrackNumbers() && trackNumber != 0 && trackCount != 0 ? Integer.toString(trackNumber) + "/" + Integer.toString(trackCount) + " " + trackTitle : trackTitle;
    }

    public final void applyVolume(int level) {
        if (isStreamerReady()) {
            sessionHandler.setRemoteVolume(level);
        } else {
            applySystemVolume(level);
        }
        // The level is stored even when the system path returns early without an AudioManager.
        volumeLevel = level;
    }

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
        // The update is recorded as pending only after it has been posted.
        pendingStateUpdate = update;
    }

    public final void release() {
        // Teardown runs only while running, so repeated calls are harmless. Message 10 is still
        // sent on every call.
        if (running) {
            releasePlaybackSession();
            unregisterHeadsetReceiver();
            unregisterA2dpReceiver();
            setMediaButtonsEnabled(true);
            clearPendingPlayer();
            unregisterPowerReceiver();
            unregisterRebootReceiver();
            releaseDetachHelper();
            releaseSessionHolder();
            unregisterMediaObserver();
            clearConnectionMonitor();
            unregisterExternalStorage();
            unregisterWiredReceiver();
            NeutronMP.APPStop();
            running = false;
            hasContent = false;
            lastCallTime = 0L;
            clearListener();
            releaseWifiLock();
            releaseWakeLock();
            detachSession();
            stopped = true;
        }
        sendCoreMessage(10);
    }

    // Re-arms the idle timeout of five minutes.
    public final void scheduleIdleTimeout(boolean restart) {
        serviceHandler.removeMessages(48);
        serviceHandler.sendEmptyMessageDelayed(48, 300000L);
        updateForeground(false);
    }

    public final NeutronMPCore getCore() {
        synchronized (lock) {
            // The lock guards coreRef. The result is null if no core was set or it has been
            // collected.
            Reference ref = this.coreRef;
            if (ref == null) {
                return null;
            }
            return (NeutronMPCore) ref.get();
        }
    }

    public Bitmap copyArtwork() {
        Bitmap source = artwork;
        Bitmap bitmap = null;
        if (source == null) {
            return null;
        }
        try {
            Bitmap.Config config = source.getConfig();
            // A null config falls back to ARGB_8888.
            Bitmap.Config copyConfig = config == null ? Bitmap.Config.ARGB_8888 : config;
            bitmap = artwork.copy(copyConfig, false);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // If copying fails, the logo is decoded instead. The result is null only when there is no
        // artwork or both attempts fail.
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
        if (index != streamVolume) {
            // Nothing is stored or sent when the rounded index already equals the current stream
            // volume.
            lastVolumeIndex = index;
            lastTimeMs = NeutronMP.currentTimeMs();
            // Bit 1 of the flags is set only when shouldShowVolumeUi() holds. The index and time
            // are stored before the call so later changes can be compared against what this
            // service set.
            audioManager.setStreamVolume(3, index, (shouldShowVolumeUi() ? 1 : 0) | 8);
            // Drops any pending message 46, the same message SettingsObserver posts after a
            // settings change.
            serviceHandler.removeMessages(46);
        }
    }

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

    public void handleAction(Intent intent, String action) {
        // ACTION_FOREGROUND, and any action not listed, does nothing here.
        if (!TextUtils.equals(action, "com.ralbenex.mp.ACTION_FOREGROUND")) {
            if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_CLOSE")) {
                setIdleRequested(!keepsRunningOnClose());
                // While running, playback is stopped first and the stop is scheduled. Otherwise
                // the service stops at once.
                if (running) {
                    sendEvent(0);
                    scheduleStop(3);
                } else {
                    stopSelfNow();
                }
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_IDLE")) {
                setIdleRequested(true);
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
                // Idle is requested only when no media is available, nothing plays and the service
                // is finishing.
                if (!isMediaAvailable() && !isPlaying() && finishing) {
                    setIdleRequested(true);
                }
                sendEvent(0);
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_STOP_NF")) {
                if (!isMediaAvailable()) {
                    dismissNotification();
                }
                sendEvent(0);
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_STOP_FULL")) {
                sendEventWithParam(0, 2);
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_STOP_FULL_NF")) {
                if (!isMediaAvailable()) {
                    dismissNotification();
                }
                sendEventWithParam(0, 2);
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_PLAY")) {
                sendEvent(1);
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_UI")) {
                openUi();
            } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_SEARCH")) {
                sendEventDelayed(16, 250);
            } else if (!TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_MODE.LOOP")
                    && !TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_MODE.SHUFFLE")) {
                if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_RECORDER_RECORD")) {
                    sendEvent(40);
                }
            } else if (intent != null) {
                if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_MODE.SHUFFLE")) {
                    setShuffle(intent.getBooleanExtra("v", shuffleEnabled));
                } else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_MODE.LOOP")) {
                    toggleLoop();
                }
            }
        }
    }
}
