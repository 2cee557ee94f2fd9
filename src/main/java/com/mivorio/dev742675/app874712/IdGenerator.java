package com.mivorio.dev742675.app874712;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents: each call gives a code not given before in this process. */
final class IdGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
