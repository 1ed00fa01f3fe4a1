// Stand-in for com.android.billingclient.api.Purchase (Google Play Billing client): a completed
// in-app purchase as the stand-in store reports it. Like the real one it does not change; a
// query after an acknowledgement returns a new Purchase.
package com.android.billingclient.api;

import java.util.List;
import java.util.Objects;

public class Purchase
{
    public interface PurchaseState
    {
        int PURCHASED = 1;
    }

    private final String sku;
    private final String purchaseToken;
    private final boolean acknowledged;

    Purchase(String sku, String purchaseToken, boolean acknowledged)
    {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.acknowledged = acknowledged;
    }

    public String getSku()
    {
        return sku;
    }

    public String getPurchaseToken()
    {
        return purchaseToken;
    }

    /**
     * The store holds completed purchases only.
     */
    public int getPurchaseState()
    {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged()
    {
        return acknowledged;
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof Purchase))
        {
            return false;
        }
        Purchase purchase = (Purchase) other;
        return sku.equals(purchase.sku) && purchaseToken.equals(purchase.purchaseToken)
                && acknowledged == purchase.acknowledged;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(sku, purchaseToken, acknowledged);
    }

    public static class PurchasesResult
    {
        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList)
        {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList()
        {
            return purchasesList;
        }
    }
}
