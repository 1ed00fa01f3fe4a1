// Part of the Google Play Billing client stand-in: the purchases the stand-in store holds, by
// purchase token. It starts empty and nothing in the stand-in adds to it. It is package-private, so
// app code cannot reach it.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PurchaseStore
{
    static final Map<String, Purchase> purchasesByToken = new LinkedHashMap<>();

    private PurchaseStore()
    {
    }

    static synchronized List<Purchase> purchases()
    {
        return new ArrayList<>(purchasesByToken.values());
    }

    static synchronized boolean owns(String sku)
    {
        for (Purchase purchase : purchasesByToken.values())
        {
            if (purchase.getSku().equals(sku))
            {
                return true;
            }
        }
        return false;
    }

    static synchronized boolean consume(String purchaseToken)
    {
        return purchasesByToken.remove(purchaseToken) != null;
    }

    static synchronized boolean acknowledge(String purchaseToken)
    {
        Purchase purchase = purchasesByToken.get(purchaseToken);
        if (purchase == null)
        {
            return false;
        }
        purchasesByToken.put(purchaseToken, new Purchase(purchase.getSku(), purchaseToken, true));
        return true;
    }
}
