// Stand-in for com.android.billingclient.api.ConsumeResponseListener (Google Play Billing
// client): receives the answer to a consume request.
package com.android.billingclient.api;

public interface ConsumeResponseListener
{
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
