package com.telsara.music.ladyzamar;

/**
 * Loads a live stream's status page for the info dialog. The callback's activity also shows the
 * toast when the server can't be reached.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String, TrackData> {
    private final TrackDataCallback callback;

    public StreamTrackInfoTask(TrackDataCallback callback) {
        super(callback.audio);
        this.callback = callback;
    }

    @Override
    protected TrackData doInBackground(String... params) {
        // Runs off the main thread. params[0] is the stream's url, and the callback also hears how
        // its page went.
        return TrackDataLoader.load(params[0], callback);
    }

    @Override
    void onResult(TrackData trackData) {
        callback.onTrackData(trackData);
    }
}
