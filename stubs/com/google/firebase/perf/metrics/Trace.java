// Stand-in for com.google.firebase.perf.metrics.Trace (Firebase Performance Monitoring): a named
// trace that keeps its metrics and its start and stop times, and writes them to logcat when
// stopped. Nothing is sent anywhere.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Trace
{
    private static final String TAG = "FirebasePerformance";

    private final String name;
    private final Map<String, Long> metrics = new LinkedHashMap<>();
    private long startTime = -1;
    private long stopTime = -1;

    // Public because FirebasePerformance, in another package, creates the traces.
    public Trace(String name)
    {
        this.name = name;
    }

    public synchronized void start()
    {
        if (startTime != -1)
        {
            Log.w(TAG, "Trace " + name + " already started");
            return;
        }
        startTime = SystemClock.elapsedRealtime();
    }

    public synchronized void stop()
    {
        if (startTime == -1 || stopTime != -1)
        {
            Log.w(TAG, "Trace " + name + " is not running");
            return;
        }
        stopTime = SystemClock.elapsedRealtime();
        Log.i(TAG, "Trace " + name + ": " + (stopTime - startTime) + " ms, metrics " + metrics);
    }

    public synchronized void putMetric(String metricName, long value)
    {
        metrics.put(metricName, value);
    }
}
