package com.telsara.music.ladyzamar;

public class CacheItem {
    public enum CacheStatus {NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR}

    private static final CacheItem EMPTY = new CacheItem();

    boolean pinned;
    CacheStatus status = CacheStatus.NONE;
    String filename;

    public static CacheItem empty() {
        return EMPTY;
    }
}
