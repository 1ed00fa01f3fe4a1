/*
 * Logs six errors through LocalErrorLogger and reads back the five error slots in the default
 * shared preferences. Slot 1 must hold error 6 with its exception text. Slots 2 to 5 must end with
 * errors 5 down to 2, so error 1 has been pushed out.
 */
package com.dalbedex.inboxit.Logger;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.dalbedex.inboxit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocalErrorLoggerTest
{
    @Test
    public void keepsTheFiveNewestErrorsNewestFirst()
    {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 1; i <= 6; i++)
        {
            // Only the sixth call passes a throwable, so only the newest entry should carry an
            // exception part.
            LocalErrorLogger.log(app, "tag", "error " + i, i == 6 ? new IllegalStateException("boom") : null);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        int[] keys = {R.string.error_latest_1, R.string.error_latest_2, R.string.error_latest_3,
                R.string.error_latest_4, R.string.error_latest_5};
        assertTrue(prefs.getString(app.getString(keys[0]), "")
                .contains("tag | error 6 | exception: java.lang.IllegalStateException: boom"));
        for (int slot = 1; slot < keys.length; slot++)
        {
            String entry = prefs.getString(app.getString(keys[slot]), "");
            // Slot 1 expects "error 5" and slot 4 expects "error 2". endsWith also checks that
            // nothing follows the message when no throwable was given.
            assertTrue(entry, entry.endsWith("tag | error " + (6 - slot)));
        }
    }
}
