package crash;

import android.util.Log;

import com.lannovio.ble.sdk.utils.Logger;

/**
 * Records an uncaught exception through Logger, then hands it to the handler it replaced.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * The default when this handler is created, so create it before installing it, or crashes
     * never reach the previous handler.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Logger.log(Log.ERROR, "CrashHandler", "thread " + thread.getName() + "\n" + Log.getStackTraceString(throwable));
        // With no previous handler the crash is only logged.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
