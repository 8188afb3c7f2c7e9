package com.telsara.music.ladyzamar;

/**
 * How the player gets its audio: streamed as it plays, or from a download.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
