package com.telsara.music.ladyzamar;

/**
 * A long job that another thread can ask to stop; the job checks isCancelled as it goes.
 */
public interface Cancelable {
    /**
     * Only asks. The job stops at its next isCancelled check.
     */
    void cancel();

    boolean isCancelled();
}
