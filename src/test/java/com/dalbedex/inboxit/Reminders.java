package com.dalbedex.inboxit;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.ReminderPurchases;
import com.dalbedex.inboxit.Billing.BillingInitializer;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;

import javax.mail.internet.MimeMessage;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the reminder tests. */
final class Reminders
{
    /** Setup done: wizard completed, TestMail.ACCOUNT selected as account and recipient. */
    static void completeSetup(Application app)
    {
        MyPreferenceManager prefs = new MyPreferenceManager(app);
        prefs.setWizardCompleted(true);
        prefs.setAccountName(TestMail.ACCOUNT);
        prefs.setRecipient(TestMail.ACCOUNT);
    }

    static void paid()
    {
        ReminderPurchases.pay();
    }

    /** Empties the store and lets the app's billing client (a process-wide one) see it. */
    static void unpaid(Application app)
    {
        ReminderPurchases.clear();
        BillingInitializer.getInstance(app).queryPurchases();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) throws Exception
    {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs ShareService on the intent that started it, as the system would. */
    static ShareService runShareService(Intent intent)
    {
        return Robolectric.buildService(ShareService.class, intent).create().startCommand(0, 1).get();
    }

    static String raw(MimeMessage message) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);
        return out.toString("UTF-8");
    }

    /** Whether a shown TextView under view holds exactly text. */
    static boolean shows(View view, String text)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return false;
        }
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
