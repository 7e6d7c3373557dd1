package com.brineria.mobilelegendsringtone;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, a new one per call, so PendingIntents never share one.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        // The first id is 1. The counter is atomic, so ids stay unique across threads until the
        // int wraps.
        return lastId.incrementAndGet();
    }
}
