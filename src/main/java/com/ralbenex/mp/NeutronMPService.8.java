package com.ralbenex.mp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.HandlerThread;
import java.net.NetworkInterface;
import java.util.Collections;

public class NeutronMPService extends Service {
    public MediaPlayer mediaPlayer;
    public ServiceHandler serviceHandler;
    public HandlerThread handlerThread;
    public final Object lock = new Object();
    public int idleCounter = 0;
    public boolean hasContent = false;
    public String currentPath;
    public PendingRequest trackInfo;
    public String album = null;
    public String album2 = null;
    public int elapsedMs = 0;
    public long position = 0L;
    public int sampleRate = 0;
    public int channelCount = 0;
    public boolean destroyed = false;
    public boolean pendingScan = false;
    public boolean shuffleEnabled = false;
    public boolean loopEnabled = false;
    public int loopMode = 0;
    public String lastDirPath = null;
    public long focusLostMs = 0L;
    public long focusGainedMs = 0L;
    public ConnectivityBroadcastHandler connectivityHandler = null;
    public A2DPHeadsetBroadcastsHandler a2dpReceiver = null;
    public NeutronMPMediaButtonHandler mediaButtonHandler = null;
    public ComponentName componentName = null;
    public RemoteControlHandler remoteControlHandler = null;
    public MediaSessionHandler mediaSessionHandler = null;
    public DetachHelper detachHelper = null;
    public AudioFocusHelper audioFocusHelper = null;
    public String placeholderText = new String("-");
    public long artworkTimestamp = 0L;
    public int artworkHash = 0;
    public Bitmap artwork = null;
    public enum NotificationState {
        NOTIFICATION__NONE, NOTIFICATION__IDLE, NOTIFICATION__ACTIVE
    }
    public NotificationState notificationState = NotificationState.NOTIFICATION__NONE;
    public String brandName = new String(new int[]{ 'U' }, 0,1) + new String(new int[]{ 'I' }, 0,1) + new String(new int[]{ 'V' }, 0,1) + new String(new int[]{ 'e' }, 0,1) + new String(new int[]{ 'r' }, 0,1);
    public int primaryColor = 0x6F000000;
    public int lastRemoteState = 0x00;

    public void sendDefaultCommand() {
        sendCommand2(0x0E);
    }

    public class AudioFocusHelper {
        public AudioFocusHelper.LegacyAudioFocus legacyFocus;
        public AudioFocusHelper.OreoAudioFocus oreoFocus;
        public int focusState;

        public AudioFocusHelper() {
            // Oreo uses the request-object API, and Froyo up to Oreo uses the listener API. Below
            // Froyo both helpers stay null, every focus call does nothing, and requestFocus
            // returns false.
            if (NeutronMP.isAtLeastOreo()) {
                this.oreoFocus = new AudioFocusHelper.OreoAudioFocus();
            } else if (NeutronMP.isAtLeastFroyo()) {
                this.legacyFocus = new AudioFocusHelper.LegacyAudioFocus();
            }
            this.focusState = -1;
        }

        public void release(NeutronMPService player) {
            // Only the helper for the running API level is released. focusState is reset either
            // way, so the next refreshFocus will request focus again.
            if (NeutronMP.isAtLeastOreo() && this.oreoFocus != null) {
                this.oreoFocus.abandonFocus(player);
            } else if (NeutronMP.isAtLeastFroyo() && this.legacyFocus != null) {
                this.legacyFocus.abandonFocus(player);
            }

            this.focusState = -1;
        }

        public boolean requestFocus(NeutronMPService player) {
            if (NeutronMP.isAtLeastOreo() && this.oreoFocus != null) {
                return this.oreoFocus.createRequest(player);
            } else {
                // Below Froyo, or before a helper exists, no focus is requested and false is
                // returned.
                return NeutronMP.isAtLeastFroyo() && this.legacyFocus != null ? this.legacyFocus.createRequest(player) : false;
            }
        }

