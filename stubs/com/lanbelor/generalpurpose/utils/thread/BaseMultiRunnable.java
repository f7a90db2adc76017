package com.lanbelor.generalpurpose.utils.thread;

import com.lanbelor.translog.log.msg.STL;

/**
 * Stand-in for com.lanbelor's general purpose BaseMultiRunnable: a named task that runs exec once
 * with its query and keeps what it threw.
 */
public abstract class BaseMultiRunnable<Q, R> implements Runnable {

    private final String name;
    private final Q query;
    private final STL log;
    Throwable failure;

    public BaseMultiRunnable(String name, Q query, STL log) {
        this.name = name;
        this.query = query;
        this.log = log;
    }

    public abstract R exec(Q query) throws Throwable;

    @Override
    public void run() {
        try {
            exec(query);
        } catch (Throwable t) {
            failure = t;
            log.info("Task " + name + " failed: " + t);
        }
    }

}
