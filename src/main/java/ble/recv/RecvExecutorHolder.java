package ble.recv;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Received notifications are handled on one thread, off the Bluetooth thread, in arrival order.
 */
public final class RecvExecutorHolder {

    /**
     * A single static thread keeps notifications in order across holders; as a daemon it never
     * keeps the JVM alive.
     */
    private static final ExecutorService RECV_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "ble-recv");
        thread.setDaemon(true);
        return thread;
    });

    public final ExecutorService executor = RECV_EXECUTOR;
}
