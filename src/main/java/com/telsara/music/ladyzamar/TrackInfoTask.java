package com.telsara.music.ladyzamar;

import android.os.AsyncTask;

/**
 * Looks up a track's info in the background and hands it over on the main thread, unless
 * cancelled: a cancelled AsyncTask never calls onPostExecute, so a lookup dropped with the
 * progress dialog opens no dialog late.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    private final Audio622432 audio;

    protected TrackInfoTask(Audio622432 audio) {
        this.audio = audio;
    }

    // A lookup that failed gives null, and the error toast takes the place of the info dialog.
    // The lookup is over then too, so the activity no longer keeps it as pending.
    @Override
    protected void onPostExecute(Result result) {
        if (result == null) {
            audio.stopRefreshing();
            // Called directly, on the main thread, after the pending lookup was cleared.
            new TrackInfoErrorTask(audio).run();
        } else {
            onResult(result);
        }
    }

    /**
     * Gets only non-null results, on the main thread, so subclasses need no null check.
     */
    abstract void onResult(Result result);
}
