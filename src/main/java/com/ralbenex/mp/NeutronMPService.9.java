package com.ralbenex.mp;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.Rating;
import android.media.RemoteControlClient;
import android.media.VolumeProvider;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import java.util.ArrayList;
import java.util.Iterator;
import unnamed.UsbDeviceHandler;

public class NeutronMPService extends Service {
    public UsbDeviceHandler usbDeviceHandler;
    public MediaPlayer mediaPlayer;
    public String currentPath;
    public PendingRequest pendingRequest;
    public UriQueue playlistCursor;
    public ServiceHandler serviceHandler;
    public final Object lock = new Object();
    public int orientation = 0;
    public int pendingRequests = 0;
    public int intervalCounter = 0;
    public boolean hasFocus = false;
    public long mediaId = 0L;
    public String artist = null;
    public String albumArtist = null;
    public String album = null;
    public String title = null;
    public int rating = 0;
    public long duration = 0L;
    public long position = 0L;
    public int retryCount = 0;
    public boolean hasContent = false;
    public int lastCommand = -1;
    public long lastChangeTime = 0L;
    public boolean buffering = false;
    public boolean hasAudioFocus = false;
    public boolean destroyed = false;
    public int idleCounter = 0;
    public boolean loopEnabled = false;
    public String lastDirPath = null;
    public String artPath = null;
    public boolean shuffleEnabled = false;
    public ExternalStorageBroadcastHandler storageReceiver = null;
    public ConnectionStateHandler connectionState = null;
    public HeadsetBroadcastsHandler headsetReceiver = null;
    public Object audioDeviceCallback = null;
    public RebootShutdownBroadcastHandler rebootReceiver = null;
    public SettingsObserver settingsObserver = null;
    public DetachHelper detachHelper = null;
    public int bufferSize = 1000000;
    public TimerState timerState = null;
    public String artworkKey = null;
    public ArtworkData artwork = null;
    public long lastEventStamp = 0L;
    public int currentSession = 0;
    public boolean autoResume = true;
    public int coreState = 0;
    public int audioFocus = 0;
    public int lastRemoteState = 0;
    public int errorCount = 0;
    public int notificationCounter = 0;

    @TargetApi(14)
    public class RemoteControlHandler {
        public RemoteControlClient remoteClient = null;
        public PlaybackPositionHandler positionHandler = null;
        public MetadataRatingHandler metadataHandler = null;

        /**
         * Starting set of transport keys. The nested handler constructors OR in the
         * position-update and rating flags, so they must run before setTransportControlFlags
         * below.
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

        /**
         * Builds the media-button PendingIntent aimed at this service's component and wraps it in
         * a RemoteControlClient. Only the API 18+ and API 19+ features are added on top.
         */
        public RemoteControlHandler() {
            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setComponent(NeutronMPService.getComponentName(NeutronMPService.this));

            PendingIntent mediaPendingIntent = NeutronMP.getBroadcastPendingIntent(
                    NeutronMPService.this.getApplicationContext(), mediaButtonIntent
            );

            // Without a PendingIntent, remoteClient stays null. registerClient then returns false
            // and unregisterClient does nothing.
            if (mediaPendingIntent == null)
                return;

            remoteClient = new RemoteControlClient(mediaPendingIntent);

            // Must be created before setTransportControlFlags, because its constructor adds
            // FLAG_KEY_MEDIA_POSITION_UPDATE to transportFlags.
            if (NeutronMP.isApi18OrLater())
                positionHandler = new PlaybackPositionHandler(remoteClient);

            // Same ordering rule: its constructor adds FLAG_KEY_MEDIA_RATING to transportFlags.
            if (NeutronMP.isApi19OrLater())
                metadataHandler = new MetadataRatingHandler(remoteClient);

            // Applies the accumulated flags, including any added by the handlers created above.
            remoteClient.setTransportControlFlags(transportFlags);
        }

        @TargetApi(18)
        public class PlaybackPositionHandler {
            public PlaybackPositionListener listenerPosition;
            public PlaybackPositionUpdateListener updateListener;

            public PlaybackPositionHandler(RemoteControlClient remoteControlClient) {
                // Mutates the outer transportFlags. This only takes effect because the outer
                // constructor applies the flags after this runs.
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
                    // Reports the cached position field, not a fresh query of the player.
                    return NeutronMPService.this.position;
                }
            }

