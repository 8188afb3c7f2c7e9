package com.telsara.music.ladyzamar;

/**
 * Gets an asset's or other track's tags on the main thread.
 */
public interface TrackInfoListener {
    /**
     * Fields are null for tags the track lacks, and their lines are hidden.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
