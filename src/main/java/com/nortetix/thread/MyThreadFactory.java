package com.nortetix.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Makes threads named after the pool, numbered from 1; daemon threads unless told otherwise, so they never keep the process alive. */
public class MyThreadFactory implements ThreadFactory {
    private final String name;
    private final boolean daemon;
    /**
     * Shared by every thread this factory makes; atomic because a pool may call newThread from
     * several threads at once.
     */
    private final AtomicInteger count = new AtomicInteger();

    public MyThreadFactory(String name) {
        this(name, true);
    }

    public MyThreadFactory(String name, boolean daemon) {
        this.name = name;
        this.daemon = daemon;
    }

    public Thread newThread(Runnable r) {
        // For a factory named "pool" the threads are "pool 1", "pool 2", and so on.
        Thread thread = new Thread(r, name + " " + count.incrementAndGet());
        thread.setDaemon(daemon);
        return thread;
    }
}
