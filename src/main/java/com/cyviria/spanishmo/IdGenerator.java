/*
 * Hands out ints that count up from 1 across the whole process, and they stay unique across
 * threads until the counter overflows.
 */
package com.cyviria.spanishmo;

import java.util.concurrent.atomic.AtomicInteger;

public class IdGenerator
{
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int nextId()
    {
        return lastId.incrementAndGet();
    }
}
