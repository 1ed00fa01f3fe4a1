/*
 * Builds a MIME email from shared content and sends it through the Gmail API as the account named
 * in the share metadata, then reports the outcome to the user and to the owning service. execute
 * runs the whole attempt on the calling thread: getData builds the message with createEmail,
 * serializes it to RFC 822 bytes and sends it. On success it records a performance trace and shows
 * a toast. On failure the exception is stored in lastError and onCancelled dispatches on its type
 * to handlers that show a message, open an activity, reset preferences or retry once. Every path
 * ends with notifyServiceTaskCompleted.
 */
package com.dalbedex.inboxit;

import android.accounts.NetworkErrorException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.gmail.Gmail;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.dalbedex.inboxit.helper.ConnectivityDetector;
import com.dalbedex.inboxit.helper.ShareMetadata;
import com.dalbedex.inboxit.helper.UriDataSource;
import com.dalbedex.inboxit.helper.Utils;
import com.dalbedex.inboxit.wizard.WelcomeActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.net.ssl.SSLProtocolException;

/**
 * Each instance handles one send attempt; all fields are set in the constructor except lastError,
 * which execute sets when the attempt throws.
 */
public class SyncSendEmailTask {
    private static final String TAG = SyncSendEmailTask.class.getSimpleName();
    /**
     * gmail.compose is the only OAuth scope requested, and it covers the messages.send call made
     * below.
     */
    private static final String[] SCOPES = {"https://www.googleapis.com/auth/gmail.compose"};
    /**
     * Stays null after a successful send; onCancelled treats a null value as a plain cancellation
     * rather than an error.
     */
    private Exception lastError = null;

    private ShareMetadata shareMetadata;
    private EmailData data;
    private Gmail gmailService;
    private ShareJobIntentService service;
    private ConnectivityDetector connectivityDetector;
    /**
     * True only for the instance created by retrySending, which limits a network-type failure to
     * one extra attempt.
     */
    private boolean isRetry;
    /**
     * Read once from preferences at construction; it decides the multipart layout, whether an HTML
     * part is added and whether the site image is attached.
     */
    private boolean useHtml;

    /**
     * The Gmail client is built here from shareMetadata's account name, so that name must already
     * be set when a task is created.
     */
    private SyncSendEmailTask(ShareJobIntentService service, EmailData data, ShareMetadata shareMetadata, boolean isRetry) {
        this.data = data;
        this.service = service;
        this.shareMetadata = shareMetadata;
        connectivityDetector = new ConnectivityDetector(service.getApplicationContext());
        this.isRetry = isRetry;
        useHtml = new MyPreferenceManager(service).isUseHtmlEmails();
        initGoogleService(shareMetadata);
    }

    /**
     * Used for a first attempt; the retry path goes through the private constructor with isRetry
     * set to true.
     */
    SyncSendEmailTask(ShareJobIntentService service, EmailData data, ShareMetadata shareMetadata) {
        this(service, data, shareMetadata, false);
    }

