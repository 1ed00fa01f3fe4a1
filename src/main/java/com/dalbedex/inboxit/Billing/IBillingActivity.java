/*
 * Base activity for screens that sell the premium SKU "all_features". On create it registers the
 * billing lifecycle object with this activity's lifecycle and observes its purchases LiveData,
 * reporting premium status to the subclass through premiumPurchaseStatusUpdated. purchasePremium
 * looks up the premium SkuDetails, launches the billing flow, re-queries purchases on OK, and logs
 * an analytics event carrying any error. Subclasses supply the wait screen, the failure handling
 * and the status display.
 */
package com.dalbedex.inboxit.Billing;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;
import com.dalbedex.inboxit.Analytics.AnalyticsBaseEvent;
import com.dalbedex.inboxit.Analytics.AnalyticsPurchaseFlowEvent;
import com.dalbedex.inboxit.Logger.Logger;
import com.dalbedex.inboxit.MyApplication;

import java.util.Set;

public abstract class IBillingActivity extends AppCompatActivity {
    private static final String TAG = "IBillingActivity";

    protected abstract void premiumPurchaseStatusUpdated(boolean isPremiumPurchased);

    /**
     * Set in onCreate; every other method here dereferences it, so none may run before onCreate.
     */
    BillingClientLifecycle mBillingClientLifecycle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the shared billing client.
        mBillingClientLifecycle = ((MyApplication) getApplication()).getBillingClientLifecycle();
        // Observe the purchases in order to receive updates on the premium status.
        getLifecycle().addObserver(mBillingClientLifecycle);
        // Registering it as an observer makes this activity's ON_CREATE and ON_DESTROY build and
        // end the billing client. The LiveData observer is bound to this activity and gets the
        // latest value once active, so a status posted earlier is reported straight away.
        mBillingClientLifecycle.purchases.observe(this, new Observer<Set<String>>() {
            @Override
            public void onChanged(Set<String> purchases) {
                // Premium means the posted set contains "all_features"; pending purchases never
                // enter that set.
                boolean isPremiumPurchased = purchases.contains("all_features");
                premiumPurchaseStatusUpdated(isPremiumPurchased);
            }
        });
    }

    /**
     * The argument goes to the event constructor, and the event's SKU is then set to
     * "all_features". The wait screen is shown and hidden around the synchronous launch. The event
     * is logged afterwards, so it carries any error the helper set.
     */
    public void purchasePremium(String skuDetails) {

        AnalyticsPurchaseFlowEvent purchaseFlowEvent = new AnalyticsPurchaseFlowEvent(skuDetails, this);
        purchaseFlowEvent.setSku("all_features");

        setWaitScreen(true);
        purchasePremium(purchaseFlowEvent); // trigger purchase flow
        AnalyticsBaseEvent.logEvent(purchaseFlowEvent, this);
        setWaitScreen(false);
    }

    private void purchasePremium(AnalyticsPurchaseFlowEvent event) {
        SkuDetails skuDetails = getPremiumSkuDetails();

        BillingFlowParams billingFlowParams = null;
        if (skuDetails != null) {
                billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        } else {
            Logger.e(TAG, "No premium SKU details yet, too early?, not launching purchase flow");
            purchaseFlowFailed(event, "No SKU details yet");
            return;
        }

        // On OK, queryPurchases runs processPurchases synchronously; it reports failure only when
        // the client is not ready.
        int launchPurchaseFlowResult = mBillingClientLifecycle.launchPurchaseFlow(this, billingFlowParams);
        switch (launchPurchaseFlowResult) {
            case BillingClient.BillingResponseCode.OK: {
                Logger.i(TAG, "Purchase flow finished (not necessarily with purchase), querying purchases");
                if (!mBillingClientLifecycle.queryPurchases())
                    purchaseFlowFailed(event, "Failed to query purchases");
                break;
            }

            // A cancel records an error on the event but does not call purchaseFailed.
            case BillingClient.BillingResponseCode.USER_CANCELED: {
                Logger.i(TAG, "User cancelled purchase flow");
                event.setError("User canceled");
                setWaitScreen(false);
                break;
            }

            default: {
                Logger.e(TAG, "Failed to purchase, responseCode: " + launchPurchaseFlowResult);
                purchaseFlowFailed(event, "Failed to purchase, responseCode: " + launchPurchaseFlowResult);
                break;
            }
        }
    }

    private void purchaseFlowFailed(AnalyticsPurchaseFlowEvent event, String s) {
        event.setError(s);
        purchaseFailed();
    }

    abstract protected void purchaseFailed();

    protected abstract void setWaitScreen(boolean show);

    protected void consumePremium() {
        mBillingClientLifecycle.consumePurchase("all_features");
    }

    /**
     * A null map triggers an asynchronous query and returns null, so this attempt fails with "No
     * SKU details yet" and a later attempt can succeed once the response lands. An empty map
     * starts no new query.
     */
    private SkuDetails getPremiumSkuDetails() {

        // Make sure we got the skuDetails from the Google Play Backend
        if (mBillingClientLifecycle.mSkusWithDetails == null) {
            mBillingClientLifecycle.querySkuDetails();
            Logger.w(TAG, "mBillingClientLifecycle.skusWithDetails not yet initialized, triggered sku query");
            return null;
        }
        if (mBillingClientLifecycle.mSkusWithDetails.isEmpty()) {
            Logger.w(TAG, "No skus found, missing SKU registration?");
            return null;
        }
        SkuDetails premiumSkuDetails = mBillingClientLifecycle.mSkusWithDetails.get("all_features");
        if (premiumSkuDetails == null) {

            // Builds a comma-separated list of the returned SKU titles for the warning.
            StringBuilder skus = new StringBuilder();
            for(SkuDetails skuDetail : mBillingClientLifecycle.mSkusWithDetails.values() ) {
                skus.append(skuDetail.getTitle()).append(", ");
            }
            Logger.w(TAG, "Premium SKU is not in sku's map, num of skus: " + skus);
        }
        return premiumSkuDetails;
    }
}
