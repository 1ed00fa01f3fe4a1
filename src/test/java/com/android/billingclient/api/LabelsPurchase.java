package com.android.billingclient.api;

/**
 * Test code only: puts the premium purchase into the billing stand-in's store, and takes it out.
 */
public final class LabelsPurchase
{
    private LabelsPurchase()
    {
    }

    public static void paid()
    {
        PurchaseStore.addPurchase("all_features", "labels-test-purchase");
    }

    public static void unpaid()
    {
        PurchaseStore.clear();
    }
}