    /**
     * The credential is bound to the selected account and given an exponential back-off, which the
     * Google client library applies when fetching the OAuth token fails.
     */
    private void initGoogleService(ShareMetadata shareMetadata) {
        // Initialize the credentials and the Gmail API client
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                service, Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());
        credential.setSelectedAccountName(shareMetadata.getAccountName());
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        gmailService = new com.google.api.services.gmail.Gmail.Builder(
                transport, jsonFactory, credential)
                .setApplicationName(service.getResources().getString(R.string.app_name))
                .build();
    }

    /**
     * Blocks on network and disk I/O. Any exception, checked or runtime, goes to the error
     * handlers; completion is reported after either branch.
     */
    public void execute() {
        try {
            String id = getData();
            logSendSucceed(id);
            service.toast(R.string.inboxed);
        } catch (Exception e) {
            lastError = e;
            Log.e(TAG, "Exception while sending email", e);
            onCancelled();
        }
        // Runs after success and after error handling, including any retry that onCancelled ran
        // inline.
        notifyServiceTaskCompleted();
    }

    /**
     * The start id is appended so that Crashlytics log lines can be matched to the start command
     * that produced them.
     */
    private void log(int level, String message) {
        Crashlytics.log(level, TAG, message + " | startId=" + shareMetadata.getStartId());
    }

    /**
     * Returns the id the Gmail API assigns to the sent message, not the email data; "me" is the
     * Gmail API alias for the authenticated user.
     */
    private String getData() throws IOException, MessagingException {
        log(Log.INFO, "Preparing to send message" +
                ", from=" + data.getFrom() +
                ", title=" + data.getSubject() +
                ", numAttachments=" + data.numAttachments());
        MimeMessage email = createEmail();
        return sendMessage(data.getFrom(), gmailService, "me", email);
    }

    /**
     * The raw message is uploaded as message/rfc822 media with no metadata object; execute blocks
     * until the server answers or throws.
     */
    private String sendMessage(String from, Gmail service, String userId, MimeMessage email)
            throws MessagingException, IOException {
        ByteArrayContent messageWithEmail = createMessageWithEmail(email);
        log(Log.INFO, "Sending message, userId=" + userId + ", sender=" + from);
        com.google.api.services.gmail.model.Message response =
                service.users().messages().send(userId, null, messageWithEmail).execute();
        return response.getId();
    }

    /**
     * InternetAddress parses the addresses and throws AddressException, a MessagingException, for
     * a malformed from or to value, so nothing is sent in that case.
     */
    private MimeMessage createEmail()
            throws MessagingException {
        Session session = Session.getDefaultInstance(new Properties(), null);

        MimeMessage email = new MimeMessage(session);
        InternetAddress to = new InternetAddress(data.getTo());

        email.setFrom(new InternetAddress(data.getFrom()));
        email.addRecipient(javax.mail.Message.RecipientType.TO, to);
        email.setSubject(data.getSubject());

        // In multipart/alternative a mail client shows the last part it can render, so the plain
        // part must be added before the HTML part. Non-HTML mail uses "mixed", where the parts are
        // shown in sequence. An alternative body goes into an outer "mixed" part, beside the
        // attachments.
        String type = useHtml ? "alternative" : "mixed";

        // With HTML on, body is the alternative part wrapped inside an outer mixed part; otherwise
        // body and multipart are the same object. Example with two attachments: HTML gives
        // mixed[alternative[plain, html], att1, att2], plain gives mixed[plain, att1, att2, site
        // image].
        Multipart body = new MimeMultipart(type);
        Multipart multipart = body;
        if (useHtml) {
            multipart = new MimeMultipart("mixed");
            MimeBodyPart bodyPart = new MimeBodyPart();
            bodyPart.setContent(body);
            multipart.addBodyPart(bodyPart);
        }

        addPlainMessage(body);
        addHtmlMessage(body, email);
        // Attachments and the site image go to the outer multipart, so in HTML mode they are not
        // placed inside the alternative part among the renderings of the body.
        addAttachmentsIfAny(multipart);
        addSiteImageIfAny(multipart);

        email.setContent(multipart);

        return email;
    }

    /**
     * Adds nothing in plain mode; in HTML mode it supplies the second alternative with an explicit
     * UTF-8 charset.
     */
    private void addHtmlMessage(Multipart multipart, MimeMessage email) throws MessagingException {
        if (!useHtml) {
            return;
        }
        BodyPart bodyPart = new MimeBodyPart();
        email.setHeader("Content-Type", "text/html");
        bodyPart.setContent(data.getHtmlEmail(), "text/html; charset=utf-8");
        multipart.addBodyPart(bodyPart);
    }

    /**
     * Added in both modes: it is the whole body in plain mode and the fallback rendering in HTML
     * mode.
     */
    private void addPlainMessage(Multipart multipart) throws MessagingException {
        BodyPart bodyPart = new MimeBodyPart();
        bodyPart.setHeader("Content-Type", "text/plain");
        bodyPart.setText(data.getPlainEmail());
        multipart.addBodyPart(bodyPart);
    }

    /**
     * A null list means no attachments; an empty list logs zero and adds nothing. Each URI is read
     * through the content resolver by UriDataSource, and the DataHandler pulls its bytes only when
     * the message is written out, so a failing URI surfaces in createMessageWithEmail.
     */
    private void addAttachmentsIfAny(Multipart multipart) throws MessagingException {
        ArrayList<Uri> attachments = data.getAttachments();
        if (attachments != null) {
            int numAttachments = attachments.size();
            log(Log.INFO, "Adding " + numAttachments + " attachments");
            for (Uri uri : attachments) {
                MimeBodyPart attachment = new MimeBodyPart();
                DataSource dataSource = new UriDataSource(uri, service.getContentResolver());
                attachment.setDataHandler(new DataHandler(dataSource));
                attachment.setFileName(dataSource.getName());
                multipart.addBodyPart(attachment);
            }
        }
    }

    /**
     * Runs only in plain mode. getSitePreview is dereferenced directly, so it must return an
     * object here; a null image URL inside it just means no image part.
     */
    private void addSiteImageIfAny(Multipart multipart) throws MessagingException {
        if (useHtml) {
            //HTML emails do not get the site image attached
            return;
        }
        EmailData.SitePreview sitePreview = data.getSitePreview();
        byte[] byteArrayImage = getByteArrayImage(sitePreview.getImageUrl());
        // A failed download yields null, so the image is skipped and the email is still sent.
        if (byteArrayImage != null) {
            log(Log.INFO, "Adding site image" +
                    ", mimeTye=" + sitePreview.getMimeType());
            MimeBodyPart attachment = new MimeBodyPart();
            DataSource ds = new ByteArrayDataSource(byteArrayImage, "image/jpeg");
            attachment.setDataHandler(new DataHandler(ds));
            // The attachment file name comes from a string resource, not from the image URL.
            attachment.setFileName(getString(R.string.url_preview_site_image_file_name));
            multipart.addBodyPart(attachment);
        }
    }

    /**
     * Returns the whole response body in memory, or null for a null URL or any failure (malformed
     * URL, connection or read error), which is only logged at debug level. Reads in 50-byte chunks
     * until read returns -1; a 120-byte body is read as 50, 50 and 20. The try-with-resources
     * closes the connection stream.
     */
    private byte[] getByteArrayImage(String imageUrl) {
        if (imageUrl == null) {
            return null;
        }
        try {
            URL url = new URL(imageUrl);
            try (InputStream input = url.openConnection().getInputStream()) {
                BufferedInputStream bIn = new BufferedInputStream(input);
                ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                int byteRead;
                byte[] bBuff = new byte[50];

                while ((byteRead = bIn.read(bBuff, 0, bBuff.length)) != -1) {
                    bOut.write(bBuff, 0, byteRead);
                }
                return bOut.toByteArray();
            }
        } catch (Exception e) {
            Log.d(TAG, "Error: " + e.toString());
            return null;
        }
    }

    /**
     * writeTo serializes the headers and every part, reading attachment data at this point, so the
     * complete message is buffered in memory before the upload.
     */
    private ByteArrayContent createMessageWithEmail(MimeMessage emailContent)
            throws MessagingException, IOException {
        Log.d(TAG, "Encoding email bytes");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        emailContent.writeTo(bytes);
        return new ByteArrayContent("message/rfc822", bytes.toByteArray());
    }

    /**
     * Handling time is now minus the start time kept in the metadata, in milliseconds: a start at
     * 1000 and a finish at 3500 give 2500. The trace is started and stopped at once, so the time
     * travels as a metric, not as the trace's own duration.
     */
    private void logSendSucceed(String output) {

        long handlingStartTime = shareMetadata.getHandlingStartTime();
        Calendar cal = Calendar.getInstance();
        Long now = cal.getTimeInMillis();
        Long handlingTimeMs = now - handlingStartTime;

        Trace myTrace = FirebasePerformance.getInstance().newTrace(Constants.TRACE_SHARE);
        myTrace.start();

        // Each share records exactly one handling-time metric: attachments take precedence over a
        // site preview, which takes precedence over plain text.
        if (shareMetadata.hasAttachments()) {
            long attachmentsSize = shareMetadata.getAttachmentsSize();
            myTrace.putMetric(Constants.TRACE_METRIC_ATTACHMENTS_SIZE, attachmentsSize);
            myTrace.putMetric(Constants.TRACE_METRIC_HANDLING_TIME_FILES, handlingTimeMs);
        } else if (data.hasSitePreview()) {
            myTrace.putMetric(Constants.TRACE_METRIC_HANDLING_TIME_URL, handlingTimeMs);
        } else {
            myTrace.putMetric(Constants.TRACE_METRIC_HANDLING_TIME_TEXT, handlingTimeMs);
        }
        myTrace.stop();
        log(Log.INFO, "Message sent in " + handlingTimeMs + " ms, output=" + output);
    }

    private void notifyServiceTaskCompleted() {
        final int startId = shareMetadata.getStartId();
        // An invalid start id means there is no start command to report as completed.
        if (startId == Constants.INVALID_START_ID) {
            return;
        }
        service.startCommandCompleted(startId);
    }

    /////////////////////////////////////
    ///////////EXCEPTION HANDLING ///////
    /////////////////////////////////////

    private void onCancelled() {

        // The order of checks matters: in the Google client library
        // GooglePlayServicesAvailabilityIOException extends UserRecoverableAuthIOException, which
        // extends GoogleAuthIOException, so the more specific types must be tested first.
        if (lastError != null) {

            if (lastError instanceof GooglePlayServicesAvailabilityIOException) {
                googlePlayServicesAvailabilityException(
                        (GooglePlayServicesAvailabilityIOException) lastError);
            } else if (lastError instanceof UserRecoverableAuthIOException) {
                userRecoverableAuthIoException(
                        (UserRecoverableAuthIOException) lastError);
            } else if (lastError instanceof NetworkErrorException ||
                    lastError instanceof UnknownHostException ||
                    lastError instanceof SSLProtocolException ||
                    lastError instanceof ConnectException ||
                    lastError instanceof SocketTimeoutException) {
                retryableException(lastError);
            } else if (lastError instanceof IllegalArgumentException) {
                illegalArgumentException((IllegalArgumentException) lastError);
            } else if (lastError instanceof GoogleJsonResponseException) {
                googleJsonResponseException((GoogleJsonResponseException) lastError);
            } else if (lastError instanceof GoogleAuthIOException) {
                googleAuthIoException((GoogleAuthIOException) lastError);
            } else {
                // Errors of no listed type are classed by connectivity first, then by the word
                // "Permission" in the message, and otherwise treated as general failures.
                String message = lastError.getMessage();
                if (!connectivityDetector.checkMobileInternetConn()) {
                    networkErrorException(lastError, false);
                } else if (message != null && message.contains("Permission")) {
                    permissionException(lastError);
                } else {
                    generalException(lastError);
                }
            }
        } else {
            service.toast(R.string.cancelled);
            log(Log.WARN, "request cancelled");
        }
    }

    /**
     * Matches on toString, which includes the JSON error details returned by the API; a disabled
     * mail service leads to a prompt to pick another account.
     */
    private void googleJsonResponseException(GoogleJsonResponseException e) {
        String message = e.toString();
        if (message != null && message.contains("Mail service not enabled")) {
            ErrorLogger.log(service, TAG, "GoogleJsonResponseException, user not using Gmail account?", e);
            MainActivity.startActivity(
                    getString(R.string.error_non_gmail_account_select_another),
                    true, service);
        } else {
            log(Log.WARN, "Unknown GoogleJsonResponseException message=" + message);
            generalException(e);
        }
    }

    private void googleAuthIoException(GoogleAuthIOException e) {
        MainActivity.startActivity(
                getString(R.string.error_saving_please_try_again),
                true, service);
    }

    /**
     * Matches one exact message text. The account name is always cleared; the recipient is cleared
     * only if it equals that account, so with account and recipient both set to the same address
     * both are reset, while a different recipient is kept.
     */
    private void illegalArgumentException(IllegalArgumentException e) {
        String message = e.getMessage();
        //Token issue
        if (message != null && message.contains("the name must not be empty: null")) {
            ErrorLogger.log(service, TAG, "Token issue, resetting user account and recipient if identical");
            MyPreferenceManager manager = new MyPreferenceManager(service);
            String accountName = manager.getAccountName();
            manager.resetAccountName();
            String recipient = manager.getRecipient();
            if (accountName != null && accountName.equals(recipient)) {
                manager.resetRecipient();
            }
            MainActivity.startActivity(
                    getString(R.string.error_please_reselect_account),
                    false, service);
        } else {
            log(Log.WARN, "IllegalArgumentException with unknown message=" + message);
            generalException(e);
        }
    }

    /**
     * The first failure is retried at once with no checks. After the retry fails, power saving
     * mode is reported first, then missing connectivity, and otherwise the user is asked to
     * contact the developer.
     */
    private void retryableException(Exception e) {
        if (!isRetry) {
            //This is the first occurrence, retry once right away
            ErrorLogger.log(service, TAG, "retryable exception, retrying", e);
            retrySending();
        } else if (connectivityDetector.isPowerSavingMode()) {
            service.toast(getString(R.string.error_power_saving_on), Toast.LENGTH_LONG);
        } else if (!connectivityDetector.checkMobileInternetConn()) {
            networkErrorException(e, true);
        } else {
            //We already tried once, so notify the user, do not resend
            ErrorLogger.log(service, TAG, "retryable exception after tryAgainLater, not sending", e);
            service.toast(
                    getString(R.string.save_failed_contact_dev),
                    Toast.LENGTH_LONG);
        }
    }

    /**
     * The new instance rebuilds the Gmail client, re-reads preferences and runs inside this call,
     * so its own execute reports completion before the outer execute does.
     */
    private void retrySending() {
        SyncSendEmailTask syncSendEmailTask = new SyncSendEmailTask(service, data, shareMetadata, true);
        syncSendEmailTask.execute();
    }

    private void generalException(Exception e) {
        ErrorLogger.log(service, TAG, "Exception while trying to send email", e);
        service.toast(getString(R.string.save_failed_contact_dev), Toast.LENGTH_LONG);
    }

    /**
     * Permissions are checked in order, get-accounts before read-storage; if both are granted the
     * error is only logged and the user sees nothing.
     */
    private void permissionException(Exception e) {
        if (!Utils.checkGetAccountsPermission(service)) {
            MainActivity.startActivity(getString(R.string.error_get_accounts_permission_denied), false, service);
        } else if (!Utils.checkReadStoragePermission(service)) {
            MainActivity.startActivity(getString(R.string.error_read_storage_permission_denied), false, service);
        } else {
            ErrorLogger.log(service, TAG, "Permission exception", e);
        }
    }

    private void googlePlayServicesAvailabilityException(
            GooglePlayServicesAvailabilityIOException availabilityException) {
        // Logged through ErrorLogger and also shown to the user as a long toast.
        ErrorLogger.log(service, TAG, "GooglePlayServicesAvailabilityIOException while trying to send email", availabilityException);
        service.toast(getString(R.string.missing_play_services), Toast.LENGTH_LONG);
    }

    /**
     * The retried flag only changes the logged text; the user sees the same no-internet toast
     * either way.
     */
    private void networkErrorException(Exception e, boolean retried) {
        ErrorLogger.log(service, TAG, "Network error exception, retried=" + retried, e);
        service.toast(getString(R.string.no_internet), Toast.LENGTH_LONG);
    }

    /**
     * Before the setup wizard is completed the welcome flow is opened; after that the main screen
     * asks the user to reselect the account.
     */
    private void userRecoverableAuthIoException(UserRecoverableAuthIOException exception) {
        Log.w(TAG, "UserRecoverableAuthIOException", exception);
        MyPreferenceManager manager = new MyPreferenceManager(service);
        if (!manager.isWizardCompleted()) {
            Intent intent = new Intent(service, WelcomeActivity.class);
            // Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(intent);
        } else {
            MainActivity.startActivity(
                    getString(R.string.please_reselect_account),
                    false, service);
        }
    }

    private String getString(int resId) {
        return service.getString(resId);
    }
}
