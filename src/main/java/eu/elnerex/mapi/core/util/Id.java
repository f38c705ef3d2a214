package eu.elnerex.mapi.core.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * OPI request ids: unsigned integers of at most nine digits, counting up from a start taken from
 * the clock so that ids seldom repeat across runs.
 */
public final class Id {

    private static final int LIMIT = 1_000_000_000;
    private static final AtomicInteger NEXT = new AtomicInteger((int) (System.currentTimeMillis() % LIMIT));

    private Id() {}

    public static String generate() {
        return String.valueOf(NEXT.updateAndGet(id -> (id + 1) % LIMIT));
    }
}
