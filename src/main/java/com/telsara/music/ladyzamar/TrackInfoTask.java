package com.telsara.music.ladyzamar;

import android.os.AsyncTask;

/**
 * Looks up a track's info in the background and hands it to the callback, unless cancelled.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackData> {

    public interface Callback {
        void onTrackInfo(TrackData trackData);
    }

    private final Callback callback;

    protected TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackData trackData) {
        callback.onTrackInfo(trackData);
    }
}
