/*
 * Tests AsyncSendEmailTask against the TestMail rule's server. send runs the task with
 * ShareMetadata for the given account and the email's recipient, then waits until the proxy
 * observer records a call or a toast appears. Outcomes are read from the recorded Observer method
 * names, the received MimeMessages, the preferences, toasts and logs. tree writes a message's MIME
 * structure as a string, part finds a part by its entry in that string, and shows searches the
 * visible views for a text; other test classes use these three helpers as well.
 */
package com.dalbedex.inboxit;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.dalbedex.inboxit.Helper.ShareMetadata;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sends through AsyncSendEmailTask to the Gmail stand-in, which refuses messages over 100 KB.
 */
@RunWith(RobolectricTestRunner.class)
public class SendTest
{
    @Rule
    public final TestMail mail = new TestMail(100 * 1024);
    /**
     * Holds the attachment files and deletes them after each test.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final MyPreferenceManager prefs = new MyPreferenceManager(app);
    /**
     * Observer method names in the order the task called them; tests compare it whole or clear it
     * between sends.
     */
    private final List<String> calls = new ArrayList<>();
    /** Records the Observer methods called; held here, as the task holds it only weakly. */
    private final AsyncSendEmailTask.Observer observer = (AsyncSendEmailTask.Observer) Proxy.newProxyInstance(
            AsyncSendEmailTask.Observer.class.getClassLoader(), new Class<?>[]{AsyncSendEmailTask.Observer.class},
            (proxy, method, args) -> {
                // Object methods such as equals, hashCode and toString are answered by the list
                // and not recorded. Every other call is recorded and returns null, which suits
                // only methods that return void or an object.
                if (method.getDeclaringClass() == Object.class)
                {
                    return method.invoke(calls, args);
                }
                calls.add(method.getName());
                return null;
            });

    @Test
    public void settingsScreenSendTestPutsTheTestEmailInTheOutbox() throws Exception
    {
        prefs.setAccountName(TestMail.ACCOUNT);
        prefs.setRecipient(TestMail.ACCOUNT);
        prefs.setUseHtmlEmails(false);
        // The preferences are set first, so the activity starts with this account and recipient.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        shadowOf(activity).clickMenuItem(R.id.action_send_test);
        // Polls until the account counts as tested; the assertions below then expect exactly one
        // message.
        TestMail.waitFor(() -> prefs.isAccountTested(TestMail.ACCOUNT), 10000);

        List<MimeMessage> messages = mail.messages();
        assertEquals(1, messages.size());
        MimeMessage message = messages.get(0);
        // The expected values come from the same genTestEmailData call the app uses to build the
        // test email.
        EmailData test = EmailData.genTestEmailData(TestMail.ACCOUNT, app);
        assertEquals(TestMail.ACCOUNT, message.getFrom()[0].toString());
        assertEquals(test.getTo(), message.getAllRecipients()[0].toString());
        assertEquals(test.getSubject(), message.getSubject());
        assertEquals(test.getPlainEmail(), part(message, "text/plain").getContent());
        // The activity shows the inboxed text after the send.
        assertTrue(shows(activity.getWindow().getDecorView(), app.getString(R.string.inboxed)));
    }

    @Test
    public void mimeTreePlainBeforeHtmlAttachmentByNameAndPreviewImageOnlyInPlainMode() throws Exception
    {
        // Maps .txt to text/plain, so the attachment is typed as the expected trees below say.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        File notes = folder.newFile("notes.txt");
        Files.write(notes.toPath(), "my notes".getBytes());
        File image = folder.newFile("site.jpg");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        EmailData.SitePreview preview = new EmailData.SitePreview("Title", "Desc", "image/jpeg",
                Uri.fromFile(image).toString(), "ltr", "en", false);
        EmailData email = new EmailData(TestMail.ACCOUNT, TestMail.ACCOUNT, "Link", "https://example.com/a",
                false, new ArrayList<>(Collections.singletonList(Uri.fromFile(notes))), true, false, preview);

        // The same email is sent once with HTML on and once with it off; messages arrive in that
        // order.
        prefs.setUseHtmlEmails(true);
        send(TestMail.ACCOUNT, email);
        prefs.setUseHtmlEmails(false);
        send(TestMail.ACCOUNT, email);

        assertEquals(Arrays.asList("sendSucceeded", "sendSucceeded"), calls);
        List<MimeMessage> messages = mail.messages();
        // With HTML, the alternative part holds plain text and a related part holding the HTML,
        // and the file comes after it.
        assertEquals("multipart/mixed[multipart/alternative[text/plain,multipart/related[text/html]],"
                + "text/plain(notes.txt)]", tree(messages.get(0)));
        assertEquals("my notes", part(messages.get(0), "text/plain(notes.txt)").getContent());
        // The HTML body shows the preview title.
        assertTrue(((String) part(messages.get(0), "text/html").getContent()).contains(">Title</span>"));
        String imageName = app.getString(R.string.url_preview_site_image_file_name);
        // In plain mode the alternative holds only plain text, and the preview image is attached
        // last under the name from the resource string.
        assertEquals("multipart/mixed[multipart/alternative[text/plain],text/plain(notes.txt),"
                + "image/jpeg(" + imageName + ")]", tree(messages.get(1)));
    }

