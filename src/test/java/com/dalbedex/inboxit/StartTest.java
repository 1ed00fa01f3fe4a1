/*
 * Checks a cold start without completing setup. MyApplication's startup applies the remote config
 * defaults and stores the installed version name. The package's launch intent then opens the setup
 * wizard.
 */
package com.dalbedex.inboxit;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.dalbedex.inboxit.Wizard.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void appStartsAppliesRemoteConfigDefaultsAndOpensTheWizard()
    {
        Application app = RuntimeEnvironment.getApplication();
        // The defaults (reminder_deletion_enabled true) arrive through the remote config chain
        // that MyApplication.onCreate started; the field starts false.
        RemoteConfig.setIsRemindersDeletionEnabled(false);
        // Runs the posted remote config work, which sets the deletion flag back to its default of
        // true.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(app instanceof MyApplication);
        // Startup records the installed version name under this key.
        assertEquals("1.3.3.1", PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.pref_latest_installed_version_name_key), null));
        assertTrue(RemoteConfig.isRemindersDeletionEnabled());
        // The undo window comes from the same defaults, 3000 ms.
        assertEquals(3000, RemoteConfig.getReminderDeletionUndoTimeoutMs());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // With setup not completed in this test, the launcher activity is the wizard's welcome
        // screen.
        assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        assertNotNull(activity.findViewById(R.id.view_pager));
    }
}
