/*
 * Purchase-flow event named premium_purchase_flow. It adds the flow origin, the chosen SKU and
 * whether premium was bought to the base bundle.
 */
package com.dalbedex.inboxit.Analytics;

import android.app.Activity;
import android.os.Bundle;

import com.dalbedex.inboxit.MyApplication;

public class AnalyticsPurchaseFlowEvent extends AnalyticsBaseEvent {
    private String origin;

    private String sku;

    private boolean isPremiumPurchased = false;

    public AnalyticsPurchaseFlowEvent(String origin, Activity activity) {
        // Casts the activity's Application to MyApplication for the base premium check.
        super(activity, (MyApplication) activity.getApplication());
        this.origin = origin;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setPremiumPurchased(boolean premiumPurchased) {
        isPremiumPurchased = premiumPurchased;
    }

    @Override
    public String getName() {
        return "premium_purchase_flow";
    }

    public String getOrigin() {
        return origin;
    }

    public void appendToBundle(Bundle bundle) {
        super.appendToBundle(bundle);
        bundle.putString("origin", origin);
        bundle.putString("sku", sku);
        bundle.putBoolean("is_premium_purchased", isPremiumPurchased);
    }

    @Override
    public void setError(String e) {
        super.setError(e);
        // Recording an error also clears the purchased flag, so a failed flow reports
        // is_premium_purchased as false unless setPremiumPurchased(true) is called again
        // afterwards.
        isPremiumPurchased = false;
    }

    public String toString() {
        return "{\"base\":" + super.toString() + ", " +
                "\"origin\": \"" + origin + "\", " +
                "\"sku\": \"" + sku + "\", " +
                "\"is_premium_purchased\": \"" + isPremiumPurchased + "\"}";
    }
}
