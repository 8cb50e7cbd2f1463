/*
 * Issues request codes for PendingIntents that rise across the whole process, all taken from one
 * shared atomic counter.
 */
package com.miletia.burpsounds;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, so that two intents that differ only in their
 * extras are not merged by the system.
 */
final class RequestCodes {

    /**
     * Starts at 0, so the first code handed out is 1. After Integer.MAX_VALUE, incrementAndGet
     * wraps to negative values.
     */
    private static final AtomicInteger counter = new AtomicInteger();

    private RequestCodes() {
    }

    /**
     * A new code on each call within the process: 1, 2, 3, and so on.
     */
    static int next() {
        return counter.incrementAndGet();
    }
}
