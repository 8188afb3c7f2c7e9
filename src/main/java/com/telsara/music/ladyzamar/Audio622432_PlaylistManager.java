/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every status change goes through setStatus, which
 * also writes it to SharedPreferences, so readStatus and the isLoadingOrExpanding-style helpers
 * can report progress without a running instance. A loaded or expanded playlist is kept in the
 * static currentPlaylist, which later EXPAND and SAVE requests work on. A CANCEL is caught in
 * onStartCommand on the main thread; it sets the cancelled flag, cancels the PlaylistFile or
 * Expander held in the volatile fields and stops the service, and the worker checks those after
 * each operation returns.
 */
package com.telsara.music.ladyzamar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio622432_PlaylistManager extends IntentService {

    public static final String PLAYLIST_MANAGER_ACTION_EXPAND =
            "com.telsara.music.ladyzamar.Audio622432.PlaylistManager.action.EXPAND";
    public static final String PLAYLIST_MANAGER_ACTION_LOAD =
            "com.telsara.music.ladyzamar.Audio622432.PlaylistManager.action.LOAD";
    public static final String PLAYLIST_MANAGER_ACTION_SAVE =
            "com.telsara.music.ladyzamar.Audio622432.PlaylistManager.action.SAVE";
    public static final String PLAYLIST_MANAGER_ACTION_CANCEL =
            "com.telsara.music.ladyzamar.Audio622432.PlaylistManager.action.CANCEL";
    /**
     * Result broadcasts; each is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers in this process get them.
     */
    public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED =
            "com.telsara.music.ladyzamar.Audio622432.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED =
            "com.telsara.music.ladyzamar.Audio622432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED =
            "com.telsara.music.ladyzamar.Audio622432.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED =
            "com.telsara.music.ladyzamar.Audio622432.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_MANAGER_BROADCAST_ERROR =
            "com.telsara.music.ladyzamar.Audio622432.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a shorter prefix without Audio622432, unlike the actions, broadcasts and
     * getPrefix().
     */
    public static final String PLAYLIST_MANAGER_EXTRA_FILENAME =
            "com.telsara.music.ladyzamar.PlaylistManager.extra.FILENAME";
    public static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID =
            "com.telsara.music.ladyzamar.PlaylistManager.extra.PLAYLIST_ID";
    public static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID =
            "com.telsara.music.ladyzamar.PlaylistManager.extra.FILES_RES_ID";
    public static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID =
            "com.telsara.music.ladyzamar.PlaylistManager.extra.TITLES_RES_ID";
    public static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID =
            "com.telsara.music.ladyzamar.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID =
            "com.telsara.music.ladyzamar.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS =
            "com.telsara.music.ladyzamar.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String PLAYLIST_MANAGER_EXTRA_STATUS =
            "com.telsara.music.ladyzamar.PlaylistManager.extra.STATUS";
    public static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING =
            "com.telsara.music.ladyzamar.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Used only when a LOAD intent lacks the max-age extra; 24 * 60 * 60 * 1000 = 86,400,000.
     */
    static final long PLAYLIST_MANAGER_DEFAULT_MAX_AGE_MILLISECS = 86400000L; // one day
    private static final String PLAYLIST_MANAGER_BROADCAST_CATEGORY = Intent.CATEGORY_DEFAULT;
    private static final String PLAYLIST_MANAGER_SHARED_PREFS_NAME =
            "com.telsara.music.ladyzamar.Audio622432.PlaylistManager";
    static private final String PLAYLIST_MANAGER_SHARED_PREFS_KEY_STATUS = "STATUS";
    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty. It is written by LOAD, EXPAND and setCurrentPlaylist and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
     * broadcastError copies it into each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL and never cleared, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcast;
    /**
     * The file operation and expander last started, kept so the main thread can cancel them;
     * neither is cleared after it finishes.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.Expander playlistExpander;

    public Audio622432_PlaylistManager() {
        super("Audio622432_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file is accepted
     * however old.
     */
    static Intent createLoadIntent(Context contextToUse, String filename) {
        Intent i =
                new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null,
                                contextToUse, Audio622432_PlaylistManager.class);

        i.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);

        i.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }


    /**
     * Returns the playlist and sets FRESH on success. A stale, missing or unreadable file returns
     * null and sets STALE, NOT_FOUND or ERROR_LOADING. A cancel or abort returns null and leaves
     * the status as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        // Stored in the field before load starts, so a CANCEL or onDestroy on the main thread can
        // reach it during the read.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null) {
            return null;
        }

        Playlist playlist = null;
        PlaylistStatus new_status;
        try {
            // now is taken before the read, so the time spent loading does not add to the age.
            long now = System.currentTimeMillis();

            playlistFile.load(this, filename);
            // Cancelled or aborted while loading: no status change.
            if (playlistFile.isCancelled() ||
                playlistFile.state == Playlist.PlaylistFile.State.ABORTED) {
                return null;
            }

            long age = now - playlistFile.timestamp;
            // With a one-day limit, a file saved two days ago has age 172,800,000 > 86,400,000 and
            // is STALE; a timestamp in the future gives a negative age and is STALE too.
            if (maxAgeMillisecs > 0 &&
                (age < 0 || age > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = new Playlist(playlistFile, this, (byte) 0);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent stores currentPlaylist and sends the
            // loaded broadcast.
            AudioService.notifyPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException e) {
            new_status = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException e) {
            e.printStackTrace();
            new_status = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(new_status);

        // Only reached after an exception, where playlist is still null.
        return playlist;
    }


    /**
     * Reads the last status saved by the playlist manager.
     *
     * @param c context to be used to get a {@link SharedPreferences} object
     * @return the saved status, or UNKNOWN if none was saved
     */
    static PlaylistStatus readStatus(ContextWrapper c) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences p =
                c.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_NAME,
                                                 Context.MODE_PRIVATE);
        if (p != null &&
            p.contains(PLAYLIST_MANAGER_SHARED_PREFS_KEY_STATUS))
        {
            // Enum.valueOf throws IllegalArgumentException if the stored text names no
            // PlaylistStatus constant.
            result = PlaylistStatus.valueOf(
                                 p.getString(PLAYLIST_MANAGER_SHARED_PREFS_KEY_STATUS,
                                                       PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }


    /**
     * The same prefix begins the action and broadcast names, and without the trailing dot it is
     * the prefs file name.
     */
    public static String getPrefix() {
        return "com.telsara.music.ladyzamar.Audio622432.PlaylistManager.";
    }


    /**
     * Replaces the playlist that later EXPAND and SAVE requests use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            // Status is set first because broadcastError copies the current status into the
            // broadcast.
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Held in the field so onDestroy can see it; while status is SAVING, onDestroy leaves
            // it running.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);

                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit() writes synchronously, so a readStatus from another component right after this call
     * sees the new value.
     */
    private void setStatus(PlaylistStatus new_status) {
        status = new_status;
        saveStatus(PLAYLIST_MANAGER_SHARED_PREFS_KEY_STATUS, new_status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(PLAYLIST_MANAGER_BROADCAST_CATEGORY);

        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        localBroadcast.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status_to_save) {
        SharedPreferences p = getSharedPreferences(
                PLAYLIST_MANAGER_SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);

        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString(key, status_to_save.name());
                editor.commit();
            }
        }
    }

    /**
     * filename and playlist id are added only when non-null; the status extra is always present.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();

        intent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
        intent.addCategory(PLAYLIST_MANAGER_BROADCAST_CATEGORY);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist_id);
        }

        localBroadcast.sendBroadcast(intent);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * This and the two helpers below read the persisted status. They answer without a running
     * instance and return whatever was last written, even by an instance that has since ended.
     */
    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so every broadcast path can rely on
        // localBroadcast.
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            // Cancel a pending file operation unless a save is in progress.
            if (playlistFile != null &&
                    (playlistFile.state == Playlist.PlaylistFile.State.STARTING ||
                            playlistFile.state == Playlist.PlaylistFile.State.RUNNING)) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status, unlike the file operation above.
        if (playlistExpander != null &&
            (playlistExpander.state == Playlist.Expander.State.STARTING ||
             playlistExpander.state == Playlist.Expander.State.RUNNING)) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            // A missing or empty filename gives ERROR_LOADING. Otherwise LOAD ends in one of three
            // ways: a cancel gives CANCELLED_LOADING and an error broadcast, and a playlist gives
            // the loaded broadcast. Anything else gives the not-loaded broadcast carrying the
            // status loadPlaylist left, which is still LOADING after an abort.
            if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                Playlist playlist = null;

                final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                // Without the extra the one-day default applies; createLoadIntent always sends 0.
                long maxAgeMillisecs = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS,
                                                           PLAYLIST_MANAGER_DEFAULT_MAX_AGE_MILLISECS);

                if ((filename == null ||
                     "".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // If loading was cancelled, report it as an error.
                    if (cancelled ||
                        (playlistFile != null &&
                         playlistFile.isCancelled()) ||
                        (playlistExpander != null &&
                         playlistExpander.isCancelled())) {
                        // playlistExpander can be left from an earlier EXPAND in this instance, so
                        // its cancelled state also ends a load this way.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast_intent = new Intent();

                            broadcast_intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
                            broadcast_intent.addCategory(PLAYLIST_MANAGER_BROADCAST_CATEGORY);

                            // Stored before the broadcast is sent, so a receiver calling
                            // getCurrentPlaylist gets this playlist.
                            currentPlaylist = playlist;

                            broadcast_intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                            broadcast_intent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcast.sendBroadcast(broadcast_intent);
                        }
                    }
                    else {

                        {
                            Intent broadcast_intent = new Intent();

                            broadcast_intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast_intent.addCategory(PLAYLIST_MANAGER_BROADCAST_CATEGORY);
                            broadcast_intent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
                            broadcast_intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);

                            localBroadcast.sendBroadcast(broadcast_intent);
                        }
                    }
                }
            }
            else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {

                // EXPAND works on currentPlaylist; with none it fails with ERROR_EXPANDING and an
                // error broadcast without an id.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;

                if (playlist != null) {

                    String playlist_id = playlist.id;

                    Playlist expanded_playlist = null;

                    // Ids of four string-array resources, read below and passed to addTracks as
                    // files, titles, descriptions and track types.
                    int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                    // A missing filename is null, which does not equal the empty string and so
                    // does not stop the flag here; savePlaylist then fails it with ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals(filename) &&
                            intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);

                    // If the service has been cancelled, report it as an error.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);

                        // Nulling the expanded playlist even though
                        // it was already initialized above.
                        expanded_playlist = null;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before building, so a CANCEL arriving meanwhile
                            // can call cancel() on it.
                            playlistExpander = new Playlist.Expander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.Expander expander = playlistExpander;
                                // Category, artwork, source and language are copied from the
                                // current playlist; id and name went into the constructor.
                                expander.category = playlist.category;
                                expander.artwork = playlist.artwork;
                                expander.source = playlist.source;
                                expander.language = playlist.language;
                                expanded_playlist =
                                        expander
                                                .addTracks(files, titles, descriptions, trackTypes)
                                                .build();
                            }
                        }
                    }

                    // If expanding was cancelled, report it as an error.
                    if ((playlistExpander != null &&
                         playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist_id);
                    }
                    else if (expanded_playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.notifyPlaylistExpanded(playlist);

                        if (expanded_playlist != null) {
                            Intent broadcast_intent = new Intent();

                            broadcast_intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
                            broadcast_intent.addCategory(PLAYLIST_MANAGER_BROADCAST_CATEGORY);

                            // From here on, EXPAND and SAVE requests work on the expanded
                            // playlist.
                            currentPlaylist = expanded_playlist;

                            broadcast_intent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, expanded_playlist.id);
                            localBroadcast.sendBroadcast(broadcast_intent);
                        }

                        if (saveAfterExpanding) {
                            // Runs after the expanded broadcast, moving status from EXPANDED to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expanded_playlist, filename);
                        }
                    }
                    // A cancel reported above is not reported again as an error.
                    else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlist_id);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;

                String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL acts while
     * the worker is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                // Flag the cancellation and stop any running file or expand operation.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf() with no start id stops the service even with requests still queued;
                // onDestroy then runs.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
