/*
 * Central logging front end that writes each message to both the Firebase Crashlytics breadcrumb
 * log and Android logcat. The level methods all route through log. logNonFatalException also
 * records the throwable as a non-fatal Crashlytics report and stores a summary in
 * LocalErrorLogger's on-device list of recent errors. init must be called with a context before
 * errors are logged, so that the local store has its preference keys. The setUserId and
 * setCustomKey overloads pass values straight to Crashlytics, which attaches them to later
 * reports.
 */
package com.dalbedex.inboxit.Logger;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Logger {

    /**
     * Exception created only to give Crashlytics a trace for messages that have no throwable of
     * their own; its text is "tag: message".
     */
    private static class NonFatalException extends Exception {
        NonFatalException(String tag, String message) {
            super(tag + ": " + message);
        }

        @Override
        public synchronized Throwable fillInStackTrace() {
            Throwable throwable = super.fillInStackTrace();
            final StackTraceElement[] stackTrace = throwable.getStackTrace();
            if (stackTrace.length <= 1) return throwable;
            // Drop the top frame from the stack trace
            final StackTraceElement[] newStackTrace = new StackTraceElement[stackTrace.length - 1];
            System.arraycopy(stackTrace, 1, newStackTrace, 0, stackTrace.length - 1);
            throwable.setStackTrace(newStackTrace);
            return throwable;
        }
    }

    public static void init(Context context) {
        LocalErrorLogger.init(context);
    }

    public static void d(String tag, String message) {
        log(Log.DEBUG, tag, message);
    }

    //Log.i
    public static void i(String tag, String message) {
        log(Log.INFO, tag, message);
    }

    //Log.w
    public static void w(String tag, String message) {
        log(Log.WARN, tag, message);
    }

    //Log.e
    public static void e(String tag, String message) {
        log(Log.ERROR, tag, message);
    }

    //Log 'What a Terrible Failure'
    //Logged as an error with the message prefixed by 'WTF: '
    public static void wtf(String tag, String message) {
        log(Log.ERROR, tag, "WTF: " + message);
    }

    /**
     * Crashlytics gets the text as "tag: message", while logcat gets the tag and message
     * separately at the given priority; nothing goes to the local error store from here.
     */
    public static void log(int logType, String tag, String message) {
        final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log(String.format("%s: %s", tag, message));
        android.util.Log.println(logType, tag, message);
    }

    /**
     * Records the message as a non fatal exception on Firebase, using an exception
     * built from the tag and message.
     * Where a throwable is available, use
     * {@link #logNonFatalException(Context, String, String, Throwable)} instead.
     */
    public static void logAsNonFatalException(Context context, String tag, String message) {
        logNonFatalException(context, tag, message, new NonFatalException(tag, message));
    }

    /**
     * Follows the same breadcrumb and logcat path as log, but at error priority with the full
     * stack trace appended. The local store entry keeps only the top frame, and it is skipped when
     * the context is null.
     */
    public static void logNonFatalException(Context context, String tag, String message, Throwable throwable) {

        final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log(String.format("%s: %s", tag, message));
        crashlytics.recordException(throwable);

        android.util.Log.println(Log.ERROR, tag, String.format("%s \n %s", message, android.util.Log.getStackTraceString(throwable)));
        LocalErrorLogger.log(context, tag, message, throwable);
    }

    public static void setUserId(String userId) {
        FirebaseCrashlytics.getInstance().setUserId(userId);
    }

    /**
     * These overloads differ only in value type; each forwards the key and value to Crashlytics.
     */
    public static void setCustomKey(String key, String value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void setCustomKey(String key, int value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void setCustomKey(String key, long value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void setCustomKey(String key, boolean value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

}
