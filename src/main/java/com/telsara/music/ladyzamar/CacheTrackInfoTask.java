package com.telsara.music.ladyzamar;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that is neither an asset nor live, from its URL or its cached file.
 * The callback's activity also shows the toast when that fails.
 */
public class CacheTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public CacheTrackInfoTask(TrackInfoCallback callback) {
        super(callback.audio);
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        // Only the first parameter is read.
        String url = params[0];
        // A track the activity's cache has downloaded is read from its file.
        String downloaded = AudioCacheService.getDownloadedPath(url);
        if (downloaded != null) {
            url = downloaded;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url.startsWith("/")) {
                // A cached file is opened by the app itself, since the media server may not read
                // the app's files.
                retriever.setDataSource(url);
            } else {
                // Without a leading slash the string is taken as a URL for the retriever to fetch,
                // with no extra request headers.
                retriever.setDataSource(url, new HashMap<String, String>());
            }
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // The retriever throws when it can't reach or read the track.
            e.printStackTrace();
            // Null goes on to the callback as the sign that the tags couldn't be read.
            return null;
        } finally {
            // Runs on success and failure alike. A failing release is only logged, so it never
            // replaces the result already returned.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    void onResult(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
