/*
 * Tests the Logger's daily file, its callback and its logcat output. It also tests that
 * ObuInterface.getInstance installs CrashHandler as the default uncaught-exception handler.
 * logFile reads today's log under the app's external files directory, so the file checks see every
 * line written that day.
 */
package com.lannovio.ble.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import com.lannovio.ble.sdk.manager.impl.ObuInterface;
import com.lannovio.ble.sdk.utils.Logger;
import crash.CrashHandler;

public class LoggingTest extends ObuTestBase {

    private String logFile() throws Exception {
        // The day is formatted as yyyy-MM-dd in the default locale, which is the name the test
        // expects the logger's file to have.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        File file = new File(app.getExternalFilesDir(null), "LANNOVIO/BLE/ble_log_" + day + ".txt");
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void loggerWritesDailyFileCallbackAndLogcat() throws Exception {
        onMain(() -> ObuInterface.getInstance(app));
        List<String> received = new CopyOnWriteArrayList<>();
        // Only lines logged while the callback is open reach it, so the line second is not
        // received.
        Logger.setOnLogDataCallback(received::add);
        Logger.openLogCallback();
        Logger.log("TAG", "hello");
        Logger.closeLogCallback();
        Logger.log("TAG", "second");

        // A file line is the tag, a full-width comma, the message and CRLF.
        assertTrue(logFile().contains("TAG，hello\r\n"));
        assertEquals(1, received.size());
        assertTrue(received.get(0).endsWith("TAG，hello\r\n"));

        // With isDebug set, the WARN line reaches logcat at its level and is not written to the
        // file.
        Logger.isDebug = true;
        Logger.log(Log.WARN, "TAG", "to logcat");
        Logger.isDebug = false;
        assertEquals("to logcat", ShadowLog.getLogsForTag("TAG").get(0).msg);
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("TAG").get(0).type);
        assertFalse(logFile().contains("to logcat"));
    }

    @Test
    public void crashHandlerRecordsAndPassesOn() throws Exception {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passed = new CopyOnWriteArrayList<>();
        // Installed before getInstance, so the CrashHandler built there keeps this lambda as the
        // handler it passes exceptions to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passed.add(e));
        try {
            onMain(() -> ObuInterface.getInstance(app));
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            assertTrue(handler instanceof CrashHandler);

            IllegalStateException boom = new IllegalStateException("boom");
            handler.uncaughtException(new Thread("worker-7"), boom);
            assertEquals(boom, passed.get(0));
            assertTrue(logFile().contains("worker-7"));
            assertTrue(logFile().contains("java.lang.IllegalStateException: boom"));
        } finally {
            // Restores the process-wide handler so later tests keep the previous one.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
