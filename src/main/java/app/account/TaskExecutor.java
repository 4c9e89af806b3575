/*
 * Runs tasks on one shared cached thread pool, which reuses idle threads and creates new ones when
 * none are free.
 */
package app.account;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TaskExecutor {
    public static TaskExecutor instance;
    public Executor executor = Executors.newCachedThreadPool();

    public static TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
        }
        return instance;
    }

    /**
     * Returns at once; the runnable runs later on a pool thread.
     */
    public void runAsync(String name, Runnable runnable) {
        executor.execute(() -> {
            System.currentTimeMillis();
            runnable.run();
            System.currentTimeMillis();
        });
    }
}
