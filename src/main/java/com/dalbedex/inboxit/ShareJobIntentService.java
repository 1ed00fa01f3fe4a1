/*
 * Processes share requests in the background, one Intent per work item, and turns each into an
 * email. onHandleWork gives every item a sequential startId and registers a StartCommandBundle in
 * startCommands, which holds that request's intent, chosen label, text, attachments and analytics
 * event. innerOnStartCommand validates connectivity, account and recipient, may stop at the label
 * step, and otherwise calls handleValidIntent. That builds ShareMetadata, and handleShare routes
 * it to the text, reminder or file handler, each ending in sendEmail. URL text can first fetch a
 * site preview, whose success and failure methods find the bundle again by startId.
 */
package com.dalbedex.inboxit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.JobIntentService;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.dalbedex.inboxit.helper.AnalyticsHelper;
import com.dalbedex.inboxit.helper.ConnectivityDetector;
import com.dalbedex.inboxit.helper.ShareMetadata;
import com.dalbedex.inboxit.helper.Utils;
import com.dalbedex.inboxit.helper.UtilsUri;

import java.util.ArrayList;

public class ShareJobIntentService extends JobIntentService {
    private static final String TAG = ShareJobIntentService.class.getSimpleName();
    /**
     * Notification id passed to startForeground; Android rejects a foreground notification id of
     * zero.
     */
    private static final int FOREGROUND_ID = 999;
    /**
     * JobIntentService needs the same job id on every enqueue for this service class.
     */
    private static final int JOB_ID = 3287;
    /**
     * Bound to the main looper because onHandleWork runs on a worker thread, and Toasts must be
     * shown from a looper thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Entry point for callers; the Intent is delivered later to onHandleWork on the worker thread.
     */
    static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, ShareJobIntentService.class, JOB_ID, work);
    }

    /**
     * Keyed by startId. Entries are added in onHandleWork and removed in startCommandCompleted,
     * and onDestroy flushes any left over. labelSelected and the URL preview methods return early
     * with a logged exception when their startId is no longer present.
     */
    SparseArray<StartCommandBundle> startCommands = new SparseArray<>();
    private int nextStartId = 1;

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Takes the counter value, then advances it: the first work item gets 1, the second 2.
        int startId = nextStartId;
        nextStartId++;

        log(Log.INFO, "Service started, adding new startCommandBundle", startId);

        StartCommandBundle startCommandBundle = new StartCommandBundle(
                startId,
                intent
        );
        // Registered before any handling so log() can attach errors to this request and later
        // steps can look the bundle up by startId.
        startCommands.append(startId, startCommandBundle);
        new MyPreferenceManager(this);

        // Must be set before any log() call with this startId finds the bundle, since log()
        // dereferences analyticsEvent without a null check.
        startCommandBundle.analyticsEvent = new AnalyticsHelper.AnalyticsEvent(this);

        // A ShareException logs at its own level and relies on any toast already shown; any other
        // exception is logged as ERROR with a generic retry toast. Both paths complete the
        // request, while a normal return leaves the bundle in the map.
        try {
            innerOnStartCommand(intent, startId, startCommandBundle);

        } catch (ShareException e) {
            log(e.logLevel, e.getMessage(), startId);
            startCommandCompleted(startId);

        } catch (Exception e) {
            String errorMessage = "Error saving, asking user to try again";
            log(Log.ERROR, errorMessage, startId, e);
            toast(R.string.error_saving_please_try_again);
            startCommandCompleted(startId);
        }

    }

    /**
     * Runs the checks in order, and the first failure throws a ShareException. Problems the user
     * can fix (no internet, malformed account or recipient) show a toast first, while missing
     * values are only logged. It then either stops at the label step, hands over to labelSelected
     * when a label is already in the extras, or proceeds to handleValidIntent.
     */
    private void innerOnStartCommand(Intent intent, int startId, StartCommandBundle startCommandBundle) throws Exception {

        if (intent == null) {
            throw new ShareException(Log.WARN, "null intent");
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {
            throw new ShareException(Log.WARN, "No extras in intent, nothing to do");
        }

        if (!new ConnectivityDetector(this).checkMobileInternetConn()) {
            toast(R.string.no_internet);
            throw new ShareException(Log.WARN, getString(R.string.no_internet));
        }

        String accountName = extras.getString(Constants.EXTRA_ACCOUNT_NAME);
        // A missing or empty value is rejected silently here, while a present but malformed value
        // gets a toast below.
        if (accountName == null || accountName.isEmpty()) {
            throw new ShareException(Log.WARN, "Invalid account name, can't proceed, accountName=" + accountName);
        }

        if (!Utils.isEmailValid(accountName)) {
            toast(R.string.invalid_account_please_update);
            throw new ShareException(Log.WARN, "Invalid accountName, asking user to update, accountName=" + accountName);
        }

        String selectedRecipient = extras.getString(Constants.EXTRA_RECIPIENT);
        if (selectedRecipient == null || selectedRecipient.isEmpty()) {
            throw new ShareException(Log.WARN, "Invalid selectedRecipient, can't proceed, selectedRecipient=" + selectedRecipient);
        }

        if (!Utils.isEmailValid(selectedRecipient)) {
            toast(R.string.invalid_recipient_please_update);
            throw new ShareException(Log.WARN,"Invalid selectedRecipient, asking user to update, selectedRecipient=" + selectedRecipient);
        }

        // The extra defaults to true when absent, so labels are considered unless the caller opts
        // out.
        boolean shouldShowLabels = extras.getBoolean(Constants.EXTRA_SHOULD_SHOW_LABELS, true);
        // When showLabelsIfApplicable returns true, the method returns without sending and the
        // bundle stays in startCommands.
        if (shouldShowLabels && showLabelsIfApplicable(startId, selectedRecipient, startCommandBundle)) {
            // showing labels
            return;
        }

        String selectedLabel = extras.getString(Constants.EXTRA_SELECTED_LABEL, null);
        if (selectedLabel != null) {
            // The bundle for startId was appended in onHandleWork, so labelSelected finds it.
            labelSelected(startId, selectedLabel);
            return;
        }

        handleValidIntent(startCommandBundle);
    }

    private void log(int type, String log, int startId) {
        this.log(type, log, startId, null);
    }

    /**
     * Every call, at any level, overwrites the bundle's analytics error with this message. ERROR
     * goes to ErrorLogger together with the exception. Other levels go to Crashlytics.log with the
     * startId appended.
     */
    private void log(int type, String log, int startId, Exception e) {
        StartCommandBundle bundle = startCommands.get(startId);
        if (bundle != null) {
            bundle.analyticsEvent.setError(log);
        }

        if (type == Log.ERROR) {
            ErrorLogger.log(this, TAG, log, e);

        } else {
            Crashlytics.log(type, TAG, log + " | startId=" + startId);
        }
    }

    public void toast(int messageRid) {
        toast(getString(messageRid), Toast.LENGTH_SHORT);
    }

    /**
     * Posts to the main-thread handler so callers on the worker thread can show a Toast; the
     * message and length are captured as final for the Runnable.
     */
    public void toast(final String message, final int length) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ShareJobIntentService.this, message, length).show();
            }
        });
    }

    /**
     * Reads the extras from the bundle's stored creatingIntent rather than a parameter, so
     * labelSelected can resume a request from its bundle alone. The handling start time defaults
     * to 0 when the extra is absent.
     */
    private void handleValidIntent(StartCommandBundle startCommandBundle) throws Exception {

        MyPreferenceManager preferences = new MyPreferenceManager(this);
        boolean useHtml = preferences.isUseHtmlEmails();
        boolean getUrlPreview = preferences.isGetUrlPreview();

        Intent intent = startCommandBundle.creatingIntent;
        Bundle extras = intent.getExtras();

        String accountName = extras.getString(Constants.EXTRA_ACCOUNT_NAME);
        // Folds the selected label into the recipient address before the metadata is built.
        String recipient = appendLabelToRecipientIfApplicable(
                extras.getString(Constants.EXTRA_RECIPIENT),
                startCommandBundle.selectedLabel);
        long handlingTime = extras.getLong(Constants.EXTRA_HANDLING_START_TIME, 0);

        ShareMetadata shareMetadata = new ShareMetadata(
                accountName,
                recipient,
                handlingTime,
                useHtml,
                getUrlPreview,
                startCommandBundle.startId
        );

        Crashlytics.setUserEmail(accountName);
        Crashlytics.setString("recipient_name", recipient);

        handleShare(intent, extras, shareMetadata, startCommandBundle);

    }

    private String appendLabelToRecipientIfApplicable(String recipient, String selectedLabel) {
        if (selectedLabel == null || selectedLabel.isEmpty()) {
            return recipient;
        }

        int atsignIndex = recipient.indexOf('@');
        String prefix = recipient.substring(0, atsignIndex) + "+" + selectedLabel;
        String postfix = recipient.substring(atsignIndex);

        return prefix + postfix;

    }

    /**
     * Stores the label, marks the analytics event as using one, stops the foreground state and
     * reruns handleValidIntent. A failure only records the error on the analytics event and
     * completes the request, with no toast.
     */
    void labelSelected(int startId, String label) {
        StartCommandBundle bundle = startCommands.get(startId);
        if (bundle == null) {
            Crashlytics.logException(new Exception("Can't find bundle after selecting label, startId=" + startId));
            return;
        }

        String message = "Label selected, canceling timer, label=" + label;
        log(Log.INFO, message, startId);

        bundle.selectedLabel = label;
        bundle.analyticsEvent.setUsedLabel(true);

        stopForegroundIfApplicable(startId);

        try {
            handleValidIntent(bundle);
        } catch (Exception e) {
            bundle.analyticsEvent.setError("Error while handling intent after label selected, e=" + e);
            startCommandCompleted(startId);
        }
    }

    /**
     * Logs the analytics event of every bundle still pending, and reports a non-fatal exception if
     * any remain. A shutdown in which every request was completed finds the map empty. It uses
     * Constants.INVALID_START_ID because no single request applies.
     */
    @Override
    public void onDestroy() {
        log(Log.INFO, "Destroying service, numCommands=" + startCommands.size(), Constants.INVALID_START_ID);

        // SparseArray is walked by index, with keyAt giving each startId.
        for (int i = 0; i < startCommands.size(); i++) {
            int key = startCommands.keyAt(i);
            StartCommandBundle commandBundle = startCommands.get(key);
            AnalyticsHelper.logEvent(commandBundle.analyticsEvent, this);
        }

        if (startCommands.size() > 0) {
            Crashlytics.logException(new Exception(
                    "Destructing ShareService with pending " + startCommands.size()  + " startCommands"
            ));
        }

        startCommands.clear();
        // Removes the notification if the service was in the foreground.
        stopForeground(true);
    }

    private synchronized void startForeground(Notification notification) {
        startForeground(FOREGROUND_ID, notification);
    }

    /**
     * Synchronized like startForeground, so starting and stopping foreground state do not
     * interleave.
     */
    private synchronized void stopForegroundIfApplicable(int startId) {
        log(Log.INFO, "Asked to stopForeground", startId);
        stopForeground(true);
    }

    /**
     * Returns false when the labels preference is off, when overlay permission is missing (with a
     * toast) or when no label is defined, and innerOnStartCommand then goes on to send. Otherwise
     * it returns true. The preference default comes from a boolean resource.
     */
    private boolean showLabelsIfApplicable(int startId, final String selectedRecipient, final StartCommandBundle startCommandBundle) throws ShareException, InterruptedException {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean showLabels = sharedPref.getBoolean(getString(R.string.pref_labels_key), getResources().getBoolean(R.bool.pref_labels_default));
        if (!showLabels) {
            log(Log.INFO, "Labels disabled", startId);
            return false;
        }

        if (!Utils.checkDrawOverLayersPermission(this)) {
            log(Log.WARN, "Missing draw permission, showing toast and sending to default", startId);
            toast(R.string.no_draw_over_layers_permission);
            return false;
        }

        ArrayList<String> labels = getLabels(startId);
        if (labels.isEmpty()) {
            return false;
        }

        final ThreadFlag joined = new ThreadFlag();
        return true;
    }

    private PendingIntent createPendingIntent() {
        Intent backIntent = new Intent(this, MainActivity.class);
        // Opens MainActivity, with request code 0 and no flags.
        return PendingIntent.getActivity(this, 0, backIntent, 0);
    }

    /**
     * From Android O a builder needs a channel id, so the channel is created first. Below Jelly
     * Bean build() does not exist and getNotification is used instead.
     */
    private Notification createNotification(PendingIntent pendingIntent) throws ShareException {
        Notification.Builder notification;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(Constants.NOTIFICATION_CHANNEL_ID, "General");
            notification = new Notification.Builder(this, Constants.NOTIFICATION_CHANNEL_ID);
        } else {
            notification = new Notification.Builder(this);
        }

        notification.setContentTitle(getString(R.string.app_name) );
        notification.setContentText(getString(R.string.app_name) );
        notification.setSmallIcon(R.mipmap.ic_launcher);
        notification.setContentIntent(pendingIntent);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            return notification.getNotification();
        } else {
            return notification.build();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel(String channelId, String channelName) throws ShareException {
        // Uses IMPORTANCE_NONE. Creating a channel whose id already exists does not add a second
        // channel. A missing NotificationManager is raised as an ERROR-level ShareException.
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) {
            throw new ShareException(Log.ERROR, "null NotificationManager, can't show labels");
        }
        nm.createNotificationChannel(channel);
    }

    /**
     * Dispatches the shared text, reminder or files to the matching handler.
     */
    private void handleShare(Intent intent, Bundle extras, ShareMetadata shareMetadata, StartCommandBundle startCommandBundle) throws Exception {
        // Keys are tried in a fixed order (text, then reminder subject, then files), and the first
        // one present decides the route.
        String sharedText = extras.getString(Constants.EXTRA_SHARE_TEXT);
        if (sharedText != null) {
            startCommandBundle.sharedText = sharedText;
            handleSharedText(sharedText, shareMetadata, startCommandBundle);
            return;
        }

        String reminderSubject = extras.getString(Constants.EXTRA_REMINDER_SUBJECT);
        if (reminderSubject != null) {
            // The URL preview methods read the body from bundle.sharedText, so the reminder
            // subject is stored there for them.
            startCommandBundle.sharedText = reminderSubject;
            startCommandBundle.analyticsEvent.setType("share_reminder");
            String subject = extras.getString(Constants.EXTRA_REMINDER_BODY);
            ArrayList<Uri> files = intent.getParcelableArrayListExtra(Constants.EXTRA_SHARE_FILES);
            startCommandBundle.analyticsEvent.setReminderHasAttachment(files != null && !files.isEmpty());
            handleReminder(reminderSubject, subject, files, shareMetadata);
            return;
        }

        ArrayList<Uri> files = intent.getParcelableArrayListExtra(Constants.EXTRA_SHARE_FILES);
        if (files != null) {
            startCommandBundle.analyticsEvent.setType("share_attachment");
            handleSharedFiles(files, shareMetadata, startCommandBundle);
            return;
        }

        // None of the keys matched. The error is recorded and reported, a toast is shown, and the
        // method returns normally, so onHandleWork's catch blocks are not reached.
        String errMessage = "Extras isn't empty but didn't find any of the expected keys";
        startCommandBundle.analyticsEvent.setError(errMessage);

        Exception exception = new Exception(errMessage + ", startId=" + shareMetadata.getStartId());
        Crashlytics.logException(exception);

        toast(R.string.error_occurred_contact_dev);
    }

    private void showInboxingIndication() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Both the key and the default come from resources; when the preference is enabled, a
        // short "inboxing" toast is shown.
        boolean shouldShowSendingIndication = sharedPref.getBoolean(getString(R.string.pref_show_sending_indication_key), getResources().getBoolean(R.bool.pref_show_sending_indication_default));
        if (shouldShowSendingIndication) {
            toast(R.string.inboxing);
        }
    }

    /**
     * Handle shared text, fetching the site preview first if it is a URL.
     */
    private void handleSharedText(@NonNull String sharedText, ShareMetadata shareMetadata, StartCommandBundle startCommandBundle) throws ShareException {

        // The type is set before the emptiness check, so analytics records it even when the text
        // is rejected.
        startCommandBundle.analyticsEvent.setType("share_text");

        if (sharedText.isEmpty()) {
            throw new ShareException(Log.WARN, "Empty sharedText in intent extra");
        }

        Crashlytics.setString("sharedText", sharedText);
        showInboxingIndication();

        // Plain text, or a URL with previews off, is sent at once. The subject is the prefix plus
        // the trimmed first line, and the body is the full text.
        if (!Utils.isUrl(sharedText) || !shareMetadata.isGetUrlSitePreview()) {
            String subjectPrefix = new MyPreferenceManager(this).getSubjectPrefix();
            String emailSubject = trimSharedTest(sharedText);
            String fullSubject = subjectPrefix + emailSubject;
            sendEmail(fullSubject, sharedText, null, null, shareMetadata);
            return;
        }

        startCommandBundle.analyticsEvent.setType("share_url");

        String message = "Shared text is url, getting site preview, url=" + sharedText;
        log(Log.INFO, message, shareMetadata.getStartId());

        // The preview comes back as the return value. null takes the failure path with the default
        // URL subject. Otherwise the page title becomes the subject.
        UrlPreviewMetadata urlPreviewMetadata = SyncGetUrlPreviewTask.execute(sharedText, shareMetadata.getStartId());
        if (urlPreviewMetadata == null) {
            getUrlInfoFailure(shareMetadata);
        } else {
            getUrlInfoSuccess(urlPreviewMetadata, shareMetadata);
        }


    }

    /**
     * Handle a reminder with an optional body and attachments.
     */
    private void handleReminder(@NonNull String subject, String body, ArrayList<Uri> attachments,
                                ShareMetadata shareMetadata) throws ShareException {

        if (subject.isEmpty()) {
            throw new ShareException(Log.WARN, "Empty reminder subject, not sending");
        }

        Crashlytics.setString("reminderSubject", subject);
        Crashlytics.setString("reminderBody", body);
        // Only the first attachment is recorded, or null when there are none.
        Crashlytics.setString("reminderAttachment", (attachments != null && !attachments.isEmpty()) ? attachments.get(0).toString() : null);
        showInboxingIndication();

        // A preview is fetched only when the body is empty, the subject is a URL and previews are
        // enabled.
        if (body == null || body.isEmpty()) {
            if (Utils.isUrl(subject) && shareMetadata.isGetUrlSitePreview()) {
                String message = "Shared text is url, getting site preview, url=" + subject;
                log(Log.INFO, message, shareMetadata.getStartId());
                // The preview methods take attachments and text from the bundle, not from
                // parameters, so the attachments are stored there first.
                startCommands.get(shareMetadata.getStartId()).attachments = attachments;
                UrlPreviewMetadata urlPreviewMetadata = SyncGetUrlPreviewTask.execute(subject, shareMetadata.getStartId());
                if (urlPreviewMetadata == null) {
                    getUrlInfoFailure(shareMetadata);
                } else {
                    getUrlInfoSuccess(urlPreviewMetadata, shareMetadata);
                }
                return;
            }
        }

        String subjectPrefix = new MyPreferenceManager(this).getSubjectPrefix();
        String trimmedSubject = trimSharedTest(subject);

        sendEmail(subjectPrefix + trimmedSubject, body, null, attachments, shareMetadata);

    }

    /**
     * Cuts at the resource character limit or at the first newline, whichever comes first. With a
     * limit of 50, "Buy milk\nand eggs" has its newline at 8, giving "Buy milk". Text shorter than
     * the limit with no newline is returned whole.
     */
    private String trimSharedTest(String text) {
        int maxChars = getResources().getInteger(R.integer.reminder_subject_max_chars);

        int charLimit = Math.min(text.length(), maxChars);
        int firstNewline = text.indexOf('\n');
        if (firstNewline != -1) {
            charLimit = Math.min(firstNewline, charLimit);
        }

        return text.substring(0, charLimit);
    }

    /**
     * Handle shared files intent
     */
    private void handleSharedFiles(@NonNull ArrayList<Uri> files, ShareMetadata shareMetadata, StartCommandBundle startCommandBundle) throws Exception {
        // An empty list throws a ShareException, which onHandleWork logs before completing the
        // request.
        if (files.isEmpty()) {
            throw new ShareException(Log.WARN, "EXTRA_SHARE_FILES intent doesn't contain files");
        }

        // Each URI is stored under its own indexed key, so all attachments show up in crash
        // reports.
        int i = 0;
        for (Uri file : files) {
            String key = CrashlyticsConstants.genUriKey(i);
            Crashlytics.setString(key, file.toString());
            i++;
        }

        showInboxingIndication();
        Crashlytics.setInt("numAttachments", files.size());

        ContentResolver contentResolver = getContentResolver();
        String firstFileName = UtilsUri.getUriFileName(files.get(0), contentResolver);
        String sharedTextFirstLine = firstFileName;

        // With more than one file the subject names the first and counts the rest; three files
        // give extraShares 2. A single file uses its name alone.
        if (files.size() != 1) {
            int extraShares = files.size()-1;
            sharedTextFirstLine = getString(R.string.default_subject_shared_attachments, firstFileName, extraShares);
        }

        String subjectPrefix = new MyPreferenceManager(this).getSubjectPrefix();
        sendEmail(subjectPrefix + sharedTextFirstLine, null, null, files, shareMetadata);
    }

    /**
     * A non-empty title gives prefix plus title; otherwise getDefaultSubject, which already
     * includes the prefix. The body is bundle.sharedText, the shared URL or reminder subject. The
     * preview fields are copied into an EmailData.SitePreview for the email.
     */
    public void getUrlInfoSuccess(@NonNull UrlPreviewMetadata urlPreviewMetadata, ShareMetadata shareMetadata) {
        String defaultEmailSubject = getDefaultSubject();

        String subject;
        if (!urlPreviewMetadata.getTitle().isEmpty()) {
            subject = new MyPreferenceManager(this).getSubjectPrefix() + urlPreviewMetadata.getTitle();
        } else {
            subject = defaultEmailSubject;
        }

        int startId = shareMetadata.getStartId();
        StartCommandBundle bundle = startCommands.get(startId);
        if (bundle == null) {
            Crashlytics.logException(new Exception("Can't find StartCommandBundle after getting URL info, startId=" + startId));
            return;
        }

        EmailData.SitePreview sitePreview = new EmailData.SitePreview(
                urlPreviewMetadata.getDesc(),
                urlPreviewMetadata.getImageMimeType(),
                urlPreviewMetadata.getImageUrl(),
                urlPreviewMetadata.getDirection(),
                urlPreviewMetadata.getLang()
        );
        sendEmail(subject, bundle.sharedText, sitePreview, bundle.attachments, shareMetadata);
    }

    String getDefaultSubject() {
        String subject = getString(R.string.default_subject);
        String prefix = new MyPreferenceManager(this).getSubjectPrefix();
        return prefix + subject;
    }

    String getDefaultUrlShareSubject() {
        String subject = getString(R.string.default_subject_shared_url);
        String prefix = new MyPreferenceManager(this).getSubjectPrefix();
        return prefix + subject;
    }



    /**
     * Records the failure on the analytics event but still sends, using the default URL subject
     * and no preview.
     */
    public void getUrlInfoFailure(ShareMetadata shareMetadata) {
        String emailSubject = getDefaultUrlShareSubject();
        int startId = shareMetadata.getStartId();
        StartCommandBundle bundle = startCommands.get(startId);
        if (bundle == null) {
            Crashlytics.logException(new Exception("Can't find StartCommandBundle after failed getting URL info, startId=" + startId));
            return;
        }
        bundle.analyticsEvent.setError("Failed getting URL preview, sending email without it");
        sendEmail(emailSubject, bundle.sharedText, null, bundle.attachments, shareMetadata);
    }

    /**
     * The preview may be null. The preview flag from ShareMetadata is passed on to EmailData
     * separately. Sending is handed to SyncSendEmailTask together with the metadata.
     */
    private void sendEmail(String emailSubject, String emailBody, EmailData.SitePreview sitePreview, ArrayList<Uri> sharedFiles, ShareMetadata shareMetadata) {
        EmailData emailData = new EmailData(
                shareMetadata.getAccountName(),
                shareMetadata.getRecipient(),
                emailSubject,
                emailBody,
                sharedFiles,
                shareMetadata.isGetUrlSitePreview(),
                sitePreview
        );

        new SyncSendEmailTask(this, emailData, shareMetadata).execute();
    }

    /**
     * Reads four fixed preference keys in order and skips unset ones, so the list holds zero to
     * four labels. Empty strings are kept.
     */
    @NonNull
    ArrayList<String> getLabels(int startId) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        ArrayList<String> labels = new ArrayList<>();

        appendLabel(R.string.pref_label_1_key, labels, sharedPref);
        appendLabel(R.string.pref_label_2_key, labels, sharedPref);
        appendLabel(R.string.pref_label_3_key, labels, sharedPref);
        appendLabel(R.string.pref_label_4_key, labels, sharedPref);

        if (labels.isEmpty()) {
            String message = "Labels enabled but no label defined";
            log(Log.INFO, message, startId);
        }

        return labels;
    }

    private void appendLabel(int labelPrefRid, ArrayList<String> labels, SharedPreferences sharedPref) {
        String label = sharedPref.getString(getString(labelPrefRid), null);
        if (label == null) {
            return;
        }
        labels.add(label);
    }

    /**
     * The analytics event is logged here exactly once before the bundle is removed, so onDestroy
     * does not log it again. Deleting a startId that is absent is a no-op in SparseArray.
     */
    void startCommandCompleted(int startId) {
        log(Log.INFO, "StartCommand completed, clearing from map", startId);
        StartCommandBundle bundle = startCommands.get(startId);
        if (bundle != null) {
            AnalyticsHelper.logEvent(bundle.analyticsEvent, this);
        }

        startCommands.delete(startId);
    }

    /**
     * Per-request state shared across the steps of one request. selectedLabel stays null unless a
     * label is chosen. sharedText is set by handleShare for text and reminders. attachments is
     * filled only on the reminder preview path.
     */
    private class StartCommandBundle {
        Intent creatingIntent;
        int startId;
        String selectedLabel = null;
        String sharedText;
        ArrayList<Uri> attachments;
        AnalyticsHelper.AnalyticsEvent analyticsEvent;

        StartCommandBundle(int startId, Intent intent) {
            this.startId = startId;
            this.creatingIntent = intent;
        }
    }

    /**
     * Carries the log level that onHandleWork uses when it logs the failure.
     */
    private class ShareException extends Exception {
        int logLevel;

        ShareException(int logLevel, String message) {
            super(message);
            this.logLevel = logLevel;
        }
    }

    /**
     * Mutable boolean holder; being static, it keeps no reference to the service.
     */
    static class ThreadFlag{
        boolean joined = false;
    }
}
