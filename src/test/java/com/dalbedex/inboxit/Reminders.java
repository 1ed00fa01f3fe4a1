package com.dalbedex.inboxit;

import android.content.Intent;

import com.android.billingclient.api.PremiumTest;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;

import javax.mail.internet.MimeMessage;

/** Shared steps of the reminder tests. */
final class Reminders
{
    static void paid()
    {
        PremiumTest.addPurchase("all_features", "reminders-test-token");
    }

    /** Empties the store and drops the app's process-wide billing client. */
    static void unpaid() throws Exception
    {
        PremiumTest.resetBilling();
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
}
