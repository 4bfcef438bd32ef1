/*
 * Bundles three executors so callers can choose where work runs: one background thread for disk
 * work, a second for network work, and one executor that runs work on the Android main thread.
 * Each call to the public constructor starts two new single-thread pools, so code that shares one
 * instance keeps its disk and network work on the same two threads.
 */
package com.zenvavan.glocomgo;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Global executor pools for the whole application.
 */
public class AppExecutors {

    private final Executor diskIoExecutor;

    private final Executor networkIoExecutor;

    private final Executor mainThreadExecutor;

    public Executor getDiskIoExecutor() {
        return diskIoExecutor;
    }

    public Executor getNetworkIoExecutor() {
        return networkIoExecutor;
    }

    public Executor getMainThreadExecutor() {
        return mainThreadExecutor;
    }

    private AppExecutors(Executor diskIoExecutor, Executor networkIoExecutor,
            Executor mainThreadExecutor) {
        this.diskIoExecutor = diskIoExecutor;
        this.networkIoExecutor = networkIoExecutor;
        this.mainThreadExecutor = mainThreadExecutor;
    }

    public AppExecutors() {
        // A single thread per pool means tasks given to one executor run one at a time, in the
        // order they were submitted.
        this(Executors.newSingleThreadExecutor(), Executors.newSingleThreadExecutor(),
                new MainThreadExecutor());
    }

    /**
     * Posts each command to a Handler bound to the main Looper, so execute returns before the
     * command runs and commands run in posting order.
     */
    private static class MainThreadExecutor implements Executor {
        private Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        @Override
        public void execute(Runnable command) {
            mainThreadHandler.post(command);
        }
    }
}
