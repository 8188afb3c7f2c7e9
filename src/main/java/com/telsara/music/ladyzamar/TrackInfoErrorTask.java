/*
 * Runnable that removes dialog 3 from audio and shows a long toast with the
 * unable_to_get_track_info text, using audio as its context.
 */
package com.telsara.music.ladyzamar;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio622432 audio;

    TrackInfoErrorTask(Audio622432 audio) {
        this.audio = audio;
    }

    /**
     * Show an error occurred message.
     */
    @Override
    public void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
