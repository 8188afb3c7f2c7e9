/*
 * Declares the listener told of each cache item's status change.
 */
package com.telsara.music.ladyzamar;

public interface AudioCacheApi {
    interface AudioCacheStatusListener {
        void onStatusChanged(String filename, CacheItem.CacheStatus status);
    }
}
