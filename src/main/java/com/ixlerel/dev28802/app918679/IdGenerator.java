package com.ixlerel.dev28802.app918679;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a fresh number on every call, for PendingIntent request codes.
 */
public class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() & 0xFFFFF));

    public static int next() {
        return lastId.incrementAndGet();
    }
}
