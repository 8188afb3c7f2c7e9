package com.telsara.music.ladyzamar;

public class StreamTrackInfoTask extends TrackInfoTask<String> {

    public StreamTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackData doInBackground(String... params) {
        return null;
    }
}
