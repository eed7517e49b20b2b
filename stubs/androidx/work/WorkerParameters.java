// Stand-in for androidx.work (not served by the registries here): only what the SDK calls.
package androidx.work;

/** What WorkManager hands a worker it creates. */
public final class WorkerParameters {

    final Data inputData;

    WorkerParameters(Data inputData) {
        this.inputData = inputData;
    }
}
