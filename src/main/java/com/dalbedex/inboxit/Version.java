package com.dalbedex.inboxit;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The installed app's version.
 */
public class Version
{
    /**
     * The package's versionCode, or 0 when the package can't be read.
     */
    public static int codeVersion(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return 0;
        }
    }

    /**
     * The package's versionName, or null when the package can't be read.
     */
    public static String appVersion(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }
}
