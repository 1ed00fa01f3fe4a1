// Stand-in for com.android.billingclient.api.BillingFlowParams (Google Play Billing client): the
// product a purchase flow is for.
package com.android.billingclient.api;

public class BillingFlowParams
{
    private final SkuDetails skuDetails;

    private BillingFlowParams(SkuDetails skuDetails)
    {
        this.skuDetails = skuDetails;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public String getSku()
    {
        return skuDetails.getSku();
    }

    /**
     * Only a subscription upgrade has an old product; this flow never does.
     */
    public String getOldSku()
    {
        return null;
    }

    public static class Builder
    {
        private SkuDetails skuDetails;

        private Builder()
        {
        }

        public Builder setSkuDetails(SkuDetails skuDetails)
        {
            this.skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build()
        {
            return new BillingFlowParams(skuDetails);
        }
    }
}
