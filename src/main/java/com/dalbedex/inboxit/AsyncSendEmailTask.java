/*
 * Sends one shared email through the Gmail API off the main thread, reports the outcome to an
 * observer (or a toast or MainActivity when none is left), then tells the owning service the start
 * command is done. The constructor builds the Gmail client from the account in the share metadata.
 * doInBackground checks connectivity, builds a MIME message with plain and optional HTML text,
 * attachments or a site preview image, and posts it as raw RFC 822 bytes. Any failure is stored in
 * lastError and the task cancels itself, so onCancelled rather than onPostExecute picks a handler
 * by exception type. A network-type failure on a first attempt starts one new task flagged as a
 * retry, which waits ten seconds before sending.
 */
package com.dalbedex.inboxit;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.GmailScopes;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.dalbedex.inboxit.Helper.ConnectivityDetector;
import com.dalbedex.inboxit.Helper.ShareMetadata;
import com.dalbedex.inboxit.Helper.UriDataSource;
import com.dalbedex.inboxit.Helper.Utils;
import com.dalbedex.inboxit.Logger.Logger;
import com.dalbedex.inboxit.Wizard.WelcomeActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.activation.DataHandler;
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
 * An asynchronous task that handles the Gmail API call.
 * Placing the API calls in their own task ensures the UI stays responsive.
 */
@SuppressWarnings("WeakerAccess")
public class AsyncSendEmailTask extends AsyncTask<Void, Void, String> {

  private static final String TAG = AsyncSendEmailTask.class.getSimpleName();

  /**
   * Matched as a substring of the GoogleJsonResponseException text, not compared with a parsed
   * status code.
   */
  private static final String GoogleJsonResponseSizeTooBig = "413";

  private Gmail gmailService;
  private ShareMetadata shareMetadata;
  private EmailData emailData;
  /**
   * Context, service and observer are held weakly so a pending send does not keep them alive; each
   * get() may return null once its referent is collected.
   */
  private WeakReference<Context> context;
  private WeakReference<ShareService> shareService;
  private WeakReference<Observer> observer;
  /**
   * Set by doInBackground when sending fails; onCancelled reads it to pick a handler, and null
   * there means the task was cancelled from outside.
   */
  private Exception lastError = null;
  private ConnectivityDetector connectivityDetector;
  /**
   * True only for a task created by retrySending; it adds a ten-second wait before sending and
   * stops any further retry.
   */
  private boolean isRetry;
  /**
   * Read once from preferences at construction; chooses between the HTML alternative part and the
   * preview image as a separate attachment.
   */
  private boolean useHtml;

  /**
   * Only the send scope is requested for the OAuth2 credential.
   */
  private static final String[] SCOPES = {GmailScopes.GMAIL_SEND};

  /**
   * Receives the result on the main thread: sendSucceeded from onPostExecute, the rest from the
   * failure handlers that onCancelled calls.
   */
  public interface Observer {

    void sendSucceeded();

    void handleUserRecoverableAuthIoException(UserRecoverableAuthIOException e);

    void reselectAccount();

    void noInternet();

    void generalError();

    void googlePlayServicesUnavailable();

    void tryAgainLater();

    void nonGmailAccount();

    void fileNotFound();

    void powerSavingOn();
  }

  /**
   * Wraps an OutOfMemoryError as an Exception so it can be stored in lastError next to ordinary
   * failures.
   */
  private static class OutOfMemoryException extends Exception {
    OutOfMemoryException(String message) {
      super(message);
    }
  }

  /**
   * Entry point for a first attempt; isRetry is false, so a network failure may trigger one
   * delayed resend.
   */
  public AsyncSendEmailTask(Context context,
                            EmailData emailData,
                            ShareMetadata shareMetadata,
                            Observer observer,
                            ShareService shareService) {
    this(context, emailData, shareMetadata, observer,  shareService, false);
  }

