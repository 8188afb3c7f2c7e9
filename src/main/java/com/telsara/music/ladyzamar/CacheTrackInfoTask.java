package com.telsara.music.ladyzamar;

public class CacheTrackInfoTask extends TrackInfoTask<String> {

    public CacheTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackData doInBackground(String... params) {
        return null;
    }
}
