package com.ralbenex.mp;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;

import com.ralbenex.rceval.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import unnamed.AssetInstaller;
import unnamed.ConfigEntry;

public class NeutronMPService extends Service {

    private static final int NOTIFICATION_ID_MINI_DISPLAY = 1;
    private static final int NOTIFICATION_ID_MINI_CONTROL = 2;
    private static final int NOTIFICATION_ID_STANDARD = 3;
    private static final int NOTIFICATION_ID_MAXI_DISPLAY = 4;
    private static final int NOTIFICATION_ID_MAXI = 5;

    private static final int MSG_CMD                       = 0;
    private static final int MSG_RINGTONE                  = 15;
    private static final int MSG_SET_PROGRESS              = 17;
    private static final int MSG_INTENT                    = 19;
    private static final int MSG_UPDATE_PLAYLIST           = 22;
    private static final int MSG_UPDATE_STORAGE            = 23;
    private static final int MSG_THREAD_TICK               = 45;
    private static final int MSG_SETTINGS_CHANGED          = 46;
    private static final int MSG_DELAYED_INTENT            = 49;

    public MediaPlayer mediaPlayer;
    public PendingRequest playlistCursor;
    public HandlerThread handlerThread;
    public ServiceHandler serviceHandler;

    public final Object lock = new Object();

    public int coreState = 0;
    public long lastTimeMs = 0;
    public long lastCallTime = 0;
    public String currentTitle = null;
    public String album = null;
    public int elapsedMs = 0;
    public long duration = 0;
    public long position = 0;
    public boolean busy = false;

    public BootBroadcastHandler bootReceiver = null;
    public ExternalStorageBroadcastHandler storageReceiver = null;
    public HeadsetBroadcastsHandler headsetReceiver = null;
    public NeutronMPMediaButtonHandler mediaButtonHandler = null;
    public MediaServiceBroadcastHandler mediaServiceReceiver = null;
    public RemoteControlHandler remoteControlHandler = null;
    public MediaSessionHandler mediaSessionHandler = null;
    public ExternalPowerHandler ejectReceiver = null;
    public DetachHelper detachHelper = null;

    public int bufferSize = 1000000;
    public TimerState pendingRequest = null;

    public String artworkKey = null;

    public long artworkTimestamp = 0;

    public int artworkHash = 0;

    public Bitmap artwork = null;

    public ArtworkData artwork2 = null;
    public int retryCount = 0;
    public boolean autoResume = true;
    public int coreFlags = 0;
    public long lastStopTime = 0;
    public boolean displayWidgetsActive = false;
    public boolean doublePressed = false;
    public long lastNotifyTime = 0;
    public boolean notificationShown = false;
    public int notificationId = 3486;
    public Types.ServiceListener listener = null;
    public boolean finishing = false;
    public NotificationState notificationState = NotificationState.NOTIFICATION__NONE;
    public WifiManager.WifiLock wifiLock = null;
    public PowerManager.WakeLock wakeLock = null;
    public int logoSize = 300;
    public int pendingRequests = 0;

    public static class IntentRequest {

        public Intent intent;
        public String action;

        public IntentRequest(Intent intent, String action) {
            this.intent = intent;
            this.action = action;
        }
    }

    public class ServiceBinder extends Binder {
        public NeutronMPService getService() {
            return NeutronMPService.this;
        }
    }

    public class SettingsObserver extends ContentObserver {

		public SettingsObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange (boolean selfChange) {
			super.onChange(selfChange);
			if (isRunningStatic(NeutronMPService.this)) {
				return;
			}
			serviceHandler.removeMessages(MSG_SETTINGS_CHANGED);
			serviceHandler.sendEmptyMessageDelayed(MSG_SETTINGS_CHANGED, 250);
		}

