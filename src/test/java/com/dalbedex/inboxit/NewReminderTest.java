/*
 * Drives NewReminderActivity from the typed fields to the result, covering three outcomes: a
 * reminder sent at once through the share service, a scheduled reminder stored in Database with an
 * exact alarm set, and the guards that stop a save. Each test completes setup first, and tests
 * that need premium call Reminders.paid, which tearDown undoes. The pick helper fills in the date
 * and time dialogs and returns the chosen minute, so tests can compare it with what was stored.
 * Further tests cover editing a stored reminder in place and keeping typed text across recreation.
 */
package com.dalbedex.inboxit;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dalbedex.inboxit.Database.Database;
import com.dalbedex.inboxit.Models.ScheduledReminder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.mail.internet.MimeMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewReminderTest
{
    @Rule
    public final TestMail mail = new TestMail();

    /**
     * Robolectric's application for this test, used as the context for preferences, the database
     * and the system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp()
    {
        TestMail.completeSetup(app);
    }

    @After
    public void tearDown() throws Exception
    {
        // Undoes Reminders.paid after each test, so premium does not carry into the next one.
        Reminders.unpaid();
    }

    @Test
    public void reminderSentNowReachesTheOutboxWithPrefixLabelAndAttachment() throws Exception
    {
        Reminders.paid();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_label_1_key), "work").commit();
        File file = new File(app.getCacheDir(), "note.pdf");
        // Creates a small file in the cache directory for the picker to return as the attachment.
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write("attached text".getBytes("UTF-8"));
        }
        // Storage read permission lets the screen open the picked file.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // A device knows the type of .pdf files; Robolectric's MimeTypeMap starts empty.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");

        NewReminderActivity activity = AppStart.open(new Intent(app, NewReminderActivity.class));
        ((EditText) activity.findViewById(R.id.reminderSubjectEditText)).setText("Buy milk");
        ((EditText) activity.findViewById(R.id.reminderBodyEditText)).setText("Two litres");
        ((Spinner) activity.findViewById(R.id.reminderLabelSpinner)).setSelection(1);
        activity.findViewById(R.id.reminderSelectFile).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The picker is answered with the file's URI, as a document picker would return it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
        AppStart.savePng(activity, new File("target/new-reminder.png"));

        activity.findViewById(R.id.save_reminder_fab).performClick();
        // Saving without a schedule finishes the screen and starts the share service. Robolectric
        // only records that start, so the next line runs the service.
        assertTrue(activity.isFinishing());
        Reminders.runShareService(shadowOf(app).getNextStartedService());
        // Waits, with a limit of 30000, for the asynchronous send to deliver.
        TestMail.waitFor(() -> mail.messages().size() == 1, 30000);

        MimeMessage message = mail.messages().get(0);
        assertEquals("InboxIt: Buy milk", message.getSubject());
        assertEquals("me+work@example.com", message.getAllRecipients()[0].toString());
        // The raw MIME text must contain both the body and the attachment's file name.
        String raw = Reminders.raw(message);
        assertTrue(raw, raw.contains("Two litres"));
        assertTrue(raw, raw.contains("filename=note.pdf"));
    }
    @Test
    public void scheduledReminderIsStoredAndItsAlarmSetAtThatTime() throws Exception
    {
        Reminders.paid();
        NewReminderActivity activity = AppStart.open(new Intent(app, NewReminderActivity.class));
        ((EditText) activity.findViewById(R.id.reminderSubjectEditText)).setText("Call mum");
        // Picks three minutes ahead, which is far enough to pass the too-soon check.
        Calendar due = pick(activity, 3);
        activity.findViewById(R.id.save_reminder_fab).performClick();

        // Expects a confirmation toast and a finished screen, with no further step.
        assertEquals("Reminder scheduled", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        List<ScheduledReminder> stored = new Database(app).getAllReminders(app);
        assertEquals(1, stored.size());
        assertEquals("Call mum", stored.get(0).getTitle());
        // On the picked minute (its seconds are zeroed, its milliseconds are not).
        long dueMs = stored.get(0).getScheduledDue().getTime();
        // Compares whole seconds. For example, a picked time ending in 000 ms and a stored time
        // ending in 417 ms give the same quotient.
        assertEquals(due.getTimeInMillis() / 1000, dueMs / 1000);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        // The alarm fires exactly at the stored time, wakes the device, and may run while idle.
        assertEquals(dueMs, alarms.get(0).getTriggerAtMs());
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(0).getType());
        assertTrue(alarms.get(0).isAllowWhileIdle());
    }

    @Test
    public void saveGuardsEmptyTextTooSoonAndTheFirstScheduledNoticeOnARestrictingVendor() throws Exception
    {
        Reminders.paid();
        NewReminderActivity activity = AppStart.open(new Intent(app, NewReminderActivity.class));
        View root = activity.getWindow().getDecorView();
        View save = activity.findViewById(R.id.save_reminder_fab);
        // Saving with an empty subject and body shows a message asking for a subject.
        save.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SendTest.shows(root, app.getString(R.string.new_reminder_missing_subject)));

        ((EditText) activity.findViewById(R.id.reminderBodyEditText)).setText("Water the plants");
        // The picked minute keeps the milliseconds of the screen's start, so one minute ahead is
        // too soon except when picked and saved within a minute's first second; keep clear of it.
        while (Calendar.getInstance().get(Calendar.SECOND) % 59 == 0)
            Thread.sleep(100);
        pick(activity, 1);
        save.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // One minute ahead is rejected and the screen stays open.
        assertTrue(SendTest.shows(root, app.getString(R.string.reminder_please_set_future_date)));
        assertFalse(activity.isFinishing());

        // On this brand, the first scheduled save shows a notice instead of saving, and nothing is
        // stored yet.
        ShadowBuild.setBrand("Xiaomi");
        pick(activity, 3);
        save.performClick();
        MaterialDialog notice = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(SendTest.shows(notice.getWindow().getDecorView(), app.getString(R.string.restricted_app_rationale)));
        assertTrue(new Database(app).getAllReminders(app).isEmpty());
        // The notice's positive button opens this app's details page in system settings.
        notice.getActionButton(DialogAction.POSITIVE).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // The second save goes through, so the notice appears only once.
        save.performClick();
        assertTrue(activity.isFinishing());
        List<ScheduledReminder> stored = new Database(app).getAllReminders(app);
        assertEquals(1, stored.size());
        // With no subject typed, the stored title falls back to the string R.string.reminder.
        assertEquals(app.getString(R.string.reminder), stored.get(0).getTitle());
    }

    @Test
    public void editingAStoredReminderFillsTheFieldsAsksOnBackAndSavesUnderTheSameId() throws Exception
    {
        Reminders.paid();
        Database database = new Database(app);
        Date due = new Date(System.currentTimeMillis() + 3600000);
        // Stores a reminder one hour ahead. addOrUpdate returns it with the id that the edit must
        // keep.
        ScheduledReminder stored = database.addOrUpdate(new ScheduledReminder("Old", "Body", due, null, null, false), app);
        Intent edit = new Intent(app, NewReminderActivity.class);
        // fillIntent puts the stored reminder into the intent, which opens the screen in edit
        // mode.
        stored.fillIntent(edit);
        NewReminderActivity activity = AppStart.open(edit);
        EditText subject = activity.findViewById(R.id.reminderSubjectEditText);
        assertEquals("Old", subject.getText().toString());
        assertTrue(((Switch) activity.findViewById(R.id.reminderScheduleSwitch)).isChecked());
        // The time field uses the h:mm a pattern, for example "3:05 PM".
        assertEquals(DateFormat.format("h:mm a", due).toString(),
                ((TextView) activity.findViewById(R.id.reminderScheduleTime)).getText().toString());

        activity.onBackPressed();
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(SendTest.shows(ask.getWindow().getDecorView(), app.getString(R.string.discard_changes)));
        // The discard question's positive button leaves the screen open.
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(activity.isFinishing());

        subject.setText("New");
        activity.findViewById(R.id.save_reminder_fab).performClick();
        List<ScheduledReminder> all = database.getAllReminders(app);
        assertEquals(1, all.size());
        // Still one row with the same id, so the save updated the reminder rather than adding a
        // new one.
        assertEquals(stored.getId(), all.get(0).getId());
        assertEquals("New", all.get(0).getTitle());
    }

    @Test
    public void aRecreatedScreenKeepsTheTypedSubject()
    {
        // Builds the activity directly, without AppStart.open and without premium.
        ActivityController<NewReminderActivity> controller = Robolectric.buildActivity(NewReminderActivity.class).setup();
        ((EditText) controller.get().findViewById(R.id.reminderSubjectEditText)).setText("Buy milk");
        // Recreation destroys and rebuilds the activity, so the subject must come back from saved
        // state.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Buy milk", ((EditText) controller.get().findViewById(R.id.reminderSubjectEditText)).getText().toString());
    }

    /** Turns scheduling on and picks now + minutes (seconds zeroed) in the date and time dialogs. */
    private static Calendar pick(NewReminderActivity activity, int minutes)
    {
        Calendar due = Calendar.getInstance();
        // Calendar.add rolls into the next hour or day when needed, for example from 23:58 plus 3
        // to 00:01 on the next date.
        due.add(Calendar.MINUTE, minutes);
        due.set(Calendar.SECOND, 0);
        due.set(Calendar.MILLISECOND, 0);
        activity.findViewById(R.id.reminderScheduleDate).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Sets the picked date and confirms it with the dialog's OK button.
        date.updateDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.findViewById(R.id.reminderScheduleTime).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The time dialog takes the hour in 24-hour form.
        time.updateTime(due.get(Calendar.HOUR_OF_DAY), due.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs posted work, so both choices reach the screen before the caller saves.
        shadowOf(Looper.getMainLooper()).idle();
        return due;
    }
}
