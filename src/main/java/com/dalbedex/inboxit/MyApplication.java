/*
 * Sets up the app once per process start. In order, it enables crash reporting and logging, starts
 * Firebase and remote config asynchronously, creates the billing client, initializes helper
 * classes, records the install time and the running version name in preferences, and queues a job
 * that reschedules all reminders. Crash reporting and the logger come first so the later steps can
 * log.
 */
package com.dalbedex.inboxit;

import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;
import androidx.preference.PreferenceManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalbedex.inboxit.Billing.BillingClientLifecycle;
import com.dalbedex.inboxit.Billing.BillingInitializer;
import com.dalbedex.inboxit.Helper.Utils;
import com.dalbedex.inboxit.Logger.Logger;

public class MyApplication extends MultiDexApplication {
    private static final String TAG = MyApplication.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();

        initCrashlytics();
        Logger.init(this);
        Logger.setCustomKey("debug_mode", false);

        Logger.log(Log.INFO, TAG, "Starting onCreate()");

        initFeatureFlights();
        // Returns the BillingInitializer singleton; calling it here creates the billing client
        // early.
        getBillingClientLifecycle(); // Create client if needed

        Utils.init(this);
        EmailData.init(this);
        new MyPreferenceManager(this).getInstallationTime(); // Make sure installation time is saved to pref

        // Rewritten on every start, so the preference always holds the version that is currently
        // running.
        saveVersionName();
        rescheduledReminders();

        Logger.log(Log.DEBUG, TAG, "Finished onCreate()");
    }

    private void initFeatureFlights()
    {
        FirebaseApp.initializeApp(this);
        RemoteConfig.initializeAsync(this);
    }


    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // Installs MultiDex before onCreate runs, so classes in secondary dex files can load.
        MultiDex.install(this);
    }

    private void initCrashlytics()
    {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
    }

    private void saveVersionName()
    {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(getString(R.string.pref_latest_installed_version_name_key), Version.appVersion(this))
                .apply();
    }

    private void rescheduledReminders()
    {
        Logger.log(Log.INFO, TAG, "Queuing request to reschedule all reminders");
        ScheduledReminderScheduleJobIntentService.enqueueReScheduleAllRemindersJob(this);
    }

    public BillingClientLifecycle getBillingClientLifecycle()
    {
        return BillingInitializer.getInstance(this);
    }

}
