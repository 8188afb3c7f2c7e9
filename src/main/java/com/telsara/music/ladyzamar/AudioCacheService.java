/*
 * Keeps the active map of cached audio items and runs downloads, saves and loads by starting other
 * services with intents, then reacting to the local broadcasts those services send back. Requests
 * arrive as onStartCommand actions or as calls through the bound interface. download() marks an
 * item QUEUED, starts FileDownloader and enters the foreground, and FileDownloaderReceiver then
 * moves the item to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR, rebroadcasting under AudioCache
 * actions. pendingDownloads and activeDownloads pair each started download with its end event, and
 * when the count reaches zero the map is saved if changed and the foreground notification removed.
 * A static registry hands maps to the saver by filename, while savingFilename and loadingFilename
 * allow one save and one load of a given name at a time.
 */
package com.telsara.music.ladyzamar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both as a started service, through the action strings handled in onStartCommand, and as a
 * bound service whose clients call the AudioCacheApi methods directly on this instance.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Null until onCreate assigns it; every broadcast helper and every receiver registration goes
     * through it, so none of them can run before onCreate.
     */
    LocalBroadcastManager localBroadcast;
    /**
     * The active map; setActiveFile and mergeIntoCache replace it and onDestroy sets it to null,
     * after which the accessors below return their empty defaults.
     */
    AudioCacheMap cache;
    /**
     * Name the active map is saved under; FileDownloaderReceiver accepts an event outright only
     * when its AUDIO_CACHE_FILENAME equals this value, and download() stamps it on each request.
     */
    String currentFilename = "";
    /**
     * Name of the save in flight, or empty when none; startSaver refuses a second save of this
     * name, and the saver receiver only reacts to events carrying it. It stays null until onCreate
     * sets it to empty.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, or empty when none; loadCache refuses to start the same name
     * twice until the loader receiver clears it on LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
     */
    private String loadingFilename;
    /**
     * A file to load once the current save ends; every end of a save (SAVED, CANCELLED or ERROR)
     * loads it and empties it, and loadCache empties it when it starts that load directly.
     */
    private String queuedFilename = "";
    /**
     * Millisecond clock time of the last SAVED event for savingFilename; compared with
     * lastChangeTime by hasUnsavedChanges.
     */
    private long lastSaveTime;
    /**
     * Millisecond clock time of the last status change or completed load; any value later than
     * lastSaveTime means the map has changes not yet saved.
     */
    private long lastChangeTime;

    /**
     * When non-null it is told of each status change right after the STATUS_CHANGE broadcast is
     * sent.
     */
    private AudioCacheApi.AudioCacheStatusListener statusListener;
    /**
     * Created on first use by trackDownload and set back to null whenever its last URI is removed,
     * so every reader checks for null first.
     */
    private Set<String> pendingDownloads; // Set of URIs that we are waiting for.
    /**
     * Raised once per download this service starts and once per outside download first seen
     * DOWNLOADING; lowered once per end event of a tracked URI and clamped at zero, where the
     * foreground state is released.
     */
    private int activeDownloads; // Total active downloads

    /**
     * Each of these four receivers is registered in onCreate only when null and unregistered and
     * nulled in onDestroy, so none is registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Static, so it is shared by every instance and reachable through getCache without one;
     * created by the first registerCache with a non-empty name. ConcurrentHashMap rejects null
     * keys and values, which registerCache's checks keep out.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Fetched in onCreate; used to create the channel and to repost the download notification with
     * progress.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so each progress update edits the same
     * builder and notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Counts the download and posts the notification under R.id.audio_download_notification, the
     * same id the PROGRESS handler passes to notify, so progress updates replace this notification
     * in place.
     */
    private void startForegroundNotification(Notification notification)
    {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Instance field initializers, deleteCallback included, run before this body, so the map gets
     * a non-null delete callback; its status callback is attached later in onCreate.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
    }

    // Callback from cache; reports the result of deleting a cached file.

    private AudioCacheMap.CacheDeleteCallback deleteCallback = new AudioCacheMap.CacheDeleteCallback() {
        @Override
        public void onDeleted(String url, String path, boolean success) {
            // On success a DELETED broadcast carries the URL and path; on failure an ERROR
            // broadcast carries a localized message naming the path, keyed by the URL.
            if (success)
                broadcastDeleted(url, path);
            else
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Attached as statusCallback to each map this service makes active, so every status change in
     * the active map comes through here.
     */
    private AudioCacheApi.AudioCacheStatusListener cacheStatusCallback = new AudioCacheApi.AudioCacheStatusListener() {
        @Override
        public void onStatusChanged(String filename, final CacheItem.CacheStatus status) {
            // Marks the map dirty, so hasUnsavedChanges is true until a later SAVED event moves
            // lastSaveTime past this time.
            lastChangeTime = System.currentTimeMillis(); // Indicate its been changed now!

            // Broadcast the status change
            Intent intent = new Intent();
            // The status is sent as its enum name in STATUS and the file in FILE; a receiver can
            // rebuild the enum with CacheItem.CacheStatus.valueOf.
            intent.setAction("com.telsara.music.ladyzamar.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.telsara.music.ladyzamar.extra.STATUS", status.name());
            intent.putExtra("com.telsara.music.ladyzamar.extra.FILE", filename);

            localBroadcast.sendBroadcast(intent);

            // The direct listener hears the change after local receivers have been sent it.
            if (statusListener !=null)
                statusListener.onStatusChanged(filename,status);
        }
    };

    /**
     * Size argument given to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * A non-empty name with a map stores or replaces its entry; with a null map it removes the
     * entry; a null or empty name is ignored. For example registerCache("a.dat", null) drops
     * whatever map was stored under "a.dat".
     */
    public static void registerCache (String filename, AudioCacheMap cacheMap)
    {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cacheRegistry != null) {
                if (cacheMap != null) {
                    cacheRegistry.put(filename, cacheMap);
                }

                else
                    cacheRegistry.remove (filename);
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes under "notfound_" plus the name in private
     * preferences named after this class; false by default and for an empty name. The name must
     * not be null, as length() is called on it.
     */
    static boolean isNotFound (Context context, String filename)
    {
        boolean result = false;
        if (filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences (AudioCacheService.class.getSimpleName(),Context.MODE_PRIVATE);
            if (prefs != null)
                result = prefs.getBoolean ("notfound_" + filename,false);
        }
        return result;
    }

    /**
     * Returns the text after the last '/', or when there is none, after the last '\\'. For
     * "/data/cache/song.mp3" that is "song.mp3", for "C:\\a\\b.ogg" it is "b.ogg", "x" stays "x",
     * and null gives "".
     */
    static String getFileName (String path)
    {
        if (path == null)
            return "";

        int slash = path.lastIndexOf ('/');
        if (slash < 0)
            slash = path.lastIndexOf('\\');
        if (slash >= 0)
            path = path.substring (slash + 1);

        return path;
    }

    /**
     * Saves the active map under the given name, which need not be currentFilename.
     */
    void saveCache (String filename)
    {
        startSaver(filename,cache);
    }

    /**
     * Starts AudioCacheSaver for a non-empty name and non-null map, unless a save of that same
     * name is already in flight; ContextCompat uses startForegroundService on Android O and later.
     */
    private void startSaver (String filename, AudioCacheMap cacheMap)
    {
        if (filename != null && filename.length() > 0 && cacheMap != null && ! filename.equals (savingFilename))
        {
            Intent intent = new Intent (AudioCacheService.this, AudioCacheSaver.class);
            // The map is put in the static registry under the same name sent as FILENAME, so it
            // can be found with getCache by that name.
            registerCache (filename,cacheMap);
            intent.putExtra ("com.telsara.music.ladyzamar.extra.FILENAME", filename);
            // Set before the start so a repeat request for this name is refused until the saver
            // receiver clears it.
            savingFilename = filename; // Save the filename being saved
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Looks up the static registry; null for a null or empty name, before any registration, or
     * when nothing is stored under the name.
     */
    public static AudioCacheMap getCache (String filename)
    {
        if (filename != null && filename.length() > 0 && cacheRegistry != null)
            return cacheRegistry.get(filename);

        return null;
    }

    /**
     * Called when the last active download ends and in onDestroy; saves under currentFilename,
     * which startSaver ignores while it is empty.
     */
    private void saveCurrentIfChanged()
    {
        if (hasUnsavedChanges())
        {
            startSaver (currentFilename,cache);
        }
    }

    /**
     * Writes the flag isNotFound reads; apply() commits the change to memory at once and writes it
     * to disk in the background.
     */
    private static void markNotFound (Context context, String filename)
    {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename,true);
                    editor.apply();
                }
            }
        }
    }

    // Merges a loaded cache record into the active cache and deletes its saved file.
    // Returns true when a registered record was merged.

    private boolean mergeIntoCache (String filename)
    {
        // Stays false for a null or empty name, for currentFilename itself, or when nothing is
        // registered under the name.
        boolean result = false;
        // The active file's own load is handled by the non-merge LOADED branch through
        // setActiveFile, so it is refused here.
        if (filename != null && filename.length() > 0 && ! filename.equals(currentFilename)) {
            final AudioCacheMap cacheMap = getCache(filename);
            if (cacheMap != null) {
                if (cacheMap != null) {
                    // The adopted map is rewired so deletions and status changes reach this
                    // service as they did from the old active map.
                    cacheMap.deleteCallback = deleteCallback; // Set callback for deleted files
                    cacheMap.statusCallback = cacheStatusCallback; // Set callback for item status changes

                    // Folds the old active map into the loaded one before the swap, unless they
                    // are the same object.
                    if (cacheMap != cache) {
                        if (cache != null)
                            cacheMap.mergeFrom(cache); // In case anything got downloaded that wasn't added
                    }

                    cache = cacheMap; // Assign this cache as the currently active cache
                    // From here getCache(currentFilename) returns the merged map.
                    registerCache(currentFilename, cache);
                }

                // Finally, delete the saved file now that it has been merged
                final File file = getFileStreamPath(filename);
                // getFileStreamPath resolves the name inside the app's private files directory.
                final String path = file.getAbsolutePath();
                // The delete only runs when the file exists, and its outcome is not acted on.
                if (file.exists())
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            // Nothing further to do
                        }
                    }).execute(path);
                // Flagged not found even when no file was there, so isNotFound reports true for
                // this name from now on.
                markNotFound(this,filename);

                // The merged map stays reachable only under currentFilename once this entry is
                // gone.
                if (filename != null && filename.length() > 0 && cacheRegistry != null)
                    cacheRegistry.remove (filename);

                // True once the map is merged, whether or not a saved file had to be deleted.
                result = true;
            }
        }
        return result;
    }

    /**
     * With nothing registered under the name, a fresh map is made active, registered and a load
     * started; the loader's later LOADED event for this name returns here with merge true and
     * finds it registered. With a registered map, it is adopted and, when merge is set, the
     * previous map is folded into it first.
     */
    void setActiveFile (String filename, boolean merge)
    {
        AudioCacheMap map = getCache (filename);
        if (map == null)
        {
            // No merge happens on this branch; whatever the previous active map held is not
            // carried into the fresh one.
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cache.statusCallback = cacheStatusCallback; // Set callback for item status changes
            registerCache (filename, cache);
            // Started after registration and before currentFilename changes; loadCache does not
            // read currentFilename.
            loadCache (filename);
        }

        else
        {
            map.deleteCallback = deleteCallback; // Set callback for deleted files
            map.statusCallback = cacheStatusCallback; // Set callback for item status changes

            if (merge)
            {
                if (cache != null && map != cache)
                    map.mergeFrom(cache); // In case anything got downloaded that wasn't added
            }

            cache = map;
        }

        // Set on both branches, so FileDownloaderReceiver starts accepting events stamped with the
        // new name.
        currentFilename = filename;
    }

    /**
     * This and the three setters below forward to the active map and do nothing when it is null,
     * as it is after onDestroy.
     */
    final public void setItemSize(String uri, int size)
    {
        if (cache != null)
            cache.setSize (uri,size);
    }

    final public void updateItem(String uri, int size, CacheItem.CacheStatus status)
    {
        if (cache != null)
            cache.setSizeAndStatus (uri,size,status);
    }

    final public void setItemStatus(String uri, CacheItem.CacheStatus status)
    {
        if (cache != null)
            cache.setStatus (uri,status);
    }

    final public void setItemFlag(String uri, boolean flag)
    {
        if (cache != null)
            cache.setFlag (uri,flag);
    }

    /**
     * For example a change at 1000 with the last save at 900 gives true; a SAVED event at 1200
     * makes it false until the next change.
     */
    private boolean hasUnsavedChanges ()
    {return lastChangeTime > lastSaveTime; }

    // Starts a download without overwriting or autoplay.

    final public boolean requestDownload(String uri)
    {
        // The result is download's: true when started, already pending or already cached with its
        // file present.
        return download(uri,false,false,null);
    }

    /**
     * The channel id "audio_cache" matches the channel onCreate creates on Android O and later;
     * only the first post alerts, later progress updates are silent, and the notification cannot
     * be swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder ()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    // Sends the URI to FileDownloader unless it is already queued or, when not overwriting, already cached.
    final public boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already pending counts as success with no second FileDownloader start.
        if (isQueued(uri))
            return true; // If it's already queued, do nothing, but not a problem

        // A null cache or a null or empty URI returns false.
        if (cache != null && uri != null && uri.length() > 0 )
        {
            // Skipped when overwriting; when the map reports the URI cached but its file is gone,
            // the code falls through and downloads again.
            if (! overwrite && cache.isCached (uri))
            {
                final String path = cache.getCachePath (uri);
                final File file = new File (path);
                if (file.exists()) {
                    // The item is set READY and ALREADY_IN_CACHE carries the existing path instead
                    // of a download.
                    cache.setStatus(uri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }

            // Offline, nothing is queued and false is returned with the item's status untouched.
            if (NetworkChecker.isConnected())
            {
                // QUEUED is set before FileDownloader starts, so listeners see it ahead of any
                // DOWNLOADING event.
                cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);

                File file = new File (cache.getDirectory());
                // The cache directory is created if missing; an existing directory is not an
                // error, and the result is not checked.
                file.mkdirs();

                String filename = cache.createPartialPath(uri);
                // The map records the partial path it created for this URI, which getPartialPath
                // later returns.
                cache.setPartialPath (uri,filename);

                Intent serviceIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                serviceIntent.putExtra("com.telsara.music.ladyzamar.extra.FROM_URI", uri);
                serviceIntent.putExtra("com.telsara.music.ladyzamar.extra.TO_PATH", cache.getCachePath(uri));
                serviceIntent.putExtra("com.telsara.music.ladyzamar.extra.ACCEPT_HEADER", "audio/*");
                serviceIntent.putExtra("com.telsara.music.ladyzamar.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver compares this stamp with currentFilename to decide
                // whether the events belong to the active map.
                serviceIntent.putExtra("com.telsara.music.ladyzamar.extra.AUDIO_CACHE_FILENAME", currentFilename);
                serviceIntent.putExtra("com.telsara.music.ladyzamar.extra.TIMESTAMP",System.currentTimeMillis());

                if (autoplayIntent != null)
                    serviceIntent.putExtra("com.telsara.music.ladyzamar.extra.AUTOPLAY_INTENT",autoplayIntent);

                serviceIntent.putExtra("com.telsara.music.ladyzamar.extra.OVERWRITE",false);

                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                unacceptableTypes.add ("text/html");
                serviceIntent.putStringArrayListExtra("com.telsara.music.ladyzamar.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                // The foreground notification is shown only for a download that starts, as only its
                // end releases it.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                // A plain startService; this service itself holds the foreground state for the
                // download.
                startService(serviceIntent);

                // Keep track that we are downloading this item
                trackDownload (uri);

                // Reached only after the notification is posted and the URI tracked.
                return true;
            }
        }

        // Reached with a null cache, an empty URI or no network.
        return false;
    }

    /**
     * Empty when there is no active map.
     */
    public final String getCacheDirectory ()
    {
        if (cache != null)
            return cache.getDirectory();

        else
            return "";
    }

    // Deletes the cached file for the URI and marks its item as READY again.

    final public boolean deleteCached (final String uri)
    {
        // False when the URI is empty or the map does not report it cached; otherwise true as soon
        // as the delete is started, before its result is known.
        boolean result = false;
        if (cache != null && uri != null && uri.length() > 0 && cache.isCached(uri))
        {
            final String path = cache.getCachePath (uri);
            // A null or empty path still leads to true, with the item left as it was.
            if (path != null && path.length() > 0) {
                if (new File(path).exists())
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                cache.setFlag(uri, false);
                                cache.setStatus(uri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(uri, path);
                            } else
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                else {
                    // An already missing file resets the item directly, with no DELETED broadcast.
                    cache.setFlag(uri, false);
                    cache.setStatus(uri, CacheItem.CacheStatus.READY);
                }
            }

            result = true;
        }

        return result;
    }

    /**
     * Falls back to CacheItem.empty() rather than null when there is no active map.
     */
    final public CacheItem getItem (String uri)
    {
        if (cache != null)
            return cache.getItem (uri);

        return CacheItem.empty();
    }

    /**
     * This and the two getters below return false or "" when there is no active map.
     */
    final public boolean hasItem(String uri)
    {
        if (cache != null)
            return cache.hasItem (uri);

        return false;
    }

    final public boolean isCached (String uri)
    {
        if (cache != null)
            return cache.isCached (uri);

        return false;
    }

    final public String getCachePath (String uri)
    {
        if (cache != null)
            return cache.getCachePath (uri);

        else
            return "";
    }

    // The file the activity's cache, audio_cache.dat, downloaded the URI to; null when it has none.
    static String getDownloadedPath (String uri)
    {
        // Reads only the static registry, so it works without a service instance, but only while a
        // map is registered under that name.
        AudioCacheMap map = getCache ("audio_cache.dat");
        return map != null && map.isCached (uri) ? map.getCachePath (uri) : null;
    }

    // The file of that name in the cache directory.
    final public String getFilePath (String filename)
    {
        return new File (getCacheDirectory(), filename).getAbsolutePath();
    }

    // Gets the partial path, which is the path that the file is downloading to

    final public String getPartialPath (String uri)
    {
        // Empty when there is no active map.
        if (cache != null)
            return cache.getPartialPath (uri);

        else
            return "";
    }

    // Load saved info onto this cache map
    void loadCache (String filename)
    {
        // Skipped for a null or empty name, and for the name already loading until the loader
        // receiver clears loadingFilename.
        if (filename != null && filename.length() > 0 && ! filename.equals (loadingFilename)) {
            Intent intent = new Intent (AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra ("com.telsara.music.ladyzamar.extra.FILENAME", filename);
            loadingFilename = filename;
            // A plain startService, unlike the saver's foreground start.
            startService (intent);

            // Clearing it stops the saver receiver from loading the same name again when the
            // current save ends.
            if (filename.equals (queuedFilename))
                queuedFilename = "";
        }
    }

    /**
     * ERROR broadcast with the message in ERROR_MESSAGE and the key, a URI or file name, in FILE.
     */
    void broadcastErrorMessage(String key, String errorMessage)
    {
        Intent errorIntent = new Intent ();
        errorIntent.setAction("com.telsara.music.ladyzamar.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra ("com.telsara.music.ladyzamar.extra.ERROR_MESSAGE",errorMessage);
        errorIntent.putExtra ("com.telsara.music.ladyzamar.extra.FILE",key);
        localBroadcast.sendBroadcast(errorIntent);
    }
    /**
     * ERROR broadcast with no message and FILE set to "", used when the failure has no text or URI
     * to report.
     */
    void broadcastError()
    {
        Intent errorIntent = new Intent ();
        errorIntent.setAction("com.telsara.music.ladyzamar.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra ("com.telsara.music.ladyzamar.extra.FILE","");
        localBroadcast.sendBroadcast(errorIntent);
    }

    /**
     * Shared by cancelled saves and cancelled loads; the name goes in FILENAME.
     */
    void broadcastCancelled (String filename)
    {
        Intent intent = new Intent ();
        intent.setAction("com.telsara.music.ladyzamar.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.telsara.music.ladyzamar.extra.FILENAME",filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent after a merge or after the active file finishes loading.
     */
    void broadcastLoaded (String filename)
    {
        Intent intent = new Intent ();
        intent.setAction("com.telsara.music.ladyzamar.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.telsara.music.ladyzamar.extra.FILENAME",filename);
        localBroadcast.sendBroadcast(intent);
    }
    /**
     * FROM_URI and TO_PATH carry the source and the file it was saved to.
     */
    void broadcastDownloaded (String uri, String path)
    {
        Intent intent = new Intent ();
        intent.setAction("com.telsara.music.ladyzamar.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.telsara.music.ladyzamar.extra.FROM_URI",uri);
        intent.putExtra ("com.telsara.music.ladyzamar.extra.TO_PATH",path);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Same extras as DOWNLOADED, under the DELETED action.
     */
    void broadcastDeleted (String uri, String path)
    {
        Intent intent = new Intent ();
        intent.setAction("com.telsara.music.ladyzamar.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.telsara.music.ladyzamar.extra.FROM_URI",uri);
        intent.putExtra ("com.telsara.music.ladyzamar.extra.TO_PATH",path);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Same extras, telling listeners the file was already present so no download started.
     */
    private void broadcastAlreadyInCache (String uri, String path)
    {
        Intent intent = new Intent ();
        intent.setAction("com.telsara.music.ladyzamar.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.telsara.music.ladyzamar.extra.FROM_URI",uri);
        intent.putExtra ("com.telsara.music.ladyzamar.extra.TO_PATH",path);
        localBroadcast.sendBroadcast(intent);
    }

    // Track the pending downloads
    private void trackDownload (String uri)
    {
        // Adding a URI that is already present leaves the set unchanged.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();

        pendingDownloads.add(uri);
    }

    /**
     * False when the set is null, as it is whenever no download is pending, or when the URI is
     * null.
     */
    final boolean isQueued (String uri)
    {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }


    /**
     * Dispatches on the intent's action, which must be non-null since equals is called on it;
     * START and SET_ITEM do nothing here. START_NOT_STICKY means the system does not recreate the
     * service with a null intent after killing it.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();

        if (action.equals("com.telsara.music.ladyzamar.AudioCache.action.START"))
        {

        }

        else if (action.equals("com.telsara.music.ladyzamar.AudioCache.action.SAVE_CACHE"))
        {
            // A missing or empty FILENAME falls back to currentFilename; if that is empty too, ""
            // is passed on and startSaver ignores it.
            String filename = intent.getStringExtra ("com.telsara.music.ladyzamar.extra.FILENAME");
            if (filename == null || filename.length() == 0)
            {
                if (currentFilename == null || currentFilename.length() == 0)
                    filename = "";
                else
                    filename = currentFilename;
            }

            // With ONLY_IF_CHANGED set the save runs only when hasUnsavedChanges is true; without
            // it every request saves.
            boolean onlyIfChanged = intent.getBooleanExtra ("com.telsara.music.ladyzamar.extra.ONLY_IF_CHANGED",false);
            if (! onlyIfChanged || hasUnsavedChanges())
                saveCache (filename);
        }

        else if (action.equals("com.telsara.music.ladyzamar.AudioCache.action.LOAD_CACHE"))
        {
            // Same fallback as SAVE_CACHE; loadCache ignores an empty name.
            String filename = intent.getStringExtra ("com.telsara.music.ladyzamar.extra.FILENAME");
            if (filename == null || filename.length() == 0)
            {
                if (currentFilename == null || currentFilename.length() == 0)
                    filename = "";

                else
                    filename = currentFilename;
            }

            loadCache(filename);
        }

        else if (action.equals("com.telsara.music.ladyzamar.AudioCache.action.SET_ITEM"))
        {

        }

        else if (action.equals("com.telsara.music.ladyzamar.AudioCache.action.DOWNLOAD"))
        {
            // Missing flags default to false and a missing autoplay intent to null; download's
            // result is not reported back.
            final String uri = intent.getStringExtra ("com.telsara.music.ladyzamar.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra ("com.telsara.music.ladyzamar.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra ("com.telsara.music.ladyzamar.extra.AUTOPLAY",false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra ("com.telsara.music.ladyzamar.extra.AUTOPLAY_INTENT");

            download (uri, overwrite, autoplay, autoplayIntent);
        }

        else if (action.equals("com.telsara.music.ladyzamar.AudioCache.action.DELETE"))
        {
            // A missing FROM_URI gives null, which deleteCached rejects.
            final String uri = intent.getStringExtra ("com.telsara.music.ladyzamar.extra.FROM_URI");
            deleteCached(uri);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onCreate ()
    {
        super.onCreate();

        localBroadcast = LocalBroadcastManager.getInstance(this);
        // NetworkChecker's static context is set here, before download() checks connectivity.
        NetworkChecker.context = getApplicationContext();

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; the id must match the one
        // getNotificationBuilder uses. Importance is low, with no badge, lights or vibration, and
        // the notification is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            final NotificationChannel channel = new NotificationChannel("audio_cache", getString (R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Set current cache
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE)
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        // The constructor's map, or the replacement just made, gets the status callback here,
        // since it was created without one.
        cache.statusCallback = cacheStatusCallback; // Set callback for item status changes

        // Register receiver to pick up statuses of file downloads
        if (downloaderReceiver == null) {
            // Registered with LocalBroadcastManager, so only broadcasts sent through the same
            // in-process manager arrive.
            IntentFilter intentFilter = new IntentFilter("com.telsara.music.ladyzamar.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.telsara.music.ladyzamar.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.telsara.music.ladyzamar.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.telsara.music.ladyzamar.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.telsara.music.ladyzamar.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
                localBroadcast.registerReceiver(downloaderReceiver,intentFilter);
        }

        if (saverReceiver == null) {
            // Saver events are matched to savingFilename in the receiver.
            IntentFilter intentFilter = new IntentFilter("com.telsara.music.ladyzamar.AudioCacheSaver.broadcast.SAVED");
           intentFilter.addAction("com.telsara.music.ladyzamar.AudioCacheSaver.broadcast.CANCELLED");
           intentFilter.addAction("com.telsara.music.ladyzamar.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, intentFilter);
                // Starts empty rather than null once the receiver is in place.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            // FILE_NOT_FOUND is handled on top of the usual loaded, cancelled and error events.
            IntentFilter intentFilter = new IntentFilter("com.telsara.music.ladyzamar.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.telsara.music.ladyzamar.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.telsara.music.ladyzamar.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.telsara.music.ladyzamar.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            // Updater events reach AudioCacheUpdaterReceiver, which settles downloads that were
            // passed on for another cache.
            IntentFilter intentFilter = new IntentFilter("com.telsara.music.ladyzamar.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.telsara.music.ladyzamar.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.telsara.music.ladyzamar.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onLowMemory()
    {
        // Nothing is freed here; the map is kept as is.
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind (Intent intent)
    {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind hands the client a new ServiceBinder built around this instance.
        return new ServiceBinder<AudioCacheService> (AudioCacheService.this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy ()
    {
        // Receivers go first so no event can reach the service while its state is torn down.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared so the final save below is not refused as a repeat of an unfinished one.
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before the map is set to null, since startSaver refuses a null map.
        saveCurrentIfChanged();

        // The callbacks are detached because the map can still be reached through the static
        // registry after this service is gone.
        if (cache != null) {
            cache.statusCallback = null;
            cache.deleteCallback = null;
        }
        cache = null; // Release this from being used

        super.onDestroy();
    }

    /**
     * Tracks the state of each download from FileDownloader events. An event is accepted outright
     * when stamped with currentFilename; otherwise it is handled only if the active map already
     * holds the URI, and CANCELLED and ERROR also take URIs pending here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra ("com.telsara.music.ladyzamar.extra.AUDIO_CACHE_FILENAME");
            // False for a missing stamp or one naming another cache file.
            final boolean accept = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));

            if ("com.telsara.music.ladyzamar.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.telsara.music.ladyzamar.extra.FROM_URI");
                // Events stamped for another cache are still applied when the active map already
                // holds the URI.
                if (uri != null && uri.length() > 0 && (accept || cache.hasItem(uri))) {
                    final String path = intent.getStringExtra("com.telsara.music.ladyzamar.extra.TO_PATH");
                    cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);

                    // Downloads started elsewhere are tracked too, so a later request for the same
                    // URI is not started twice; they are counted in activeDownloads, as their end
                    // subtracts one.
                    if (! isQueued(uri))
                        ++activeDownloads;
                    // Tracking a URI already pending leaves the set unchanged.
                    trackDownload(uri);

                    // Rebroadcast
                    Intent rebroadcastIntent = new Intent();
                    // The downloader's event is resent under the AudioCache action, so listeners
                    // need only the service's actions.
                    rebroadcastIntent.setAction("com.telsara.music.ladyzamar.AudioCache.broadcast.DOWNLOADING");
                    rebroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    rebroadcastIntent.putExtra("com.telsara.music.ladyzamar.extra.FROM_URI", uri);
                    rebroadcastIntent.putExtra("com.telsara.music.ladyzamar.extra.TO_PATH", path);
                    localBroadcast.sendBroadcast(rebroadcastIntent);
                }
            }

            // A plain if rather than else-if, but the actions differ, so only one branch runs per
            // event.
            if ("com.telsara.music.ladyzamar.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.telsara.music.ladyzamar.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // For a foreign-stamped URI the active map does not hold, this block is
                    // skipped and only the updater hand-off below runs.
                    if (accept || cache.hasItem(uri)) {
                        final String path = intent.getStringExtra("com.telsara.music.ladyzamar.extra.TO_PATH");
                        // The flag is set before the status, so listeners told of DOWNLOADED
                        // already see the item flagged.
                        cache.setFlag(uri, true); // Indicate its been downloaded
                        cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.telsara.music.ladyzamar.extra.AUTOPLAY", false);

                        if (autoplay) {
                            // A cancelled PendingIntent is ignored; the download still counts as
                            // done.
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.telsara.music.ladyzamar.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Must be read before the URI leaves pendingDownloads, as isQueued turns
                        // false afterwards.
                        final boolean isKey = (accept || isQueued(uri));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Broadcast before the count drops, so listeners hear of the file before
                        // any save starts.
                        broadcastDownloaded(uri, path);

                        if (isKey) {
                            // Two active downloads count 2; the first DOWNLOADED leaves 1 and the
                            // notification stays; the second reaches 0, saves if changed and
                            // stopForeground(true) removes the notification.
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // If this was intended for a different cache, then start the updater to register that it has been cached
                    if (! accept) {
                        // Runs even when the branch above also handled the URI because the active
                        // map holds it.
                        final String path = intent.getStringExtra("com.telsara.music.ladyzamar.extra.TO_PATH");

                        // Only proceed with the save if all the above variables are valid and non-empty
                        if (audioCacheFilename != null && ! audioCacheFilename.isEmpty() &&
                                uri != null && ! uri.isEmpty() && path != null && ! path.isEmpty()) {
                            // An explicit intent with the SET_DOWNLOADED action addressed to
                            // AudioCacheUpdater.
                            Intent serviceIntent = new Intent("com.telsara.music.ladyzamar.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            // Copies all of the downloader's extras, so AUTOPLAY and
                            // AUTOPLAY_INTENT go to the updater too.
                            if (intent != null)
                                serviceIntent.putExtras(intent.getExtras()); // Put extras

                            // Set after putExtras, so these values override any copied extras of
                            // the same names.
                            serviceIntent.putExtra("com.telsara.music.ladyzamar.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            serviceIntent.putExtra("com.telsara.music.ladyzamar.extra.KEY", uri);
                            serviceIntent.putExtra("com.telsara.music.ladyzamar.extra.PATH", path);
                            // Foreground start, so on Android O and later AudioCacheUpdater is
                            // started through startForegroundService.
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        } // End sanity check
                    }
                }
                // end ACTION_DOWNLOADED
            }

            else if ("com.telsara.music.ladyzamar.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.telsara.music.ladyzamar.extra.FROM_URI");
                // Events for unknown URIs stamped for another cache do not touch the notification.
                if (uri != null && uri.length() > 0 && (accept || cache.hasItem(uri))) {
                    // Both counts default to 0 when their extras are missing, and are narrowed to
                    // int for setProgress.
                    final long progressBytes = intent.getLongExtra("com.telsara.music.ladyzamar.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.telsara.music.ladyzamar.extra.TOTAL_BYTES", 0);
                    final String path = intent.getStringExtra("com.telsara.music.ladyzamar.extra.TO_PATH");
                    // Only the last path element is shown, as getFileName extracts it.
                    final String filename = (path != null) ? getFileName(path) : "";

                    final Notification notification = getNotificationBuilder().
                            setContentText(filename).
                            setProgress((int) totalBytes, (int) progressBytes, false).
                            build();

                    // The same id as startForeground, so this replaces the foreground notification
                    // rather than adding one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Update the item with cancelled status so status listeners can update themselves
            else if ("com.telsara.music.ladyzamar.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.telsara.music.ladyzamar.extra.FROM_URI");
                // Accepted also for a URI only pending here, even when it is stamped for another
                // cache and not in the active map.
                if (uri != null && uri.length() > 0 && (accept || cache.hasItem(uri) || isQueued(uri))) {
                    // Listeners hear CANCELLED through the status callback; no separate
                    // cancellation broadcast is sent for downloads.
                    cache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);

                    // Handle/tidy up the download
                    final boolean isKey = (accept || isQueued(uri));
                    if (isKey) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // At zero the map is saved if changed and the notification removed.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } // end ACTION_CANCELLED

            // Set the item status to error and rebroadcast the error.
            else if ("com.telsara.music.ladyzamar.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.telsara.music.ladyzamar.extra.FROM_URI");
                // Same acceptance rule as CANCELLED.
                if (uri != null && uri.length() > 0 && (accept || cache.hasItem(uri) || isQueued(uri))) {
                    cache.setStatus(uri, CacheItem.CacheStatus.ERROR);

                    // The error message is passed on as the ERROR_MESSAGE extra of the rebroadcast,
                    // with the URI as its FILE.
                    final String errorMessage = intent.getStringExtra("com.telsara.music.ladyzamar.extra.ERROR_MESSAGE");
                    // A missing or empty message falls back to an ERROR with FILE set to ""
                    // instead of the URI.
                    if (errorMessage != null && errorMessage.length() > 0)
                        broadcastErrorMessage(uri, errorMessage);
                    else
                        broadcastError();

                    // Handle/tidy up the download
                    final boolean isKey = (accept || isQueued(uri));
                    if (isKey) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // At zero the map is saved if changed and the notification removed.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } // end ACTION_ERROR
        }
    }

    /**
     * Handles AudioCacheSaver events only for the name in savingFilename. Each end of a save
     * clears savingFilename and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.telsara.music.ladyzamar.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.telsara.music.ladyzamar.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The arrival time of SAVED, not the time the save began, becomes the last
                    // save time.
                    lastSaveTime = System.currentTimeMillis();

                    // Rebroadcast this
                    Intent rebroadcastIntent = new Intent();
                    // Resent under the AudioCache SAVED action with the file name.
                    rebroadcastIntent.setAction("com.telsara.music.ladyzamar.AudioCache.broadcast.SAVED");
                    rebroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    rebroadcastIntent.putExtra("com.telsara.music.ladyzamar.extra.FILENAME", filename);
                    localBroadcast.sendBroadcast(rebroadcastIntent);

                    // Cleared so a later save of the same name is no longer refused.
                    savingFilename = "";

                    // A load queued behind this save starts now that the save is over.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            else if ("com.telsara.music.ladyzamar.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.telsara.music.ladyzamar.extra.FILENAME");
                // Events for other names are ignored, leaving the current save's state as is.
                if (filename != null && filename.equals(savingFilename)) {
                    // Rebroadcast this
                    broadcastCancelled(filename);

                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache (queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            else if ("com.telsara.music.ladyzamar.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.telsara.music.ladyzamar.extra.FILENAME");
                // Same name check as the other saver events.
                if (filename != null && filename.equals(savingFilename)) {
                    // The generic error carries neither the file name nor a message.
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache (queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader events. With MERGE_AND_DELETE set, a loaded file is merged into the
     * active map, and not-found or failed merges only flag the name or are dropped; otherwise
     * loadingFilename is tracked and errors broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.telsara.music.ladyzamar.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.telsara.music.ladyzamar.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Missing flag defaults to false, the plain load path.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.telsara.music.ladyzamar.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        // Nothing is broadcast when mergeIntoCache returns false.
                        if (mergeIntoCache (filename)) {
                            // Marks the merged map dirty, so it is saved at the next chance.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded (filename);
                        }
                    }

                    else {
                        // A plain LOADED for any name other than currentFilename is ignored, and
                        // loadingFilename is not cleared.
                        if (filename.equals(currentFilename)) {
                            // Adopts the map registered under this name and folds the previous
                            // active map into it.
                            setActiveFile(filename, true);
                            if (filename.equals(queuedFilename))
                                queuedFilename = "";

                            // Set after the swap so the loaded map counts as changed and gets
                            // saved.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded (filename);

                            // Cleared last, allowing another load of this name.
                            loadingFilename = "";
                        }
                    }
                }
            } // end ACTION_LOADED

            else if ("com.telsara.music.ladyzamar.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.telsara.music.ladyzamar.extra.FILENAME");
                // Only the load in flight is cancelled and cleared.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } // end ACTION_CANCELLED

            else if ("com.telsara.music.ladyzamar.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String filename = intent.getStringExtra("com.telsara.music.ladyzamar.extra.FILENAME");
                // Missing flag defaults to false.
                final boolean mergeAndDelete = intent.getBooleanExtra("com.telsara.music.ladyzamar.extra.MERGE_AND_DELETE", false);

                // A merge that found no file only flags the name, as markNotFound ignores a null
                // or empty one, and broadcasts nothing.
                if (mergeAndDelete)
                    markNotFound(AudioCacheService.this, filename);
                else if (filename != null && filename.equals(loadingFilename))
                {
                    // A plain load that found no file reports a generic error and frees
                    // loadingFilename.
                    broadcastError();
                    loadingFilename = "";
                }
            } // end ACTION_FILE_NOT_FOUND

            else if ("com.telsara.music.ladyzamar.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.telsara.music.ladyzamar.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.telsara.music.ladyzamar.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without a broadcast.
                if (! mergeAndDelete && filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            } // end ACTION_ERROR
        }
    }

    /**
     * Handles AudioCacheUpdater events for downloads handed on for another cache. A SAVED event
     * always broadcasts DOWNLOADED and may fire autoplay; for a URI pending here every event also
     * removes it and lowers the count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.telsara.music.ladyzamar.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // The updater reports the URI under KEY and the file under PATH.
                final String uri = intent.getStringExtra ("com.telsara.music.ladyzamar.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    final String path = intent.getStringExtra("com.telsara.music.ladyzamar.extra.PATH");

                    // Autoplay is read from the updater's event, not from the original download
                    // intent.
                    final boolean autoplay = intent.getBooleanExtra("com.telsara.music.ladyzamar.extra.AUTOPLAY", false);

                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.telsara.music.ladyzamar.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // If it's queued here, stop tracking it and release the foreground state.
                    if (isQueued(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Broadcast before the count drops, as in the downloader receiver.
                        broadcastDownloaded(uri, path);

                        // At zero the map is saved if changed and the notification removed.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }

                    else
                        broadcastDownloaded(uri, path);
                }
            } // End ACTION_SAVED

            else if ("com.telsara.music.ladyzamar.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra ("com.telsara.music.ladyzamar.extra.KEY");
                // Only URIs pending here are handled; no status change or broadcast is made for
                // the cancellation.
                if (uri != null && uri.length() > 0 && isQueued(uri)) {
                    // Handle/tidy up the download
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // At zero the map is saved if changed and the notification removed.
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            } // End ACTION_CANCELLED

            else if ("com.telsara.music.ladyzamar.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra ("com.telsara.music.ladyzamar.extra.KEY");
                // Only URIs pending here are handled, and no error is broadcast.
                if (uri != null && uri.length() > 0 && isQueued(uri)) {

                    // Handle/tidy up the download
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // At zero the map is saved if changed and the notification removed.
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            } // End ACTION_ERROR
        }
    }
}
