/*
 * Plays a Playlist through one MediaPlayer at a time, driven by start intents and by the player's
 * own callbacks. A PLAY for a playlist not held sends the request's load PendingIntent and waits;
 * notifyPlaylistLoaded later hands the loaded playlist over on the main thread and plays
 * trackIndex. play releases any earlier player and prepares a new one asynchronously, and
 * onPrepared starts it. Every state change goes through setState, which mirrors it into the
 * playlist and broadcasts it locally. The static instance lets the static notify methods reach the
 * running service.
 */
package com.telsara.music.ladyzamar;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks with a MediaPlayer: assets from the playlist's folder, files and
 * live streams from their URLs. It reports what it does by local broadcast and, when a track
 * ends, moves on as the playlist's repeat and shuffle modes say.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from play until onPrepared; position and duration report -1 during it.
     */
    public enum PlaybackState {Preparing, Playing, Paused, Stopped}

    /**
     * The get*Action methods return these so callers can build intents for each control.
     */
    static final String ACTION_START = "com.telsara.music.ladyzamar.audio.action.START";
    static final String ACTION_PLAY = "com.telsara.music.ladyzamar.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.telsara.music.ladyzamar.audio.action.PAUSE";
    static final String ACTION_STOP = "com.telsara.music.ladyzamar.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.telsara.music.ladyzamar.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.telsara.music.ladyzamar.audio.action.NEXT";

    // The running service, which the playlist manager tells about loaded and expanded playlists.
    private static AudioService instance;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    /**
     * Starts Stopped, and only setState changes it afterwards.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private boolean active;
    // Set while waiting for the playlist manager to load the playlist a play request named.
    private String awaitedPlaylistId;
    /**
     * True while a play request waits for its playlist; play, stop, a failed send or
     * setAutoPlay(false) clear it.
     */
    private boolean autoPlay;
    /**
     * The title from the PLAY intent, shown by getCurrentTitle until a track has been set up.
     */
    private String pendingTitle;

    /** The track that the next play request starts; a play intent's TRACK_INDEX sets it. */
    int trackIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        active = true;
        // Set last, so a notify call that finds the service also finds its broadcast manager
        // ready.
        instance = this;
    }

    @Override
    public void onDestroy() {
        active = false;
        releasePlayer();
        // A service created later may already have replaced instance; clearing only this one's
        // reference keeps the newer one reachable.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action falls through every branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without the extra, the index from the previous request is kept.
            trackIndex = intent.getIntExtra("com.telsara.music.ladyzamar.extra.TRACK_INDEX", trackIndex);
            String playlistId = intent.getStringExtra("com.telsara.music.ladyzamar.extra.PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra("com.telsara.music.ladyzamar.extra.PLAYLIST_LOAD_INTENT");
            // Loads only when a load intent is given and no playlist is held or the id differs.
            // Example: holding "a", a request for "b" waits for loading, while one for "a" or with
            // no id plays at once.
            if (loadIntent != null && (playlist == null || (playlistId != null && !playlistId.equals(playlist.id)))) {
                // The playlist is played once the manager has loaded it.
                awaitedPlaylistId = playlistId;
                autoPlay = true;
                pendingTitle = intent.getStringExtra("com.telsara.music.ladyzamar.extra.TITLE");
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // Cleared so that a later load notice does not start playback for a request
                    // that never went out.
                    autoPlay = false;
                    broadcastError(getString(R.string.error_no_playlist));
                }
            } else {
                play(trackIndex);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // Plays only when previousTrack reports true; otherwise the current state stays as it
            // is.
            if (playlist != null && playlist.previousTrack()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    /** The manager loaded a playlist: a play request waiting for it is carried out now. */
    static void notifyPlaylistLoaded(Playlist loaded) {
        AudioService service = instance;
        // A loaded playlist with a null id never matches, and neither does one arriving after
        // autoPlay was cleared.
        if (service != null && service.autoPlay && loaded.id != null && loaded.id.equals(service.awaitedPlaylistId)) {
            service.handOver(loaded);
        }
    }

    /**
     * The manager expanded a playlist anew: a stopped service drops its copy of it, so the
     * expanded one is handed over on the next bind.
     */
    static void notifyPlaylistExpanded(Playlist expanded) {
        AudioService service = instance;
        // Only a stopped service drops its playlist, so a playing or paused track keeps the one it
        // is using.
        if (service != null && service.state == PlaybackState.Stopped && expanded.isSameAs(service.playlist)) {
            service.playlist = null;
        }
    }

    // The manager reports from its worker thread; the player is used from the main thread only.
    private void handOver(final Playlist loaded) {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Checked again on the main thread, because a stop or setAutoPlay(false) may have
                // come between the post and the run.
                if (autoPlay) {
                    setPlaylist(loaded);
                    play(trackIndex);
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist takes the service's current state, so both report the same thing.
        if (playlist != null) {
            playlist.playbackState = state;
        }
    }

    /** Whether a play request still waiting for its playlist starts once the playlist arrives. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    private void play(int index) {
        // Releasing first keeps at most one player alive; the old player's late callbacks then
        // fail the identity checks below.
        releasePlayer();
        autoPlay = false;
        awaitedPlaylistId = null;
        // With nothing to play, the service goes to Stopped and broadcasts an error instead.
        if (playlist == null || playlist.size() == 0) {
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // An index out of range falls back to the first track: index 7 in a five-track playlist
        // plays index 0.
        playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : 0);
        AudioItem item = playlist.getCurrentItem();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // With folder "songs" and url "a.mp3" the asset path is "songs/a.mp3"; a null or
                // empty folder leaves just "a.mp3".
                String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.url : item.url;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                // A downloaded track plays from its file in the activity's cache.
                String downloaded = AudioCacheService.getDownloadedPath(item.url);
                // A null path means no downloaded file, so the URL itself goes to the player.
                player.setDataSource(downloaded != null ? downloaded : item.url);
            }
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.error_playing_track, item.title));
            return;
        }
        // The intent's title is no longer needed, since getCurrentTitle now finds the item through
        // the new player.
        pendingTitle = null;
        sendBroadcast("com.telsara.music.ladyzamar.broadcast.TRACK_CHANGED", null, null);
        setState(PlaybackState.Preparing);
        sendBroadcast("com.telsara.music.ladyzamar.broadcast.NOW_PLAYING_TEXT_CHANGED",
                "com.telsara.music.ladyzamar.extra.NOW_PLAYING_TEXT", getCurrentTitle());
        // Returns at once; onPrepared starts playback when the player is ready.
        player.prepareAsync();
    }

    private void pause() {
        // Ignored while Preparing, so the track still starts once prepared.
        if (player != null && state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // Cleared so that a playlist arriving after a stop does not start playing.
        autoPlay = false;
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A callback from a released player is ignored.
        if (mediaPlayer == player) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        // Plays the index that advance leaves when it reports true; otherwise playback stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Read before releasing, because getCurrentItem returns null once the player is gone.
        AudioItem item = getCurrentItem();
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.error_playing_track, item != null ? item.title : ""));
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent("com.telsara.music.ladyzamar.broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telsara.music.ladyzamar.extra.STATE", newState.name());
        intent.putExtra("com.telsara.music.ladyzamar.extra.PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        sendBroadcast("com.telsara.music.ladyzamar.broadcast.ERROR", "com.telsara.music.ladyzamar.extra.ERROR_MESSAGE", message);
    }

    /**
     * Every broadcast is local and carries CATEGORY_DEFAULT; a null extra name sends the action
     * alone.
     */
    private void sendBroadcast(String action, String extra, String value) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extra != null) {
            intent.putExtra(extra, value);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public void seekTo(int position) {
        // Seeking is ignored while Preparing or Stopped, and POSITION_CHANGED goes out only when a
        // seek was made.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            player.seekTo(position);
            Intent intent = new Intent("com.telsara.music.ladyzamar.broadcast.POSITION_CHANGED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.telsara.music.ladyzamar.extra.SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /** The position in the track in milliseconds, or -1 when no track is ready. */
    public int getCurrentPosition() {
        return player != null && state != PlaybackState.Preparing ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, or -1 when it is unknown or a live stream. */
    public int getDuration() {
        // A live source reports -1 even if the player gives a length.
        return player != null && state != PlaybackState.Preparing && !isStreaming() ? player.getDuration() : -1;
    }

    public AudioItem getCurrentItem() {
        // Null whenever no player exists, for instance after a stop or an error, even though the
        // playlist keeps its index.
        return playlist != null && player != null ? playlist.getCurrentItem() : null;
    }

    public String getCurrentTitle() {
        AudioItem item = getCurrentItem();
        if (item != null) {
            return item.title;
        }
        // Falls back to the pending title from a waiting request, then to the no-track string.
        return pendingTitle != null ? pendingTitle : getString(R.string.no_track);
    }

    public boolean hasCurrentTrack() {
        return getCurrentItem() != null;
    }

    public PlaybackState getState() {
        return state;
    }

    /** Whether the service is running: created and not yet destroyed. */
    public boolean isActive() {
        return active;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && item.source.isLive();
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Reports OFF when no playlist is held.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped, not kept for later.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Reports SEQUENTIAL when no playlist is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
