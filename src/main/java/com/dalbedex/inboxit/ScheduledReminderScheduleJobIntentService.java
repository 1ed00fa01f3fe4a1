/*
 * Re-arms every stored scheduled reminder in a background job. The static enqueue method submits
 * an intent with a reschedule action under a fixed job id. onHandleWork then loads all reminders
 * and calls schedule on each, passing the current account name and recipient from preferences.
 * Intents with any other action are logged and ignored.
 */
package com.dalbedex.inboxit;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.dalbedex.inboxit.Database.Database;
import com.dalbedex.inboxit.Logger.Logger;
import com.dalbedex.inboxit.Models.ScheduledReminder;

import java.util.List;

public class ScheduledReminderScheduleJobIntentService extends JobIntentService {

  private static final String TAG = ScheduledReminderScheduleJobIntentService.class.getSimpleName();

  private static final String ACTION_RESCHEDULE_ALL_REMINDERS = "reschedule_all_reminders";

  /**
   * JobIntentService requires the same job id for all work enqueued to this class.
   */
  private static final int JOB_ID = 1000;

  static void enqueueReScheduleAllRemindersJob(final Context context) {
    Intent work = new Intent(context, ScheduledReminderScheduleJobIntentService.class);
    work.setAction(ACTION_RESCHEDULE_ALL_REMINDERS);
    enqueueWork(context, ScheduledReminderScheduleJobIntentService.class, JOB_ID, work);
  }

  @Override
  protected void onHandleWork(@NonNull Intent intent) {
    final String action = intent.getAction();
    Logger.log(Log.DEBUG, TAG, "Got new job, action: " + action);
    if (ACTION_RESCHEDULE_ALL_REMINDERS.equals(action)) {
      handleRescheduleAll();
    }
  }

  private void handleRescheduleAll() {
    Database database = new Database(this);
    final List<ScheduledReminder> allScheduledReminders = database.getAllReminders(this);

    // With nothing stored, this returns before preferences are read.
    if (allScheduledReminders.isEmpty()) {
      Logger.log(Log.INFO, TAG, "No reminders to reschedule");
      return;
    }

    final MyPreferenceManager preferenceManager = new MyPreferenceManager(this);
    final String accountName = preferenceManager.getAccountName();
    final String recipient = preferenceManager.getRecipient();

    Logger.log(Log.INFO, TAG, "Rescheduling " + allScheduledReminders.size() + " reminders");

    // Every reminder is scheduled with the same account name and recipient, read once above.
    for (final ScheduledReminder scheduledReminder : allScheduledReminders) {
      scheduledReminder.schedule(accountName, recipient, this);
    }
  }
}
