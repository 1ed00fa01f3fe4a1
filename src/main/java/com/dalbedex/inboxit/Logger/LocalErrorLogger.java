/*
 * Keeps the five most recent error messages in the app's default SharedPreferences, newest first,
 * each prefixed with the time it was recorded. init must run once before any log call so that the
 * five preference keys are read from string resources. log builds a "tag | message" line,
 * optionally followed by a short summary of the throwable, and addError shifts the stored entries
 * down one slot before writing the new line at the top.
 */
package com.dalbedex.inboxit.Logger;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.dalbedex.inboxit.R;

import java.util.Calendar;

class LocalErrorLogger {

    private static String error_1_key;
    private static String error_2_key;
    private static String error_3_key;
    private static String error_4_key;
    private static String error_5_key;

    /**
     * Reads the slot keys from resources; until this runs, every key field is null.
     */
    static void init(Context context) {
        error_1_key = context.getString(R.string.error_latest_1);
        error_2_key = context.getString(R.string.error_latest_2);
        error_3_key = context.getString(R.string.error_latest_3);
        error_4_key = context.getString(R.string.error_latest_4);
        error_5_key = context.getString(R.string.error_latest_5);
    }

    /**
     * A null context is ignored and nothing is stored.
     */
    public static void log(Context context, String tag, String message, Throwable throwable){
        if (context == null) return;
        addError(context, tag + " | " + message + toString(throwable));
    }

    public static void log(Context context, String tag, String message){
        if (context == null) return;
        addError(context, tag + " | " + message);
    }

    /**
     * Returns an empty string for a null throwable; otherwise returns the exception text plus only
     * its top stack frame, for example " | exception: java.io.IOException: x | read(Foo.java:42)".
     */
    private static String toString(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        String exceptionDesc = " | exception: " + throwable.toString();
        StackTraceElement[] stack = throwable.getStackTrace();
        if (stack.length == 0) {
            return exceptionDesc + " | no stack trace";
        }
        StackTraceElement trace = stack[0];
        String stackDesc = trace.getMethodName()
                + "(" + trace.getFileName() + ":" + trace.getLineNumber() + ")";
        return exceptionDesc + " | " + stackDesc;
    }

    private static void addError(Context context, String errorMessage) {
        errorMessage = Calendar.getInstance().getTime().toString() + " | " + errorMessage;
        SharedPreferences settings =  PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        // Each slot takes the value the previous slot held before this call, because the reads
        // come from the saved settings and not from the pending editor; the old fifth entry is
        // dropped.
        editor.putString(error_5_key,settings.getString(error_4_key,null));
        editor.putString(error_4_key,settings.getString(error_3_key,null));
        editor.putString(error_3_key,settings.getString(error_2_key,null));
        editor.putString(error_2_key,settings.getString(error_1_key,null));
        editor.putString(error_1_key,errorMessage);
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }
}
