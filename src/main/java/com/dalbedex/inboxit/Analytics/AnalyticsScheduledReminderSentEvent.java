/*
 * Event named scheduled_reminder_sent, built when a scheduled reminder goes out. The constructor
 * reads the reminder's due time and title, whether an earlier send failed, and whether it has an
 * attachment and a label, all at once. appendToBundle adds these values to the shared base keys,
 * and toString prints the same data as text.
 */
package com.dalbedex.inboxit.Analytics;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalbedex.inboxit.Models.ScheduledReminder;
import com.dalbedex.inboxit.MyApplication;

import java.util.Calendar;
import java.util.Date;

public class AnalyticsScheduledReminderSentEvent extends AnalyticsBaseEvent {
    private Date scheduledTime, sentTime;
    private boolean hasSendFailedBefore;
    private boolean hasAttachment;
    private boolean hasLabel;
    private String title;

    public AnalyticsScheduledReminderSentEvent(ScheduledReminder scheduledReminder, Context context, MyApplication application) {
        super(context, application);

        this.scheduledTime = scheduledReminder.getScheduledDue();
        // The sent time is taken at construction, not when logEvent runs.
        this.sentTime = Calendar.getInstance().getTime();
        this.title = scheduledReminder.getTitle();
        this.hasSendFailedBefore = scheduledReminder.isSendFailed();
        Uri attachment = scheduledReminder.getAttachmentUri();
        // A null attachment and Uri.EMPTY both count as no attachment.
        this.hasAttachment = !(attachment == null || Uri.EMPTY.equals(attachment));
        // TextUtils.isEmpty treats null and "" alike, so either one gives hasLabel false.
        this.hasLabel = !TextUtils.isEmpty(scheduledReminder.getLabel());
    }

    @Override
    public String getName() {
        return "scheduled_reminder_sent";
    }

    public void appendToBundle(Bundle bundle) {
        super.appendToBundle(bundle);
        // Both times go out as epoch millis, while toString prints them with Date.toString.
        bundle.putLong("scheduled_time", this.scheduledTime.getTime());
        bundle.putLong("sent_time", this.sentTime.getTime());
        bundle.putString("title", this.title);
        bundle.putBoolean("has_sent_failed_before", this.hasSendFailedBefore);
        bundle.putBoolean("has_attachment", this.hasAttachment);
        bundle.putBoolean("has_label", this.hasLabel);
    }

    public String toString() {
        return "{\"base\":" + super.toString() + ", " +
                "\"scheduled_time\": \"" + this.scheduledTime.toString() + "\", " +
                "\"sent_time\": \"" + this.sentTime.toString() + "\", " +
                "\"title\": \"" + this.title + "\", " +
                "\"has_sent_failed_before\": \"" + this.hasSendFailedBefore + "\", " +
                "\"has_attachment\": \"" + this.hasAttachment + "\", " +
                "\"has_label\": \"" + this.hasLabel + "\"}";
    }
}
