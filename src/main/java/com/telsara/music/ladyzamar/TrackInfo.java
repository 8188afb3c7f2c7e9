package com.telsara.music.ladyzamar;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an asset or other track that the info dialog shows besides the item's own text.
 */
public class TrackInfo {
    String artist;
    String album;
    String year;

    // The retriever's data source must be set; a missing tag stays null and its line is hidden.
    TrackInfo(MediaMetadataRetriever retriever) {
        // extractMetadata gives null for a tag the file lacks. year is kept as the tag's text, not
        // parsed.
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
