/*
 * Plain value object for a reminder's title, body, label and optional attachment. It can be
 * written into an Intent's extras and read back from a Bundle holding those extras. fillIntent and
 * fromIntent use the same Constants keys, so these four fields survive the round trip; the
 * handling start time and the labels flag are written but never read back.
 */
package com.dalbedex.inboxit.Models;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dalbedex.inboxit.Constants;

import java.util.ArrayList;
import java.util.Calendar;

public class Reminder {
    private String title;
    private String body;
    private String label;
    private Uri attachmentUri;

    public Reminder(String title, String body, String label, Uri attachmentUri) {
        this.title = title;
        this.body = body;
        this.label = label;
        this.attachmentUri = attachmentUri;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getLabel() {
        return label;
    }

    public Uri getAttachmentUri() {
        return attachmentUri;
    }

    /**
     * Adds the reminder's extras. The labels flag is always false, and the handling start time is
     * set to the current time in milliseconds, so each call stamps a new time.
     */
    public void fillIntent(Intent intent) {
        intent.putExtra(Constants.EXTRA_REMINDER_SUBJECT, getTitle());
        intent.putExtra(Constants.EXTRA_REMINDER_BODY, getBody());
        intent.putExtra(Constants.EXTRA_SELECTED_LABEL, getLabel());
        intent.putExtra(Constants.EXTRA_SHOULD_SHOW_LABELS, false);
        intent.putExtra(Constants.EXTRA_HANDLING_START_TIME, Calendar.getInstance().getTimeInMillis());
        // The attachment is sent as a one-element list, which is the list form fromIntent reads.
        if (attachmentUri != null) {
            final ArrayList<Uri> uris = new ArrayList<>(1);
            uris.add(attachmentUri);
            intent.putParcelableArrayListExtra(Constants.EXTRA_SHARE_FILES, uris);
        }
    }

    static Reminder fromIntent(Bundle intent) {
        final String title = intent.getString(Constants.EXTRA_REMINDER_SUBJECT);
        final String body = intent.getString(Constants.EXTRA_REMINDER_BODY);
        final String label = intent.getString(Constants.EXTRA_SELECTED_LABEL);
        final ArrayList<Uri> parcelableArrayList = intent.getParcelableArrayList(Constants.EXTRA_SHARE_FILES);
        // Only the first URI is kept; a missing list means there is no attachment.
        final Uri attachmentUri = parcelableArrayList != null ? parcelableArrayList.get(0) : null;
        return new Reminder(title, body, label, attachmentUri);
    }

    @Override
    public String toString() {
        return "{ title: " + getTitle() + " }";
    }
}
