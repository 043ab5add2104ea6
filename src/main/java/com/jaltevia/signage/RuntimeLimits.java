/*
 * Holds a single constant, DEFAULT_VALUE, which its static initializer sets to 0.
 */
package com.jaltevia.signage;

import audio.BufferPool;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

public abstract class RuntimeLimits {
    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
        new Semaphore(3);
        new BufferPool(60);
        new AtomicLong(0L);
    }
}
