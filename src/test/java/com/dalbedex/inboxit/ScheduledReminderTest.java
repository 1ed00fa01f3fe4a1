/*
 * Tests scheduled reminders end to end under Robolectric. storeAndSchedule writes a reminder to
 * the Database and arms its alarm. fire then sends that alarm's PendingIntent, idles the main
 * looper and runs the ShareService the receiver started, so the send reaches the TestMail rule's
 * server. Each test then reads the outcome from the database, the shadowed AlarmManager and
 * NotificationManager, and the messages the server received. Further tests cover the Database
 * calls, the Intent round trip of a reminder, re-arming all reminders at process start, and the
 * alarm-clock path taken when waking from deep doze.
 */
package com.dalbedex.inboxit;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import com.dalbedex.inboxit.Database.Database;
import com.dalbedex.inboxit.Models.ScheduledReminder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScheduledReminderTest
{
    /**
     * The mail server the reminders are sent to: messages() lists what it received, and stop()
     * makes every later send attempt fail.
     */
    @Rule
    public final TestMail mail = new TestMail();

    private final Application app = RuntimeEnvironment.getApplication();
    private final Database database = new Database(app);
    /**
     * Shadow of the app's AlarmManager. getNextScheduledAlarm and getScheduledAlarms read back the
     * alarms that schedule and cancel armed or removed.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Before
    public void setUp()
    {
        // Runs before each test. The reminders below are scheduled with TestMail.ACCOUNT as both
        // account and recipient.
        TestMail.completeSetup(app);
    }

    @Test
    public void firedAlarmSendsTheReminderAndDeletesItsRow() throws Exception
    {
        // storeAndSchedule sets the due time 120000 ms ahead, so the alarm would not go off by
        // itself during the test; fire triggers it by hand.
        ScheduledReminder reminder = storeAndSchedule("Pay rent", "Body", null);
        fire(alarms.getNextScheduledAlarm());

        // Checked before waiting for the mail: the row is already gone when fire returns, while
        // the send finishes later on another thread.
        assertNull(database.getScheduledReminder(reminder.getId(), app));
        TestMail.waitFor(() -> mail.messages().size() == 1, 30000);
        // The subject is the title with the "InboxIt: " prefix.
        assertEquals("InboxIt: Pay rent", mail.messages().get(0).getSubject());
        // No failed row was added in place of the deleted one.
        assertTrue(database.getAllReminders(app).isEmpty());
    }

    @Test
    public void failedSendStoresAFailedRowAndARetryNotificationThatReArmsTheAlarm() throws Exception
    {
        mail.stop();
        ScheduledReminder reminder = storeAndSchedule("Pay rent", "Body", null);
        fire(alarms.getNextScheduledAlarm());
        // The send is tried again once, 10 s later, before it counts as failed.
        TestMail.waitFor(() -> shadowOf(notifications).getNotification(reminder.notificationId()) != null, 30000);

        // After the failure exactly one row exists. It is marked as failed and keeps the original
        // due time, so Retry can re-arm it for that time.
        List<ScheduledReminder> stored = database.getAllReminders(app);
        assertEquals(1, stored.size());
        ScheduledReminder failed = stored.get(0);
        assertTrue(failed.isSendFailed());
        assertEquals(reminder.getScheduledDue(), failed.getScheduledDue());
        // notificationId is derived from the reminder's text, so the id of the reminder returned
        // by storeAndSchedule also finds the failure's notification.
        Notification notification = shadowOf(notifications).getNotification(reminder.notificationId());
        assertEquals("Failed to send the reminder: Pay rent",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The failure is posted on a channel that is not switched off.
        assertNotEquals(NotificationManager.IMPORTANCE_NONE,
                notifications.getNotificationChannel(notification.getChannelId()).getImportance());
        // Tapping the notification opens MainActivity on the scheduled reminders list.
        assertTrue(shadowOf(notification.contentIntent).getSavedIntent()
                .getBooleanExtra(MainActivity.EXTRA_SHOW_SCHEDULED_REMINDERS, false));
        assertEquals(1, notification.actions.length);
        assertEquals("Retry", notification.actions[0].title.toString());
        // The fired alarm is not re-armed on its own; only the Retry action arms it again.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // The Retry action's PendingIntent is sent, and idling the main looper delivers it.
        notification.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Retry removes the notification and re-arms the alarm for the stored due time, carrying
        // the failed row's id. That due time is still about two minutes ahead, so the alarm is in
        // the future.
        assertNull(shadowOf(notifications).getNotification(reminder.notificationId()));
        ShadowAlarmManager.ScheduledAlarm rearmed = alarms.getNextScheduledAlarm();
        assertEquals(failed.getScheduledDue().getTime(), rearmed.getTriggerAtMs());
        assertEquals(failed.getId(), shadowOf(rearmed.operation).getSavedIntent()
                .getLongExtra(Constants.EXTRA_SCHEDULED_REMINDER_ID, -1));
    }

    @Test
    public void failuresThatNeedTheUserGetNoRetry() throws Exception
    {
        // An account the device no longer holds (the user must pick one again).
        new MyPreferenceManager(app).setAccountName("gone@example.com");
        // The preference now names an account the device does not hold. The send fails before any
        // mail is built.
        ScheduledReminder noToken = storeAndSchedule("No token", "Body", null);
        fire(alarms.getNextScheduledAlarm());
        TestMail.waitFor(() -> shadowOf(notifications).getNotification(noToken.notificationId()) != null, 30000);
        // A null actions array means no Retry button is offered.
        assertNull(shadowOf(notifications).getNotification(noToken.notificationId()).actions);

        // An attachment that is gone.
        new MyPreferenceManager(app).setAccountName(TestMail.ACCOUNT);
        // A file URI in the cache dir that was never written.
        ScheduledReminder noFile = storeAndSchedule("No file", "Body", Uri.fromFile(new File(app.getCacheDir(), "gone.pdf")));
        fire(alarms.getNextScheduledAlarm());
        // A collection while the send is under way, before its result reaches the main looper.
        System.gc();
        TestMail.waitFor(() -> shadowOf(notifications).getNotification(noFile.notificationId()) != null, 30000);
        assertNull(shadowOf(notifications).getNotification(noFile.notificationId()).actions);
        // Both failed reminders stay stored; neither was deleted.
        assertEquals(2, database.getAllReminders(app).size());
        // Neither failure put anything in the outbox.
        assertTrue(mail.messages().isEmpty());
    }

    @Test
    public void aLinkReminderIsSentWithItsPreviewAndAttachmentAndItsFailureIsStored() throws Exception
    {
        // ShareTest.serve answers with this page, whose og:title becomes the mail subject, so the
        // link preview is fetched at send time.
        HttpServer web = ShareTest.serve("<html><head><meta property=\"og:title\" content=\"Local page\"></head></html>");
        try
        {
            String url = ShareTest.base(web) + "page.html";
            File file = new File(app.getCacheDir(), "notes.pdf");
            Files.write(file.toPath(), new byte[]{1, 2, 3});
            // The title is the URL and the body is null; the subject asserted below comes from the
            // fetched page, not from this title.
            storeAndSchedule(url, null, Uri.fromFile(file));
            fire(alarms.getNextScheduledAlarm());
            TestMail.waitFor(() -> mail.messages().size() == 1, 30000);
            MimeMessage message = mail.messages().get(0);
            assertEquals("InboxIt: Local page", message.getSubject());
            // SendTest.part finds the attachment by its "type(file name)" tree entry.
            assertArrayEquals(new byte[]{1, 2, 3},
                    SendTest.part(message, "application/pdf(notes.pdf)").getInputStream().readAllBytes());

            // Its attachment is gone: the failure is stored and shown as for any scheduled reminder.
            ScheduledReminder noFile = storeAndSchedule(url, null, Uri.fromFile(new File(app.getCacheDir(), "gone.pdf")));
            fire(alarms.getNextScheduledAlarm());
            TestMail.waitFor(() -> shadowOf(notifications).getNotification(noFile.notificationId()) != null, 30000);
            // The first reminder's row was deleted after its successful send, so index 0 is the
            // new, failed row.
            assertTrue(database.getAllReminders(app).get(0).isSendFailed());
            assertEquals(1, mail.messages().size());
        }
        finally
        {
            // Stopped in finally so the server does not outlive a failing test.
            web.stop(0);
        }
    }

    @Test
    public void aNewProcessStartQueuesTheJobThatReArmsEveryStoredReminder()
    {
        Date first = new Date(System.currentTimeMillis() + 60000);
        Date second = new Date(System.currentTimeMillis() + 120000);
        // The second reminder is already marked as failed; it is re-armed all the same.
        database.addOrUpdate(new ScheduledReminder("First", null, first, null, null, false), app);
        database.addOrUpdate(new ScheduledReminder("Second", null, second, null, null, true), app);
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // Clears jobs left by setup, so get(0) below is the job queued by the new application's
        // onCreate.
        jobs.cancelAll();
        // A new process has no JobIntentService enqueuer cached yet (this one may hold an earlier
        // test's JobScheduler).
        ((Map<?, ?>) ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer")).clear();

        // Acts out a process start: the system attaches the base context and then calls onCreate.
        MyApplication fresh = new MyApplication();
        fresh.attachBaseContext(app.getBaseContext());
        fresh.onCreate();
        JobInfo job = jobs.getAllPendingJobs().get(0);
        assertEquals(ScheduledReminderScheduleJobIntentService.class.getName(), job.getService().getClassName());
        // onCreate only queues the job; no alarm is armed until the job's work runs.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // Robolectric's JobScheduler keeps the job; run its work as the system would.
        Robolectric.buildService(ScheduledReminderScheduleJobIntentService.class).create().get()
                .onHandleWork(new Intent("reschedule_all_reminders"));
        List<ShadowAlarmManager.ScheduledAlarm> armed = alarms.getScheduledAlarms();
        assertEquals(2, armed.size());
        // One alarm per stored reminder, each at its due time, with the first reminder's alarm
        // listed first.
        assertEquals(first.getTime(), armed.get(0).getTriggerAtMs());
        assertEquals(second.getTime(), armed.get(1).getTriggerAtMs());
        Intent intent = shadowOf(armed.get(1).operation).getSavedIntent();
        // The alarm intent carries the account and recipient, both TestMail.ACCOUNT here, although
        // the test passed neither when storing.
        assertEquals(TestMail.ACCOUNT, intent.getStringExtra(Constants.EXTRA_ACCOUNT_NAME));
        assertEquals(TestMail.ACCOUNT, intent.getStringExtra(Constants.EXTRA_RECIPIENT));
    }

    @Test
    public void databaseAddsUpdatesRemovesOneOrManyAndListsAll()
    {
        Uri file = Uri.parse("content://files/1");
        // Built without an id; addOrUpdate returns the stored reminder with its new row id, which
        // the later calls use.
        ScheduledReminder a = database.addOrUpdate(new ScheduledReminder("A", "a", new Date(3000), "work", file, false), app);
        ScheduledReminder b = database.addOrUpdate(new ScheduledReminder("B", null, new Date(2000), null, null, true), app);
        ScheduledReminder c = database.addOrUpdate(new ScheduledReminder("C", "c", new Date(1000), null, null, false), app);
        assertNotEquals(a.getId(), b.getId());
        assertEquals(3, database.getAllReminders(app).size());

        ScheduledReminder read = database.getScheduledReminder(a.getId(), app);
        assertEquals("a", read.getBody());
        assertEquals("work", read.getLabel());
        assertEquals(file, read.getAttachmentUri());
        assertEquals(3000, read.getScheduledDue().getTime());
        assertFalse(read.isSendFailed());
        assertTrue(database.getScheduledReminder(b.getId(), app).isSendFailed());

        // Built with an existing id, so addOrUpdate updates that row instead of adding one; the
        // count stays 3.
        database.addOrUpdate(new ScheduledReminder(a.getId(), "A2", "a", new Date(4000), null, null, false), app);
        assertEquals("A2", database.getScheduledReminder(a.getId(), app).getTitle());
        assertEquals(3, database.getAllReminders(app).size());

        database.removeScheduledReminder(c.getId(), app);
        assertNull(database.getScheduledReminder(c.getId(), app));
        // Removes several rows in one call; together with c, all three are gone.
        database.removeScheduledReminders(Arrays.asList(a.getId(), b.getId()), app);
        assertTrue(database.getAllReminders(app).isEmpty());
    }

    @Test
    public void reminderSurvivesTheIntentRoundTripAndKeepsOneNotificationId()
    {
        // Arguments in order: id, title, body, due time, label, attachment URI, and whether the
        // send failed.
        ScheduledReminder reminder = new ScheduledReminder(7, "T", "B", new Date(5000), "work", Uri.parse("content://f/1"), true);
        Intent intent = new Intent();
        reminder.fillIntent(intent);
        ScheduledReminder back = ScheduledReminder.fromIntent(intent.getExtras());
        assertEquals(7, back.getId());
        assertEquals("T", back.getTitle());
        assertEquals("B", back.getBody());
        assertEquals("work", back.getLabel());
        assertEquals(reminder.getAttachmentUri(), back.getAttachmentUri());
        assertEquals(5000, back.getScheduledDue().getTime());
        assertTrue(back.isSendFailed());
        // fromIntent gives null for null extras and for extras holding only a subject.
        assertNull(ScheduledReminder.fromIntent(null));
        assertNull(ScheduledReminder.fromIntent(new Intent().putExtra(Constants.EXTRA_REMINDER_SUBJECT, "T").getExtras()));

        // The same text gives the same (non-negative) id; another text another id.
        assertEquals(reminder.notificationId(), back.notificationId());
        assertTrue(reminder.notificationId() >= 0);
        assertNotEquals(reminder.notificationId(),
                new ScheduledReminder(7, "U", "B", new Date(5000), "work", null, true).notificationId());
    }

    @Test
    public void scheduleUsesAnAlarmClockWhenWakingFromDeepDozeAndCancelRemovesIt()
    {
        // Due one minute ahead, so the alarm lies in the future.
        ScheduledReminder reminder = new ScheduledReminder(3, "T", null, new Date(System.currentTimeMillis() + 60000), null, null, false);
        // A process-wide switch, reset in finally so later tests schedule with it off.
        RemoteConfig.setWakeFromDeepDoze(true);
        try
        {
            // Scheduling the same reminder twice succeeds both times but leaves a single alarm, so
            // the second call replaced the first.
            assertTrue(reminder.schedule(TestMail.ACCOUNT, TestMail.ACCOUNT, app));
            assertTrue(reminder.schedule(TestMail.ACCOUNT, TestMail.ACCOUNT, app));
        }
        finally
        {
            RemoteConfig.setWakeFromDeepDoze(false);
        }
        List<ShadowAlarmManager.ScheduledAlarm> armed = alarms.getScheduledAlarms();
        assertEquals(1, armed.size());
        // Alarm-clock info is present only for alarms set with setAlarmClock; its trigger time is
        // the reminder's due time.
        assertNotNull(armed.get(0).getAlarmClockInfo());
        assertEquals(reminder.getScheduledDue().getTime(), armed.get(0).getAlarmClockInfo().getTriggerTime());

        reminder.cancel(app);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    /**
     * Stores a reminder that has not failed, with no label, due 120000 ms from now, and arms it;
     * the returned copy carries the row id.
     */
    private ScheduledReminder storeAndSchedule(String title, String body, Uri attachment)
    {
        ScheduledReminder reminder = database.addOrUpdate(new ScheduledReminder(title, body,
                new Date(System.currentTimeMillis() + 120000), null, attachment, false), app);
        assertTrue(reminder.schedule(TestMail.ACCOUNT, TestMail.ACCOUNT, app));
        return reminder;
    }

    /** The alarm goes off: its broadcast reaches the receiver, which starts ShareService. */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception
    {
        alarm.operation.send();
        // Idling delivers the alarm's broadcast, whose receiver starts ShareService; Robolectric
        // only records that start, so the intent is taken and the service run here.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ShareService.class.getName(), started.getComponent().getClassName());
        Reminders.runShareService(started);
    }
}