  /**
   * The retry constructor also builds its own Gmail client and rereads the HTML preference, since
   * each task is a new instance.
   */
  private AsyncSendEmailTask(
      Context context,
      EmailData emailData,
      ShareMetadata shareMetadata,
      Observer observer,
      ShareService shareService,
      boolean isRetry) {
    initGoogleService(shareMetadata, context);
    this.emailData = emailData;
    this.context = new WeakReference<>(context);
    this.shareService = new WeakReference<>(shareService);
    this.shareMetadata = shareMetadata;
    this.observer = new WeakReference<>(observer);
    connectivityDetector = new ConnectivityDetector(context.getApplicationContext());
    this.isRetry = isRetry;

    MyPreferenceManager preferenceManager = new MyPreferenceManager(context);
    useHtml = preferenceManager.isUseHtmlEmails();
  }

  /**
   * Builds the Gmail client with an OAuth2 credential for the account named in the share metadata;
   * the exponential back-off is attached to the credential.
   */
  private void initGoogleService(ShareMetadata shareMetadata, Context context) {
    GoogleAccountCredential googleAccountCredential =
        GoogleAccountCredential.usingOAuth2(
            context, Arrays.asList(SCOPES)).setBackOff(new ExponentialBackOff());
    googleAccountCredential.setSelectedAccountName(shareMetadata.getAccountName());
    HttpTransport transport = AndroidHttp.newCompatibleTransport();
    JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
    gmailService = new Gmail.Builder(
        transport, jsonFactory, googleAccountCredential)
        // The setting gmail.root.url points the client at another server, e.g. a local stand-in.
        .setRootUrl(System.getProperty("gmail.root.url", Gmail.DEFAULT_ROOT_URL))
        .setApplicationName(context.getResources().getString(R.string.app_name))
        .build();
  }

