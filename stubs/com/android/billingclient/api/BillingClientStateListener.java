// Stand-in for com.android.billingclient.api.BillingClientStateListener (Google Play Billing
// client): hears when the connection to the store is set up or lost.
package com.android.billingclient.api;

public interface BillingClientStateListener
{
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
