// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), which is not served
// here: there is no server to fetch from. The values are the in-app defaults read from the XML
// resource given to setDefaultsAsync (<defaultsMap><entry><key>k</key><value>v</value></entry>...).
// The tasks are real play-services-tasks Tasks, so listeners run on the main thread as usual.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseRemoteConfig
{
    private static final String TAG = "FirebaseRemoteConfig";

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();

    private FirebaseRemoteConfig()
    {
    }

    public static synchronized FirebaseRemoteConfig getInstance()
    {
        if (instance == null)
        {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings)
    {
        Log.d(TAG, "Config settings: " + settings + " (nothing is fetched)");
        return Tasks.forResult(null);
    }

    public Task<Void> setDefaultsAsync(int resourceId)
    {
        final Map<String, String> parsed;
        try
        {
            parsed = parseDefaults(applicationContext().getResources().getXml(resourceId));
        }
        catch (XmlPullParserException | IOException | Resources.NotFoundException | IllegalStateException e)
        {
            Log.e(TAG, "Could not read the defaults", e);
            return Tasks.forException(e);
        }
        synchronized (this)
        {
            defaults.clear();
            defaults.putAll(parsed);
        }
        Log.d(TAG, "Defaults: " + parsed);
        return Tasks.forResult(null);
    }

    /**
     * Nothing is fetched, so nothing new is activated: the task succeeds with false.
     */
    public Task<Boolean> fetchAndActivate()
    {
        return Tasks.forResult(false);
    }

    /**
     * As in the real library: "1", "true", "t", "yes", "y" and "on" (any case) are true; anything
     * else, and a missing key, is false.
     */
    public synchronized boolean getBoolean(String key)
    {
        String value = defaults.get(key);
        if (value == null)
        {
            return false;
        }
        switch (value.toLowerCase(Locale.ROOT))
        {
            case "1":
            case "true":
            case "t":
            case "yes":
            case "y":
            case "on":
                return true;
            default:
                return false;
        }
    }

    /**
     * A missing key, or a value that is not a whole number, gives 0.
     */
    public synchronized long getLong(String key)
    {
        String value = defaults.get(key);
        if (value == null)
        {
            return 0;
        }
        try
        {
            return Long.parseLong(value.trim());
        }
        catch (NumberFormatException e)
        {
            Log.w(TAG, "Value of " + key + " is not a long: " + value);
            return 0;
        }
    }

    private static Map<String, String> parseDefaults(XmlResourceParser parser)
            throws XmlPullParserException, IOException
    {
        Map<String, String> result = new HashMap<>();
        try
        {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
            {
                if (event == XmlPullParser.START_TAG)
                {
                    tag = parser.getName();
                    if ("entry".equals(tag))
                    {
                        key = null;
                        value = null;
                    }
                }
                else if (event == XmlPullParser.TEXT)
                {
                    if ("key".equals(tag))
                    {
                        key = parser.getText().trim();
                    }
                    else if ("value".equals(tag))
                    {
                        value = parser.getText();
                    }
                }
                else if (event == XmlPullParser.END_TAG)
                {
                    if ("entry".equals(parser.getName()) && key != null)
                    {
                        // An empty <value/> has no text and stands for "".
                        result.put(key, value == null ? "" : value);
                    }
                    tag = null;
                }
            }
        }
        finally
        {
            parser.close();
        }
        return result;
    }

    /**
     * The real library takes its Context from FirebaseApp, which cannot be initialised here (there
     * is no google_app_id), and getInstance() is given none. As a stand-in, it asks the framework
     * for the running application through the hidden ActivityThread.currentApplication(), by
     * reflection.
     */
    private static Context applicationContext()
    {
        try
        {
            Object application = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication")
                    .invoke(null);
            if (application == null)
            {
                throw new IllegalStateException("No application is running");
            }
            return (Context) application;
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("Cannot reach the running application", e);
        }
    }
}
