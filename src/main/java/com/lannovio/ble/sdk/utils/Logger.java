/*
 * Routes SDK log messages either to Android logcat or to a daily text file, depending on the
 * static isDebug flag. The three shorter log overloads fill in INFO level or an empty prefix and
 * end in the four-argument log. In file mode each message is stamped with the current time,
 * optionally handed to a registered callback, and appended to a file under the directory stored by
 * setLogPath.
 */
package com.lannovio.ble.sdk.utils;

import android.text.TextUtils;
import android.util.Log;

import com.lannovio.ble.sdk.callback.OnLogDataCallback;

import common.StringUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger {

    private static final String TAG = Logger.class.getSimpleName();

    /**
     * Callback delivery needs both this flag and a registered callback, so delivery can be paused
     * without unregistering.
     */
    private static boolean mIsOpenLogDataCallback = false;

    private static OnLogDataCallback mOnLogDataCallback;

    public static boolean isDebug = false;

    private static String mLogPath;

    public static void log(String msg) {
        log(Log.INFO, msg);
    }

    public static void log(int type, String msg) {
        log(type, "", msg);
    }

    public static void log(String preFix, String msg) {
        log(Log.INFO, preFix, msg);
    }

    /**
     * In debug mode the level picks the logcat call and the prefix becomes the tag; otherwise the
     * level is ignored and the prefix is joined to the text with a full-width comma.
     */
    public static void log(int type, String preFix, String msg) {
        if (isDebug) {
            debug(type, preFix, msg);
        } else {
            if (!TextUtils.isEmpty(preFix)) {
                msg = preFix + "，" + msg;
            }
            writeLog(msg);
        }
    }

    private static void debug(int type, String preFix, String msg) {
        // An empty prefix falls back to the class's simple name as tag; levels outside VERBOSE to
        // ERROR are dropped silently.
        if (TextUtils.isEmpty(preFix)) {
            preFix = TAG;
        }
        switch (type) {
            case Log.VERBOSE:     //2
                Log.v(preFix, msg);
                break;
            case Log.DEBUG:     //3
                Log.d(preFix, msg);
                break;
            case Log.INFO:      //4
                Log.i(preFix, msg);
                break;
            case Log.WARN:      //5
                Log.w(preFix, msg);
                break;
            case Log.ERROR:     //6
                Log.e(preFix, msg);
                break;
            default:
                break;
        }
    }

    private static void writeLog(String str) {
        // One Date feeds both formats, so the timestamp and the file's day always agree, even
        // across midnight.
        Date now = new Date();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault());
        String time = df.format(now);
        df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String path;
        // One file per day, named ble_log_ plus the yyyy-MM-dd date and .txt, opened in append
        // mode so earlier entries are kept.
        path = mLogPath + "/ble_log_" + df.format(now) + ".txt";
        createLogDirs();
        try (FileWriter fwBLE = new FileWriter(path, true)) {
            String message = time + "：" + str + "\r\n";
            // The callback runs only after the file has opened, and it gets the same timestamped
            // line that is written.
            if (mOnLogDataCallback != null && mIsOpenLogDataCallback) {
                mOnLogDataCallback.onLogData(message);
            }
            fwBLE.write(message);
            fwBLE.flush();
        } catch (IOException ie) {
            ie.printStackTrace();
        }
    }

    public static void createLogDirs() {
        try {
            File file = new File(mLogPath);
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openLogCallback() {
        mIsOpenLogDataCallback = true;
    }

    public static void closeLogCallback() {
        mIsOpenLogDataCallback = false;
    }

    public static void setOnLogDataCallback(OnLogDataCallback onLogDataCallback) {
        mOnLogDataCallback = onLogDataCallback;
    }

    public static void setLogPath(String logPath){
         // Logs always go into the LANNOVIO/BLE subfolder of the given path.
         mLogPath = StringUtils.concat(logPath, "/LANNOVIO/BLE");
    }
}