        public final void onFocusChanged(int focusChange) {
            new StringBuilder().append("onAudioFocusChanged(").append(focusChange).append(")");
            // These are the AudioManager focus-change codes: -3 is a transient loss where ducking
            // is allowed, -2 and -1 are transient and permanent losses, and 1 is a gain. Any other
            // code is only stored below, so the next refreshFocus call will request focus again.
            switch(focusChange) {
                case -3:
                    NeutronMPService.dispatchCoreCommand(NeutronMPService.this, 0x15, 0x02, 0x02, 0L);
                    break;
                case -2:
                case -1:
                    NeutronMPService.this.postDelayedEvent(21, 2, 0, 0L);
                    NeutronMPService.this.setMediaButtonsEnabled(false);
                    break;
                case 1:
                    NeutronMPService.this.startPlaybackService();
                    NeutronMPService.dispatchCoreCommand(NeutronMPService.this, 0x15, 0x02, 0x01, 0L);
            }

            // The raw code is recorded even when no case above handled it.
            this.focusState = focusChange;
        }

        public void refreshFocus(NeutronMPService player) {
            // Focus is requested again only when the last recorded change was not a gain.
            // focusState is -1 before any change and after release.
            if (this.focusState != 1) {
                int result;

                if (NeutronMP.isAtLeastOreo() && this.oreoFocus != null) {
                    result = this.oreoFocus.requestFocus(player);
                } else {
                    if (!NeutronMP.isAtLeastFroyo()) {
                        return;
                    }

                    if (this.legacyFocus == null) {
                        return;
                    }

                    result = this.legacyFocus.requestFocus(player);
                }

                // Only a request result of 1 (granted) is treated as a gain. Any other value is
                // handled as a permanent loss, including the 0 returned when no AudioManager is
                // available.
                this.onFocusChanged(result != 1 ? -1 : 1);
            }

        }

        public static void dispatchFocusChange(AudioFocusHelper helper, int focusChange) {
            helper.onFocusChanged(focusChange);
        }

        @TargetApi(26)
        public class OreoAudioFocus implements AudioManager.OnAudioFocusChangeListener {
            public AudioAttributes attributes = null;
            public AudioFocusRequest focusRequest = null;

            @Override
            public void onAudioFocusChange(int focusChange) {
                // The change is routed through postAudioFocusChange instead of calling
                // onFocusChanged directly from the system callback.
                NeutronMPService.this.postAudioFocusChange(focusChange);
            }

            public void abandonFocus(NeutronMPService player) {
                AudioManager audioMgr = (AudioManager)player.getSystemService(Context.AUDIO_SERVICE);
                if(audioMgr != null) {
                    audioMgr.abandonAudioFocusRequest(this.focusRequest);
                }
            }

            /**
             * This depends on createRequest having built focusRequest first. The value 0 is
             * returned when there is no AudioManager.
             */
            public int requestFocus(NeutronMPService player) {
                AudioManager audioMgr = (AudioManager)player.getSystemService(Context.AUDIO_SERVICE);
                return audioMgr != null ? audioMgr.requestAudioFocus(this.focusRequest) : 0;
            }

            public boolean createRequest(NeutronMPService player) {
                this.attributes = (new android.media.AudioAttributes.Builder()).setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
                // Focus callbacks are delivered on serviceHandler, so it must exist before this
                // runs. Delayed gain is refused, so a request result is either granted or failed.
                this.focusRequest = (new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)).setAudioAttributes(this.attributes).setAcceptsDelayedFocusGain(false).setWillPauseWhenDucked(false).setOnAudioFocusChangeListener(this, player.serviceHandler).build();
                return this.attributes != null && this.focusRequest != null;
            }
        }

        @TargetApi(8)
        public class LegacyAudioFocus implements AudioManager.OnAudioFocusChangeListener {
            @Override
            public void onAudioFocusChange(int focusChange) {
                NeutronMPService.this.postAudioFocusChange(focusChange);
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
             * The legacy API needs no request object, so there is nothing to build.
             */
            public boolean createRequest(NeutronMPService player) {
                return true;
            }
        }
    }

    /**
     * This is for in-process binding: clients receive the service object itself.
     */
    public class LocalBinder extends Binder {
        public NeutronMPService getService() {
            return NeutronMPService.this;
        }
    }

