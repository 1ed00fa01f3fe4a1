/*
 * Answers whether the "all_features" SKU is owned. It reads either the billing lifecycle's
 * purchased set, which uses PurchasesCache before the first query, or a given list of Purchase
 * objects. It also stores a premium flag in the default shared preferences, and once that flag is
 * true it stays true.
 */
package com.dalbedex.inboxit.Billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.Purchase;
import com.dalbedex.inboxit.MyApplication;
import com.dalbedex.inboxit.R;

import java.util.List;
import java.util.Set;

public class PremiumBillingHelper {
    private static final String TAG = "PremiumBillingHelper";

    private SharedPreferences sp;
    private Activity activity;

    public PremiumBillingHelper(Activity mainActivity) {
        sp = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        activity = mainActivity;
    }

    /**
     * Casts the activity's application to MyApplication, so the activity given to the constructor
     * must belong to that application class.
     */
    public boolean isPremiumPurchased() {
        return isPremiumPurchased((MyApplication) activity.getApplication());
    }

    public static boolean isPremiumPurchased(MyApplication app) {        // Synchronously retrieve the purchases from the billing client (or its cache)
        Set<String> purchasedItems = app.getBillingClientLifecycle().getmQueriedPurchases();

        return purchasedItems.contains("all_features");
    }

    /**
     * A null list gives false. Only an "all_features" purchase in PURCHASED state counts, so a
     * pending one gives false.
     */
    public static boolean isPremiumAmongPurchased(List<Purchase> purchaseList) {
        if(purchaseList == null)
            return false;
        for(Purchase purchase : purchaseList ) {
            if(purchase.getSku().equals("all_features")
                    && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                return true;
        }
        return false;
    }

    // Once premium is stored, it is never overwritten
    void setIsPremium(boolean isPremium, Context context) {
        // Example: stored true and called with false, it logs and keeps true. Stored false, it
        // writes whatever value is passed, false included.
        boolean isAlreadyPremium = sp.getBoolean(context.getString(R.string.pref_is_premium), false);
        if(isAlreadyPremium)
            Log.i(TAG, "MPM already premium, not setting new premium status: " + isPremium);
        else
            sp.edit().putBoolean(context.getString(R.string.pref_is_premium), isPremium).apply();
    }

}
