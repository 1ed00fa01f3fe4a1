package com.dalbedex.inboxit;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import gmailstub.GmailServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test rule: the Gmail stand-in on 127.0.0.1 hosting ACCOUNT, the app pointed at it, and ACCOUNT
 * on the device as a Google account.
 */
public class TestMail extends ExternalResource
{
    public static final String ACCOUNT = "me@example.com";

    /** Runs the app's AsyncTasks, so a wait can tell when their work is done. */
    private static final ThreadPoolExecutor BACKGROUND = (ThreadPoolExecutor) Executors.newCachedThreadPool();

    private final TemporaryFolder folder = new TemporaryFolder();
    private final long maxMessageBytes;
    private GmailServer server;
    private File outbox;

    public TestMail()
    {
        this(GmailServer.DEFAULT_MAX_MESSAGE_BYTES);
    }

    /** A server that refuses messages over maxMessageBytes (413). */
    public TestMail(long maxMessageBytes)
    {
        this.maxMessageBytes = maxMessageBytes;
    }

    @Override
    protected void before() throws Throwable
    {
        ShadowPausedAsyncTask.overrideExecutor(BACKGROUND);
        folder.create();
        outbox = folder.newFolder("outbox");
        start();
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account(ACCOUNT, "com.google"));
    }

    /** Setup done: wizard completed, ACCOUNT selected as account and recipient. */
    public static void completeSetup(Application app)
    {
        MyPreferenceManager preferences = new MyPreferenceManager(app);
        preferences.setWizardCompleted(true);
        preferences.setAccountName(ACCOUNT);
        preferences.setRecipient(ACCOUNT);
    }

    /** Starts the server (again, after stop) on a free port. */
    public void start() throws Exception
    {
        // The app reads "413" anywhere in an error's text (which holds the URL) as too large.
        while (true)
        {
            server = new GmailServer(0, outbox, Arrays.asList(ACCOUNT), maxMessageBytes);
            server.start();
            if (!String.valueOf(server.getPort()).contains("413"))
            {
                break;
            }
            server.stop();
        }
        System.setProperty("gmail.root.url", "http://127.0.0.1:" + server.getPort() + "/");
    }

    public void stop()
    {
        server.stop();
    }

    @Override
    protected void after()
    {
        server.stop();
        System.clearProperty("gmail.root.url");
        folder.delete();
    }

    /** The messages in the outbox, oldest first. */
    public List<MimeMessage> messages() throws Exception
    {
        File[] files = outbox.listFiles();
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        List<MimeMessage> messages = new ArrayList<>();
        for (File file : files)
        {
            try (InputStream in = new FileInputStream(file))
            {
                messages.add(new MimeMessage(Session.getInstance(new Properties()), in));
            }
        }
        return messages;
    }

    /**
     * Runs the main looper until the condition holds and no AsyncTask is still at work (sends
     * finish on a background thread), then lets what they posted run.
     */
    public static void waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception
    {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call() && BACKGROUND.getActiveCount() == 0 && BACKGROUND.getQueue().isEmpty())
            {
                // What the finished tasks posted (onPostExecute) runs before the test goes on.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in " + timeoutMs + " ms");
    }
}
