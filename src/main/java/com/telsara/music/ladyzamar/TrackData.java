package com.telsara.music.ladyzamar;

public class TrackData {
    private static final TrackData EMPTY = new TrackData();

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    public static TrackData empty() {
        return EMPTY;
    }

    public String getDescription() {
        return "";
    }
}
