/*
 * Checks that setup is done, collects the shared URIs from EXTRA_STREAM, and accepts the share
 * when the declared type or, failing that, every file's own type is supported. It then passes the
 * account, recipient, start time, text and files to ShareService and starts it as a foreground
 * service. An unsupported type throws, and onCreate turns that into a toast. The activity finishes
 * in every case.
 */
package com.dalbedex.inboxit;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.dalbedex.inboxit.Helper.UtilsUri;
import com.dalbedex.inboxit.Logger.Logger;
import com.dalbedex.inboxit.Wizard.WelcomeActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * The share target: turns another app's ACTION_SEND / ACTION_SEND_MULTIPLE into the extras that
 * ShareService sends, starts it and finishes. It has no screen of its own.
 */
public class ShareActivity extends Activity
{
    private static final String TAG = ShareActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            handleShare(getIntent());
        }
        catch (UnsupportedMimeTypeException e)
        {
            Logger.log(Log.WARN, TAG, e.getMessage());
            Toast.makeText(this, R.string.error_unsupported_mime_type, Toast.LENGTH_LONG).show();
        }
        // Reached on success, after a rejected type and after the setup redirect alike.
        finish();
    }

    private void handleShare(Intent intent) throws UnsupportedMimeTypeException
    {
        MyPreferenceManager preferenceManager = new MyPreferenceManager(this);
        // While setup is incomplete nothing is shared; the user is sent to the welcome screen
        // instead.
        if (!preferenceManager.isWizardCompleted())
        {
            Logger.log(Log.WARN, TAG, "wizard not completed, starting welcome activity");
            startActivity(new Intent(this, WelcomeActivity.class));
            Toast.makeText(this, R.string.complete_app_setup, Toast.LENGTH_SHORT).show();
            return;
        }

        String type = intent.getType();
        ArrayList<Uri> files;
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()))
        {
            // Multiple shares carry a list; a single share carries one URI, wrapped in a list
            // here, or null when there is none.
            files = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        }
        else
        {
            Uri file = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            files = file == null ? null : new ArrayList<>(Collections.singletonList(file));
        }
        // Files of different kinds come with a wider type such as */*: then each file's own type decides.
        boolean supported = isSupported(type);
        if (!supported && files != null && !files.isEmpty())
        {
            supported = true;
            for (Uri file : files)
            {
                supported &= isSupported(UtilsUri.getMimeType(file, getContentResolver()));
            }
        }
        if (!supported)
        {
            throw new UnsupportedMimeTypeException("Unsupported mime type shared, type=" + type);
        }

        Intent serviceIntent = new Intent(this, ShareService.class);
        serviceIntent.putExtra(Constants.EXTRA_ACCOUNT_NAME, preferenceManager.getAccountName());
        serviceIntent.putExtra(Constants.EXTRA_RECIPIENT, preferenceManager.getRecipient());
        // The start time lets the service measure how long handling took.
        serviceIntent.putExtra(Constants.EXTRA_HANDLING_START_TIME, Calendar.getInstance().getTimeInMillis());

        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (text != null)
        {
            serviceIntent.putExtra(Constants.EXTRA_SHARE_TEXT, text);
        }

        if (files != null && !files.isEmpty())
        {
            serviceIntent.putParcelableArrayListExtra(Constants.EXTRA_SHARE_FILES, files);
            // The files travel as clip data too, so the read grant covers each of them for the
            // service.
            ClipData clipData = ClipData.newRawUri(null, files.get(0));
            // The first URI creates the clip and each remaining one is added as an item, so the
            // clip holds every file in order.
            for (int i = 1; i < files.size(); i++)
            {
                clipData.addItem(new ClipData.Item(files.get(i)));
            }
            serviceIntent.setClipData(clipData);
            serviceIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        Logger.log(Log.INFO, TAG, "Starting ShareService, action=" + intent.getAction() + ", type=" + type);
        // ContextCompat uses startForegroundService on API 26 and later and plain startService
        // before that.
        ContextCompat.startForegroundService(this, serviceIntent);
    }

    private static boolean isSupported(String type)
    {
        // A type passes when it or the value UtilsUri.getGenericMimeType gives for it is in the
        // supported list.
        return Constants.SUPPORTED_MIME_TYPES.contains(type)
                || Constants.SUPPORTED_MIME_TYPES.contains(UtilsUri.getGenericMimeType(type));
    }
}
