/*
 * Runnable that shows track info taken from the AudioItem alone. It removes dialog 3, resets the
 * info, stops refreshing, and sets the title and description with artist, album, year and
 * shoutcast emptied. It then refreshes the views, sets showingTrackInfo and shows dialog 2.
 */
package com.telsara.music.ladyzamar;

final class ShowTrackInfoTask implements Runnable {
    final Audio622432 audio;

    final AudioItem item;

    ShowTrackInfoTask(Audio622432 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows the track info dialog with the item's title and description only.
     */
    @Override
    public void run() {

        this.audio.removeDialog(3);

        audio.resetTrackInfo();
        audio.stopRefreshing();

        audio.trackInfoTitle = this.item.title;

        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;

        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
