package com.telsara.music.ladyzamar;

/**
 * Forwards loader results for one item to the activity.
 */
final class TrackDataCallback implements TrackDataLoader.Listener {
    final Audio622432 audio;
    final AudioItem item;

    TrackDataCallback(Audio622432 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackData(TrackData trackData) {


        audio.showTrackInfo(this.item, trackData);
    }

    @Override
    public void onStatus(String url, int status) {

        // Only statuses -3 and -1 keep the stream's url; every other status drops it.
        if (status == -3 || status == -1) {
            audio.lastBadStatusUrl = url;
        }
    }

}
