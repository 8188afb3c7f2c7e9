package com.telsara.music.ladyzamar;

public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
