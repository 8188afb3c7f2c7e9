package com.telsara.music.ladyzamar;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries by URL. It holds at most its capacity of entries: adding one more
 * drops the least recently used entry and deletes its downloaded file, reporting the result
 * through the delete callback. Methods are synchronized because the loader, saver and updater use
 * maps from their worker threads while the service uses them on the main thread.
 */
public class AudioCacheMap {
    public interface CacheDeleteCallback {
        void onDeleted(String url, String path, boolean success);
    }

    /**
     * With capacity 0, every entry added is dropped again at once, so this map stays empty.
     */
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    CacheDeleteCallback deleteCallback;
    AudioCacheApi.AudioCacheStatusListener statusCallback;
    /**
     * Kept in access order, so a get counts as a use just as a put does, and moves the entry to
     * the newest end.
     */
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, CacheDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Eviction happens inside put. For example, with capacity 2, putting a third URL
                // drops the one used longest ago.
                if (size() <= capacity)
                    return false;
                // Only a pinned entry has a downloaded file to delete; the entry itself is dropped
                // either way.
                if (eldest.getValue().pinned)
                    deleteFile(eldest.getKey(), getCachePath(eldest.getKey()));
                return true;
            }
        };
    }

    /**
     * The delete runs as a task. The callback, if still set, hears the outcome later, with the
     * dropped entry's URL and path.
     */
    private void deleteFile(final String url, final String path) {
        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public void onResult(boolean success) {
                if (deleteCallback != null)
                    deleteCallback.onDeleted(url, path, success);
            }
        }).execute(path);
    }

    // Entries are made on first use, so setting any value of a new URL adds it.
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            item.filename = fileName(uri);
            items.put(uri, item);
        }
        return item;
    }

    // The hash keeps files of different URLs with the same last segment apart.
    private static String fileName(String uri) {
        // For example, a URL ending in song.mp3 gives a name of the form <hex hash>_song.mp3.
        return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
    }

    // Keeps what the other map has that this one lacks, and the downloads it has that this one
    // does not, so nothing downloaded meanwhile is lost.
    synchronized void mergeFrom(AudioCacheMap other) {
        // This map's lock is held, then the other's. The other's entries win only when this map
        // lacks the URL, or when theirs is pinned and this one's is not. The CacheItem objects are
        // shared, not copied.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || (entry.getValue().pinned && !mine.pinned))
                    items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    // Reads a map that save wrote to the app's files; a missing file throws FileNotFoundException.
    synchronized void load(Context context, String filename, Cancelable cancelable) throws IOException {
        DataInputStream in = new DataInputStream(context.openFileInput(filename));
        try {
            // The layout matches save: a count, then for each entry the URL, filename, partial
            // path, status name, size and pinned flag. Cancelling stops the loop and keeps the
            // entries read so far. Each put may also evict past capacity.
            for (int count = in.readInt(); count > 0 && !cancelable.isCancelled(); count--) {
                String url = in.readUTF();
                CacheItem item = new CacheItem();
                item.filename = in.readUTF();
                item.partialPath = in.readUTF();
                // A status name that isn't in CacheStatus makes valueOf throw
                // IllegalArgumentException.
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.size = in.readInt();
                item.pinned = in.readBoolean();
                items.put(url, item);
            }
        } finally {
            in.close();
        }
    }

    synchronized void save(Context context, String filename) throws IOException {
        DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.filename);
                // A missing partial path is written as an empty string and is read back as one,
                // not as null.
                out.writeUTF(item.partialPath != null ? item.partialPath : "");
                out.writeUTF(item.status.name());
                out.writeInt(item.size);
                out.writeBoolean(item.pinned);
            }
        } finally {
            out.close();
        }
    }

    synchronized void setSize(String uri, int size) {
        item(uri).size = size;
    }

    /**
     * These are two separately locked steps, so another thread may see the new size before the new
     * status.
     */
    void setSizeAndStatus(String uri, int size, CacheItem.CacheStatus status) {
        setSize(uri, size);
        setStatus(uri, status);
    }

    // The callback is told of every status set, so the service counts the map as changed.
    void setStatus(String uri, CacheItem.CacheStatus status) {
        // The listener is called after the lock is let go, so it never runs while holding the
        // map's lock.
        synchronized (this) {
            item(uri).status = status;
        }
        if (statusCallback != null)
            statusCallback.onStatusChanged(uri, status);
    }

    synchronized void setFlag(String uri, boolean flag) {
        item(uri).pinned = flag;
    }

    synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        // Only a pinned entry counts as cached, whatever its status.
        return item != null && item.pinned;
    }

    /**
     * Gives the path even for a URL with no entry, and does not add one.
     */
    String getCachePath(String uri) {
        return new File(getDirectory(), fileName(uri)).getPath();
    }

    // Kept on external storage, which the activity checks before trusting a cached file.
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.telsara.music.ladyzamar/cache/audio").getPath();
    }

    String createPartialPath(String uri) {
        return getCachePath(uri) + ".part";
    }

    synchronized void setPartialPath(String uri, String path) {
        item(uri).partialPath = path;
    }

    synchronized String getPartialPath(String uri) {
        CacheItem item = items.get(uri);
        // A missing entry and a missing partial path both give an empty string.
        return item != null && item.partialPath != null ? item.partialPath : "";
    }

    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean hasItem(String uri) {
        // containsKey is not counted as a use, so it leaves the eviction order alone.
        return items.containsKey(uri);
    }

    synchronized CacheItem.CacheStatus getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }
}
