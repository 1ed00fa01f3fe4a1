/*
 * Handles the broadcast that fires when a scheduled reminder is due. It reads the reminder id from
 * the intent and loads that reminder from the database, then cancels any notification that uses
 * the reminder's notification id. It then deletes the row and starts ShareService in the
 * foreground with the reminder's data plus the stored account name and recipient. A missing id or
 * a missing row ends processing after a log entry.
 */
package com.dalbedex.inboxit;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.dalbedex.inboxit.Database.Database;
import com.dalbedex.inboxit.Logger.Logger;
import com.dalbedex.inboxit.Models.ScheduledReminder;

public class ScheduledReminderBroadcastReceiver extends BroadcastReceiver {

  private static final String TAG = ScheduledReminderBroadcastReceiver.class.getSimpleName();

  @Override
  public void onReceive(final Context context, final Intent intent) {
    // -1 marks an absent extra, so an actual reminder id of -1 cannot be told apart from a missing
    // one.
    final long reminderId = intent.getLongExtra(Constants.EXTRA_SCHEDULED_REMINDER_ID, -1);
    if (reminderId == -1) {
      Logger.logAsNonFatalException(context, TAG, "Reminder id not passed with broadcast intent, can't process reminder");
      return;
    }

    final Database database = new Database(context);
    ScheduledReminder scheduledReminder = database.getScheduledReminder(reminderId, context);
    // A null result means no row exists for this id; nothing is cancelled, deleted or started.
    if (scheduledReminder == null) {
      Logger.log(Log.INFO, TAG, "onReceive fired but can't find reminder in DB, reminderId: " + reminderId);
      return;
    }

    // It's possible that reminder previously failed and error notification was displayed to user
    // we don't want to show that error once we're scheduled-inboxing it
    final int notificationId = scheduledReminder.notificationId();
    final NotificationManager notificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // A null manager only skips the notification cancel; the reminder is still removed and sent.
    if (notificationManager == null) {
      Logger.logAsNonFatalException(context, TAG, "null notificationManager, can't remove error notification if exists");
    } else {
      Logger.log(Log.INFO, TAG, "Cancelling error notification before inboxing scheduled reminder, id: " + notificationId);
      notificationManager.cancel(notificationId);
    }

    // Remove the reminder from the DB before handing it over to the share service
    database.removeScheduledReminder(reminderId, context);

    Logger.log(Log.INFO, TAG, "onReceive fired, reminder: " + scheduledReminder.toString() + ", starting shareService");
    Intent inboxIntent = new Intent(context, ShareService.class);
    scheduledReminder.fillIntent(inboxIntent);

    // Account and recipient are read when the alarm fires, not when the reminder was scheduled, so
    // preference changes made in between take effect.
    MyPreferenceManager preferenceManager = new MyPreferenceManager(context);
    inboxIntent.putExtra(Constants.EXTRA_ACCOUNT_NAME, preferenceManager.getAccountName());
    inboxIntent.putExtra(Constants.EXTRA_RECIPIENT, preferenceManager.getRecipient());
    // On Android 8 and later the started service must call startForeground within a few seconds,
    // or the system stops it.
    ContextCompat.startForegroundService(context, inboxIntent);
  }
}