            public class PlaybackPositionUpdateListener
                    implements RemoteControlClient.OnPlaybackPositionUpdateListener {

                @Override
                public void onPlaybackPositionUpdate(long newPositionMs) {
                    // A remote seek posts event 30 with the new position. The reported state is
                    // then updated at once, so the remote display shows the new position before
                    // the player catches up.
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
                    // Only a user rating change is handled; other editable keys are ignored.
                    if (key != RemoteControlClient.MetadataEditor.RATING_KEY_BY_USER)
                        return;

                    try {
                        final Rating rating = (Rating) newValue;

                        if (rating == null)
                            return;

                        // The star value is truncated and clamped to 0..5. For example, 3.7
                        // becomes 3, and an unrated value (-1) becomes 0.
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

                // Rating.newStarRating returns null for values outside 0..5, so no rating is
                // written in that case.
                final float result = (float) rating;

                try {
                    Rating ratingObject = Rating.newStarRating(Rating.RATING_5_STARS, result);

                    if (ratingObject != null) {
                        data.putObject(
                            RemoteControlClient.MetadataEditor.RATING_KEY_BY_USER,
                            ratingObject
                        );

                        // Marks the rating as editable, which lets remote controllers send rating
                        // changes back through onMetadataUpdate.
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
            if (NeutronMPService.getPlayerCore(NeutronMPService.this).supportsArtwork()) {
                NeutronMPService.this.updateMetadata();
            }
        }

        public void updatePlayback(boolean refreshMetadata, boolean refreshState) {
            // When refreshMetadata is true, refreshState is ignored; only updateMetadata is
            // called.
            if (refreshMetadata) {
                NeutronMPService.this.updateMetadata();
                return;
            }

            if (refreshState)
                updatePlaybackState();
        }

        public void pushMetadata() {
            // editMetadata(true) starts from empty metadata, so every field must be written again
            // on each push.
            RemoteControlClient.MetadataEditor data = remoteClient.editMetadata(true);

            if (data == null)
                return;

            applyMetadata(data);

            // Metadata is committed before the playback state is sent.
            data.apply();
            updatePlaybackState();
        }

        public void applyMetadata(RemoteControlClient.MetadataEditor data) {
            putTextMetadata(data);
            putArtwork(data);
            putRating(data);
        }

        public void putArtwork(RemoteControlClient.MetadataEditor data) {
            // Artwork is written only when the player core reports artwork support.
            if (!NeutronMPService.getPlayerCore(NeutronMPService.this).supportsArtwork())
                return;

            final Bitmap cover = NeutronMPService.this.getCoverBitmap();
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

        /**
         * Any state other than playing is reported as paused.
         */
        public int getPlaybackStateValue() {
            return NeutronMPService.this.isPlayingFlag()
                    ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED;
        }

        public void updatePlaybackState() {
            int state = getPlaybackStateValue();

            boolean applied = false;

            PlaybackPositionHandler handler;
            // On API 18+ with a position handler, the state carries the position and playback
            // rate. Otherwise only the bare state is sent.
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

        /**
         * Does nothing below API 18 or when no position handler was created.
         */
        public void setPosition(long position) {
            if (!NeutronMP.isApi18OrLater())
                return;

            PlaybackPositionHandler handler = positionHandler;
            if (handler != null)
                handler.updatePosition(position);
        }

        /**
         * Rating changes only matter on API 19+, where the rating handler exists.
         */
        public void onRatingChanged() {
            if (!NeutronMP.isApi19OrLater())
                return;

            NeutronMPService.this.updateMetadata();
        }
    }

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
                NeutronMPService.this.updateMetadata();
                return;
            }

            if (refreshState)
                publishCurrentState();
        }

        /**
         * pendingSeek is reported as the current position. This lets a seek target be shown before
         * the player reaches it.
         */
        public void publishPlaybackState(long pendingSeek) {
            if (session == null)
                return;

            PlaybackState.Builder builder = new PlaybackState.Builder();

            builder.setState(
                    NeutronMPService.this.isPlayingFlag() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                    pendingSeek, NeutronMPService.this.getPlaybackRate()
            );

            builder.setActions(getActions());

            // These action strings must match the ones compared in
            // MediaSessionCallback.onCustomAction.
            builder.addCustomAction("com.ralbenex.mp.ACTION_PLAYER_MODE.LOOP",
                    "Loop", NeutronMPService.this.getLoopIcon());

            builder.addCustomAction("com.ralbenex.mp.ACTION_PLAYER_MODE.SHUFFLE",
                    "Shuffle", NeutronMPService.this.getShuffleIconRes());

            final PlaybackState state = builder.build();

            if (state != null)
                session.setPlaybackState(state);
        }

        /**
         * While playing, stop and pause are offered; otherwise play is offered. The remaining
         * actions are always included.
         */
        public final long getActions() {
            return (
                NeutronMPService.this.isPlayingFlag() ?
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

            // Metadata is built in full on each refresh, and the playback state is republished
            // afterwards.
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
            // The media id is sent as a decimal string of mediaId, for example 42 becomes "42".
            builder.putString(MediaMetadata.METADATA_KEY_MEDIA_ID,
                    Long.toString(
                        NeutronMPService.this.mediaId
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
            if (!NeutronMPService.getPlayerCore(NeutronMPService.this).supportsArtwork())
                return;

            final Bitmap cover = NeutronMPService.this.getCoverBitmap();
            if (cover != null) {
                builder.putBitmap(
                    MediaMetadata.METADATA_KEY_ART,
                    cover
                );

                // The same bitmap is stored under both the art key and the album-art key.
                builder.putBitmap(
                    MediaMetadata.METADATA_KEY_ALBUM_ART,
                    cover
                );
            }
        }

        public void putRating(MediaMetadata.Builder builder) {
            if (builder == null)
                return;

            // The int rating is used as a 0..5 star value. Values outside that range give null,
            // and no rating key is put.
            final Rating ratingObject = Rating.newStarRating(
                Rating.RATING_5_STARS, NeutronMPService.this.rating
            );

            if (ratingObject != null)
                builder.putRating(
                    MediaMetadata.METADATA_KEY_USER_RATING, ratingObject
                );
        }

        public boolean createSession() {
            // Idempotent: an existing session is kept and reported as success.
            if (session != null)
                return true;

            final Context context = NeutronMPService.this.getApplicationContext();

            // Media-button handling is claimed only when the player core supports it. The button
            // receiver below depends on the same flag.
            mediaButtonEnabled = NeutronMPService.getPlayerCore(
                NeutronMPService.this
            ).supportsMediaButtons();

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

                // If the button PendingIntent cannot be built, the new session is released and
                // nulled, and false is returned.
                if (pendingIntent == null) {
                    deactivateSession(true);
                    return false;
                }

                session.setMediaButtonReceiver(
                    pendingIntent
                );
            }

            session.setSessionActivity(
                NeutronMPService.this.buildPendingIntentWithFlags(null, PendingIntent.FLAG_UPDATE_CURRENT)
            );

            // The rating type is set only on API 22+.
            if (NeutronMP.isApi22OrLater())
                setRatingType();

            // The session must be active and non-null before configureVolume, which returns early
            // when session is null.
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
         * With releaseReferences false, the session is only deactivated and can be reactivated by
         * activateSession. With true, it is released and must be recreated.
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

                // These comparisons use the same strings registered with addCustomAction in
                // publishPlaybackState.
                if (TextUtils.equals(action,
                        "com.ralbenex.mp.ACTION_PLAYER_MODE.LOOP"))
                    NeutronMPService.notifyRepeatChanged(NeutronMPService.this);
                else if (TextUtils.equals(action,
                        "com.ralbenex.mp.ACTION_PLAYER_MODE.SHUFFLE"))
                    NeutronMPService.toggleShuffle(NeutronMPService.this);
                else if (TextUtils.equals(action,
                        "com.ralbenex.mp.ACTION_UI"))
                    NeutronMPService.this.refreshUi();
            }

            @Override
            public void onStop() {
                NeutronMPService.sendUpdate(NeutronMPService.this,
                        0, 0);
            }

            @Override
            public void onSetRating(Rating rating) {
                if (rating == null)
                    return;

                // Same truncation and 0..5 clamp as the RemoteControlClient rating path.
                int result = (int) rating.getStarRating();

                if (result > 5)
                    result = 5;
                else if (result < 0)
                    result = 0;

                NeutronMPService.this.sendEventWithParam(32, result);
            }

            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                // The media id is passed to playFile unchanged.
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
                // seekToggle is shared with onFastForward. Each rewind or fast-forward call flips
                // it, so whether start (1) or stop (0) is sent depends on the previous call in
                // either direction.
                if (!seekToggle) {
                    NeutronMPService.sendUpdate(NeutronMPService.this,
                            19, 1);
                    seekToggle = true;
                } else {
                    NeutronMPService.sendUpdate(NeutronMPService.this,
                            19, 0);
                    seekToggle = false;
                }
            }

            @Override
            public void onFastForward() {
                if (!seekToggle) {
                    NeutronMPService.sendUpdate(NeutronMPService.this,
                            18, 1);
                    seekToggle = true;
                } else {
                    NeutronMPService.sendUpdate(NeutronMPService.this,
                            18, 0);
                    seekToggle = false;
                }
            }

            @Override
            public void onPlay() {
                NeutronMPService.dispatchStatus(NeutronMPService.this, 1);
            }

            @Override
            public void onPlayFromSearch(String query, Bundle extras) {
                NeutronMPService.handleIntent(NeutronMPService.this, null, query, extras);
            }

            @Override
            public void onSkipToPrevious() {
                NeutronMPService.dispatchStatus(NeutronMPService.this, 3);
            }

            @Override
            public void onSkipToNext() {
                NeutronMPService.dispatchStatus(NeutronMPService.this, 2);
            }

            @Override
            public void onPause() {
                NeutronMPService.dispatchStatus(NeutronMPService.this, 0);
            }

            @Override
            public boolean onMediaButtonEvent(Intent intent) {
                // The custom handler gets the first chance. The default MediaSession handling runs
                // only if it declines or is absent.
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

        public void configureVolume() {
            if (session == null)
                return;

            // Records whether remote volume was active before this call, to detect a switch back
            // to local.
            final boolean hasSession = remoteVolume != null;
            final boolean sessionRequested = NeutronMP.hasSettingTrue(
                "RemoteVolume"
            );

            if (sessionRequested) {
                // Remote volume is already in place, so it is not recreated.
                if (remoteVolume != null)
                    return;

                // Maps a 0..10000 progress to 0..100, multiplying before dividing to keep integer
                // precision. For example, 7500 * 100 / 10000 = 75.
                int scale = NeutronMPService.getProgressPermille(NeutronMPService.this) * 100 / 10000;

                session.setPlaybackToRemote(remoteVolume =
                        new RemoteVolumeProvider(VolumeProvider.VOLUME_CONTROL_ABSOLUTE,
                                100, scale));
            } else {
                // Switching to local playback drops the remote volume provider.
                remoteVolume = null;

                AudioAttributes.Builder builder = new AudioAttributes.Builder();

                builder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
                builder.setUsage(AudioAttributes.USAGE_MEDIA);
                builder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);

                AudioAttributes audio = builder.build();
                if (audio != null)
                    session.setPlaybackToLocal(audio);

                // Only after switching back from remote: the current progress is pushed to the
                // player so the local level matches what the remote provider last set.
                if (hasSession) {
                    NeutronMPService service = NeutronMPService.this;
                    NeutronMPService.dispatchPlayerCommand(
                        service, NeutronMPService.getProgressPermille(service)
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
                // Reads the values back from VolumeProvider so these fields mirror the base class.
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
                // Only ±1 steps are applied, so a direction of 0 leaves the level unchanged but
                // still reapplies it.
                if (direction == 1)
                    currentVolume++;
                else if (direction == -1)
                    currentVolume--;

                // Keeps currentVolume in 0..maxVolume.
                if (currentVolume > maxVolume)
                    currentVolume = maxVolume;
                else if (currentVolume < 0)
                    currentVolume = 0;

                applyVolume();
            }

            /**
             * Order: store the progress, send the progress event, then report the new level to the
             * system through setCurrentVolume.
             */
            public void applyVolume() {
                NeutronMPService.setProgress(NeutronMPService.this,
                        currentVolume, maxVolume);

                NeutronMPService.sendProgressEvent(NeutronMPService.this,
                        true, true);
                setCurrentVolume(currentVolume);
            }

            // Converts a 0..10000 level into the provider's volume scale
            public void setVolumeLevel(int progress) {
                // For example, 5000 * 100 / 10000 = 50 with maxVolume 100.
                setCurrentVolume(
                    (currentVolume = (progress * maxVolume) / 10000)
                );
            }

            public float getVolumeFraction() {
                // For example, a current volume of 50 out of 100 gives 0.5.
                return ((float) getCurrentVolume()) / maxVolume;
            }
        }

        /**
         * Valid only while hasRemoteVolume() is true; otherwise remoteVolume is null.
         */
        public void adjustVolume(boolean volumeUp) {
            remoteVolume.onAdjustVolume(
                volumeUp ? +1 : -1
            );
        }

        /**
         * Valid only while hasRemoteVolume() is true.
         */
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

        /**
         * Valid only while hasRemoteVolume() is true.
         */
        public void setRemoteVolume(int progressPermille) {
            remoteVolume.setVolumeLevel(progressPermille);
        }

        public void requestMetadataUpdate() {
            NeutronMPService.this.updateMetadata();
        }

        public void onArtworkChanged() {
            if (NeutronMPService.getPlayerCore(NeutronMPService.this).supportsArtwork())
                NeutronMPService.this.updateMetadata();
        }

        /**
         * Reactivates a session kept by deactivateSession(false). Does nothing if the session was
         * released.
         */
        public void activateSession() {
            MediaSession current = session;
            if (current == null)
                return;

            current.setActive(true);
        }
    }

    public class ScreenStateHandler {
        public boolean cachedFlag = false;

        public ScreenStateHandler(Context context) {
            // The first call always posts the flag, even if the screen state matches the cached
            // default.
            updateState(context, true);
        }

        public void updateState(Context context, boolean firstIteration) {
            boolean isInteractive = NeutronMP.isScreenOnCompat(context);
            // Later calls post only when the interactive state actually changes.
            if (!firstIteration && (isInteractive == cachedFlag))
                return;
            cachedFlag = isInteractive;

            if (isInteractive)
                NeutronMPService.this.postPlaybackFlag(true);
            else
                NeutronMPService.this.postPlaybackFlag(false);
        }
    }

    public class PowerBroadcastHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with no intent or no action are ignored.
            if (intent == null)
                return;

            String action = intent.getAction();
            if (action == null)
                return;

            if (action.equals(Intent.ACTION_POWER_CONNECTED))
                NeutronMPService.this.onPowerConnected(
                        true
                );
            else if (action.equals(Intent.ACTION_POWER_DISCONNECTED))
                NeutronMPService.this.onPowerConnected(
                        false
                );
        }
    }

    public class RebootShutdownBroadcastHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            new StringBuilder().append("detected: ").append(intent.getAction()).append(", stopping self...");

            // With a core present, exit goes through the core; otherwise the service schedules its
            // own stop with code 4.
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

    public class SettingsObserver extends ContentObserver {
        public SettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // Changes are ignored while isRunningStatic reports true.
            if (NeutronMPService.isRunningStatic(NeutronMPService.this))
                return;

            // Debounce bursts of change notifications
            NeutronMPService.this.serviceHandler.removeMessages(46);
            NeutronMPService.this.serviceHandler.sendEmptyMessageDelayed(
                46, 250L
            );
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }
    }

    public static class TimerState {
        public int seconds;
        public int totalSeconds;
        public int minutes;
        public int totalMinutes;
        public int hours;
        public int totalHours;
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
     * Every message on this looper is forwarded to dispatchMessage and runs on the looper's
     * thread.
     */
    public class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            NeutronMPService.dispatchMessage(NeutronMPService.this, message);
        }
    }

    public static class TrackState {
        public boolean isRepeat;
        public boolean isShuffle;
        public long anchorTime;
        public long anchorPosition;
    }

    // Walks the collected URIs one at a time
    public class UriQueue {
        /**
         * URIs are collected once, when the queue is created. The list must not be modified
         * afterwards, or the iterator below throws ConcurrentModificationException.
         */
        public final ArrayList<Uri> uris = UriHelper.collectUris(NeutronMPService.this);
        public final Iterator<Uri> iterator = uris.iterator();

        /**
         * Each call handles one URI. Once the list is exhausted, every further call invokes
         * onUrisProcessed again.
         */
        public void processNext() {
            if (!iterator.hasNext()) {
                NeutronMPService.this.onUrisProcessed();
                return;
            }
            UriHelper.processUri(NeutronMPService.this, iterator.next());
        }
    }

    public static class PendingRequest {
        public String album;
        public String artist;
        public String title;
    }

    public class EmptyMarker {}
}
