/*
 * Receives share and reminder intents, checks the account and recipient, and turns each request
 * into an email sent through AsyncSendEmailTask, going through AsyncGetUrlPreviewTask first when
 * the text is a URL and previews are on. State for each request lives in a StartCommandBundle in
 * startCommands, keyed by startId. Async callbacks find that state again through the startId
 * carried in ShareMetadata. When labels or an optional title are enabled, an overlay with a
 * countdown can pause the flow until labelSelected resumes it. The first pending command posts a
 * foreground notification, and startCommandCompleted drops the entry and stops the foreground once
 * the map is empty. Scheduled reminders get an observer that updates the database and posts an
 * error notification on failure.
 */
package com.dalbedex.inboxit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.ankushgrover.hourglass.Hourglass;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.dalbedex.inboxit.Analytics.AnalyticsBaseEvent;
import com.dalbedex.inboxit.Analytics.AnalyticsScheduledReminderSentEvent;
import com.dalbedex.inboxit.Analytics.AnalyticsShareEvent;
import com.dalbedex.inboxit.Database.Database;
import com.dalbedex.inboxit.Helper.ShareMetadata;
import com.dalbedex.inboxit.Helper.Utils;
import com.dalbedex.inboxit.Helper.UtilsFile;
import com.dalbedex.inboxit.Helper.UtilsUri;
import com.dalbedex.inboxit.Logger.Logger;
import com.dalbedex.inboxit.Models.ScheduledReminder;

import java.util.ArrayList;
import java.util.Random;

public class ShareService extends Service implements AsyncGetUrlPreviewTask.Observer {
    private static final String TAG = "ShareService";
    /**
     * One fixed id is shared by every command, so all pending commands are covered by a single
     * foreground notification.
     */
    private static final int FOREGROUND_ID = 999;

    /**
     * Set in onDestroy before the map is cleared, so completions that arrive late return early
     * instead of logging analytics a second time.
     */
    private boolean finishing = false;

    /**
     * Each entry lives from onStartCommand until startCommandCompleted or onDestroy. The map's
     * size decides when the foreground notification is posted and when it is removed.
     */
    SparseArray<StartCommandBundle> startCommands = new SparseArray<>();

    public ShareService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The bundle is appended before startForeground runs, so the size check there counts this
     * command. Any exception ends the command at once. A ShareException is logged at its own
     * level, and any other exception also shows a generic retry toast. START_NOT_STICKY keeps the
     * system from recreating the service after it is killed without pending work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log(Log.INFO, "Service started, adding new startCommandBundle", startId);
        StartCommandBundle bundle = new StartCommandBundle(startId, intent);
        startCommands.append(startId, bundle);

        new MyPreferenceManager(this);
        bundle.analyticsShareEvent = new AnalyticsShareEvent(this, (MyApplication)getApplication());

        try {
            startForeground(startId);
            innerOnStartCommand(intent, startId, bundle);
        } catch (ShareException e) {
            log(e.logLevel, e.getMessage(), startId);
            bundle.analyticsShareEvent.setError(e.getMessage());
            startCommandCompleted(startId);
        } catch (Exception e) {
            log(Log.ERROR, "Error saving, asking user to try again", startId, e);
            Toast.makeText(this, R.string.error_saving_please_try_again, Toast.LENGTH_SHORT).show();
            bundle.analyticsShareEvent.setError(e.getMessage());
            startCommandCompleted(startId);
        }

