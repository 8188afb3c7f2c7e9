package com.telsara.music.ladyzamar;

/**
 * One URL's entry in an AudioCacheMap: its status, size, whether its file is downloaded (pinned),
 * the file's name in the cache directory and the path it downloads to.
 */
public class CacheItem {
    public enum CacheStatus {NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR}

    /**
     * empty always returns this one shared instance, so callers must not change its fields.
     */
    private static final CacheItem EMPTY = new CacheItem();

    boolean pinned;
    CacheStatus status = CacheStatus.NONE;
    String filename;
    String partialPath;
    int size;

    public static CacheItem empty() {
        return EMPTY;
    }
}
