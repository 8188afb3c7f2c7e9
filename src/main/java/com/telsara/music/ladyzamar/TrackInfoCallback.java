/*
 * Listener that, when track info arrives, removes dialog 3 and resets the info. It takes title and
 * description from the AudioItem and artist, album and year from the TrackInfo. It then refreshes
 * the views, sets showingTrackInfo, stops refreshing and shows dialog 2.
 */
package com.telsara.music.ladyzamar;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio622432 audio;

    final AudioItem item;

    TrackInfoCallback(Audio622432 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {

        this.audio.removeDialog(3);

        audio.resetTrackInfo();

        audio.trackInfoTitle = this.item.title;

        // A null TrackInfo still opens the dialog, with those three fields empty.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;

        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;

        audio.stopRefreshing();

        audio.showDialog(2);
    }
}
