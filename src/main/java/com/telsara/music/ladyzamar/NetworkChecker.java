package com.telsara.music.ladyzamar;

public class NetworkChecker {
    public static boolean isConnected() {
        return false;
    }

    public static boolean isDownloadAllowed() {
        return false;
    }
}
