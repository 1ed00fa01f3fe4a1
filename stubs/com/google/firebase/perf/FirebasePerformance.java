// Stand-in for Firebase Performance Monitoring (com.google.firebase:firebase-perf), which is not
// served here: traces are measured locally and written to logcat when stopped; nothing is sent.
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

public class FirebasePerformance
{
    private static FirebasePerformance instance;

    private FirebasePerformance()
    {
    }

    public static synchronized FirebasePerformance getInstance()
    {
        if (instance == null)
        {
            instance = new FirebasePerformance();
        }
        return instance;
    }

    public Trace newTrace(String traceName)
    {
        return new Trace(traceName);
    }
}
