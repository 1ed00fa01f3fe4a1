/*
 * Handles the broadcast sent to dismiss a notification: it validates the action and extras,
 * cancels the given notification id, then optionally reschedules a stored reminder. Each invalid
 * input is logged as a non-fatal exception and stops processing, so a malformed intent cancels
 * nothing. Both ids use -1 as the "missing" sentinel. Rescheduling loads the reminder from
 * Database and schedules it with the account and recipient currently held by MyPreferenceManager.
 */
package com.dalbedex.inboxit;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalbedex.inboxit.Database.Database;
import com.dalbedex.inboxit.Logger.Logger;
import com.dalbedex.inboxit.Models.ScheduledReminder;

/* Responsible for handling dismiss notification intent. */
public class NotificationCancelReceiver extends BroadcastReceiver {

    private static final String TAG = NotificationCancelReceiver.class.getSimpleName();

    /**
     * Must match the action set on the intent aimed at this receiver; any other action is rejected
     * in onReceive.
     */
    public static final String ACTION = "com.dalbedex.inboxit.cancel_notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!ACTION.equals(action)) {
            Logger.logAsNonFatalException(context, TAG, "Unexpected action in NotificationCancelReceiver, action: " + action);
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            Logger.logAsNonFatalException(context, TAG, "Got cancellation action but null extras");
            return;
        }
        // -1 signals a missing extra, so a real notification id of -1 could never be cancelled
        // here.
        int notificationIdToCancel = extras.getInt(Constants.EXTRA_NOTIFICATION_ID_TO_CANCEL, -1);

        if (notificationIdToCancel == -1) {
            Logger.logAsNonFatalException(context, TAG, "Got cancellation action but no notificationId in extras");
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            Logger.logAsNonFatalException(context, TAG, "Failed to get NotificationManager, not cancelling notification");
            return;
        }

        // Cancel happens before the reschedule step, so the notification is dismissed even when
        // the reminder lookup later fails.
        notificationManager.cancel(notificationIdToCancel);
        Logger.log(Log.INFO, TAG, "Cancelled notification, id: " + notificationIdToCancel);


        /* Check if a reminder should be rescheduled */
        long reminderIdToReschedule = extras.getLong(Constants.EXTRA_REMINDER_ID_TO_RESCHEDULE, -1);

        // The reschedule extra is optional; without it the broadcast is a plain dismissal.
        if (reminderIdToReschedule == -1) {
            Logger.log(Log.DEBUG, TAG, "No reminder id to reschedule");
            return;
        }

        Database database = new Database(context);
        // Null when the reminder was deleted after the notification was posted.
        ScheduledReminder scheduledReminder = database.getScheduledReminder(reminderIdToReschedule, context);
        if (scheduledReminder == null) {
            Logger.log(Log.WARN, TAG, "Found reminderId to reschedule but reminder is not in DB, id: " + reminderIdToReschedule);
            return;
        }
        // Reschedule the reminder
        MyPreferenceManager preferenceManager = new MyPreferenceManager(context);
        // Account and recipient are read now, so current settings apply rather than those in force
        // when the reminder was first scheduled; either may be null if unset.
        scheduledReminder.schedule(preferenceManager.getAccountName(), preferenceManager.getRecipient(), context);
    }
}
