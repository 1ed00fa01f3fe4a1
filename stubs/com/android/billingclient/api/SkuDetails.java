// Stand-in for com.android.billingclient.api.SkuDetails (Google Play Billing client): what the
// stand-in store tells about a product it offers.
package com.android.billingclient.api;

public class SkuDetails
{
    private final String sku;
    private final String title;

    SkuDetails(String sku, String title)
    {
        this.sku = sku;
        this.title = title;
    }

    public String getSku()
    {
        return sku;
    }

    public String getTitle()
    {
        return title;
    }
}
