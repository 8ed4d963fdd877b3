// Stand-in for the maker's thread library, which no registry serves: commonThread runs what it is
// given, in order, on one real background thread.
package com.fenrorex.universal.thread;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ExecutorManager {

    private static final ExecutorManager INSTANCE = new ExecutorManager();

    private final ExecutorService commonThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "common-thread");
        thread.setDaemon(true);
        return thread;
    });

    private ExecutorManager() {
    }

    public static ExecutorManager build() {
        return INSTANCE;
    }

    public Executor getCommonThread() {
        return commonThread;
    }
}