        return START_NOT_STICKY;
    }

    /**
     * Validation runs in order, and each failure shows a toast where the user must act and then
     * throws a ShareException. There are three ways out: the overlay was shown and the flow waits
     * for labelSelected; a preselected label goes straight to labelSelected; otherwise the mail is
     * sent directly.
     */
    private void innerOnStartCommand(Intent intent, int startId, StartCommandBundle bundle) throws Exception {
        if (intent == null)
            throw new ShareException(Log.WARN, "null intent");

        Bundle extras = intent.getExtras();
        if (extras == null)
            throw new ShareException(Log.WARN, "No extras in intent, nothing to do");

        // A default of -1 means there is nothing to cancel. This runs before account validation,
        // so even a command that then fails still dismisses the notification it came from.
        int notificationIdToCancel = extras.getInt(Constants.EXTRA_NOTIFICATION_ID_TO_CANCEL, -1);
        if (notificationIdToCancel != -1) {
            Logger.log(Log.INFO, TAG, "Cancelling notification id: " + notificationIdToCancel);
            Intent cancelIntent = new Intent("com.dalbedex.inboxit.cancel_notification");
            cancelIntent.putExtra(Constants.EXTRA_NOTIFICATION_ID_TO_CANCEL, notificationIdToCancel);
            sendBroadcast(cancelIntent);
        }

        String accountName = extras.getString(Constants.EXTRA_ACCOUNT_NAME);
        if (accountName == null || accountName.isEmpty()) {
            Toast.makeText(this, R.string.invalid_account_please_update, Toast.LENGTH_LONG).show();
            throw new ShareException(Log.WARN, "Invalid account name, can't proceed, accountName=" + accountName);
        }
        if (!Utils.isEmailValid(accountName)) {
            Toast.makeText(this, R.string.invalid_account_please_update, Toast.LENGTH_LONG).show();
            throw new ShareException(Log.WARN, "Invalid accountName, asking user to update, accountName=" + accountName);
        }

        String selectedRecipient = extras.getString(Constants.EXTRA_RECIPIENT);
        if (selectedRecipient == null || selectedRecipient.isEmpty()) {
            Toast.makeText(this, R.string.invalid_recipient_please_update, Toast.LENGTH_LONG).show();
            throw new ShareException(Log.WARN, "Invalid selectedRecipient, can't proceed, selectedRecipient=" + selectedRecipient);
        }
        if (!Utils.isEmailValid(selectedRecipient)) {
            Toast.makeText(this, R.string.invalid_recipient_please_update, Toast.LENGTH_LONG).show();
            throw new ShareException(Log.WARN, "Invalid selectedRecipient, asking user to update, selectedRecipient=" + selectedRecipient);
        }

        // This defaults to true, so the overlay is considered unless the sender turns it off
        // explicitly.
        boolean presentLabelSelectionWindow = extras.getBoolean(Constants.EXTRA_SHOULD_SHOW_LABELS, true);
        if (presentLabelSelectionWindow) {
            boolean presented = showLabelPopupIfApplicable(startId, selectedRecipient, bundle);
            // The selection window continues the flow once a label is picked
            if (presented)
                return;
        }

        String selectedLabel = extras.getString(Constants.EXTRA_SELECTED_LABEL, null);
        if (selectedLabel != null) {
            // The preselected path passes a null title. labelSelected's timer and layer cleanup
            // are null-checked, so it works even though no overlay was created.
            labelSelected(startId, selectedLabel, null);
            return;
        }

        handleValidIntent(bundle);
    }

    private void log(int priority, String message, int startId) {
        log(priority, message, startId, null);
    }

    /**
     * ERROR messages are also written onto the command's analytics event, when the bundle still
     * exists, and are reported as non-fatal. All other levels go to the logger with the startId
     * appended.
     */
    private void log(int priority, String message, int startId, Exception e) {
        if (priority == Log.ERROR) {
            StartCommandBundle bundle = startCommands.get(startId);
            if (bundle != null)
                bundle.analyticsShareEvent.setError(message);
            Logger.logNonFatalException(this, TAG, message, e);
        } else
            Logger.log(priority, TAG, message + " | startId=" + startId);
    }

    /**
     * Preferences are re-read on each call, so a preference changed while the overlay was open is
     * picked up when the label is chosen. The ShareMetadata built here carries the startId that
     * every later callback uses to find the bundle. A missing handling start time becomes 0.
     */
    private void handleValidIntent(StartCommandBundle bundle) throws Exception {
        MyPreferenceManager prefsManager = new MyPreferenceManager(this);
        boolean useHtmlEmails = prefsManager.isUseHtmlEmails();
        boolean isGetUrlPreview = prefsManager.isGetUrlPreview();
        boolean isShowInboxitLogo = prefsManager.isShowInboxitLogo();

        Intent intent = bundle.creatingIntent;
        Bundle extras = intent.getExtras();

        String accountName = extras.getString(Constants.EXTRA_ACCOUNT_NAME);
        String recipient = extras.getString(Constants.EXTRA_RECIPIENT);
        recipient = appendLabelToRecipientIfApplicable(recipient, bundle.selectedLabel);
        long handlingStartTime = extras.getLong(Constants.EXTRA_HANDLING_START_TIME, 0);

        ShareMetadata metadata = new ShareMetadata(accountName, recipient, bundle.optionalTitle,
                handlingStartTime, useHtmlEmails, isGetUrlPreview, isShowInboxitLogo, bundle.startId);
        Logger.setUserId(accountName);
        Logger.setCustomKey("recipient_name", recipient);

        handleShare(intent, extras, metadata, bundle);
    }

    /**
     * This uses plus-addressing: recipient name@host with label work gives name+work@host. A null
     * or empty label returns the recipient unchanged. It relies on the recipient holding an '@',
     * which the validation in innerOnStartCommand checked on the same extra.
     */
    private String appendLabelToRecipientIfApplicable(String recipient, String selectedLabel) {
        if (selectedLabel == null || selectedLabel.isEmpty())
            return recipient;

        int atIdx = recipient.indexOf('@');
        recipient = recipient.substring(0, atIdx) + "+" + selectedLabel + recipient.substring(atIdx);
        return recipient;
    }

    /**
     * Continues a command after a label, and possibly a title, is chosen. It destroys the overlay
     * without animation and stops the timer so onTimerFinish cannot run later. If sending throws,
     * the error is recorded on the analytics event and the command is completed, without a toast.
     */
    void labelSelected(int startId, String selectedLabel, String optionalTitle) {
        StartCommandBundle bundle = startCommands.get(startId);
        if (bundle == null) {
            Logger.logAsNonFatalException(this, TAG, "Can't find bundle after selecting label, startId=" + startId);
            return;
        }

        log(Log.INFO, "Label selected, canceling timer, label=" + selectedLabel, startId);
        bundle.selectedLabel = selectedLabel;
        bundle.optionalTitle = optionalTitle;
        bundle.destroyLabelsLayer(false);
        bundle.stopCountdownTimer();
        bundle.analyticsShareEvent.setUsedLabel(true);
        try {
            handleValidIntent(bundle);
        } catch (Exception e) {
            bundle.analyticsShareEvent.setError("Error while handling intent after label selected, e=" + e);
            startCommandCompleted(startId);
        }
    }

    /**
     * Freezes the overlay countdown, for example while the user types a title. A startId that is
     * already gone is only logged.
     */
    void pauseCountdown(int startId) {
        StartCommandBundle bundle = startCommands.get(startId);
        if (bundle == null) {
            Logger.logAsNonFatalException(this, TAG, "Can't find bundle after selecting label, startId=" + startId);
            return;
        }

        log(Log.INFO, "Stopping countdown (possible title is typed in)", startId);
        bundle.pauseCountdownTimer();
    }

    /**
     * Counterpart of pauseCountdown. It continues the same Hourglass from where it was paused.
     */
    void resumeCountdown(int startId) {
        StartCommandBundle bundle = startCommands.get(startId);
        if (bundle == null) {
            Logger.logAsNonFatalException(this, TAG, "Can't find bundle after selecting label, startId=" + startId);
            return;
        }

        log(Log.INFO, "Stopping countdown (possible title is typed in)", startId);
        bundle.resumeCountdownTimer();
    }

    /**
     * Commands still pending here will never complete, so their analytics events are logged now.
     * Leaving with a non-empty map is reported as a non-fatal exception.
     */
    @Override
    public void onDestroy() {
        finishing = true;
        log(Log.INFO, "Destroying service, numCommands=" + startCommands.size(), Constants.INVALID_START_ID);
        StartCommandBundle bundle;

        for (int i = 0; i < startCommands.size(); i++) {
            int startId = startCommands.keyAt(i);
            bundle = startCommands.get(startId);
            if (bundle != null) {
                AnalyticsBaseEvent.logEvent(bundle.analyticsShareEvent, this);
            }
        }
        if (startCommands.size() > 0)
            Logger.logAsNonFatalException(this, TAG, "Destructing ShareService with pending " + startCommands.size() + " startCommands");

        startCommands.clear();
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A size above 1 means an earlier command still pending already posted the notification. For
     * example, the first command sees size 1 and posts it, and a second command arriving before
     * the first completes sees size 2 and skips. Failing to create the channel throws, which ends
     * this command in onStartCommand.
     */
    private void startForeground(int startId) throws ShareException {
        int numPendingCommands = startCommands.size();
        if (numPendingCommands > 1) {
            log(Log.INFO, "No need to startForeground, already having " + numPendingCommands + " pending commands", startId);
            return;
        }

        startForeground(FOREGROUND_ID, createInboxingNotification());
        log(Log.INFO, "Posted foreground notification, numPendingCommands=" + numPendingCommands, startId);
    }

    /**
     * This is called after the entry is deleted, so a size of 0 means the last command has
     * finished and the notification can go.
     */
    private void stopForegroundIfApplicable(int startId) {
        int numPendingCommands = startCommands.size();
        log(Log.INFO, "stopForeground() numPendingCommands=" + numPendingCommands, startId);
        if (numPendingCommands > 0) {
            log(Log.INFO, "stopForeground(), not stopping, numPendingCommands=" + numPendingCommands, startId);
            return;
        }

        log(Log.INFO, "Stopping foreground", startId);
        stopForeground(true);
    }

    /**
     * Returns true only when the overlay is shown and its timer is started. A false result lets
     * innerOnStartCommand carry on without a label. When only the optional title is enabled, the
     * overlay gets an empty label list.
     */
    private boolean showLabelPopupIfApplicable(final int startId, final String selectedRecipient, StartCommandBundle bundle) {
        MyPreferenceManager prefsManager = new MyPreferenceManager(this);
        boolean areLabelsEnabled = prefsManager.areGmailLabelsEnabled();
        boolean isOptionalTitleEnabled = prefsManager.isOptionalTitleEnabled();
        if (!areLabelsEnabled && !isOptionalTitleEnabled) {
            log(Log.INFO, "Labels and optional title are disabled, not showing selection window", startId);
            return false;
        }

        boolean hasDrawOverLayerPermission = Utils.checkDrawOverLayersPermission(this);
        if (!hasDrawOverLayerPermission) {
            log(Log.WARN, "Missing draw permission, showing toast and sending to default", startId);
            Toast.makeText(this, R.string.no_draw_over_layers_permission, Toast.LENGTH_SHORT).show();
            return false;
        }

        final ArrayList<String> labels = areLabelsEnabled ? getLabels(startId) : new ArrayList<String>();
        final OverlayLabelsLayer labelsLayer = new OverlayLabelsLayer(selectedRecipient, labels, this, startId);
        log(Log.INFO, "Showing labels selection window", startId);

        int millis = Configurations.LABELS_TIMEOUT_MS;
        labelsLayer.show(millis);
        // Ticks every 1000 ms for LABELS_TIMEOUT_MS in total. Each tick passes the layer the
        // remaining time plus one tick.
        bundle.countDownTimer = new Hourglass(millis, 1000) {
            @Override
            public void onTimerTick(long timeRemaining) {
                labelsLayer.updateCountdown(timeRemaining + 1000);
            }

            @Override
            public void onTimerFinish() {
                // The bundle is looked up again rather than captured, because the command may have
                // completed before the timer ends. On timeout, only the layer is destroyed, with
                // animation.
                final StartCommandBundle bundle = startCommands.get(startId);
                if (bundle == null) {
                    log(Log.WARN, "Can't find StartCommandBundle after window countdown finished", startId);
                    return;
                }

                bundle.destroyLabelsLayer(true);
            }
        };
        // Stored before the timer starts so labelSelected and onTimerFinish can tear the layer
        // down through the bundle.
        bundle.labelsLayer = labelsLayer;

        bundle.countDownTimer.startTimer();

        return true;
    }

    /**
     * Tapping the foreground notification opens MainActivity, using request code 0.
     */
    private PendingIntent createPendingIntent() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        return PendingIntent.getActivity(this, 0, notificationIntent, 0);
    }

    /**
     * On Android O and later a channel must exist before the builder can use its id, so it is
     * created first on each call.
     */
    private Notification createInboxingNotification() throws ShareException {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(Constants.NOTIFICATION_CHANNEL_GENERAL_ID, "General");
            builder = new Notification.Builder(this, Constants.NOTIFICATION_CHANNEL_GENERAL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(getString(R.string.inboxing));
        builder.setSmallIcon(R.drawable.ic_inboxing);
        builder.setContentIntent(createPendingIntent());

        return builder.build();
    }

    /**
     * Registering a channel id that already exists does not add a second channel, so repeated
     * calls are harmless. Low importance keeps the notification silent.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private void createNotificationChannel(String id, String name) throws ShareException {
        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null)
            throw new ShareException(Log.ERROR, "null NotificationManager, can't show labels");
        manager.createNotificationChannel(channel);
    }

    /**
     * Shared text is checked first, then a reminder subject, then files, so text wins even when
     * files are present too. The text and attachments are stored in the bundle because the URL
     * preview callbacks read them from there rather than from the intent. An intent that matches
     * none of these three ends with an error.
     */
    private void handleShare(Intent intent, Bundle extras, ShareMetadata metadata,
                             StartCommandBundle bundle) throws Exception {
        String sharedText = extras.getString(Constants.EXTRA_SHARE_TEXT);
        if (sharedText != null) {
            bundle.sharedText = sharedText;
            handleSharedText(sharedText, metadata, bundle);
            return;
        }

        String reminderSubject = extras.getString(Constants.EXTRA_REMINDER_SUBJECT);
        ArrayList<Uri> attachments = intent.getParcelableArrayListExtra(Constants.EXTRA_SHARE_FILES);
        boolean hasAttachment = attachments != null && !attachments.isEmpty();
        if (reminderSubject != null) {
            bundle.sharedText = reminderSubject;
            bundle.attachments = attachments;
            String reminderBody = extras.getString(Constants.EXTRA_REMINDER_BODY);
            boolean isScheduled = extras.getBoolean(Constants.EXTRA_REMINDER_IS_SCHEDULED, false);
            long scheduledReminderId = extras.getLong(Constants.EXTRA_SCHEDULED_REMINDER_ID, -1L);
            bundle.analyticsShareEvent.setReminderAttributes(hasAttachment, isScheduled);
            handleReminder(reminderSubject, reminderBody, attachments, isScheduled, scheduledReminderId,
                    metadata);
            return;
        }

        if (hasAttachment) {
            // Only the first attachment's extension is recorded for analytics.
            String filename = UtilsUri.getUriFileName(attachments.get(0), getContentResolver());
            String ext = UtilsFile.getFileExtension(filename);
            bundle.analyticsShareEvent.setFileShareAttributes(ext);
            handleSharedFiles(attachments, metadata, bundle);
            return;
        }

        Toast.makeText(this, R.string.error_occurred_contact_dev, Toast.LENGTH_SHORT).show();
        throw new ShareException(Log.ERROR, "Extras isn't empty but didn't find any of the expected keys, startId=" + metadata.getStartId());
    }

    /**
     * The preference default comes from a resource, so a fresh install follows
     * R.bool.pref_show_sending_indication_default.
     */
    private void showInboxingIndication() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean shouldShowSendingIndication = prefs.getBoolean(
                getString(R.string.pref_show_sending_indication_key),
                getResources().getBoolean(R.bool.pref_show_sending_indication_default));
        if (!shouldShowSendingIndication)
            return;

        Toast.makeText(this, R.string.inboxing, Toast.LENGTH_SHORT).show();
    }

    /**
     * A URL hands the work to AsyncGetUrlPreviewTask, and the mail is finished in
     * getUrlInfoSuccess or getUrlInfoFailure. Other text is sent at once, with the full text as
     * body and a trimmed, prefixed subject taken from the optional title if there is one.
     */
    private void handleSharedText(String text, ShareMetadata metadata, StartCommandBundle bundle) throws ShareException {
        bundle.analyticsShareEvent.setShareType(AnalyticsShareEvent.Type.TEXT);
        if (text.isEmpty()) {
            throw new ShareException(Log.WARN, "Empty sharedText in intent extra");
        }
        Logger.setCustomKey("sharedText", text);

        showInboxingIndication();

        // If text is url -> get url preview (if URL preview is enabled at all)
        if (Utils.isUrl(text) && metadata.isGetUrlSitePreview()) {
            bundle.analyticsShareEvent.setShareUrl(text);
            log(Log.INFO, "Handling shared url, getting site preview, url=" + text, metadata.getStartId());

            new AsyncGetUrlPreviewTask(text, metadata, this).execute();
            return;
        }

        log(Log.INFO, "Handling shared text (not url)", metadata.getStartId());

        String subject;
        if (metadata.getOptionalTitle() != null) {
            log(Log.INFO, "Using optional title instead of shared text as title", metadata.getStartId());
            subject = trimSharedText(metadata.getOptionalTitle());
        } else
            subject = trimSharedText(text);

        subject = new MyPreferenceManager(this).getSubjectPrefix() + subject;
        String body = text;
        boolean isRtl = StringUtils.isRtl(body);
        EmailData.SitePreview sitePreview = null;
        ArrayList<Uri> attachments = null;
        sendEmail(subject, body, isRtl, sitePreview, attachments, metadata, null);
    }

    /**
     * A scheduled reminder shows no toast and gets an observer that updates the database with the
     * result. The observer is stored in the bundle, which requires the command's bundle to still
     * be in startCommands. A site preview is fetched only when the body is empty and the subject
     * is a URL with previews enabled.
     */
    private void handleReminder(String subject, String body, ArrayList<Uri> attachments,
                                boolean isScheduled, long scheduledReminderId, ShareMetadata metadata) throws ShareException {
        if (subject.isEmpty()) {
            throw new ShareException(Log.WARN, "Empty reminder subject, not sending");
        }

        Logger.setCustomKey("reminderSubject", subject);
        Logger.setCustomKey("reminderBody", body);
        String attachment = (attachments != null && !attachments.isEmpty()) ? attachments.get(0).toString() : null;
        Logger.setCustomKey("reminderAttachment", attachment);

        if (!isScheduled)
            showInboxingIndication();

        int startId = metadata.getStartId();

        AsyncSendEmailTask.Observer observer = null;
        if (isScheduled) {
            observer = new ScheduledReminderSendObserver(scheduledReminderId, new Database(this), startId);
            startCommands.get(startId).sendObserver = observer;
        }

        boolean hasBodyText = body != null && !body.isEmpty();
        boolean shouldGetSitePreview = !hasBodyText && Utils.isUrl(subject) && metadata.isGetUrlSitePreview();
        if (shouldGetSitePreview) {
            log(Log.INFO, "Reminder's text is url, getting site preview, scheduled: " + isScheduled
                    + ", url=" + subject, startId);
            new AsyncGetUrlPreviewTask(subject, metadata, this).execute();
            return;
        }

        log(Log.INFO, "Handling reminder, scheduled: " + isScheduled, startId);
        subject = trimSharedText(subject);
        subject = new MyPreferenceManager(this).getSubjectPrefix() + subject;

        boolean isRtl = StringUtils.isRtl(body);
        EmailData.SitePreview sitePreview = null;
        sendEmail(subject, body, isRtl, sitePreview, attachments, metadata, observer);
    }

    /**
     * Cuts at the first newline or at subject_max_chars, whichever comes first. For example, with
     * a limit of 10, abcdefghijklmnop gives abcdefghij, and abc followed by a newline and def
     * gives abc. Empty text gives an empty string.
     */
    private String trimSharedText(String text) {
        int maxCharacters = getResources().getInteger(R.integer.subject_max_chars);

        int end = Math.min(text.length(), maxCharacters);
        int firstNewline = text.indexOf("\n");
        if (firstNewline != -1)
            end = Math.min(firstNewline, end);

        return text.substring(0, end);
    }

    /**
     * Sizes are summed as the loop goes, so it stops at the first file that pushes the total over
     * the limit. For example, with a 1000 KB limit, files of 600 and 500 KB fail on the second
     * file at 1100. A file whose size can't be read aborts the whole share.
     */
    private void handleSharedFiles(ArrayList<Uri> attachments, ShareMetadata metadata, StartCommandBundle bundle) throws Exception {
        ContentResolver contentResolver = getContentResolver();
        if (attachments.isEmpty())
            throw new ShareException(Log.WARN, "EXTRA_SHARE_FILES intent doesn't contain files");

        long totalSizeKb = 0;
        int i = 0;
        for (Uri uri : attachments) {
            Logger.setCustomKey(CrashlyticsConstants.genUriKey(i++), uri.toString());
            long uriSizeKb = UtilsUri.getUriSizeKbSafe(uri, this);
            totalSizeKb += uriSizeKb;
            if (uriSizeKb == Constants.INVALID_SIZE) {
                Toast.makeText(this, R.string.error_occurred_contact_dev, Toast.LENGTH_SHORT).show();
                throw new ShareException(Log.ERROR, "Failed getting attachments size");
            }
            if (totalSizeKb > Configurations.MAX_ATTACHMENTS_SIZE_KB) {
                Toast.makeText(this, R.string.attachment_too_large, Toast.LENGTH_SHORT).show();
                throw new ShareException(Log.ERROR, "Attachment too large=" + totalSizeKb +
                        ", max size kb=" + Configurations.MAX_ATTACHMENTS_SIZE_KB);
            }
        }

        // The summed size goes on the metadata so the send task can see it. The mail has no body
        // and is never marked right-to-left.
        metadata.setAttachmentsSize(totalSizeKb);
        showInboxingIndication();
        Logger.setCustomKey("numAttachments", attachments.size());
        String firstFileName = UtilsUri.getUriFileName(attachments.get(0), contentResolver);
        String subject = getAttachmentSubject(metadata, firstFileName, attachments);
        subject = new MyPreferenceManager(this).getSubjectPrefix() + subject;
        String body = null;
        boolean isRtl = false;
        EmailData.SitePreview sitePreview = null;
        sendEmail(subject, body, isRtl, sitePreview, attachments, metadata, null);
    }

    /**
     * An optional title takes precedence. Otherwise one file uses its own name, two use a
     * formatted string with the first name, and three or more pass the first name plus the count
     * of the others, so four files pass 3.
     */
    @NonNull
    private String getAttachmentSubject(ShareMetadata metadata, String firstFileName, ArrayList<Uri> attachments) {
        String subject;
        if (metadata.getOptionalTitle() != null)
            subject = metadata.getOptionalTitle();
        else if (attachments.size() == 1)
            subject = firstFileName;
        else if (attachments.size() == 2) {
            subject = getString(R.string.default_subject_shared_attachment, firstFileName);
        } else {
            subject = getString(R.string.default_subject_shared_attachments, firstFileName, attachments.size() - 1);
        }
        return subject;
    }

    /**
     * The subject is built before the bundle lookup. The preview carries its own direction and
     * language, so isRtl stays false. Passing bundle.sendObserver lets a scheduled reminder whose
     * subject was a URL still report its result.
     */
    @Override
    public void getUrlInfoSuccess(UrlPreviewResult result, ShareMetadata metadata) {
        String subject = getUrlPreviewSubject(result, metadata);

        int startId = metadata.getStartId();
        StartCommandBundle bundle = startCommands.get(startId);
        if (bundle == null) {
            Logger.logAsNonFatalException(this, TAG, "Can't find StartCommandBundle after getting URL info, startId=" + startId);
            return;
        }

        EmailData.SitePreview sitePreview = new EmailData.SitePreview(result.getTitle(), result.getDesc(),
                result.getImageMimeType(), result.getImageUrl(), result.getDirection(), result.getLang(),
                metadata.isShowInboxitLogoInEmail());
        String body = bundle.sharedText;
        boolean isRtl = false;
        ArrayList<Uri> attachments = bundle.attachments;
        sendEmail(subject, body, isRtl, sitePreview, attachments, metadata, bundle.sendObserver);
    }

    /**
     * Precedence is optional title, then a non-blank page title, then the default subject. result
     * is null on the failure path, so only the title or default can apply there.
     */
    private String getUrlPreviewSubject(UrlPreviewResult result, ShareMetadata metadata) {
        // The subject prefix is added once, below
        String defaultTitle = getString(R.string.default_subject);
        String subject = defaultTitle;
        if (metadata.getOptionalTitle() != null)
            subject = metadata.getOptionalTitle();
        else if (result != null && (result.getTitle().trim().length() > 0))
            subject = result.getTitle();

        return new MyPreferenceManager(this).getSubjectPrefix() + subject;
    }

    /**
     * Combines the user's subject prefix with the default subject resource.
     */
    String getDefaultSubject() {
        String defaultSubject = getString(R.string.default_subject);
        String prefix = new MyPreferenceManager(this).getSubjectPrefix();
        return prefix + defaultSubject;
    }

    /**
     * Combines the same prefix with the subject resource used for shared URLs.
     */
    String getDefaultUrlShareSubject() {
        return new MyPreferenceManager(this).getSubjectPrefix() + getString(R.string.default_subject_shared_url);
    }

    /**
     * A failed preview still sends the mail, using the stored text and attachments without a
     * preview, and records the failure on the analytics event.
     */
    @Override
    public void getUrlInfoFailure(ShareMetadata metadata) {
        String subject = getUrlPreviewSubject(null, metadata);

        int startId = metadata.getStartId();
        StartCommandBundle bundle = startCommands.get(startId);
        if (bundle == null) {
            Logger.logAsNonFatalException(this, TAG, "Can't find StartCommandBundle after failed getting URL info, startId=" + startId);
            return;
        }

        EmailData.SitePreview sitePreview = null;
        ArrayList<Uri> attachments = bundle.attachments;
        String body = bundle.sharedText;

        bundle.analyticsShareEvent.setError("Failed getting URL preview, sending email without it");
        boolean isRtl = false;
        sendEmail(subject, body, isRtl, sitePreview, attachments, metadata, bundle.sendObserver);
    }

    /**
     * Packs everything into EmailData and starts the send task. observer is null for everything
     * except scheduled reminders.
     */
    private void sendEmail(String subject, String body, boolean isRtl, EmailData.SitePreview sitePreview,
                           ArrayList<Uri> attachments, ShareMetadata metadata, AsyncSendEmailTask.Observer observer) {
        EmailData emailData = new EmailData(metadata.getAccountName(), metadata.getRecipient(), subject,
                body, isRtl, attachments, metadata.isGetUrlSitePreview(), metadata.isShowInboxitLogoInEmail(), sitePreview);
        new AsyncSendEmailTask(this, emailData, metadata, observer, this).execute();
    }

    /**
     * Reads up to four label slots in order. Slots that were never set are skipped, so the list
     * has between zero and four entries.
     */
    ArrayList<String> getLabels(int startId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        ArrayList<String> labels = new ArrayList<>();
        appendLabel(R.string.pref_label_1_key, labels, prefs);
        appendLabel(R.string.pref_label_2_key, labels, prefs);
        appendLabel(R.string.pref_label_3_key, labels, prefs);
        appendLabel(R.string.pref_label_4_key, labels, prefs);

        if (labels.isEmpty())
            log(Log.INFO, "Labels enabled but no label defined", startId);

        return labels;
    }

    /**
     * Only a missing key is skipped. A stored empty string is still added, and
     * appendLabelToRecipientIfApplicable ignores an empty label if one is picked.
     */
    private void appendLabel(int keyRes, ArrayList<String> labels, SharedPreferences prefs) {
        String key = getString(keyRes);
        String label = prefs.getString(key, null);
        if (label == null)
            return;

        labels.add(label);
    }

    /**
     * Synchronized so concurrent completions don't interleave the map update. The analytics event
     * is logged before the entry is deleted, and the delete must come before
     * stopForegroundIfApplicable so the size it reads no longer counts this command. An unknown
     * startId skips analytics and leaves the map as it was.
     */
    synchronized void startCommandCompleted(int startId) {
        if (finishing) {
            log(Log.INFO, "StartCommand completed but started finished", startId);
            return;
        }

        log(Log.INFO, "StartCommand completed, clearing from map", startId);
        StartCommandBundle startCommandBundle = startCommands.get(startId);
        if (startCommandBundle != null)
            AnalyticsBaseEvent.logEvent(startCommandBundle.analyticsShareEvent, this);
        startCommands.delete(startId);
        stopForegroundIfApplicable(startId);
    }

    /**
     * Mutable state for one onStartCommand call, filled in step by step as the command moves from
     * overlay to preview to send.
     */
    private static class StartCommandBundle {
        int startId;
        Intent creatingIntent;
        OverlayLabelsLayer labelsLayer;
        AnalyticsShareEvent analyticsShareEvent;
        Hourglass countDownTimer;
        String selectedLabel;
        String optionalTitle;
        String sharedText;
        ArrayList<Uri> attachments;
        int scheduledReminderId;
        // The send task holds its observer weakly; this keeps it until the command completes.
        AsyncSendEmailTask.Observer sendObserver;

        StartCommandBundle(int startId, Intent creatingIntent) {
            this.startId = startId;
            this.creatingIntent = creatingIntent;
        }

        /**
         * Nulling the field makes a second call a no-op, so a timeout followed by a late selection
         * does not destroy the layer twice.
         */
        void destroyLabelsLayer(boolean shouldAnimate) {
            if (labelsLayer == null)
                return;

            labelsLayer.destroy(shouldAnimate);
            labelsLayer = null;
        }

        void pauseCountdownTimer() {
            if (countDownTimer != null)
                countDownTimer.pauseTimer();
        }

        void resumeCountdownTimer() {
            if (countDownTimer != null)
                countDownTimer.resumeTimer();
        }

        void stopCountdownTimer() {
            if (countDownTimer != null)
                countDownTimer.stopTimer();
        }
    }

    /**
     * Maps each send result of a scheduled reminder to a database update. Success removes the
     * stored reminder. Failures store it again marked as failed and post a notification. Only
     * generalError, noInternet, tryAgainLater and powerSavingOn mark the failure as retryable.
     */
    class ScheduledReminderSendObserver implements AsyncSendEmailTask.Observer {
        private long reminderId;
        Database database;
        int startId;

        ScheduledReminderSendObserver(long reminderId, Database database, int startId) {
            this.reminderId = reminderId;
            this.database = database;
            this.startId = startId;
        }

        @Override
        public void googlePlayServicesUnavailable() {
            ScheduledReminder reminder = getScheduledReminder();
            boolean canRetry = false;
            handleError(reminder, canRetry);
        }

        @Override
        public void handleUserRecoverableAuthIoException(UserRecoverableAuthIOException userRecoverableException) {
            ScheduledReminder reminder = getScheduledReminder();
            boolean canRetry = false;
            handleError(reminder, canRetry);
        }

        @Override
        public void generalError() {
            ScheduledReminder reminder = getScheduledReminder();
            boolean canRetry = true;
            handleError(reminder, canRetry);
        }

        @Override
        public void noInternet() {
            ScheduledReminder reminder = getScheduledReminder();
            boolean canRetry = true;
            handleError(reminder, canRetry);
        }

        @Override
        public void reselectAccount() {
            ScheduledReminder reminder = getScheduledReminder();
            boolean canRetry = false;
            handleError(reminder, canRetry);
        }

        @Override
        public void nonGmailAccount() {
            ScheduledReminder reminder = getScheduledReminder();
            boolean canRetry = false;
            handleError(reminder, canRetry);
        }

        @Override
        public void tryAgainLater() {
            ScheduledReminder reminder = getScheduledReminder();
            boolean canRetry = true;
            handleError(reminder, canRetry);
        }

        @Override
        public void powerSavingOn() {
            ScheduledReminder reminder = getScheduledReminder();
            boolean canRetry = true;
            handleError(reminder, canRetry);
        }

        @Override
        public void fileNotFound() {
            ScheduledReminder reminder = getScheduledReminder();
            boolean canRetry = false;
            handleError(reminder, canRetry);
        }

        /**
         * The row is removed by reminderId first. The reminder is then rebuilt from the intent
         * only to build the analytics event, which is skipped if the bundle is already gone.
         */
        @Override
        public void sendSucceeded() {
            Logger.log(Log.INFO, TAG, "ScheduledReminder sent, removing from DB if exists");
            database.removeScheduledReminder(reminderId, ShareService.this);
            ScheduledReminder reminder = getScheduledReminder();
            if (reminder == null) {
                Logger.logAsNonFatalException(ShareService.this, TAG, "Couldn't get scheduledReminder from originalIntent, not sending analytics event");
                return;
            }

            MyApplication myApplication = (MyApplication)ShareService.this.getApplication();
            AnalyticsScheduledReminderSentEvent event =
                new AnalyticsScheduledReminderSentEvent(reminder, ShareService.this, myApplication);
            event.logEvent(ShareService.this);
            Logger.log(Log.INFO, TAG, "Sending scheduledReminderSent analytics event: " + event);
        }

        /**
         * The reminder is rebuilt from the creating intent's extras, so this works only while the
         * command's bundle is still in startCommands, that is, before startCommandCompleted
         * removes it.
         */
        ScheduledReminder getScheduledReminder() {
            StartCommandBundle bundle = startCommands.get(startId);
            if (bundle == null) {
                Logger.logAsNonFatalException(ShareService.this, TAG, "Error inboxing scheduled reminder but can't get start bundle for startId: " + startId);
                return null;
            }

            ScheduledReminder reminder = ScheduledReminder.fromIntent(bundle.creatingIntent.getExtras());
            if (reminder == null) {
                Logger.logAsNonFatalException(ShareService.this, TAG, "Failed to get ScheduledReminder from creatingIntent, reminderId: " + reminderId);
                return null;
            }

            return reminder;
        }

        /**
         * The reminder is stored again with its failed flag set, and reminderId becomes the new
         * row's id. This update happens before the notification is built, so the retry action and
         * any later success refer to the new row.
         */
        private void handleError(ScheduledReminder reminder, boolean canRetry) {
            if (reminder == null) {
                Logger.logAsNonFatalException(ShareService.this, TAG, "Failed to get ScheduledReminder from creatingIntent, reminderId: " + reminderId);
                return;
            }

            reminder.setSendFailed(true);
            ScheduledReminder rescheduledReminder = database.addScheduledReminder(reminder, ShareService.this);
            reminderId = rescheduledReminder.getId();

            showErrorNotification(reminder, canRetry);
        }

        /**
         * The reminder's own notification id is used, so a repeated failure of the same reminder
         * replaces its earlier notification. A channel error is logged and no notification is
         * posted.
         */
        private void showErrorNotification(ScheduledReminder reminder, boolean canRetry) {
            try {
                int notificationId = reminder.notificationId();
                Notification notification = createErrorNotification(reminder.getTitle(), canRetry, notificationId);
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager == null) {
                    Logger.logAsNonFatalException(ShareService.this, TAG,
                            "NotificationManager is null, can't post reminder send error notification, reminderId: " + reminder.getId());
                    return;
                }
                Log.i(TAG, "Posting error notification, notificationId: " + notificationId);
                manager.notify(notificationId, notification);
            } catch (ShareException e) {
                Logger.logNonFatalException(ShareService.this, TAG, "Exception while creating error notification for scheduled reminder", e);
            }
        }

        /**
         * Uses NotificationCompat, unlike the foreground notification. The retry action is added
         * only for failures marked retryable.
         */
        private Notification createErrorNotification(String reminderSubject, boolean canRetry, int notificationId) throws ShareException {
            NotificationCompat.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel(Constants.NOTIFICATION_CHANNEL_GENERAL_ID, "General");
                builder = new NotificationCompat.Builder(ShareService.this, Constants.NOTIFICATION_CHANNEL_GENERAL_ID);
            } else {
                builder = new NotificationCompat.Builder(ShareService.this);
            }

            builder.setContentTitle(getString(R.string.app_name));
            builder.setContentText(getString(R.string.failed_to_send_send_reminder, reminderSubject));
            builder.setSmallIcon(R.drawable.ic_inboxing_error);
            builder.setContentIntent(createPendingIntent());
            builder.setOngoing(false);

            // Replaces the content intent set above, so tapping opens MainActivity with the
            // scheduled reminders extra.
            builder.setContentIntent(getNotificationClickIntent());

            if (canRetry)
                builder.addAction(genRetryAction(notificationId));

            return builder.build();
        }

        /**
         * A random request code keeps this PendingIntent from matching another with the same
         * target, so FLAG_UPDATE_CURRENT does not overwrite the extras of another notification.
         */
        private PendingIntent getNotificationClickIntent() {
            Intent intent = new Intent(ShareService.this, MainActivity.class);
            intent.putExtra(MainActivity.EXTRA_SHOW_SCHEDULED_REMINDERS, true);
            Random r = new Random();
            int requestCode = r.nextInt();
            return PendingIntent.getActivity(ShareService.this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        /**
         * Broadcasts the same cancel-notification action used in innerOnStartCommand, this time
         * also carrying the current reminderId to reschedule. The random request code and
         * FLAG_CANCEL_CURRENT give each retry its own PendingIntent.
         */
        private NotificationCompat.Action genRetryAction(int notificationId) {
            Intent retryIntent = new Intent("com.dalbedex.inboxit.cancel_notification");
            retryIntent.putExtra(Constants.EXTRA_NOTIFICATION_ID_TO_CANCEL, notificationId);
            retryIntent.putExtra(Constants.EXTRA_REMINDER_ID_TO_RESCHEDULE, reminderId);

            PendingIntent retryPendingIntent = PendingIntent.getBroadcast(ShareService.this, new Random().nextInt(),
                    retryIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            return new NotificationCompat.Action(0, getString(R.string.retry), retryPendingIntent);
        }
    }

    /**
     * Carries a log level so onStartCommand can log expected failures, such as invalid input, as
     * WARN and real faults as ERROR.
     */
    private static class ShareException extends Exception {
        int logLevel;

        ShareException(int logLevel, String message) {
            super(message);
            this.logLevel = logLevel;
        }
    }
}
