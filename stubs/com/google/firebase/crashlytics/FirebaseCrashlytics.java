// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which is not
// served here: nothing is sent anywhere. Breadcrumbs, custom keys, the user id and recorded
// exceptions are kept in memory for this process, and each is also written to logcat.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics
{
    private static final String TAG = "FirebaseCrashlytics";
    // Like the real log, only the latest breadcrumbs are kept.
    private static final int MAX_LOG_LINES = 500;

    private static FirebaseCrashlytics instance;

    private final ArrayDeque<String> logLines = new ArrayDeque<>();
    private final Map<String, Object> customKeys = new LinkedHashMap<>();
    private final List<Throwable> recordedExceptions = new ArrayList<>();
    private String userId;
    private boolean collectionEnabled;

    private FirebaseCrashlytics()
    {
    }

    public static synchronized FirebaseCrashlytics getInstance()
    {
        if (instance == null)
        {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled)
    {
        collectionEnabled = enabled;
        Log.i(TAG, "Collection enabled: " + enabled);
    }

    public synchronized void log(String message)
    {
        if (logLines.size() == MAX_LOG_LINES)
        {
            logLines.removeFirst();
        }
        logLines.addLast(message);
        Log.v(TAG, "Log: " + message);
    }

    public synchronized void recordException(Throwable throwable)
    {
        recordedExceptions.add(throwable);
        Log.w(TAG, "Recorded exception", throwable);
    }

    public synchronized void setUserId(String id)
    {
        userId = id;
        Log.i(TAG, "User id: " + id);
    }

    public void setCustomKey(String key, String value)
    {
        putCustomKey(key, value);
    }

    public void setCustomKey(String key, int value)
    {
        putCustomKey(key, value);
    }

    public void setCustomKey(String key, long value)
    {
        putCustomKey(key, value);
    }

    public void setCustomKey(String key, boolean value)
    {
        putCustomKey(key, value);
    }

    private synchronized void putCustomKey(String key, Object value)
    {
        customKeys.put(key, value);
        Log.i(TAG, "Custom key " + key + " = " + value);
    }
}
