package com.telsara.music.ladyzamar;

/**
 * A Cancelable that only records the request.
 */
public class CancelFlag implements Cancelable {

    /**
     * volatile, so a cancel made on another thread is seen by the job's thread.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
