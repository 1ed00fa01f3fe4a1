/*
 * Checks the three new-reminder entry points: the tile service's click, the dynamic shortcut
 * MainActivity keeps, and the ACTION_CREATE_SHORTCUT result. Each test starts from a completed
 * setup, so an account is selected when MainActivity runs. The test then reads back what each
 * entry point published or started.
 */
package com.dalbedex.inboxit;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp()
    {
        TestMail.completeSetup(app);
    }

    @Test
    public void tileClickStartsTheNewReminderScreenInANewTask() throws Exception
    {
        // onClick is called directly on the created service instance, with no binding.
        Robolectric.buildService(MyTileService.class).create().get().onClick();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(NewReminderActivity.class.getName(), started.getComponent().getClassName());
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, so the
        // tile must set it.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Opens the started intent as a real activity to confirm it shows its fragment.
        NewReminderActivity activity = AppStart.open(started);
        assertNotNull(activity.getFragment());
    }

    @Test
    public void mainScreenKeepsOneNewReminderShortcutWhileAnAccountIsSelected()
    {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets posted main-thread work run so the shortcut is published before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        List<ShortcutInfo> dynamic = shortcuts.getDynamicShortcuts();
        assertEquals(1, dynamic.size());
        assertEquals("newReminderShortcut", dynamic.get(0).getId());
        assertEquals("New reminder", dynamic.get(0).getShortLabel().toString());
        assertEquals(NewReminderActivity.class.getName(), dynamic.get(0).getIntent().getComponent().getClassName());

        // Once the account is cleared, the next pause and resume remove the dynamic shortcut.
        new MyPreferenceManager(app).resetAccountName();
        main.pause().resume();
        assertTrue(shortcuts.getDynamicShortcuts().isEmpty());
    }

    @Test
    public void createShortcutReturnsTheShortcutWithoutShowingTheScreen()
    {
        NewReminderActivity activity = Robolectric.buildActivity(NewReminderActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).create().get();

        // The activity answers the launcher and finishes during create, so its fragment is never
        // added.
        assertTrue(activity.isFinishing());
        assertNull(activity.getFragment());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("New reminder", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(NewReminderActivity.class.getName(), shortcut.getComponent().getClassName());
        Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        // The icon is compared by resource name, the form in which ShortcutIconResource identifies
        // it.
        assertEquals(app.getResources().getResourceName(R.drawable.ic_post_it), icon.resourceName);
    }
}
