// Stand-in for com.google.android.gms.common.GoogleApiAvailability (play-services-base): the
// device's Google Play services check. There is no Play services app on this host; the stand-in
// reports the services as present. The rest comes from GoogleApiAvailabilityLight (the real
// play-services-basement class).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

public class GoogleApiAvailability extends GoogleApiAvailabilityLight
{
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability()
    {
    }

    public static GoogleApiAvailability getInstance()
    {
        return INSTANCE;
    }

    @Override
    public int isGooglePlayServicesAvailable(Context context)
    {
        return ConnectionResult.SUCCESS;
    }

    /**
     * A dialog naming the error; when the error has a resolution, its button starts it with
     * startActivityForResult(requestCode).
     */
    public Dialog getErrorDialog(final Activity activity, int errorCode, final int requestCode)
    {
        final Intent resolution = getErrorResolutionIntent(activity, errorCode, TRACKING_SOURCE_DIALOG);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Google Play services is not available on this device ("
                        + getErrorString(errorCode) + ").")
                .setNegativeButton(android.R.string.cancel, null);
        if (resolution != null)
        {
            builder.setPositiveButton("Fix", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    activity.startActivityForResult(resolution, requestCode);
                }
            });
        }
        return builder.create();
    }
}
