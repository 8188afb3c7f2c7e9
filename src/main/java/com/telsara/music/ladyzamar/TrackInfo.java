package com.telsara.music.ladyzamar;

public class TrackInfo {
    String artist;
    String album;
    String year;
}
