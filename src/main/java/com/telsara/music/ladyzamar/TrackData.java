package com.telsara.music.ladyzamar;

/**
 * A live stream's figures from its server's SHOUTCAST status page, and the title it is streaming.
 */
public class TrackData {
    // Stands for a stream whose figures are unknown; callers compare it by identity.
    private static final TrackData EMPTY = new TrackData();

    /**
     * online holds the status page's STATUS field.
     */
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    /**
     * Empty rather than null, so the EMPTY marker also gives text to show.
     */
    String description = "";

    public static TrackData empty() {
        return EMPTY;
    }

    public String getDescription() {
        return description;
    }
}
