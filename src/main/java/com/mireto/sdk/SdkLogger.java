package com.mireto.sdk;

import android.util.Log;

// SDK log levels run from 0 to 5; messages below minLogLevel are dropped.
public final class SdkLogger {

    public static final SdkLogger INSTANCE = new SdkLogger();

    /**
     * With the default of 3, logInfo (level 2) is dropped, while logDebug and logError are
     * printed.
     */
    public int minLogLevel = 3;

    public static SdkLogger getInstance() {
        return INSTANCE;
    }

    public SdkLogger() {
    }

    public static void noOp() {
    }

    public static void logInfo(String tag, String msg, Throwable ...throwable) {
        INSTANCE.println(2, tag, msg, throwable);
    }

    public static void logDebug(String tag, String msg, Throwable ...throwable) {
        INSTANCE.println(3, tag, msg, throwable);
    }

    public static void logError(String tag, String msg, Throwable ...throwable) {
        INSTANCE.println(4, tag, msg, throwable);
    }


    public final void println(int priority, String tag, String msg, Throwable ...throwable) {
        if (priority < minLogLevel) return;
        tag = "CFMobile:" + tag;
        // Only the first throwable's stack trace is appended.
        if (throwable.length > 0) {
            String trace =  Log.getStackTraceString(throwable[0]);
            Log.println(toAndroidPriority(priority), tag, msg + " " + trace);
        } else {
            Log.println(toAndroidPriority(priority), tag, msg);
        }
    }

    /**
     * Level 3, used by logDebug, maps to Android WARN, and levels 4 and 5 both map to ERROR.
     */
    public static int toAndroidPriority(int fakePriority) {
        switch (fakePriority) {
            case 0:
                return Log.DEBUG;
            case 1:
                return Log.INFO;
            case 2:
                return Log.INFO;
            case 3:
                return Log.WARN;
            case 4:
                return Log.ERROR;
            case 5:
                return Log.ERROR;
        }

        return 0;
    }
}
