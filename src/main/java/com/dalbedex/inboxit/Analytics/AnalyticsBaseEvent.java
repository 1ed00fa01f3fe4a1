/*
 * Builds one-shot analytics events and sends them to Firebase Analytics. The constructor records a
 * start time and takes the app code version, install time and premium flags from preferences and
 * billing. Subclasses supply getName and extend appendToBundle, calling the base version first so
 * the shared keys are always present. logEvent builds a fresh Bundle through appendToBundle and
 * sends it under getName, but only on the first call for each instance.
 */
package com.dalbedex.inboxit.Analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalbedex.inboxit.Billing.PremiumBillingHelper;
import com.dalbedex.inboxit.Logger.Logger;
import com.dalbedex.inboxit.MyApplication;
import com.dalbedex.inboxit.MyPreferenceManager;
import com.dalbedex.inboxit.Version;

import java.util.Calendar;

public abstract class AnalyticsBaseEvent {
    private static final String TAG = "AnalyticsBaseEvent";

    /**
     * Set once by setEventSent and never cleared, so an instance can be logged at most once.
     */
    private boolean eventSent = false;
    /**
     * Wall-clock millis at construction; duration_ms is measured from this point to the moment the
     * bundle is built.
     */
    private long startTime;
    private String error = "";

    private boolean isPremium;
    private boolean isEarlyVersionWithFreePremium;
    private int appCodeVersion;
    private long installationTime;


    AnalyticsBaseEvent(Context context, MyApplication application) {
        this.startTime = Calendar.getInstance().getTimeInMillis();
        this.appCodeVersion = Version.codeVersion(context);

        MyPreferenceManager pref = new MyPreferenceManager(context);
        this.installationTime = pref.getInstallationTime().getTime();
        // With a null application the premium check is skipped and isPremium keeps its default of
        // false.
        if (application != null) {
            this.isPremium = PremiumBillingHelper.isPremiumPurchased(application);
        }
        this.isEarlyVersionWithFreePremium = pref.isEarlyVersionWithFreePremium();
    }

    public void setError(String e) {
        error = e;
    }

    public abstract String getName();

    public void appendToBundle(Bundle bundle) {
        bundle.putString("app_code_version", Integer.toString(appCodeVersion));
        bundle.putBoolean("is_premium", isPremium);
        bundle.putBoolean("is_early_version_with_free_premium", isEarlyVersionWithFreePremium);
        bundle.putLong("installation_time", installationTime);
        // Example: an event built at 1000 ms and logged at 4500 ms reports duration_ms 3500.
        bundle.putLong("duration_ms", Calendar.getInstance().getTimeInMillis() - startTime);
        bundle.putBoolean("is_debug", false);
        // An empty error string means no error, so the key is left out entirely.
        if (!error.isEmpty()) {
            bundle.putString("error", error);
        }
    }

    public static void logEvent(AnalyticsBaseEvent event, Context context) {
        // Lets callers pass an event that may never have been created, without their own null
        // check.
        if (event == null) return;
        event.logEvent(context);
    }

    public void logEvent(Context context) {
        if (setEventSent()) {
            Logger.log(Log.INFO, TAG, "Tried to send analytics event but it was already sent");
            return;
        }

        Bundle bundle = new Bundle();
        appendToBundle(bundle);
        FirebaseAnalytics.getInstance(context).logEvent(getName(), bundle);
    }

    /**
     * Test-and-set under the instance lock: the first caller gets false and goes on to send, and
     * every later caller gets true, so two threads logging the same event send it once.
     */
    private synchronized boolean setEventSent() {
        if (eventSent) {
            return true;
        }
        eventSent = true;
        return false;
    }

    public String toString() {
        return "{" +
                "\"app_code_version\": " + appCodeVersion + ", " +
                "\"start_time\": " + startTime + ", " +
                "\"installation_time\": " + "\"" + installationTime + "\", " +
                "\"is_premium\": \"" + isPremium + "\", " +
                "\"is_early_version_with_free_premium\": " + "\"" + isEarlyVersionWithFreePremium + "\", " +
                "\"is_debug\": \"false\"}";
    }
}
