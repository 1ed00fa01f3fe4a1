/*
 * Keeps three on/off switches, for scheduled reminders, waking from deep doze and reminder
 * deletion, plus the undo timeout for reminder deletion. All switches start off and the timeout
 * starts at 3000 ms. Callers change a value through its static setter and read it back through the
 * matching static getter, with no other state shared.
 */
package com.dalbedex.inboxit;

import android.util.Log;

import com.dalbedex.inboxit.Logger.Logger;

/**
 * Process-wide flags kept in static fields, so they return to their defaults whenever the process
 * restarts. Each setter logs the new value through Logger.
 */
class FeatureFlights {
    private static final String TAG = FeatureFlights.class.getSimpleName();

    private static boolean scheduledReminders = false;

    static void setScheduledReminders(boolean enableScheduledReminders) {
        Logger.log(Log.DEBUG, TAG, "Setting scheduledReminders: " + enableScheduledReminders);
        scheduledReminders = enableScheduledReminders;
    }

    static boolean areScheduledRemindersEnabled() {
        return scheduledReminders;
    }

    private static boolean wakeFromDeepDoze = false;

    static void setWakeFromDeepDoze(boolean enableWakeFromDeepDoze) {
        Logger.log(Log.DEBUG, TAG, "Setting wakeFromDeepDoze: " + enableWakeFromDeepDoze);
        wakeFromDeepDoze = enableWakeFromDeepDoze;
    }

    static boolean isWakeFromDeepDoze() {
        return wakeFromDeepDoze;
    }

    private static boolean isRemindersDeletionEnabled = false;

    static void setIsRemindersDeletionEnabled(boolean isRemindersDeletionEnabled) {
        Logger.log(Log.DEBUG, TAG, "Setting isRemindersDeletionEnabled: " + isRemindersDeletionEnabled);
        FeatureFlights.isRemindersDeletionEnabled = isRemindersDeletionEnabled;
    }

    static boolean isRemindersDeletionEnabled() {
        return FeatureFlights.isRemindersDeletionEnabled;
    }

    /**
     * Stored as a boxed Long in milliseconds (3 * 1000L = 3000) but read back as an int through
     * intValue, so a timeout set above Integer.MAX_VALUE keeps only its low 32 bits and can come
     * back negative.
     */
    private static Long reminderDeletionUndoTimeoutMs = 3 * 1000L;

    static void setReminderDeletionUndoTimeout(long timeout) {
        Logger.log(Log.DEBUG, TAG, "Setting reminderDeletionUndoTimeoutMs: " + timeout);
        reminderDeletionUndoTimeoutMs = timeout;
    }

    static int getReminderDeletionUndoTimeoutMs() {
        return reminderDeletionUndoTimeoutMs.intValue();
    }
}