    /**
     * Every broadcast this receiver gets schedules a tick, without looking at the action.
     */
    public class ExternalStorageBroadcastHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            NeutronMPService.this.scheduleTick();
        }
    }

    public class A2DPHeadsetBroadcastsHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without an action are dropped here, so dispatchStateChange can assume a
            // non-null action.
            if (intent != null && intent.getAction() != null) {
                NeutronMPService.this.sendA2dpIntentMessage(intent);
            }
        }

        public void dispatchStateChange(Intent intent) {
            String action = intent.getAction();
            int state;
            new StringBuilder("A2DPHeadsetBroadcastsHandler: ").append(action);
            // Three action spellings carry the A2DP sink state under different extra names. An
            // unknown action gives state 0, and a missing extra gives -1.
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

            NeutronMPService.onA2dpStateChanged(NeutronMPService.this, state);
        }
    }

    public class MediaServiceBroadcastHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                intent.getStringExtra("command");
                boolean isShuffle = false;
                boolean isLoop = false;
                if (action != null) {
                    // A null action is treated as a broadcast that does not match.
                    isShuffle = action.equalsIgnoreCase("com.android.music.settingchanged");
                } else {
                    isShuffle = false;
                }
                if (isShuffle) {
                    // Broadcasts carrying a true "neutron" extra return before the abort below, so
                    // they still reach later receivers.
                    if (intent.getBooleanExtra("neutron", false)) {
                        return;
                    }
                    isShuffle = intent.getIntExtra("shuffle", 0) != 0;
                    isLoop = intent.getIntExtra("repeat", 0) != 0;
                    // Only values that differ from the current state are applied, so a repeated
                    // broadcast causes no work.
                    boolean shuffleChanged = isShuffle != NeutronMPService.this.shuffleEnabled;
                    boolean loopChanged = isLoop != NeutronMPService.this.loopEnabled;
                    if (shuffleChanged) {
                        NeutronMPService.setShuffleInternal(NeutronMPService.this, isShuffle);
                    }
                    if (loopChanged) {
                        NeutronMPService.setRepeatInternal(NeutronMPService.this, isLoop);
                    }
                }
                // Every ordered broadcast that reaches this point is stopped, whatever its action.
                if (isOrderedBroadcast()) {
                    abortBroadcast();
                }
            }
        }
    }

    /**
     * The fields are volatile so that values written by loadSettings or onSettingChanged are
     * visible to other threads without locking.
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
            this.avrcp = NeutronMP.getBooleanPref("AVRCP");
            this.isEfxHw = NeutronMP.getBooleanPref("EfxHW");
            this.isLockScreen = NeutronMP.getBooleanPref("LockScreen");
            this.isLockScreenArt = NeutronMP.getBooleanPref("LockScreenAArt");
            this.isMediaButton = NeutronMP.getBooleanPref("MediaButton");
            this.isMediaButtonLongPress = NeutronMP.getBooleanPref("MediaButtonLPress");
            this.isAudioFocus = NeutronMP.getBooleanPref("AudioFocus");
            this.isProximityCtrl = NeutronMP.getBooleanPref("ProximityCtrl");
            this.isSfxDirectUsb = NeutronMP.getBooleanPref("SfxDirectUSB");
            this.isFullScreen = NeutronMP.getBooleanPref("FullScreen");
            this.isRotateDockLandscape = NeutronMP.getBooleanPref("RotateDockLandscape");
            this.isAutoRotate = NeutronMP.getBooleanPref("AutoRotate");
            this.isWallpaper = NeutronMP.getBooleanPref("Wallpaper");
            this.isTrackNr = NeutronMP.getBooleanPref("TrackNr");
            this.isGroupSwitch = NeutronMP.getBooleanPref("GroupSwitch");
            this.forcedDisplayMode = NeutronMP.getDisplayMode();
            this.pbTimer = NeutronMP.getIntPref("PbTimer");
            this.clockMode = NeutronMP.getIntPref("ClockMode");
        }

        @SuppressLint("InlinedApi")
        public void onSettingChanged(String key) {
            // Keys in the first group update a field, act, and return. Keys in the group starting
            // at LockScreen store their value and then fall through to the core, except
            // LockScreenAArt and ClockMode, which return early.
            if(key == null) {
                return;
            }
            if(key.equals("ProximityCtrl")) {
                this.isProximityCtrl = NeutronMP.getBooleanPref(key);
                if(NeutronMP.getBooleanPref(key)) {
                    NeutronMPService.refreshState(NeutronMPService.this);
                } else {
                    NeutronMPService.releaseSession(NeutronMPService.this);
                }
                return;
            }
            if(key.equals("AudioFocus")) {
                this.isAudioFocus = NeutronMP.getBooleanPref(key);
                if (this.isAudioFocus) {
                    NeutronMPService.this.initMediaPlayerHelper();
                } else {
                    NeutronMPService.this.releaseDetachHelper();
                }
                return;
            }
            if(key.equals("MediaButton")) {
                this.isMediaButton = NeutronMP.getBooleanPref(key);
                if(this.isMediaButton) {
                    NeutronMPService.this.startPlaybackService();
                } else {
                    NeutronMPService.this.setMediaButtonsEnabled(false);
                }
                NeutronMPService.this.scheduleUpdate();
                return;
            }
            if(key.equals("MediaButtonLPress")) {
                this.isMediaButtonLongPress = NeutronMP.getBooleanPref(key);
                return;
            }
            if(key.equals("AVRCP")) {
                this.avrcp = NeutronMP.getBooleanPref(key);
                NeutronMPService.this.onPlayerStateChange(true);
                return;
            }
            if(key.equals("ScrobbleLastFM")) {
                NeutronMPService.this.updateScrobbling();
                return;
            }
            // The key is compared with brandName, and that preference's string value becomes
            // lastDirPath.
            if(key.equals(NeutronMPService.this.brandName)) {
                NeutronMPService.this.lastDirPath = NeutronMP.getStringPref(key);
                return;
            }
            if(key.equals("SfxDirectUSB")) {
                this.isSfxDirectUsb = NeutronMP.getBooleanPref(key);
                // While direct USB is locked, only the stored flag changes and the session is left
                // as it is.
                if(!NeutronMP.isDirectUsbLocked()) {
                    if(this.isSfxDirectUsb) {
                        NeutronMPService.flushPendingStatic(NeutronMPService.this);
                    } else {
                        NeutronMPService.closeSession(NeutronMPService.this);
                    }
                }
                return;
            }
            if(key.equals("EfxHW")) {
                this.isEfxHw = NeutronMP.getBooleanPref(key);
                NeutronMPService.this.postRefresh();
                return;
            }
            if(key.equals("AudioSession")) {
                NeutronMPService.onPlaybackStartStatic(NeutronMPService.this);
                return;
            }
            // These settings are stored here and then also passed on to the core below
            if(key.equals("LockScreen")) {
                this.isLockScreen = NeutronMP.getBooleanPref(key);
            } else if(key.equals("LockScreenAArt")) {
                this.isLockScreenArt = NeutronMP.getBooleanPref(key);
                return;
            } else if(key.equals("FullScreen")) {
                this.isFullScreen = NeutronMP.getBooleanPref(key);
            } else if(key.equals("RotateDockLandscape")) {
                this.isRotateDockLandscape = NeutronMP.getBooleanPref(key);
            } else if(key.equals("AutoRotate")) {
                this.isAutoRotate = NeutronMP.getBooleanPref(key);
                // forcedDisplayMode is read again here, the same way the ForceDisplayMode key does
                // it.
                this.forcedDisplayMode = NeutronMP.getDisplayMode();
            } else if(key.equals("Wallpaper")) {
                this.isWallpaper = NeutronMP.getBooleanPref(key);
            } else if(key.equals("ForceDisplayMode")) {
                this.forcedDisplayMode = NeutronMP.getDisplayMode();
            } else if(key.equals("TrackNr")) {
                this.isTrackNr = NeutronMP.getBooleanPref(key);
            } else if(key.equals("GroupSwitch")) {
                this.isGroupSwitch = NeutronMP.getBooleanPref(key);
            } else if(key.equals("ClockMode")) {
                this.clockMode = NeutronMP.getIntPref(key);
                NeutronMPService.this.scheduleStopCheck();
                return;
            }
            boolean needsMediaStateUpdate = false;
            // This flag defaults to true, so Shuffle, Loop, PbTimer and a valid LoopMode send both
            // command 27 and command 28.
            boolean updatePlaybackMode = true;
            if(key.equals("Shuffle")) {
                NeutronMPService.this.shuffleEnabled = NeutronMP.getBooleanPref(key);
                needsMediaStateUpdate = true;
            } else if(key.equals("Loop")) {
                NeutronMPService.this.loopEnabled = NeutronMP.getBooleanPref(key);
                needsMediaStateUpdate = true;
            } else if(key.equals("LoopMode")) {
                String loopKey = NeutronMP.getStringPref(key);
                if(loopKey != null) {
                    switch (loopKey) {
                        case "Single": NeutronMPService.this.loopMode = 2; break;
                        case "ListOnce": NeutronMPService.this.loopMode = 4; break;
                        case "Sequential": NeutronMPService.this.loopMode = 5; break;
                        case "SingleNext": NeutronMPService.this.loopMode = 6; break;
                        case "LoopAB": NeutronMPService.this.loopMode = 3; break;
                        case "Track": NeutronMPService.this.loopMode = 1; break;
                        // Any unrecognised name maps to 0. For example, "LoopAB" gives 3 and
                        // "Random" gives 0.
                        default: NeutronMPService.this.loopMode = 0;
                    }
                    needsMediaStateUpdate = true;
                } else {
                    updatePlaybackMode = false;
                }
            } else if(key.equals("PbTimer")) {
                this.pbTimer = NeutronMP.getIntPref(key);
                needsMediaStateUpdate = true;
            } else {
                updatePlaybackMode = false;
            }
            // Keys not handled above, the display keys that fall through, and a LoopMode with no
            // stored value all end up here and go to the core's own setting action.
            if(!needsMediaStateUpdate && !updatePlaybackMode) {
                NeutronMPCore core = NeutronMPService.this.getCore();
                if(core != null) {
                    core.runSettingAction(key);
                }
            } else {
                if(needsMediaStateUpdate) {
                    NeutronMPService.sendCommandStatic(NeutronMPService.this, 27);
                    if (NeutronMP.isExtendedStateEnabled()) {
                        NeutronMPService.sendCommandStatic(NeutronMPService.this, 51);
                    }
                }
                if(updatePlaybackMode) {
                    NeutronMPService.sendCommandStatic(NeutronMPService.this, 28);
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

        /**
         * A clock mode of 0 is the normal mode; any other value is not.
         */
        public boolean isClockModeNormal() {
            return this.clockMode == 0;
        }

        public boolean isAutoRotate() {
            return this.isAutoRotate;
        }
    }

    /**
     * This pairs an intent with an action string that is stored separately from the intent's own
     * action.
     */
    public static class IntentRequest {
        public Intent intent;
        public String action;

        public IntentRequest(Intent intent, String action) {
            this.intent = intent;
            this.action = action;
        }
    }

    public class ConnectivityBroadcastHandler extends BroadcastReceiver {
        public boolean isVpnActive() {
            try {
                for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (networkInterface.isUp()) {
                        String interfaceName = networkInterface.getName();
                        // This is a substring match on any interface that is up, so names such as
                        // "tun0" or "ppp1" qualify. Any failure while enumerating interfaces is
                        // logged and counts as no VPN.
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
                        // Every network type starts as connected except 0, 2, 3, 4 and 5. Those
                        // five count as connected only when a VPN-like interface is up. A missing
                        // type (-1) with no NetworkInfo is treated as connected.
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
                        // An explicit noConnectivity extra takes priority. When it is true, the
                        // result is false even if a VPN interface was found above. When the extra
                        // is absent, the NetworkInfo must also report isConnected for the result
                        // to stay true.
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
                        // The test matches any state value whose last decimal digit is 3. For
                        // example, both 3 and 13 count as the hotspot being on, and 12 does not.
                        if (intent.getIntExtra("wifi_state", 0) % 10 == 3) {
                            previousState = 1;
                        }
                        StringBuilder sb2 = new StringBuilder("WIFI_AP_STATE_CHANGED: state = ");
                        sb2.append(previousState != 0);
                    } else {
                        return;
                    }
                    // On the connectivity path previousState is always 0, and on the hotspot path
                    // connected is always false. So the event reports 1 from whichever check ran,
                    // and 0 otherwise.
                    if (connected || previousState != 0) {
                        state = 1;
                    }
                    NeutronMPService.this.sendEventWithParam(0x23, state);
                }
            }
        }
    }

    public class HeadsetBroadcastsHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    NeutronMPService.this.sendHeadsetIntentMessage(intent);
                }
            }
        }

        /**
         * The action must be non-null; onReceive forwards only such intents. A plug intent without
         * a state extra counts as unplugged.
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
            // Only wired-device bits that are not already set are reported. For example, with bit
            // 1 already set, plugging in a headset with a microphone reports just 0x02. If both
            // bits are already set, nothing is sent.
            if (isPlugged) {
                // Only report the devices whose flag is not already set
                int flags = 0;
                if ((NeutronMPService.getUiFlags(NeutronMPService.this) & 1) == 0) {
                    flags = 0x01;
                }
                if ((NeutronMPService.getUiFlags(NeutronMPService.this) & 2) == 0 && hasMicrophone) {
                    flags |= 0x02;
                }
                if (flags != 0) {
                    NeutronMPService.addUiFlags(NeutronMPService.this, flags);
                    // The last argument is 3 while a scan is pending and 1 otherwise.
                    NeutronMPService.dispatchCoreCommand(NeutronMPService.this, 0x14, 0x01, flags, NeutronMPService.this.hasPendingScan() ? 3L : 1L);
                }
            } else {
                // This branch covers AUDIO_BECOMING_NOISY as well as an unplug with state 0. It
                // counts as recent when the UI flag is set or the last event was at most 1500 ms
                // ago.
                boolean recent = NeutronMPService.isUiFlagSet(NeutronMPService.this)
                        || NeutronMP.getTimeMs() - NeutronMPService.getLastEventTime(NeutronMPService.this) <= 1500L;
                int flags;
                if (recent && !NeutronMPService.this.isBluetoothA2dpConnected()) {
                    flags = 0x08;
                } else {
                    // This reports exactly the wired bits that are currently set. For example,
                    // with flags 3 it sends 3 and then masks with ~3. With neither bit set,
                    // nothing is sent.
                    flags = ((NeutronMPService.getUiFlags(NeutronMPService.this) & 1) != 0 ? 1 : 0) | ((NeutronMPService.getUiFlags(NeutronMPService.this) & 2) != 0 ? 2 : 0);
                }
                if (flags != 0) {
                    // Only the reported bits are cleared; every other UI flag bit is kept.
                    NeutronMPService.maskUiFlags(NeutronMPService.this, ~flags);
                    NeutronMPService.dispatchCoreCommand(NeutronMPService.this, 0x14, 0x01, flags, -1L);
                    if (!NeutronMPService.checkMediaReady(NeutronMPService.this)) {
                        NeutronMPService.sendCommandStatic(NeutronMPService.this, 0x29);
                    }
                }
            }
        }
    }

    public class ConnectionStateHandler {
        public int lastConnectionState = -1;

        public ConnectionStateHandler(Context context) {
            applyState(context, true);
        }

        public void applyState(Context context, boolean force) {
            int state = NeutronMP.getConnectionState(context);
            // The constructor passes force=true so the initial state is always applied. Later
            // calls act only when the value changes. lastConnectionState starts at -1, so the
            // first real value always counts as a change.
            if (force || state != lastConnectionState) {
                lastConnectionState = state;
                // Values 0, 1 and 2 map directly to media states. Any other value is remembered
                // but sets nothing.
                if (state != 0) {
                    if (state != 1) {
                        if (state == 2) {
                            NeutronMPService.setMediaStateStatic(NeutronMPService.this, 2);
                            return;
                        }
                        return;
                    }
                    NeutronMPService.setMediaStateStatic(NeutronMPService.this, 1);
                    return;
                }
                NeutronMPService.setMediaStateStatic(NeutronMPService.this, 0);
            }
        }
    }
}
