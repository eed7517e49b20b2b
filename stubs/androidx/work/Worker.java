// Stand-in for androidx.work (not served by the registries here): only what the SDK calls.
package androidx.work;

import android.content.Context;

/** A unit of work that WorkManager runs on its background thread. */
public abstract class Worker {

    private final WorkerParameters params;

    public Worker(Context context, WorkerParameters params) {
        this.params = params;
    }

    public final Data getInputData() {
        return params.inputData;
    }

    public abstract Result doWork();

    /** The outcome of doWork. */
    public static final class Result {

        private static final Result SUCCESS = new Result();
        private static final Result FAILURE = new Result();

        private Result() {
        }

        public static Result success() {
            return SUCCESS;
        }

        public static Result failure() {
            return FAILURE;
        }
    }
}
