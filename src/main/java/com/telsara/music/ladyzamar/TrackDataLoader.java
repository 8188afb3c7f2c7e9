package com.telsara.music.ladyzamar;

public class TrackDataLoader {
    public interface Listener {
        void onTrackData(TrackData trackData);

        void onStatus(String html, int status);
    }
}