    @Test
    public void notHostedSenderAndTooLargeMessageAreReportedAsSuch() throws Exception
    {
        String other = "other@example.com";
        shadowOf(AccountManager.get(app)).addAccount(new Account(other, "com.google"));
        send(other, new EmailData(other, other, "Hi", "text", false, null, false, false, null));
        // An account the AccountManager holds, but the task reports it through nonGmailAccount.
        assertEquals(Collections.singletonList("nonGmailAccount"), calls);

        calls.clear();
        File big = folder.newFile("big.bin");
        // 200 KB, twice the server's limit.
        Files.write(big.toPath(), new byte[200 * 1024]);
        send(TestMail.ACCOUNT, new EmailData(TestMail.ACCOUNT, TestMail.ACCOUNT, "Big", "text", false,
                new ArrayList<>(Collections.singletonList(Uri.fromFile(big))), false, false, null));
        // A too-large message is reported by a toast alone: the observer is never called and
        // nothing arrives.
        assertEquals(app.getString(R.string.attachment_too_large), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), calls);
        assertEquals(0, mail.messages().size());
    }

    @Test
    public void unknownAccountIsResetWithAnEqualRecipientAndReselectedEmptyOneIsAGeneralError() throws Exception
    {
        String unknown = "nobody@example.com";
        prefs.setAccountName(unknown);
        prefs.setRecipient(unknown);
        send(unknown, new EmailData(unknown, unknown, "Hi", "text", false, null, false, false, null));
        // An account the device does not hold gives reselectAccount, and clears the account and
        // the recipient that equals it.
        assertEquals(Collections.singletonList("reselectAccount"), calls);
        assertNull(prefs.getAccountName());
        assertNull(prefs.getRecipient());

        calls.clear();
        prefs.setAccountName(unknown);
        prefs.setRecipient(TestMail.ACCOUNT);
        send(unknown, new EmailData(unknown, TestMail.ACCOUNT, "Hi", "text", false, null, false, false, null));
        assertEquals(Collections.singletonList("reselectAccount"), calls);
        assertNull(prefs.getAccountName());
        // A recipient different from the account is kept.
        assertEquals(TestMail.ACCOUNT, prefs.getRecipient());

        // An empty account is also the From address, which javax.mail refuses before sign-in.
        calls.clear();
        prefs.setAccountName("");
        send("", new EmailData("", TestMail.ACCOUNT, "Hi", "text", false, null, false, false, null));
        assertEquals(Collections.singletonList("generalError"), calls);
        // The empty account gives generalError and stays as it was.
        assertEquals("", prefs.getAccountName());
        assertEquals(0, mail.messages().size());
    }

    /** Takes over 10 s: the retry sleeps 10 s on its background thread. */
    @Test
    public void serverDownIsRetriedOnceAfterTenSecondsThenAGeneralError() throws Exception
    {
        mail.stop();
        long start = System.currentTimeMillis();
        send(TestMail.ACCOUNT, new EmailData(TestMail.ACCOUNT, TestMail.ACCOUNT, "Hi", "text", false,
                null, false, false, null), 30000);

        // The elapsed time covers the 10 s sleep, and the log holds one sleep line, so the send
        // was retried exactly once.
        assertTrue(System.currentTimeMillis() - start >= 10000);
        assertEquals(Collections.singletonList("generalError"), calls);
        assertEquals(1, ShadowLog.getLogsForTag("AsyncSendEmailTask").stream()
                .filter(log -> log.msg.startsWith("Sleeping for 10 seconds")).count());
    }

    private void send(String account, EmailData email) throws Exception
    {
        // Waits at most 10000 ms.
        send(account, email, 10000);
    }

    /** Sends as the app does and waits until an observer call or a toast reports the outcome. */
    private void send(String account, EmailData email, long timeoutMs) throws Exception
    {
        // Clears earlier toasts, so an old one cannot end the wait at once.
        ShadowToast.reset();
        // Only calls recorded after this point end the wait.
        int before = calls.size();
        new AsyncSendEmailTask(app, email,
                new ShareMetadata(account, email.getTo(), null, System.currentTimeMillis(), false, false, false, -1),
                observer, null).execute();
        // Returns when the observer records a new call or a toast appears; the timeout is the only
        // other way out.
        TestMail.waitFor(() -> calls.size() > before || ShadowToast.getTextOfLatestToast() != null, timeoutMs);
    }

    /** The part's type (and file name), with its children in order for a multipart. */
    static String tree(Part part) throws Exception
    {
        // The base content type, lower-cased and without parameters, plus the file name if there
        // is one. For example, "text/plain; charset=us-ascii" named notes.txt gives
        // "text/plain(notes.txt)".
        String name = part.getContentType().split(";")[0].trim().toLowerCase()
                + (part.getFileName() == null ? "" : "(" + part.getFileName() + ")");
        // A part that is not a multipart is a leaf and has no brackets.
        if (!(part.getContent() instanceof Multipart))
        {
            return name;
        }
        Multipart multipart = (Multipart) part.getContent();
        StringBuilder children = new StringBuilder();
        for (int i = 0; i < multipart.getCount(); i++)
        {
            // Children are joined with commas in their stored order, each written recursively.
            children.append(i == 0 ? "" : ",").append(tree(multipart.getBodyPart(i)));
        }
        return name + "[" + children + "]";
    }

    /** The first part (depth first) whose tree entry is the given one, or null. */
    static Part part(Part part, String entry) throws Exception
    {
        // Compares this part's whole subtree string, so an entry for a multipart must spell out
        // its children too. An outer part matches before its own children are searched.
        if (tree(part).equals(entry))
        {
            return part;
        }
        if (part.getContent() instanceof Multipart)
        {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++)
            {
                Part found = part(multipart.getBodyPart(i), entry);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether a shown TextView under view has this text. */
    static boolean shows(View view, String text)
    {
        // A hidden view ends the search in its branch; the visibility of its parents is not
        // checked here.
        if (view.getVisibility() != View.VISIBLE)
        {
            return false;
        }
        // Needs an exact, whole-text match.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
        {
            return true;
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                if (shows(((ViewGroup) view).getChildAt(i), text))
                {
                    return true;
                }
            }
        }
        return false;
    }
}
