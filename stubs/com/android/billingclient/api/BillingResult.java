// Stand-in for com.android.billingclient.api.BillingResult (Google Play Billing client): a
// response code from BillingClient.BillingResponseCode and a message for the log.
package com.android.billingclient.api;

public class BillingResult
{
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage)
    {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode()
    {
        return responseCode;
    }

    public String getDebugMessage()
    {
        return debugMessage;
    }
}
