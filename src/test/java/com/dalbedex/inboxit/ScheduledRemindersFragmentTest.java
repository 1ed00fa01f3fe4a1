/*
 * Tests the scheduled reminders list in MainActivity under Robolectric with native graphics, so
 * the screen can also be rendered to a PNG. Reminders are stored and armed with store, then the
 * list is opened either through its settings row or directly with EXTRA_SHOW_SCHEDULED_REMINDERS.
 * The tests check due-time order and the failed and attachment markers, reloading after a restart,
 * swipe deletion with undo, and the remote flag that stops rows being dragged open. Due times are
 * whole hours after the per-test now, so expected date texts can be formatted from the same base.
 */
package com.dalbedex.inboxit;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalbedex.inboxit.Database.Database;
import com.dalbedex.inboxit.Models.ScheduledReminder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.time.Duration;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScheduledRemindersFragmentTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final Database database = new Database(app);
    /**
     * Read once per test instance; store and the expected date texts both offset from it.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp()
    {
        TestMail.completeSetup(app);
        // Deletion is switched on before and after each test, so a test that turns it off does not
        // carry that into the next one.
        RemoteConfig.setIsRemindersDeletionEnabled(true);
    }

    @After
    public void tearDown()
    {
        RemoteConfig.setIsRemindersDeletionEnabled(true);
    }

    @Test
    public void settingsRowListsTheRemindersInDueOrderMarkingFailureAndAttachment() throws Exception
    {
        // Stored out of due order. Only First has failed and only Second has an attachment, so
        // each marker belongs to one row.
        store("Third", 3, null, false);
        store("First", 1, null, true);
        store("Second", 2, Uri.parse("content://files/1"), false);
        MainActivity activity = AppStart.open(new Intent(app, MainActivity.class));
        // The user scrolls down to the row.
        MainActivityTest.settings(activity)
                .scrollToPreference(app.getString(R.string.pref_scheduled_reminders_key));
        shadowOf(Looper.getMainLooper()).idle();
        View settingsRow = LabelsTest.findText(activity.getWindow().getDecorView(), app.getString(R.string.pref_scheduled_reminders_title));
        // Climbs from the title text to the view that is a direct child of the settings
        // RecyclerView, the preference's whole row, and clicks that row.
        while (!(settingsRow.getParent() instanceof RecyclerView))
        {
            settingsRow = (View) settingsRow.getParent();
        }
        settingsRow.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Renders the opened list to a PNG under target/.
        AppStart.savePng(activity, new File("target/scheduled-reminders.png"));

        RecyclerView list = activity.findViewById(R.id.scheduled_reminders_list);
        // Rows come in due order. Row i is due (i + 1) hours after now; for example, row 2, Third,
        // is due now + 3 * 3600000 ms.
        assertEquals(3, list.getChildCount());
        String[] titles = {"First", "Second", "Third"};
        for (int i = 0; i < 3; i++)
        {
            View row = list.getChildAt(i);
            assertEquals(titles[i], text(row, R.id.reminder_item_summary));
            assertEquals(DateFormat.format("dd/MM/yy | HH:mm", now + (i + 1) * 3600000L).toString(),
                    text(row, R.id.reminder_item_due_time));
            // The failed marker shows only on row 0 (First); the attachment marker shows only on
            // row 1 (Second).
            assertEquals(i == 0, row.findViewById(R.id.reminder_item_failed_notion).getVisibility() == View.VISIBLE);
            assertEquals(i == 1, row.findViewById(R.id.reminder_item_attachment).getVisibility() == View.VISIBLE);
        }
        // With rows present, the empty text is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.scheduled_reminders_empty).getVisibility());

        // A tap on a row opens it for editing.
        list.getChildAt(1).findViewById(R.id.reminder_item_layout).performClick();
        // Tapping a row starts NewReminderActivity with that reminder's fields in the extras.
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewReminderActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("Second", ScheduledReminder.fromIntent(edit.getExtras()).getTitle());
    }

    @Test
    public void listShowsAReminderChangedWhileItWasStoppedWhenItStartsAgain()
    {
        ScheduledReminder first = store("First", 1, null, false);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_SHOW_SCHEDULED_REMINDERS, true)).setup();
        // While the activity is stopped, the row is changed in the database, both title and due
        // time.
        screen.pause().stop();
        database.addOrUpdate(new ScheduledReminder(first.getId(), "Changed", null,
                new Date(now + 5 * 3600000L), null, null, false), app);
        // Coming back to the front reloads the list, so the changed title and the 5-hour due time
        // show.
        screen.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = screen.get().findViewById(R.id.scheduled_reminders_list);
        assertEquals("Changed", text(list.getChildAt(0), R.id.reminder_item_summary));
        assertEquals(DateFormat.format("dd/MM/yy | HH:mm", now + 5 * 3600000L).toString(),
                text(list.getChildAt(0), R.id.reminder_item_due_time));
    }

    @Test
    public void deletedRowOffersUndoAndLeavingTheScreenCarriesOutThePendingDeletion() throws Exception
    {
        ScheduledReminder first = store("First", 1, null, false);
        store("Second", 2, null, false);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        MainActivity activity = AppStart.open(new Intent(app, MainActivity.class)
                .putExtra(MainActivity.EXTRA_SHOW_SCHEDULED_REMINDERS, true));
        RecyclerView list = activity.findViewById(R.id.scheduled_reminders_list);
        View root = activity.getWindow().getDecorView();

        // Deleting removes the row from the list at once, before anything else runs.
        delete(list, 0);
        assertEquals(1, list.getChildCount());
        assertEquals("Second", text(list.getChildAt(0), R.id.reminder_item_summary));
        LabelsTest.findText(root, app.getString(R.string.undo)).performClick();
        // Idles 5 s after Undo: the row is back and the database still holds both reminders.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, list.getChildCount());
        assertEquals(2, database.getAllReminders(app).size());

        delete(list, 0);
        assertTrue(SendTest.shows(root, app.getString(R.string.reminder_deleted)));
        // Leaving the screen while the undo offer is shown carries out the pending deletion.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(false, SendTest.shows(root, app.getString(R.string.undo)));
        assertNull(database.getScheduledReminder(first.getId(), app));
        assertEquals(1, database.getAllReminders(app).size());
        // The deleted reminder's alarm is cancelled too; only Second's alarm, due now + 2 h,
        // remains.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(now + 2 * 3600000L, alarms.getScheduledAlarms().get(0).getTriggerAtMs());
    }

    @Test
    public void rowsCannotBeDraggedOpenWhenDeletionIsDisabledAndNoRemindersShowTheEmptyText() throws Exception
    {
        MainActivity activity = AppStart.open(new Intent(app, MainActivity.class)
                .putExtra(MainActivity.EXTRA_SHOW_SCHEDULED_REMINDERS, true));
        // With no reminders stored, the empty text is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scheduled_reminders_empty).getVisibility());

        store("First", 1, null, false);
        // Each dragOpens call opens a new activity, so the second call builds its list after the
        // flag was switched off.
        assertTrue(dragOpens());
        RemoteConfig.setIsRemindersDeletionEnabled(false);
        assertEquals(false, dragOpens());
    }

    /** Opens the list and drags its first row to the left; whether its front moved aside. */
    private boolean dragOpens() throws Exception
    {
        MainActivity activity = AppStart.open(new Intent(app, MainActivity.class)
                .putExtra(MainActivity.EXTRA_SHOW_SCHEDULED_REMINDERS, true));
        ViewGroup row = (ViewGroup) ((RecyclerView) activity.findViewById(R.id.scheduled_reminders_list)).getChildAt(0);
        long down = SystemClock.uptimeMillis();
        // Splits the row into tenths. Touch goes down at 9 tenths, moves left one tenth every 100
        // ms through 8 moves, and lifts at 1 tenth after 900 ms; for a 1000 px row that is x = 900
        // down to 100.
        float step = row.getWidth() / 10f;
        float y = row.getHeight() / 2f;
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 9 * step, y, 0));
        for (int i = 8; i >= 1; i--)
        {
            row.dispatchTouchEvent(MotionEvent.obtain(down, down + 100 * (9 - i), MotionEvent.ACTION_MOVE, i * step, y, 0));
        }
        row.dispatchTouchEvent(MotionEvent.obtain(down, down + 900, MotionEvent.ACTION_UP, step, y, 0));
        // Lets the row settle before its front layout's position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A negative left edge means the front layout slid left, uncovering the row's back.
        return row.findViewById(R.id.reminder_item_layout).getLeft() < 0;
    }

    private ScheduledReminder store(String title, int hours, Uri attachment, boolean failed)
    {
        // The due time is hours whole hours after now; the boolean returned by schedule is not
        // checked here.
        ScheduledReminder reminder = database.addOrUpdate(new ScheduledReminder(title, null,
                new Date(now + hours * 3600000L), null, attachment, failed), app);
        reminder.schedule(TestMail.ACCOUNT, TestMail.ACCOUNT, app);
        return reminder;
    }

    /** The user swipes the row open and presses its delete button. */
    private static void delete(RecyclerView list, int position)
    {
        list.getChildAt(position).findViewById(R.id.reminder_item_delete).performClick();
        // Runs the work the click posted, so the list shows the removal before the caller's
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View row, int id)
    {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
