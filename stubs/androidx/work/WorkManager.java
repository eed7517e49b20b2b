// Stand-in for androidx.work (not served by the registries here): only what the SDK calls.
package androidx.work;

import android.content.Context;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs each enqueued worker's doWork with its input data on a background thread, one at a time.
 * In an app WorkManager starts itself; here the host calls initialize once with the application
 * context, as the app's start-up would.
 */
public final class WorkManager {

    private static WorkManager instance;

    private final Context context;
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(), r -> {
                Thread thread = new Thread(r, "work-manager");
                thread.setDaemon(true);
                return thread;
            });

    private WorkManager(Context context) {
        this.context = context;
    }

    public static synchronized void initialize(Context context) {
        instance = new WorkManager(context.getApplicationContext());
    }

    public static synchronized WorkManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("WorkManager is not initialized");
        }
        return instance;
    }

    public void enqueue(OneTimeWorkRequest request) {
        executor.submit(() -> request.workerClass
                .getConstructor(Context.class, WorkerParameters.class)
                .newInstance(context, new WorkerParameters(request.inputData))
                .doWork());
    }

    /** Drops the work that has not started yet. */
    public void cancelAllWork() {
        executor.getQueue().clear();
    }

    /** Finished work is not recorded here, so there is nothing to prune. */
    public void pruneWork() {
    }
}
