// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which is not served
// here: nothing is sent anywhere; each event is written to logcat with its parameters.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics
{
    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics()
    {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    @SuppressWarnings("deprecation") // Bundle.get is the only getter for a value of any type
    public void logEvent(String name, Bundle params)
    {
        StringBuilder text = new StringBuilder("Event ").append(name).append(" {");
        if (params != null)
        {
            String separator = "";
            for (String key : params.keySet())
            {
                text.append(separator).append(key).append('=').append(params.get(key));
                separator = ", ";
            }
        }
        Log.i(TAG, text.append('}').toString());
    }
}
