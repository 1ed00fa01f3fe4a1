/*
 * Reminder with a numeric id, a due time and a send-failure flag that can set or cancel an
 * AlarmManager alarm delivering its extras to ScheduledReminderBroadcastReceiver. fillIntent adds
 * the id, due time and failure flag to the base extras, and fromIntent rebuilds an instance from
 * such a Bundle. schedule and cancel both build the PendingIntent from the same receiver class and
 * an int request code taken from the id, so cancel matches an alarm that schedule set earlier for
 * the same id. Instances sort by due time.
 */
package com.dalbedex.inboxit.Models;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dalbedex.inboxit.Constants;
import com.dalbedex.inboxit.Logger.Logger;
import com.dalbedex.inboxit.RemoteConfig;
import com.dalbedex.inboxit.ScheduledReminderBroadcastReceiver;

import java.util.Calendar;
import java.util.Date;

public class ScheduledReminder extends Reminder implements Comparable<ScheduledReminder>{

    /**
     * Marks a reminder whose id has not been set; fromIntent treats a Bundle with no id as not
     * holding a scheduled reminder.
     */
    public static final long INVALID_ID = -1;
    private static final String TAG = "ScheduledReminder";

    private long _id;
    private Date scheduledDue;
    private boolean sendFailed;

    public ScheduledReminder(long _id, String title, String body, Date scheduledDue, String label, Uri attachmentUri, boolean sendFailed) {
        super(title, body, label, attachmentUri);
        this._id = _id;
        this.scheduledDue = scheduledDue;
        this.sendFailed = sendFailed;
    }

    /**
     * Leaves the id as INVALID_ID until setId is called.
     */
    public ScheduledReminder(String title, String body, Date scheduledDue, String label, Uri attachmentUri, boolean sendFailed) {
        this(INVALID_ID, title, body, scheduledDue, label, attachmentUri, sendFailed);
    }

    @Override
    public String getBody() {
        return super.getBody();
    }

    public void setId(long _id) {
        this._id = _id;
    }

    public long getId() {
        return _id;
    }

    public Date getScheduledDue() {
        return scheduledDue;
    }

    public void setSendFailed(boolean sendFailed) {
        this.sendFailed = sendFailed;
    }

    public boolean isSendFailed() {
        return sendFailed;
    }

    public boolean hasAttachment() {
        return getAttachmentUri() != null;
    }

    @Override
    public String toString() {

        return "{ id: " + getId() + ", title: " + getTitle() + ", time: " +  getScheduledDue() + " }";
    }

    @Override
    public void fillIntent(Intent intent) {
        super.fillIntent(intent);
        intent.putExtra(Constants.EXTRA_SCHEDULED_REMINDER_ID, this.getId());
        intent.putExtra(Constants.EXTRA_REMINDER_IS_SCHEDULED, true);
        // The due time travels as epoch milliseconds, so getScheduledDue must not return null
        // here.
        intent.putExtra(Constants.EXTRA_REMINDER_SCHEDULED_TIME, this.getScheduledDue().getTime());
        intent.putExtra(Constants.EXTRA_REMINDER_HAS_FAILED, isSendFailed());
    }

    public static ScheduledReminder fromIntent(Bundle intent) {
        if (null == intent) return null;
        // A missing id, or one equal to INVALID_ID, gives null rather than a partial reminder.
        long id = intent.getLong(Constants.EXTRA_SCHEDULED_REMINDER_ID, ScheduledReminder.INVALID_ID);
        if (id == INVALID_ID) return null;
        boolean hasFailed = intent.getBoolean(Constants.EXTRA_REMINDER_HAS_FAILED, false);
        // A missing due time falls back to 0, which Calendar turns into the start of the epoch.
        long time = intent.getLong(Constants.EXTRA_REMINDER_SCHEDULED_TIME, 0);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);

        final Reminder reminder = Reminder.fromIntent(intent);
        return new ScheduledReminder(id, reminder.getTitle(), reminder.getBody(), calendar.getTime(), reminder.getLabel(), reminder.getAttachmentUri(), hasFailed);

    }

    @Override
    public int compareTo(ScheduledReminder scheduledReminder) {
        // Sorting with this comparison puts the earliest due time first.
        return getScheduledDue().compareTo(scheduledReminder.getScheduledDue());
    }

    public int notificationId() {
        // Builds a notification id from the text fields, so reminders with the same title, body
        // and label share one id; null fields are joined as the text "null". A negative hash has
        // its sign flipped, so -42 becomes 42.
        int hash = (getTitle() + getBody() + getLabel()).hashCode();
        return hash < 0 ? -hash : hash;
    }

    public boolean schedule(String accountName, String recipient, Context context) {
        Intent timerIntent = new Intent(context, ScheduledReminderBroadcastReceiver.class);
        fillIntent(timerIntent);
        timerIntent.putExtra(Constants.EXTRA_ACCOUNT_NAME, accountName);
        timerIntent.putExtra(Constants.EXTRA_RECIPIENT, recipient);
        // The long id is narrowed to int for the PendingIntent request code, keeping only its low
        // 32 bits.
        int id = Long.valueOf(getId()).intValue();
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent with these,
        // so the alarm carries the current account, recipient and reminder data.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, timerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Logger.logAsNonFatalException(context, TAG, "AlarmService is null, can't set scheduled reminder");
            return false;
        }
        Logger.i(TAG, "Cancelling existing alarms if any for reminder id: " + id);
        // Clears any alarm already set with this PendingIntent before the new time is set, so
        // rescheduling replaces the alarm instead of adding a second one.
        alarmManager.cancel(pendingIntent);
        final long millis = getScheduledDue().getTime();
        // Remote config chooses between setAlarmClock, which the system treats as a user-visible
        // alarm clock, and setExactAndAllowWhileIdle, which fires at the exact time even while the
        // device is idle.
        if (RemoteConfig.isWakeFromDeepDoze()) {
            Logger.i(TAG, "Scheduling reminder using 'setAlarmClock', reminder: " + this);
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(millis, pendingIntent), pendingIntent);
        } else {
            Logger.i(TAG, "Scheduling reminder using 'setExactAndAllowWhileIdle', reminder: " + this);
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, pendingIntent);
        }
        // Returns false only when no AlarmManager is available.
        return true;
    }

    public void cancel(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (null == alarmManager) {
            Logger.logAsNonFatalException(context, TAG, "AlarmService is null, can't cancel reminder");
            return;
        }
        // Rebuilds the intent the way schedule does. PendingIntent matching ignores extras, so the
        // missing account and recipient extras do not stop it from matching the scheduled alarm.
        Intent timerIntent = new Intent(context, ScheduledReminderBroadcastReceiver.class);
        fillIntent(timerIntent);
        int id = Long.valueOf(getId()).intValue();
        alarmManager.cancel(PendingIntent.getBroadcast(context, id, timerIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        Logger.i(TAG, "Cancelled scheduled reminder, id: " + id);
    }
}
