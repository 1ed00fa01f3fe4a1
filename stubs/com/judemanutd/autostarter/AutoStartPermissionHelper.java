// Stand-in for AutoStarter (com.github.judemanutd:autostarter), which is not served here. The
// real helper knows the auto-start screens of several phone makers; this plain stand-in opens
// the app's own details page in Settings, where battery and background use are set.
package com.judemanutd.autostarter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class AutoStartPermissionHelper
{
    private static final AutoStartPermissionHelper INSTANCE = new AutoStartPermissionHelper();

    private AutoStartPermissionHelper()
    {
    }

    public static AutoStartPermissionHelper getInstance()
    {
        return INSTANCE;
    }

    /**
     * Returns true: the settings page was opened.
     */
    public boolean getAutoStartPermission(Context context)
    {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }
}
