package com.lanbelor.generalpurpose.utils.thread;

import com.lanbelor.translog.log.msg.STL;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for com.lanbelor's general purpose MultiRunnableContainer: runs the added tasks with at
 * most maxThreads at once; waitForAll blocks until all have finished and throws if one failed.
 */
public class MultiRunnableContainer<Q, R> {

    private final ExecutorService executor;
    private final List<BaseMultiRunnable<Q, R>> tasks = new ArrayList<>();
    private final STL log;

    public MultiRunnableContainer(int maxThreads, STL log) {
        this.executor = Executors.newFixedThreadPool(maxThreads);
        this.log = log;
    }

    public void add(BaseMultiRunnable<Q, R> task) {
        tasks.add(task);
        executor.execute(task);
    }

    public void waitForAll() throws Exception {
        executor.shutdown();
        executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        log.info(tasks.size() + " tasks finished");
        for (BaseMultiRunnable<Q, R> task : tasks) {
            if (task.failure != null) {
                throw new Exception("A task failed", task.failure);
            }
        }
    }

}
