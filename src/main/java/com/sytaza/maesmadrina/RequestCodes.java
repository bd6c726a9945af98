/*
 * Hands out increasing PendingIntent request codes from one shared, thread-safe counter.
 */
package com.sytaza.maesmadrina;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. The count starts from the clock, so codes from an earlier run
 * of the process are not handed out again.
 */
final class RequestCodes {
    /**
     * Seconds rather than milliseconds, so the starting count fits in an int.
     */
    private static final AtomicInteger last = new AtomicInteger((int) (System.currentTimeMillis() / 1000L));

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
