package com.dalbedex.inboxit;

import android.app.Application;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.dalbedex.inboxit.Wizard.WelcomeActivity;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shares from another app: ACTION_SEND to the share target, the started ShareService, the outbox.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest
{
    /**
     * Each test gets its own mail server and outbox; messages() lists what arrived, and waitFor
     * polls until the sending work has finished.
     */
    @Rule
    public TestMail mail = new TestMail();

    /**
     * Holds the files a test shares; the rule removes them after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    /**
     * Stays null unless a test starts a page server, and tearDown stops it only in that case.
     */
    private HttpServer web;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // Without this the share target would send the user to the setup wizard instead of
        // starting the service, as shareTargetRefusesBeforeSetupAndUnsupportedTypes shows.
        TestMail.completeSetup(app);
    }

    @After
    public void tearDown()
    {
        if (web != null)
        {
            // Zero delay stops the server at once, so its port is released before the next test.
            web.stop(0);
        }
    }

    /** Serves the page (text/html) and a small image on 127.0.0.1; returns the server (its URL: base). */
    static HttpServer serve(String html) throws Exception
    {
        // Port 0 lets the system pick a free port, which base() reads back; backlog 0 takes the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Any path ending in .jpg gets five fixed image bytes, and every other path, page.html
            // included, gets the given html.
            boolean image = exchange.getRequestURI().getPath().endsWith(".jpg");
            byte[] body = image ? new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3}
                    : html.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", image ? "image/jpeg" : "text/html; charset=utf-8");
            // The body length is known up front, so it is sent as a fixed length instead of
            // chunked.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String base(HttpServer server)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Shares the intent as another app would and runs the started service; null if none started. */
    static ShareService share(Application app, Intent send)
    {
        // setup() runs the activity through create and resume, so it handles the intent and may
        // start ShareService.
        Robolectric.buildActivity(ShareActivity.class, send).setup();
        // Takes the next started service intent the shadow recorded; null means the activity
        // refused the share.
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null)
        {
            return null;
        }
        // Runs the service for that intent and returns it, so tests can check its foreground
        // state.
        return Reminders.runShareService(started);
    }

    static Intent sendText(String text)
    {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    @Test
    public void sharedTextIsSentWithTrimmedPrefixedSubject() throws Exception
    {
        // The first line of the text becomes the subject after the default prefix, and the body
        // keeps both lines.
        share(app, sendText("Hello\nworld"));
        TestMail.waitFor(() -> mail.messages().size() == 1, 20000);

        MimeMessage message = mail.messages().get(0);
        assertEquals("InboxIt: Hello", message.getSubject());
        // completeSetup made ACCOUNT the recipient, so the mail goes back to the account itself.
        assertEquals(TestMail.ACCOUNT, message.getAllRecipients()[0].toString());
        assertTrue(((String) SendTest.part(message, "text/plain").getContent()).startsWith("Hello\nworld"));
    }

    @Test
    public void sharedUrlIsSentWithItsSitePreview() throws Exception
    {
        // og:image is given as the relative /pic.jpg, so the preview must resolve it against the
        // page URL to reach the served image.
        web = serve("<html><head><meta property=\"og:title\" content=\"Local page\">"
                + "<meta property=\"og:description\" content=\"A page served for the test\">"
                + "<meta property=\"og:image\" content=\"/pic.jpg\"></head><body>x</body></html>");
        String url = base(web) + "page.html";
        share(app, sendText(url));
        TestMail.waitFor(() -> mail.messages().size() == 1, 20000);

        MimeMessage message = mail.messages().get(0);
        // The page's og:title is used for the subject instead of the URL.
        assertEquals("InboxIt: Local page", message.getSubject());
        String html = (String) SendTest.part(message, "text/html").getContent();
        assertTrue(html, html.contains("A page served for the test"));
        // The relative image path shows up in the HTML body resolved to an absolute URL on the
        // same server.
        assertTrue(html, html.contains(base(web) + "pic.jpg"));
        assertTrue(html, html.contains(url));
    }

    @Test
    public void sharedFilesAreSentAsAttachments() throws Exception
    {
        // A three-byte file, holding the first three bytes of its name.
        File first = file("first.jpg", 3);
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                        new ArrayList<>(Arrays.asList(Uri.fromFile(first), Uri.fromFile(file("second.jpg", 2)))));
        share(app, send);
        TestMail.waitFor(() -> mail.messages().size() == 1, 20000);

        MimeMessage message = mail.messages().get(0);
        // The subject names the first file and counts the rest, using the singular for one.
        assertEquals("InboxIt: first.jpg and 1 more file", message.getSubject());
        // Part 0 is the text body, so attachments start at index 1; a count of three means exactly
        // two attachments.
        Multipart mixed = (Multipart) message.getContent();
        assertEquals("first.jpg", mixed.getBodyPart(1).getFileName());
        assertArrayEquals(Files.readAllBytes(first.toPath()), mixed.getBodyPart(1).getInputStream().readAllBytes());
        assertEquals("second.jpg", mixed.getBodyPart(2).getFileName());
        assertEquals(3, mixed.getCount());
    }

    @Test
    public void filesOfDifferentKindsAreSentTogetherUnlessOneIsUnsupported() throws Exception
    {
        // A device knows these types; Robolectric's MimeTypeMap starts empty.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("vcf", "text/x-vcard");
        Uri pdf = Uri.fromFile(file("doc.pdf", 2));
        Uri png = Uri.fromFile(file("photo.png", 2));

        share(app, sendFiles(pdf, Uri.fromFile(file("card.vcf", 2))).setType("*/*"));
        assertEquals(app.getString(R.string.error_unsupported_mime_type), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        // A pdf together with a png is accepted, so mixing kinds alone does not cause the refusal.
        share(app, sendFiles(pdf, png).setType("*/*"));
        TestMail.waitFor(() -> mail.messages().size() == 1, 20000);
        Multipart mixed = (Multipart) mail.messages().get(0).getContent();
        assertEquals(3, mixed.getCount());
        assertEquals("doc.pdf", mixed.getBodyPart(1).getFileName());
        assertEquals("photo.png", mixed.getBodyPart(2).getFileName());
    }

    /**
     * Creates the named file in the temporary folder with exactly size bytes. setLength fixes the
     * size, then up to size bytes of the name are written at the start. For example,
     * file("second.jpg", 2) holds "se", and a large size leaves the rest unwritten.
     */
    private File file(String name, int size) throws Exception
    {
        File file = new File(folder.getRoot(), name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw"))
        {
            out.setLength(size);
            out.write(name.getBytes(StandardCharsets.UTF_8), 0, Math.min(size, name.length()));
        }
        return file;
    }

    private static Intent sendFiles(Uri... uris)
    {
        // Declares application/pdf; tests that mix kinds override it with setType.
        return new Intent(Intent.ACTION_SEND_MULTIPLE).setType("application/pdf")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(uris)));
    }

    @Test
    public void shareTargetRefusesBeforeSetupAndUnsupportedTypes()
    {
        // With the wizard not completed, the share target opens WelcomeActivity with a toast and
        // starts no service.
        new MyPreferenceManager(app).setWizardCompleted(false);
        Robolectric.buildActivity(ShareActivity.class, sendText("x")).setup();
        assertEquals(WelcomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(app.getString(R.string.complete_app_setup), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        new MyPreferenceManager(app).setWizardCompleted(true);
        // text/html is refused for shared text even after setup is complete.
        Robolectric.buildActivity(ShareActivity.class, sendText("<b>x</b>").setType("text/html")).setup();
        assertEquals(app.getString(R.string.error_unsupported_mime_type), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void emptyAccountAndMalformedRecipientAreRefused() throws Exception
    {
        MyPreferenceManager preferences = new MyPreferenceManager(app);
        // An empty account name makes the service show the invalid-account toast and leave the
        // foreground without sending.
        preferences.setAccountName("");
        ShareService service = share(app, sendText("x"));
        assertEquals(app.getString(R.string.invalid_account_please_update), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).isForegroundStopped());

        preferences.setAccountName(TestMail.ACCOUNT);
        // A recipient with no @ is refused the same way, through its own toast.
        preferences.setRecipient("me.example.com");
        share(app, sendText("x"));
        assertEquals(app.getString(R.string.invalid_recipient_please_update), ShadowToast.getTextOfLatestToast());

        // Runs any posted work before checking that neither refusal produced a message.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, mail.messages().size());
    }

    @Test
    public void subjectIsCutAtItsLimitPrefixIsOptionalAndLabelGoesIntoTheRecipient() throws Exception
    {
        new MyPreferenceManager(app).setSubjectPrefix("");
        // Seventy characters; with the prefix cleared, the subject keeps only the first 60.
        String longText = "0123456789012345678901234567890123456789012345678901234567890123456789";
        share(app, sendText(longText));
        TestMail.waitFor(() -> mail.messages().size() == 1, 20000);
        assertEquals(longText.substring(0, 60), mail.messages().get(0).getSubject());

        // A label chosen before the service runs (as a new reminder passes it) skips the overlay.
        Intent intent = new Intent(app, ShareService.class)
                .putExtra(Constants.EXTRA_ACCOUNT_NAME, TestMail.ACCOUNT)
                .putExtra(Constants.EXTRA_RECIPIENT, TestMail.ACCOUNT)
                .putExtra(Constants.EXTRA_SELECTED_LABEL, "work")
                .putExtra(Constants.EXTRA_SHARE_TEXT, "labelled");
        Reminders.runShareService(intent);
        TestMail.waitFor(() -> mail.messages().size() == 2, 20000);
        assertEquals("me+work@example.com", mail.messages().get(1).getAllRecipients()[0].toString());
    }

    @Test
    public void attachmentSubjectsFollowTheFileCountAndTheTotalIsCapped() throws Exception
    {
        // 10 << 10 is 10240 bytes, which the trace log reports as attachments_size=10 in KB.
        file("report.pdf", 10 << 10);
        Robolectric.setupContentProvider(TestFiles.class, "com.dalbedex.inboxit.test.files");
        TestFiles.dir = folder.getRoot();
        ShareService service = share(app, sendFiles(Uri.parse("content://com.dalbedex.inboxit.test.files/report.pdf")));
        // Waits for the service to leave the foreground, not just for the message, so the whole
        // send has finished.
        TestMail.waitFor(() -> shadowOf(service).isForegroundStopped(), 20000);
        assertEquals("InboxIt: report.pdf", mail.messages().get(0).getSubject());
        // The summed size (KB) reaches the send's trace.
        assertTrue(ShadowLog.getLogsForTag("FirebasePerformance").get(0).msg.contains("attachments_size=10"));

        ShareService three = share(app, sendFiles(Uri.fromFile(file("a.pdf", 1)), Uri.fromFile(file("b.pdf", 1)), Uri.fromFile(file("c.pdf", 1))));
        // Done once the send's success has been shown, so its toast comes before the next one.
        TestMail.waitFor(() -> shadowOf(three).isForegroundStopped(), 20000);
        assertEquals("InboxIt: a.pdf and 2 more files", mail.messages().get(1).getSubject());

        // 30 MB + 21 MB passes the 50 MB cap with the second file (sparse files, nothing written).
        share(app, sendFiles(Uri.fromFile(file("big1.pdf", 30 << 20)), Uri.fromFile(file("big2.pdf", 21 << 20))));
        // 30 << 20 and 21 << 20 are 30 MB and 21 MB, and the too-large toast appears before
        // anything is sent.
        assertEquals(app.getString(R.string.attachment_too_large), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        // Still only the two earlier messages, so the oversized share sent nothing.
        assertEquals(2, mail.messages().size());
    }

    @Test
    public void urlPreviewImageIsAttachedInPlainModeAndAFailedPreviewStillSends() throws Exception
    {
        // In plain-text mode the preview image travels as an attachment instead of inside an HTML
        // body.
        new MyPreferenceManager(app).setUseHtmlEmails(false);
        web = serve("<html><head><meta property=\"og:title\" content=\"Plain page\">"
                + "<meta property=\"og:image\" content=\"pic.jpg\"></head></html>");
        share(app, sendText(base(web) + "page.html"));
        TestMail.waitFor(() -> mail.messages().size() == 1, 20000);
        MimeMessage message = mail.messages().get(0);
        assertEquals("InboxIt: Plain page", message.getSubject());
        // SendTest.tree gives the message structure: a mixed container holding the plain-text
        // alternative and the image named site_preview.jpg.
        assertEquals("multipart/mixed[multipart/alternative[text/plain],image/jpeg(site_preview.jpg)]", SendTest.tree(message));
        BodyPart image = ((Multipart) message.getContent()).getBodyPart(1);
        assertEquals("site_preview.jpg", image.getFileName());
        // The attachment carries exactly the bytes that serve() returns for .jpg paths.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3}, image.getInputStream().readAllBytes());

        // Nothing listens at the address any more: the preview fails, the link still goes out.
        String url = base(web) + "gone.html";
        // The server is stopped before sharing so the fetch fails, and web is cleared so tearDown
        // does not stop it again.
        web.stop(0);
        web = null;
        share(app, sendText(url));
        TestMail.waitFor(() -> mail.messages().size() == 2, 20000);
        // With no page title to use, the subject falls back to Note.
        assertEquals("InboxIt: Note", mail.messages().get(1).getSubject());
        assertTrue(((String) SendTest.part(mail.messages().get(1), "text/plain").getContent()).contains(url));
    }

    @Test
    public void foregroundLastsWhileCommandsArePendingAndEachCompletesOnce() throws Exception
    {
        // buildService keeps one service instance, so the later startCommand reaches the same
        // object; this command has start id 1 and the next has 2.
        ServiceController<ShareService> controller = Robolectric.buildService(ShareService.class,
                new Intent(app, ShareService.class)
                        .putExtra(Constants.EXTRA_ACCOUNT_NAME, TestMail.ACCOUNT)
                        .putExtra(Constants.EXTRA_RECIPIENT, TestMail.ACCOUNT)
                        .putExtra(Constants.EXTRA_SHARE_TEXT, "pending")).create().startCommand(0, 1);
        ShareService service = controller.get();
        // While the first command is pending, the foreground notification shows the inboxing text.
        assertEquals(app.getString(R.string.inboxing),
                shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));

        // A second command that fails at once leaves the first one's notification up.
        controller.withIntent(new Intent(app, ShareService.class).putExtra(Constants.EXTRA_ACCOUNT_NAME, ""))
                .startCommand(0, 2);
        assertFalse(shadowOf(service).isForegroundStopped());

        TestMail.waitFor(() -> shadowOf(service).isForegroundStopped(), 20000);
        assertEquals(1, mail.messages().size());
        // startCommands loses each command as it completes, so zero means both have been finished.
        assertEquals(0, service.startCommands.size());
        long events = ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .filter(log -> log.msg.startsWith("Event share ")).count();
        // One share event for each command, the failed one included, so each was finished exactly
        // once.
        assertEquals(2, events);
    }

    /** A content provider of the files in dir, with the columns a file manager's provider has. */
    public static class TestFiles extends ContentProvider
    {
        /**
         * Static because Robolectric creates the provider instance itself; a test sets it before
         * the provider is queried.
         */
        static File dir;

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            File file = new File(dir, uri.getLastPathSegment());
            // With no projection it answers with the display name and size, the two columns the
            // share path reads.
            String[] columns = projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++)
            {
                // SIZE gets the file length, and every other column gets the file name.
                row[i] = columns[i].equals(OpenableColumns.SIZE) ? (Object) file.length() : file.getName();
            }
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
        {
            // Opens the named file in dir read-only, and throws FileNotFoundException when the
            // file cannot be opened.
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri)
        {
            // Every URI reports application/pdf, whatever the file is.
            return "application/pdf";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            // Writes are not supported: insert returns null, and delete and update below report
            // zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args)
        {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args)
        {
            return 0;
        }
    }
}
