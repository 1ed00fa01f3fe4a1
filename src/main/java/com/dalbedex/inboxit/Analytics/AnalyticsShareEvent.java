/*
 * Share event named share that records what kind of thing was shared, plus one detail for that
 * kind. Callers set the kind with setShareType or through setShareUrl, setFileShareAttributes or
 * setReminderAttributes, each of which also sets the type, so the last of these calls decides it.
 * appendToBundle writes the type string and used_label for every kind and adds extra keys only for
 * URL, FILE and REMINDER.
 */
package com.dalbedex.inboxit.Analytics;

import android.content.Context;
import android.os.Bundle;

import com.dalbedex.inboxit.MyApplication;

import java.net.URI;

public class AnalyticsShareEvent extends AnalyticsBaseEvent {
    public enum Type {
        NOT_SENT, TEXT, URL, FILE, REMINDER
    }

    /**
     * Stays NOT_SENT until one of the setters changes it.
     */
    private Type type = Type.NOT_SENT;
    private String sharedUrlHostname;
    private String sharedFileExtension;
    private boolean usedLabel = false;
    private boolean reminderHasAttachment = false;
    private boolean reminderWasScheduled = false;

    public AnalyticsShareEvent(Context context, MyApplication application) {
        super(context, application);
    }

    @Override
    public String getName() {
        return "share";
    }

    public void setShareType(Type type) {
        this.type = type;
    }
    public void setShareUrl(String url) {
        // Only the host is kept, not the full URL.
        sharedUrlHostname = getHostname(url);
        type = Type.URL;
    }

    private static String getHostname(String str) {
        try {
            URI uri = new URI(str);
            String hostname = uri.getHost();
            return hostname.startsWith("www.") ? hostname.substring(4) : hostname;
        } catch (Exception e) {
            return str;
        }
    }

    private String shareTypeToString(Type type) {
        if (type == null) return "null";

        switch (type) {
            case TEXT:
                return "share_text";
            case URL:
                return "share_url";
            case FILE:
                return "share_file";
            case REMINDER:
                return "share_reminder";
            // NOT_SENT has no case of its own, so it yields "unknown: 0".
            default:
                return "unknown: " + type.ordinal();
        }
    }
    public void setUsedLabel(boolean usedLabel) {
        this.usedLabel = usedLabel;
    }

    public void setReminderAttributes(boolean reminderHasAttachment, boolean reminderWasScheduled) {
        this.reminderHasAttachment = reminderHasAttachment;
        this.reminderWasScheduled = reminderWasScheduled;
        this.type = Type.REMINDER;
    }

    public void setFileShareAttributes(String extension) {
        this.sharedFileExtension = extension;
        this.type = Type.FILE;
    }

    public void appendToBundle(Bundle bundle) {
        super.appendToBundle(bundle);

        bundle.putString("type", shareTypeToString(this.type));
        bundle.putBoolean("used_label", this.usedLabel);

        // TEXT and NOT_SENT add no further keys beyond type and used_label.
        switch (this.type) {
            case URL:
                bundle.putString("shared_url_host", this.sharedUrlHostname);
                break;
            case FILE:
                bundle.putString("shared_file_extension", this.sharedFileExtension);
                break;
            case REMINDER:
                bundle.putBoolean("reminder_attachment", this.reminderHasAttachment);
                bundle.putBoolean("reminder_was_scheduled", this.reminderWasScheduled);
                break;
        }
    }
}
