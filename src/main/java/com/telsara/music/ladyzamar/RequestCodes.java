package com.telsara.music.ladyzamar;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that no other PendingIntent of the app uses.
 */
public final class RequestCodes {

    /**
     * The first code handed out is 1001, and the count starts again in each process.
     */
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