		@Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}
	}

    public static class TimerState {
        public int totalMinutes;
        public int totalHours;
        public int totalSeconds;
        public int hours;
        public int minutes;
        public int seconds;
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
        NOTIFICATION__ACTIVE
    }

    /**
     * All messages go through dispatchMessage on the handler thread's looper, so the Runnables and
     * payloads queued below run off the caller's thread.
     */
    public class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            NeutronMPService.dispatchMessage(NeutronMPService.this, msg);
        }
    }

    public static class PendingRequest {
        public String path;
        public String title;
        public String artist;
    }

    public void sendIntentMessage(Intent intent) {
        if (serviceHandler == null) {
            return;
        }
        serviceHandler.obtainMessage(MSG_INTENT, intent).sendToTarget();
    }

    /**
     * With checkPermission set and no settings permission, the request is kept in playlistCursor
     * and nothing else happens until the core is asked for the permission. Callers on the handler
     * thread pass true.
     */
    public void setRingtone(PendingRequest request, boolean checkPermission) {
        if (checkPermission) {
            NeutronMPCore core = getCore();
            if (core != null) {
                if (!hasSettingsPermission()) {
                    // Keep the request until the core has obtained the settings permission
                    playlistCursor = request;
                    core.requestPermission(2);
                    return;
                }
            }
        }
        Uri uri = null;
        String err = getString(R.string.msg_ringtone_fail) + ". " + getString(R.string.fail_file) + "!";
        String err2 = getString(R.string.msg_ringtone_fail) + ". " + getString(R.string.fail_format) + "!";
        String err3 = getString(R.string.msg_ringtone_fail) + ". " + getString(R.string.fail_sys_error) + ": ";
        long size;
        Types.GenericPair opened;
        FileInputStream in;
        File file;
        // Every later failure reports through setLastApp instead of throwing.
        if ((opened = FileUtil.openFileStream(request.path)) == null) {
            setLastApp(err);
            return;
        }
        String path;
        Uri sourceUri;
        // For content URIs the size comes from the open stream's channel. For plain paths it comes
        // from the file, which must exist and be a regular file.
        if (StorageUris.isContentUri(request.path)) {
            sourceUri = Uri.parse(request.path);
            if (sourceUri == null) {
                setLastApp(err);
                return;
            }
            path = FileUtil.getFullPath(this, sourceUri);
            try {
                in = (FileInputStream) opened.stream;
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
            path = ((File) opened.file).getAbsolutePath();
            size = ((File) opened.file).length();
            sourceUri = null;
        }
        // From API 30 on, sourceUri is replaced with a SAF URI built from the resolved path, so it
        // is never null past this point. The error texts below then follow the sourceUri branch.
        if (NeutronMP.isApi30OrLater()) {
            sourceUri = Uri.parse(Uri.decode(StorageUris.buildSafUris(this, path, false)[1].toString()));
        }
        // A path with no extension, or an extension with no known MIME type, is rejected as a
        // format failure.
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
        // Any existing MediaStore row for the same DATA path is removed first, so the insert does
        // not add a second row for the file. A failed delete is logged and ignored.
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
        // If the insert threw or returned null, the ringtone falls back to a URI built from the
        // request path.
        if (uri == null) {
            uri = FileUtil.getUri(this, request.path);
        }
        String msg = err3;
        if (uri != null) {
            try {
                Context context = getApplicationContext();
                RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
                String label = NeutronMP.getStringValue("LBL__RNGT");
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
        // The stream opened at the start is closed only on paths that reach this point.
        if (opened.stream != null) {
            try {
                ((FileInputStream) opened.stream).close();
            } catch (IOException ex3) {
                ex3.printStackTrace();
            }
        }
        setLastApp(msg);
    }

    public void scheduleStorageUpdate(final boolean enabled) {
        serviceHandler.obtainMessage(MSG_UPDATE_STORAGE, new Runnable() {
            @Override
            public void run() {
                setIdle(NeutronMPService.this, enabled);
            }
        }).sendToTarget();
    }

    /**
     * The thread is quit before join, because join would block while the looper is still running.
     * After this, serviceHandler is null, and callers that use it without a null check must not
     * run.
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
     * is set from the result. doublePressed ends true when any of the three kinds is present.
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
        doublePressed = reqCtrl || reqStd || reqFull;
    }

    public void dispatchIntent(Intent intent) {
        String action;
        // A null intent, or an intent with no action while not busy, is handled as ACTION_IDLE. An
        // intent with no action that arrives while busy is dropped.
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
        // busy is read once here, so the choice between queueing through postAction and calling
        // handleAction directly matches the state at entry.
        boolean wasBusy = busy;
        // FOREGROUND and CLOSE are never queued through postAction, and neither are unlisted
        // actions. They reach handleAction only when busy was set on entry.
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
                    // PLAY is the only action queued with ready set to true.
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
        // When busy, the listed actions are not queued. They are handled right away instead.
        if (wasBusy) {
            handleAction(intent, action);
        }
    }

    /**
     * The field is cleared after unregistering, so a second call does nothing. Without that,
     * unregisterReceiver would throw IllegalArgumentException.
     */
    public final void unregisterHeadsetReceiver() {
        if (headsetReceiver != null) {
            unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
        }
    }

    /**
     * Same check as onVolumeChanged2 over four widget kinds. displayWidgetsActive ends true when
     * any of them is flagged or installed.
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
     * The fraction travels as an int in units of 1/10000, truncated. For example, 0.25 becomes
     * 2500 and 0.33333 becomes 3333.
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
     * Clears the cached artwork key, bitmap, timestamp and hash, but leaves artwork2 as it is.
     */
    public final void clearTrackInfo2() {
        artworkKey = null;
        artwork = null;
        artworkTimestamp = 0;
        artworkHash = 0;
    }

    /**
     * A null argument leaves the current artwork2 in place. Remote controls are only updated when
     * loadLogoIfChanged reports a change: through the media session on API 21+, through the remote
     * control client on API 14 to 20, and not at all below that.
     */
    public final void setArtworkInfo(ArtworkData data) {
        if (data == null) {
            return;
        }
        artwork2 = data;
        if (loadLogoIfChanged()) {
            if (isBluetoothConnected()) {
                scheduleDelayedAction(2);
                scheduleStopCheck();
            }
            if (NeutronMP.isApi21OrLater()) {
                if (mediaSessionHandler != null) {
                    mediaSessionHandler.updateArtwork();
                }
            } else if (NeutronMP.isApi14OrLater()) {
                if (remoteControlHandler != null) {
                    remoteControlHandler.updateArtwork();
                }
            }
        }
    }

    public void requestRingtone(final String path, final String title, final String artist) {
        // An empty or null path is rejected before anything is queued.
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
     * Uses the shorter screen side, so a 1080x2340 display gives 1080. It falls back to 300, the
     * field's default, when the metrics are zero or unreadable.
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

    /**
     * delta is taken before position is overwritten. duration is stored as the end point,
     * startTime plus duration, not as a length.
     */
    public final void updatePlaybackInfo(TimerState pending) {
        pendingRequest = pending;
        long delta = position - pending.startTime;
        position = pending.startTime;
        duration = pending.startTime + pending.duration;
        bufferSize = pending.bufferSize;
        if (isBluetoothConnected()) {
            // Bluetooth updates are limited to one per 1000 ms when isSupported holds, and one per
            // 10000 ms otherwise, counted from lastNotifyTime.
            int delay = isSupported() ? 1000 : 10000;
            if (NeutronMP.getCurrentTimeMillis() - lastNotifyTime > delay) {
                scheduleDelayedAction(4);
            }
        }
        // Only a jump in position needs to be pushed to the media controls
        if (Math.abs(delta) > 2500L) {
            if (NeutronMP.isApi21OrLater()) {
                if (mediaSessionHandler != null) {
                    mediaSessionHandler.updatePosition(position);
                }
            } else if (NeutronMP.isApi14OrLater()) {
                if (remoteControlHandler != null) {
                    remoteControlHandler.updatePosition(position);
                }
            }
        }
    }

    public void postPlaylistUpdate(String key, String value, boolean enabled) {
        ConfigEntry entry = new ConfigEntry();
        entry.key = key;
        entry.value = value;
        entry.enabled = enabled;
        Message msg = serviceHandler.obtainMessage(MSG_UPDATE_PLAYLIST);
        if (msg == null) {
            return;
        }
        msg.obj = entry;
        msg.sendToTarget();
    }

    public void unregisterReceivers() {
        if (NeutronMP.isApi14OrLater()) {
            releaseVisualizer();
        }
        if (NeutronMP.usesMediaButtonReceiver()) {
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
     * Any failure while refreshing leaves the state at NOTIFICATION__NONE and triggers a stop
     * check, so the field never keeps a stale value after an exception.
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
     * AssetInstaller.create is retried without pausing for up to 10 seconds. After that, error
     * message 8 is sent and null is returned, so callers must handle null.
     */
    public final AssetInstaller loadAssets() {
        long timeoutAt = NeutronMP.getCurrentTimeMillis() + 10000L;
        do {
            AssetInstaller inst = AssetInstaller.create(this);
            if (inst != null) {
                return inst;
            }
        } while (NeutronMP.getCurrentTimeMillis() < timeoutAt);
        sendObjectMessage(8, getString(R.string.fail_assets));
        return null;
    }

    public void scheduleTick() {
        // One tick is queued 1000 ms ahead per call.
        serviceHandler.sendMessageDelayed(serviceHandler.obtainMessage(MSG_THREAD_TICK), 1000);
    }

    /**
     * Calls whose timestamp does not match lastCallTime are stale and ignored. Media controls are
     * notified only when the stored value actually changes.
     */
    public final void updatePlayState(long timestamp, int state) {
        if (lastCallTime != timestamp) {
            return;
        }
        boolean changed = elapsedMs != state;
        elapsedMs = state;
        if (changed) {
            if (NeutronMP.isApi21OrLater()) {
                if (mediaSessionHandler != null) {
                    mediaSessionHandler.updatePlayState();
                }
            } else if (NeutronMP.isApi14OrLater()) {
                if (remoteControlHandler != null) {
                    remoteControlHandler.updatePlayState();
                }
            }
        }
    }

    /**
     * The Runnable is carried as msg.obj and runs on the handler thread. The handler must still
     * exist, because there is no null check here.
     */
    public void postAction(final boolean refreshLogo, final boolean ready, final IntentRequest request) {
        serviceHandler.obtainMessage(MSG_CMD, new Runnable() {
			@Override
			public void run() {
				handleServiceCommandStatic(NeutronMPService.this, refreshLogo, ready, request);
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
     * deleteIntent sends ACTION_CLOSE, which dispatchIntent never queues through postAction. The
     * ongoing and no-clear flags keep the notification from being swiped away.
     */
    public final Notification buildNotification2() {
        Notification ret;
        if (NeutronMP.isApi26OrLater() && MediaStyleNotification.shouldUseStandardView()) {
            ret = MediaStyleNotification.createMediaNotification(this, null);
        } else {
            PendingIntent openIntent = buildPendingIntentWithFlags(null, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = new Notification();
            notification.contentIntent = openIntent;
            notification.deleteIntent = buildPendingIntent("com.ralbenex.mp.ACTION_CLOSE");
            if (NeutronMP.isApi14OrLater()) {
                ret = applyNotificationFlags(notification);
            } else {
                ret = applyNotificationCompat(notification);
            }
        }

        String title = getTrackLabel() + " - " + currentTitle + " - " + album;
        ret.tickerText = title;
        ret.icon = R.drawable.notification_play;
        ret.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR
                | Notification.FLAG_FOREGROUND_SERVICE;
        return ret;
    }

    /**
     * Records the music-stream volume and the time it was read, then passes the volume along with
     * the stream maximum to updateProgressPermille.
     */
    public final void saveVolume() {
        AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (manager == null) {
            return;
        }
        int maxValue = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        coreState = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
        lastTimeMs = NeutronMP.getCurrentTimeMillis();
        updateProgressPermille(coreState, maxValue);
    }

    /**
     * Repeated calls within 200 ms keep only the latest intent, because the pending
     * MSG_DELAYED_INTENT is removed first.
     */
    public void startActivityForResult(Intent intent) {
        if (serviceHandler == null) {
            return;
        }
        serviceHandler.removeMessages(MSG_DELAYED_INTENT);
        serviceHandler.sendMessageDelayed(serviceHandler.obtainMessage(MSG_DELAYED_INTENT, intent), 200);
    }
}
