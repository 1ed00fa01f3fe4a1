package com.android.billingclient.api;

/** For the reminder tests: the billing stand-in's store holds premium, or nothing again. */
public final class ReminderPurchases
{
    public static void pay()
    {
        PurchaseStore.addPurchase("all_features", "reminders-test-token");
    }

    public static void clear()
    {
        PurchaseStore.clear();
    }
}
