package com.telsara.music.ladyzamar;

/**
 * What the playlist manager last did with the playlist; it keeps this in its preferences.
 */
public enum PlaylistStatus {
    /**
     * Grouped by phase: loading, expanding, saving; only the first two have a cancelled state.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
