package com.telsara.music.ladyzamar;

public class AssetTrackInfoTask extends TrackInfoTask<android.content.res.AssetFileDescriptor> {

    public AssetTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackData doInBackground(android.content.res.AssetFileDescriptor... params) {
        return null;
    }
}
