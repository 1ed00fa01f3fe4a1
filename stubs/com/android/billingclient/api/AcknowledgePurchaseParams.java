// Stand-in for com.android.billingclient.api.AcknowledgePurchaseParams (Google Play Billing
// client): which purchase to acknowledge, by its purchase token.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams
{
    private final String purchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken)
    {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    String getPurchaseToken()
    {
        return purchaseToken;
    }

    public static class Builder
    {
        private String purchaseToken;

        private Builder()
        {
        }

        public Builder setPurchaseToken(String purchaseToken)
        {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build()
        {
            // Builds even with no token set; the real builder's build throws
            // IllegalArgumentException.
            return new AcknowledgePurchaseParams(purchaseToken);
        }
    }
}
