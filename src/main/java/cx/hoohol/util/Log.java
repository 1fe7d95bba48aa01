/*
 * Filters log messages by a static level and forwards them to android.util.Log, optionally copying
 * each line to a file on external storage. The public methods compare level with their threshold
 * and pass on to the package-private log* methods, which replace a null message with "", write to
 * the file stream when one is open, then call Android. openSDLog must run before anything reaches
 * the file; closeSDLog closes and clears the state so it can be reopened.
 */
package cx.hoohol.util;

import android.os.Environment;

import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Log {
    public static final String LOG_FILE_NAME = "log.txt";

    /**
     * A message of severity c is emitted when level >= c, e.g. the default W (3) lets w and e
     * through but not i, d or v; S (0) silences everything, since even e needs 2.
     */
    public static final int X = 7;
    public static final int V = 6; // verbose
    public static final int D = 5;
    public static final int I = 4;
    public static final int W = 3;
    public static final int E = 2; // error
    public static final int F = 1;
    public static final int S = 0; // silence

    private static PrintStream mPS = null;
    private static SimpleDateFormat mDF = null;
    private static File mLF = null;
    /**
     * Public and changed without locking; every call reads it afresh.
     */
    public static int level = W;

    public static void openSDLog() {
        openSDLog(LOG_FILE_NAME);
    }

    /**
     * Does nothing when a stream is already open or external storage is not mounted. Opening
     * truncates an existing file; if it fails, mPS stays null while mLF and mDF are set, so
     * getFile returns a path that receives no output.
     */
    public static void openSDLog(String file) {
        if (mPS == null) {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                mLF = new File(Environment.getExternalStorageDirectory(), file);
                mDF = new SimpleDateFormat("HH:mm:ss.SSS");
                try {
                    mPS = new PrintStream(mLF);
                } catch (Exception e) {
                }
            }
        }
    }

    public static void closeSDLog() {
        if (mPS != null) {
            mPS.close();
        }
        mPS = null;
        mDF = null;
        mLF = null;
    }

    public static File getFile() {
        return mLF;
    }

    /**
     * Writes "HH:mm:ss.SSS <thread>: C/tag msg"; formatting and printing happen while holding the
     * stream's lock, so the shared SimpleDateFormat is used one thread at a time and lines don't
     * interleave. All errors are swallowed so file trouble never reaches callers.
     */
    static void printlog(String c, String tag, String msg) {
        try {
            if (mPS != null && mDF != null) synchronized (mPS) {
                mPS.format("%s <%s>: %s/%s %s\n",
                        mDF.format(new Date()),
                        Thread.currentThread().toString(),
                        c, tag, msg);
            }
        } catch (Throwable t) {
        } // don't touch any exception
    }

    static int logd(String tag, String msg) {
        if (msg == null) msg = "";
        printlog("D", tag, msg);
        return android.util.Log.d(tag, msg);
    }

    static int loge(String tag, String msg) {
        if (msg == null) msg = "";
        printlog("E", tag, msg);
        return android.util.Log.e(tag, msg);
    }

    static int logi(String tag, String msg) {
        if (msg == null) msg = "";
        printlog("I", tag, msg);
        return android.util.Log.i(tag, msg);
    }

    static int logv(String tag, String msg) {
        if (msg == null) msg = "";
        printlog("V", tag, msg);
        return android.util.Log.v(tag, msg);
    }

    static int logw(String tag, String msg) {
        if (msg == null) msg = "";
        printlog("W", tag, msg);
        return android.util.Log.w(tag, msg);
    }

    /**
     * Marked X in the file but sent to Android at verbose priority.
     */
    static int logx(String tag, String msg) {
        if (msg == null) msg = "";
        printlog("X", tag, msg);
        return android.util.Log.v(tag, msg);
    }

    /**
     * The file line gets only the throwable's message; the stack trace goes to Android alone.
     */
    static int logd(String tag, String msg, Throwable e) {
        if (msg == null) msg = "";
        printlog("D", tag, msg + ": " + e.getMessage());
        return android.util.Log.d(tag, msg, e);
    }

    static int loge(String tag, String msg, Throwable e) {
        if (msg == null) msg = "";
        printlog("E", tag, msg + ": " + e.getMessage());
        return android.util.Log.e(tag, msg, e);
    }

    static int logi(String tag, String msg, Throwable e) {
        if (msg == null) msg = "";
        printlog("I", tag, msg + ": " + e.getMessage());
        return android.util.Log.i(tag, msg, e);
    }

    static int logv(String tag, String msg, Throwable e) {
        if (msg == null) msg = "";
        printlog("V", tag, msg + ": " + e.getMessage());
        return android.util.Log.w(tag, msg, e);
    }

    static int logw(String tag, String msg, Throwable e) {
        if (msg == null) msg = "";
        printlog("W", tag, msg + ": " + e.getMessage());
        return android.util.Log.w(tag, msg, e);
    }

    /**
     * Returns Android's result when the level lets the message through, otherwise 0 without
     * touching the file.
     */
    public static int d(String tag, String msg) {
        if (level >= D) return logd(tag, msg);
        return 0;
    }

    public static int d(String tag, String msg, Throwable e) {
        if (level >= D) return logd(tag, msg, e);
        return 0;
    }

    public static int e(String tag, String msg) {
        if (level >= E) return loge(tag, msg);
        return 0;
    }

    public static int e(String tag, String msg, Throwable e) {
        if (level >= E) return loge(tag, msg, e);
        return 0;
    }

    public static int i(String tag, String msg) {
        if (level >= I) return logi(tag, msg);
        return 0;
    }

    public static int i(String tag, String msg, Throwable e) {
        if (level >= I) return logi(tag, msg, e);
        return 0;
    }

    public static int v(String tag, String msg) {
        if (level >= V) return logv(tag, msg);
        return 0;
    }

    public static int v(String tag, String msg, Throwable e) {
        if (level >= V) return logv(tag, msg, e);
        return 0;
    }

    public static int w(String tag, String msg) {
        if (level >= W) return logw(tag, msg);
        return 0;
    }

    public static int w(String tag, String msg, Throwable e) {
        if (level >= W) return logw(tag, msg, e);
        return 0;
    }

    /**
     * X is above V, so this output needs level raised past verbose.
     */
    public static int x(String tag, String msg) {
        if (level >= X) return logx(tag, msg);
        return 0;
    }
}
