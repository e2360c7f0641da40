package com.selbefen.go_play.activity.core;

import android.content.Context;
import android.os.Build;

import com.selbefen.go_play.util.DateUtils;
import com.selbefen.go_play.util.SDCardHelper;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * App-wide uncaught-exception handler: writes the crash to the error log (WelcomeActivity uploads
 * that file on the next start), then hands the exception to the handler that was installed before.
 */
public class MyCrashHandler implements Thread.UncaughtExceptionHandler {
    private static MyCrashHandler instance = new MyCrashHandler();
    private Thread.UncaughtExceptionHandler previousHandler;
    private Context context;

    public static MyCrashHandler getInstance() {
        return instance;
    }

    /**
     * Runs before MyApplication.getInstance() is set, so it only keeps what it is given.
     */
    public void init(Context context) {
        this.context = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A second init (a new Application in the same process) must not hand over to itself.
        if (current != this) {
            previousHandler = current;
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            StringWriter trace = new StringWriter();
            ex.printStackTrace(new PrintWriter(trace));
            SDCardHelper.writeErrorLog(DateUtils.formatDateTime(DateUtils.currentTimeMillis())
                    + " " + context.getPackageName() + " " + Build.MANUFACTURER + " " + Build.MODEL
                    + " Android " + Build.VERSION.RELEASE + " thread " + thread.getName() + "\n" + trace);
        } catch (Throwable ignored) {
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }
}
