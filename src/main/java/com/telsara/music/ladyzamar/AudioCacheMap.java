package com.telsara.music.ladyzamar;

import android.content.Context;

import java.io.IOException;

public class AudioCacheMap {
    public interface CacheDeleteCallback {
        void onDeleted(String url, String path, boolean success);
    }

    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    CacheDeleteCallback deleteCallback;
    AudioCacheApi.AudioCacheStatusListener statusCallback;

    public AudioCacheMap(int capacity, CacheDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    void mergeFrom(AudioCacheMap other) {
    }

    void load(Context context, String filename, Cancelable cancelable) throws IOException {
    }

    void setSize(String uri, int size) {
    }

    void setSizeAndStatus(String uri, int size, CacheItem.CacheStatus status) {
    }

    void setStatus(String uri, CacheItem.CacheStatus status) {
    }

    void setFlag(String uri, boolean flag) {
    }

    boolean isCached(String uri) {
        return false;
    }

    String getCachePath(String uri) {
        return "";
    }

    String getDirectory() {
        return "";
    }

    String createPartialPath(String uri) {
        return "";
    }

    void setPartialPath(String uri, String path) {
    }

    String getPartialPath(String uri) {
        return "";
    }

    CacheItem getItem(String uri) {
        return CacheItem.empty();
    }

    boolean hasItem(String uri) {
        return false;
    }

    CacheItem.CacheStatus getStatus(String uri) {
        return CacheItem.CacheStatus.NONE;
    }
}
