package com.dalbedex.inboxit;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.billingclient.api.ReminderPurchases;
import com.dalbedex.inboxit.Billing.BillingInitializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewReminderTest
{
    @Rule
    public final TestMail mail = new TestMail();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp()
    {
        Reminders.completeSetup(app);
    }

    @After
    public void tearDown()
    {
        Reminders.unpaid(app);
    }

    @Test
    public void reminderSentNowReachesTheOutboxWithPrefixLabelAndAttachment() throws Exception
    {
        Reminders.paid();
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit()
                .putString(app.getString(R.string.pref_label_1_key), "work").commit();
        File file = new File(app.getCacheDir(), "note.pdf");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write("attached text".getBytes("UTF-8"));
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // A device knows the type of .pdf files; Robolectric's MimeTypeMap starts empty.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");

        NewReminderActivity activity = Reminders.open(new Intent(app, NewReminderActivity.class));
        ((EditText) activity.findViewById(R.id.reminderSubjectEditText)).setText("Buy milk");
        ((EditText) activity.findViewById(R.id.reminderBodyEditText)).setText("Two litres");
        ((Spinner) activity.findViewById(R.id.reminderLabelSpinner)).setSelection(1);
        activity.findViewById(R.id.reminderSelectFile).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
        AppStart.printTexts(activity.getWindow().getDecorView());
        AppStart.savePng(activity, new File("target/new-reminder.png"));

        activity.findViewById(R.id.save_reminder_fab).performClick();
        assertTrue(activity.isFinishing());
        Reminders.runShareService(shadowOf(app).getNextStartedService());
        TestMail.waitFor(() -> mail.messages().size() == 1, 10000);

        MimeMessage message = mail.messages().get(0);
        assertEquals("InboxIt: Buy milk", message.getSubject());
        assertEquals("me+work@example.com", message.getAllRecipients()[0].toString());
        String raw = Reminders.raw(message);
        assertTrue(raw, raw.contains("Two litres"));
        assertTrue(raw, raw.contains("filename=note.pdf"));
    }
}