  /**
   * Background task to call Gmail API.
   *
   * @param params no parameters needed for this task.
   */
  @Override
  protected String doInBackground(Void... params) {
    // Only a retry task waits, giving the network time to come back; an interrupt just cuts the
    // wait short.
    if (isRetry) {
      Logger.log(Log.INFO, TAG, "Sleeping for 10 seconds and retrying to send");
      try {
        Thread.sleep(TimeUnit.SECONDS.toMillis(10));
      } catch (InterruptedException e) {
        // ignore
      }
    }
    try {
      // Fails fast without a connection; NetworkErrorException falls into the retryable branch of
      // onCancelled, so a first attempt is resent once.
      if (!connectivityDetector.hasInternetConnection()) {
        throw new NetworkErrorException("No internet connection detected, not trying to send");
      }
      return getData();
    } catch (Exception e) {
      lastError = e;
      Log.e(TAG, "Exception while sending email", e);
      // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, and that is where
      // lastError is handled; the null return is then not delivered.
      cancel(true);
      return null;
    } catch (OutOfMemoryError e) {
      lastError = new OutOfMemoryException(e.toString());
      Log.e(TAG, "OutOfMemoryError while sending email", e);
      cancel(true);
      return null;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onPostExecute(String output) {
    // Only reached when doInBackground finished without cancelling, so output is the id of the
    // sent message.
    logSendSucceed(output);

    if (observer.get() != null) {
      Logger.log(Log.INFO, TAG, "Inboxed successfully, notifying listener");
      observer.get().sendSucceeded();
    } else {
      Logger.log(Log.INFO, TAG, "Inboxed successfully, no sendSucceeded listener, showing toast");
      if (context.get() != null) {
        Toast.makeText(context.get(), R.string.inboxed, Toast.LENGTH_SHORT).show();
      }
    }

    // The service learns the start command finished only after the user has been told the result.
    notifyServiceTaskCompleted();
  }

  /**
   * Measures time from the share's handling start to now and records it under one metric:
   * attachment size and file time when there are attachments, else URL time for a site preview,
   * else text time. For example, a start 1500 ms ago with no attachments and no preview records
   * 1500 as text handling time.
   */
  private void logSendSucceed(String output) {
    long handlingStartTime = shareMetadata.getHandlingStartTime();
    long millisecondsTook = Calendar.getInstance().getTimeInMillis() - handlingStartTime;

    // The trace is started and stopped at once; only the metrics put on it carry information.
    Trace myTrace = FirebasePerformance.getInstance().newTrace(Constants.TRACE_SHARE);
    myTrace.start();

    // Set trace metrics
    if (shareMetadata.hasAttachments()) {
      myTrace.putMetric(Constants.TRACE_METRIC_ATTACHMENTS_SIZE, shareMetadata.getAttachmentsSize());
      myTrace.putMetric(Constants.TRACE_METRIC_HANDLING_TIME_FILES, millisecondsTook);
    } else if (emailData.hasSitePreview()) {
      myTrace.putMetric(Constants.TRACE_METRIC_HANDLING_TIME_URL, millisecondsTook);
    } else {
      myTrace.putMetric(Constants.TRACE_METRIC_HANDLING_TIME_TEXT, millisecondsTook);
    }

    myTrace.stop();

    log(Log.INFO, "Message sent in " + millisecondsTook + " ms, output=" + output);
  }

  /**
   * Both log helpers append the start id so lines from different sends can be told apart.
   */
  private void log(int priority, String message) {
    Logger.log(priority, TAG, message + " | startId=" + shareMetadata.getStartId());
  }

  private void log(int priority, String message, Exception e) {
    Logger.log(priority, TAG, message + " | startId="
        + shareMetadata.getStartId() + ", exception: " + e.toString());
  }

  /**
   * Lets the service finish the start command for this share; skipped, with only a warning or a
   * non-fatal report, when the service was collected or the start id is invalid.
   */
  private void notifyServiceTaskCompleted() {
    if (shareService != null && shareService.get() != null) {
      int startId = shareMetadata.getStartId();
      // -1 means the service start id was never set
      if (startId == Constants.INVALID_START_ID) {
        Logger.logAsNonFatalException(context.get(),
           TAG,
           "Finished sending email with invalid startId, not notifying service of completion");
        return;
      }
      shareService.get().startCommandCompleted(shareMetadata.getStartId());
    } else {
      log(Log.WARN, "null service, can't notify about completion");
    }
  }

  @Override
  protected void onCancelled() {
    // Stays true except when a retryable error actually started a retry task, so the start command
    // is completed once, by the last task in the chain.
    boolean notifyServiceTaskCompleted = true;

    if (lastError != null) {
      // Tested first because, in the Google client library, this type extends
      // UserRecoverableAuthIOException, which extends GoogleAuthIOException; moving it lower would
      // send it to a broader handler.
      if (lastError instanceof GooglePlayServicesAvailabilityIOException) {
        googlePlayServicesAvailabilityException(
            (GooglePlayServicesAvailabilityIOException) lastError);
      } else if (lastError instanceof OutOfMemoryException) {
        outOfMemoryException((OutOfMemoryException) lastError);
      } else if (lastError instanceof UserRecoverableAuthIOException) {
        userRecoverableAuthIoException((UserRecoverableAuthIOException) lastError);
      } else if (lastError instanceof NetworkErrorException ||
                 lastError instanceof UnknownHostException ||
                 lastError instanceof SSLProtocolException ||
                 lastError instanceof ConnectException ||
                 lastError instanceof SocketTimeoutException) {
        notifyServiceTaskCompleted = !retryableException(lastError);
      } else if (lastError instanceof IllegalArgumentException) {
        illegalArgumentException((IllegalArgumentException) lastError);
      } else if (lastError instanceof GoogleJsonResponseException) {
        googleJsonResponseException((GoogleJsonResponseException) lastError);
      } else if (lastError instanceof GoogleAuthIOException) {
        googleAuthIoException((GoogleAuthIOException) lastError);
      } else if (lastError instanceof java.io.FileNotFoundException) {
        fileNotFoundException((FileNotFoundException) lastError);
      } else {
        // Unclassified errors: a lost connection still counts as a network error, reported without
        // a retry; a message containing Permission goes to the permission check.
        String message = lastError.getMessage();
        if (!connectivityDetector.hasInternetConnection()) {
          networkErrorException(lastError, false);
        } else if (message != null && message.contains("Permission")) {
          permissionException(lastError);
        } else {
          generalException(lastError);
        }
      }
    } else {
      // Reached only when the task was cancelled from outside, since doInBackground always sets
      // lastError before cancelling itself.
      Toast.makeText(context.get(), R.string.cancelled, Toast.LENGTH_SHORT).show();
      log(Log.WARN, "request cancelled");
    }

    if (notifyServiceTaskCompleted) {
      notifyServiceTaskCompleted();
    }
  }

  /**
   * Observer first, toast as fallback; most handlers below follow the same pattern.
   */
  private void fileNotFoundException(FileNotFoundException exception) {
    log(Log.WARN, "FileNotFound exception", exception);
    if (observer.get() != null) {
      observer.get().fileNotFound();
    } else {
      Toast.makeText(context.get(), R.string.shared_file_not_found, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Always shows a toast, because Observer has no method for this case.
   */
  private void outOfMemoryException(OutOfMemoryException exception) {
    log(Log.WARN, "OutOfMemory, probably attachments too large", exception);
    Toast.makeText(context.get(), R.string.attachment_too_large, Toast.LENGTH_LONG).show();
  }

  /**
   * Checks the exception text in order: the size constant, then the Mail service not enabled
   * message, else a general error.
   */
  private void googleJsonResponseException(GoogleJsonResponseException exception) {
    String message = exception.toString();
    if (message.contains(GoogleJsonResponseSizeTooBig)) {
      log(Log.WARN, "Attachments too large", exception);
      Toast.makeText(context.get(), R.string.attachment_too_large, Toast.LENGTH_LONG).show();
    } else if (message.contains("Mail service not enabled")) {
      Logger.logNonFatalException(context.get(), TAG,
         "GoogleJsonResponseException, user not using Gmail account?", exception);
      // Without an observer the error text is handed to MainActivity instead.
      if (observer != null && observer.get() != null) {
        observer.get().nonGmailAccount();
      } else {
        MainActivity.startActivity(
            getString(R.string.error_non_gmail_account_select_another),
            true,
            context.get());
      }
    } else {
      log(Log.WARN, "Unknown GoogleJsonResponseException", exception);
      generalException(exception);
    }
  }

  /**
   * Token fetch failures that are not user-recoverable are reported as try-again-later.
   */
  private void googleAuthIoException(GoogleAuthIOException e) {
    if (observer != null && observer.get() != null) {
      observer.get().tryAgainLater();
    } else {
      MainActivity.startActivity(
          getString(R.string.error_saving_please_try_again),
          true,
          context.get());
    }
  }

  /**
   * A message about an empty null name is treated as a broken account: the stored account is
   * cleared, the recipient too when it was the same address, and the user is asked to reselect an
   * account.
   */
  private void illegalArgumentException(IllegalArgumentException exception) {
    String message = exception.getMessage();

    if (message != null && message.contains("the name must not be empty: null")) {
      Logger.logAsNonFatalException(context.get(), TAG, "Token issue, resetting user account and recipient if identical");
      MyPreferenceManager preferenceManager = new MyPreferenceManager(context.get());
      String accountName = preferenceManager.getAccountName();
      preferenceManager.resetAccountName();
      String recipient = preferenceManager.getRecipient();
      // Compares with the account name read before the reset, so the check still sees the old
      // value.
      if (accountName != null && accountName.equals(recipient)) {
        preferenceManager.resetRecipient();
      }

      if (observer != null && observer.get() != null) {
        observer.get().reselectAccount();
      } else {
        MainActivity.startActivity(
            getString(R.string.error_please_reselect_account),
            false,
            context.get());
      }
    } else {
      log(Log.WARN, "IllegalArgumentException", exception);
      generalException(exception);
    }
  }

  /**
   * Returns whether a new task now owns completion of the start command: a first attempt retries
   * and returns true, while a retry reports power saving, lost connection or a general error and
   * returns false.
   */
  private boolean retryableException(Exception exception) {
    if (!isRetry) {
      Logger.logNonFatalException(context.get(), TAG, "retryable exception, retrying", exception);
      retrySending();
      return true;
    } else {
      // Checked before connectivity so a device in power saving mode gets that message rather than
      // no-internet.
      if (connectivityDetector.isPowerSavingMode()) {
        if (observer != null && observer.get() != null) {
          observer.get().powerSavingOn();
        } else {
          Toast.makeText(
              context.get(),
              R.string.error_power_saving_on,
              Toast.LENGTH_LONG).show();
        }
        return false;
      } else if (!connectivityDetector.hasInternetConnection()) {
        networkErrorException(exception, true);
      } else {
        Logger.logNonFatalException(context.get(),
           TAG, "retryable exception after tryAgainLater, not sending", exception);
        if (observer != null && observer.get() != null) {
          observer.get().generalError();
        } else {
          Toast.makeText(context.get(), R.string.save_failed_contact_dev, Toast.LENGTH_LONG).show();
        }
      }
      return false;
    }
  }

  /**
   * The retry reuses the same email data and metadata, so it carries the same start id and
   * completes that start command itself.
   */
  private void retrySending() {
    new AsyncSendEmailTask(
        context.get(),
        emailData,
        shareMetadata,
        observer.get(),
        shareService.get(),
        true).execute();
  }

  private void generalException(Exception exception) {
    Logger.logNonFatalException(context.get(),
        TAG, "Exception while trying to send email", exception);
    if (observer != null && observer.get() != null) {
      observer.get().generalError();
    } else {
      Toast.makeText(context.get(), R.string.save_failed_contact_dev, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Checks the accounts permission first, then storage, and only logs when both are granted.
   */
  private void permissionException(Exception exception) {
    if (!Utils.checkGetAccountsPermission(context.get())) {
      MainActivity.startActivity(getString(R.string.error_get_accounts_permission_denied),
          false, context.get());
    } else if (!Utils.checkReadStoragePermission(context.get())) {
      MainActivity.startActivity(getString(R.string.error_read_storage_permission_denied),
          false, context.get());
    } else {
      Logger.logNonFatalException(context.get(),
          TAG, "Permission exception", exception);
    }
  }

  private void googlePlayServicesAvailabilityException(GooglePlayServicesAvailabilityIOException exception) {
    Logger.logNonFatalException(
        context.get(),
        TAG,
        "GooglePlayServicesAvailabilityIOException while trying to send email",
        exception);
    if (observer != null && observer.get() != null) {
      observer.get().googlePlayServicesUnavailable();
    } else {
      Toast.makeText(context.get(), R.string.missing_play_services, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * retried only changes the logged text; the user sees the same no-internet message either way.
   */
  private void networkErrorException(Exception exception, boolean retried) {
    Logger.logNonFatalException(context.get(),
       TAG, "Network error exception, retried=" + retried, exception);
    if (observer != null && observer.get() != null) {
      observer.get().noInternet();
    } else {
      Toast.makeText(context.get(), R.string.no_internet, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Without an observer the user goes back into setup: the welcome wizard if it was never
   * completed, otherwise MainActivity with a reselect message; NEW_TASK is needed to start an
   * activity from a context that is not an activity.
   */
  private void userRecoverableAuthIoException(UserRecoverableAuthIOException exception) {
    Log.w(TAG, "UserRecoverableAuthIOException", exception);
    if (observer != null && observer.get() != null) {
      observer.get().handleUserRecoverableAuthIoException(exception);
    } else {
      MyPreferenceManager preferenceManager = new MyPreferenceManager(context.get());
      if (!preferenceManager.isWizardCompleted()) {
        Intent intent = new Intent(context.get(), WelcomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.get().startActivity(intent);
      } else {
        MainActivity.startActivity(
            context.get().getString(R.string.please_reselect_account),
            false,
            context.get());
      }
    }
  }

  /**
   * Get a Message with given to, subject, and body text.
   *
   * @return the composed message
   * @throws MessagingException throws when there is an error creating the message
   */
  private MimeMessage createEmail() throws MessagingException {
    // The session only serves to build the message locally; Gmail does the sending, so no mail
    // properties are set.
    Session session = Session.getDefaultInstance(new Properties(), null);
    MimeMessage mimeMessage = new MimeMessage(session);
    InternetAddress to = new InternetAddress(emailData.getTo());
    mimeMessage.setFrom(new InternetAddress(emailData.getFrom()));
    mimeMessage.addRecipient(javax.mail.Message.RecipientType.TO, to);
    mimeMessage.setSubject(emailData.getSubject());
    // Layout: a mixed root holding an alternative part, then attachments, then the preview image
    // when HTML is off; within the alternative part plain text comes before HTML because MIME
    // orders alternatives from least to most preferred.
    Multipart multipart = new MimeMultipart("mixed");
    Multipart body = newChild(multipart, "alternative");

    addPlainMessage(body);
    addHtmlMessage(body, mimeMessage);
    addAttachmentsIfAny(multipart);
    addPlainPreviewImage(multipart);

    mimeMessage.setContent(multipart);

    return mimeMessage;
  }

  /**
   * Nests a new multipart inside parent by wrapping it in a body part; parts added to the returned
   * child end up inside parent.
   */
  private Multipart newChild(Multipart parent, String type) throws MessagingException {
    Multipart child = new MimeMultipart(type);
    MimeBodyPart mimeBodyPart = new MimeBodyPart();
    parent.addBodyPart(mimeBodyPart);
    mimeBodyPart.setContent(child);
    return child;
  }

  private void addHtmlMessage(Multipart parent, MimeMessage mimeMessage) throws MessagingException {
    if (!useHtml) {
      return;
    }

    Multipart multipart = newChild(parent, "related");

    BodyPart html = new MimeBodyPart();
    mimeMessage.setHeader("Content-Type", "text/html");
    // Whether the logo is included comes from the share metadata.
    html.setContent(emailData.getHtmlEmail(shareMetadata.isShowInboxitLogoInEmail()), "text/html; charset=utf-8");
    multipart.addBodyPart(html);
  }

  private void addPlainMessage(Multipart multipart) throws MessagingException {
    BodyPart body = new MimeBodyPart();
    body.setHeader("Content-Type", "text/plain");
    body.setText(emailData.getPlainEmail());
    multipart.addBodyPart(body);
  }

  /**
   * A null list means no attachments; each URI is wrapped in a UriDataSource, whose name becomes
   * the attachment's file name.
   */
  private void addAttachmentsIfAny(Multipart multipart) throws MessagingException {
    ArrayList<Uri> attachments = emailData.getAttachments();
    if (attachments != null) {
      log(Log.INFO, "Adding " + attachments.size() + " attachments");
      for (Uri attachment: attachments) {
        MimeBodyPart attachmentPart = new MimeBodyPart();
        UriDataSource source = new UriDataSource(
            attachment, context.get().getContentResolver());
        attachmentPart.setDataHandler(new DataHandler(source));
        attachmentPart.setFileName(source.getName());
        multipart.addBodyPart(attachmentPart);
      }
    }
  }

  /**
   * Only used when HTML is off, where the preview image becomes its own attachment; a missing
   * image URL or a failed download adds nothing.
   */
  private void addPlainPreviewImage(Multipart multipart) throws MessagingException {
    if (useHtml) {
      return;
    }
    EmailData.SitePreview sitePreview = emailData.getSitePreview();
    byte[] image = getByteArrayImage(sitePreview.getImageUrl());
    if (image != null) {
      log(Log.INFO, "Adding site image, mimeTye=" + sitePreview.getMimeType());
      MimeBodyPart bodyPart = new MimeBodyPart();
      ByteArrayDataSource dataSource = new ByteArrayDataSource(image, "image/jpeg");
      bodyPart.setDataHandler(new DataHandler(dataSource));
      bodyPart.setFileName(getString(R.string.url_preview_site_image_file_name));
      multipart.addBodyPart(bodyPart);
    }
  }

  /**
   * Downloads the whole image into memory in reads of up to 50 bytes, so a 1000-byte image takes
   * at least 20 reads; a null URL or any error returns null, so the email is still sent without
   * the image.
   */
  private byte[] getByteArrayImage(String imageUrl) {
    try {
      if (imageUrl == null) {
        return null;
      }

      URL url = new URL(imageUrl);

      // The connection is wrapped for Firebase Performance network monitoring.
      URLConnection ucon = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
      try (InputStream is = ucon.getInputStream()) {
        BufferedInputStream bis = new BufferedInputStream(is);

        ByteArrayOutputStream baf = new ByteArrayOutputStream();

        byte[] buffer = new byte[50];
        int read;
        while ((read = bis.read(buffer, 0, 50)) != -1) {
          baf.write(buffer, 0, read);
        }
        return baf.toByteArray();
      }
    } catch (Exception e) {
      Log.d(TAG, "Error: " + e.toString());
      return null;
    }
  }

  /**
   * Create a Message from an email
   *
   * @param email Email to be set to raw of message
   * @return Content containing the raw rfc822 email bytes.
   * @throws IOException        if there's an issue reading content from the attachment
   * @throws MessagingException throws when there is an error creating the message
   */
  private ByteArrayContent createMessageWithEmail(javax.mail.internet.MimeMessage email)
      throws MessagingException, IOException, OutOfMemoryError {
    // The whole message, attachments included, is serialised into one in-memory byte array before
    // upload.
    Log.d(TAG, "Encoding email bytes");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    email.writeTo(bytes);
    return new ByteArrayContent("message/rfc822", bytes.toByteArray());
  }

  /**
   * Send an email from the user's mailbox to its recipient.
   *
   * @param userId       User's email address. The special value "me"
   *                     can be used to indicate the authenticated user.
   * @param emailContent Email to be sent.
   * @return The id of the sent message
   * @throws MessagingException if there's an issue reading content from the attachment
   * @throws IOException        if there's an issue reading content from the attachment
   */
  private String sendMessage(String from,
                             Gmail service,
                             String userId,
                             MimeMessage emailContent) throws MessagingException, IOException {
    ByteArrayContent byteArrayContent = createMessageWithEmail(emailContent);
    log(Log.INFO, "Sending message, userId=" + userId + ", sender=" + from);
    // execute blocks until Gmail answers, which is why this runs only from doInBackground; the
    // returned message id becomes the task result.
    return service.users().messages().send(userId, null, byteArrayContent).execute().getId();
  }

  // Builds the email and sends it, returning the id of the sent message.
  private String getData() throws IOException, MessagingException {
    log(Log.INFO, "Preparing to send message, from=" + emailData.getFrom()
        + ", title=" + emailData.getSubject()
        + ", numAttachments=" + emailData.numAttachments());
    // The message is fully built before any network call, so composition errors surface before
    // sending.
    MimeMessage email = createEmail();
    return sendMessage(emailData.getFrom(), gmailService, "me", email);
  }

  private String getString(int resId) {
    return context.get().getString(resId);
  }
}
