package com.telsara.music.ladyzamar;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's tags. The callback's activity also shows the toast when that fails.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetTrackInfoTask(TrackInfoCallback callback) {
        super(callback.audio);
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read, and it is closed whatever the outcome.
        AssetFileDescriptor asset = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The asset is a stretch of the app's package file, so only that stretch is read.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // The retriever throws when it can't read the file.
            e.printStackTrace();
            // A null result still reaches the callback through onResult.
            return null;
        } finally {
            try {
                // Both calls run on success and on failure; an IOException from either is only
                // printed.
                retriever.release();
                asset.close();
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
