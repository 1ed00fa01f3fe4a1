/*
 * Publishes and withdraws a single launcher shortcut that opens NewReminderActivity. Both entry
 * points do nothing below API 25 (N_MR1), where ShortcutManager is unavailable. Creating replaces
 * the app's whole dynamic shortcut list with this one entry, while removing first disables it by
 * id and then clears the dynamic list. A NullPointerException, such as from a missing
 * ShortcutManager, is logged as non-fatal instead of crashing the caller.
 */
package com.dalbedex.inboxit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import androidx.annotation.Nullable;

import com.dalbedex.inboxit.Logger.Logger;

import java.util.Collections;

class MyShortcutManager {
    private static final String TAG = MyShortcutManager.class.getSimpleName();

    /**
     * Shared by creation and removal; disableShortcuts matches on this id, so both must use the
     * same value.
     */
    private static final String reminderShortcutId = "newReminderShortcut";

    static void createShortcut(Activity activity) {
        // ShortcutManager and ShortcutInfo exist only from API 25 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            innerCreateShortcut(activity);
        }
    }

    private static void innerCreateShortcut(Activity activity) {
        try {
            Intent shortcutIntent = new Intent(activity.getApplicationContext(), NewReminderActivity.class);
            // Shortcut intents must carry an action or building the ShortcutInfo fails.
            shortcutIntent.setAction(Intent.ACTION_VIEW);
            ShortcutInfo pinShortcutInfo = new ShortcutInfo.Builder(activity, reminderShortcutId)
                    .setIntent(shortcutIntent)
                    .setShortLabel(activity.getString(R.string.new_reminder))
                    .setLongLabel(activity.getString(R.string.new_reminder))
                    .setDisabledMessage(activity.getString(R.string.incomplete_setup))
                    .setIcon(Icon.createWithResource(activity, R.drawable.ic_post_it))
                    .build();
            @Nullable ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);
            // setDynamicShortcuts replaces any existing dynamic shortcuts, so repeated calls leave
            // exactly this one.
            shortcutManager.setDynamicShortcuts(Collections.singletonList(pinShortcutInfo));
        } catch (NullPointerException e) {
            Logger.logNonFatalException(activity, TAG, "null pointer exception while trying to create shortcut", e);
        }
    }

    static void removeShortcuts(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }
        try {
            @Nullable ShortcutManager shortcutManager =
                    context.getSystemService(ShortcutManager.class);
            // Disabling first also deactivates pinned copies, which removeAllDynamicShortcuts
            // alone would leave working.
            shortcutManager.disableShortcuts(Collections.singletonList(reminderShortcutId));
            shortcutManager.removeAllDynamicShortcuts();
        } catch (NullPointerException e) {
            Logger.logNonFatalException(context, TAG, "Exception while trying to remove shortcuts", e);
        }
    }
}
