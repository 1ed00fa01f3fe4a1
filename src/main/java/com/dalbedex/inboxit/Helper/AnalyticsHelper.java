/*
 * Builds and sends one Firebase Analytics share event. An AnalyticsEvent reads the app version,
 * premium flags and install time when it is constructed, and its duration clock starts then.
 * Callers then set the type, label, attachment and error fields and pass the event to logEvent.
 * logEvent copies the fields into a Bundle and logs it under the name from getName.
 */
package com.dalbedex.inboxit.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalbedex.inboxit.MyPreferenceManager;
import com.dalbedex.inboxit.Version;

import java.util.Calendar;

public class AnalyticsHelper {

    public static class AnalyticsEvent {
        public static final String SHARE_REMINDER = "share_reminder";
        public static final String SHARE_ATTACHMENT = "share_attachment";
        public static final String SHARE_TEXT = "share_text";
        public static final String SHARE_URL = "share_url";

        private String appVersion;
        private String appCodeVersion;
        /**
         * Stays "unset" in the bundle unless setType is called, normally with one of the SHARE_
         * constants above.
         */
        private String type = "unset";
        private boolean isPremium;
        private boolean usedLabel = false;
        private boolean reminderHasAttachment = false;
        private String error = "";
        /**
         * Taken when the object is created, so duration_ms spans construction to logEvent; created
         * at 1000 ms and logged at 3500 ms gives 2500.
         */
        private long startTime = Calendar.getInstance().getTimeInMillis();
        private boolean isEarlyVersionWithFreePremium;
        private String installationTime;

        public AnalyticsEvent(Context context) {
            super();
            this.appVersion = Version.appVersion(context);
            this.appCodeVersion = Version.codeVersion(context);
            MyPreferenceManager preferenceManager = new MyPreferenceManager(context);
            this.isPremium = preferenceManager.isPremium();
            this.isEarlyVersionWithFreePremium = preferenceManager.isEarlyVersionWithFreePremium();
            installationTime = preferenceManager.getInstallationTime().toString();
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setUsedLabel(boolean usedLabel) {
            this.usedLabel = usedLabel;
        }

        public void setIsPremium(boolean isPremium) {
            this.isPremium = isPremium;
        }

        public void setReminderHasAttachment(boolean reminderHasAttachment) {
            this.reminderHasAttachment = reminderHasAttachment;
        }

        void appendToBundle(Bundle bundle) {
            bundle.putString("app_version", this.appVersion);
            bundle.putString("app_code_version", this.appCodeVersion);
            bundle.putString("type", this.type);
            bundle.putBoolean("is_premium", this.isPremium);
            bundle.putBoolean("used_label", this.usedLabel);
            bundle.putLong("duration_ms", Calendar.getInstance().getTimeInMillis() - startTime);
            bundle.putBoolean("is_early_version_with_free_premium", this.isEarlyVersionWithFreePremium);
            // Only attachment shares carry reminder_attachment; other types leave the key out
            // rather than sending false.
            if(SHARE_ATTACHMENT.equals(type)) {
                bundle.putBoolean("reminder_attachment", reminderHasAttachment);
            }
            // error starts as "", so the key is added only after setError has stored a non-empty
            // string.
            if(!error.isEmpty()) {
                bundle.putString("error", error);
            }
        }

        public void setError(String error) {
            this.error = error;
        }

        /**
         * Every event uses this one name; the kind of share travels in the "type" parameter
         * instead.
         */
        public String getName() {
            return "share";
        }
    }

    public static void logEvent(AnalyticsEvent event, Context context) {
        // A null event is ignored and nothing is logged.
        if(event != null) {
            Bundle bundle = new Bundle();
            event.appendToBundle(bundle);
            FirebaseAnalytics.getInstance(context).logEvent(event.getName(), bundle);
        }
    }
}
