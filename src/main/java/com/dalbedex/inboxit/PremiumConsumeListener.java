/*
 * Handles the end of consuming the premium purchase for the activity it was built with. A failed
 * result is only logged. A successful one, unless the activity is finishing, clears the stored
 * premium flag, shows a toast and reports premium as off through premiumPurchaseStatusUpdated.
 */
package com.dalbedex.inboxit;

import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.dalbedex.inboxit.InAppBillingUtils.IabHelper;
import com.dalbedex.inboxit.InAppBillingUtils.IabResult;
import com.dalbedex.inboxit.InAppBillingUtils.Purchase;

class PremiumConsumeListener implements IabHelper.OnConsumeFinishedListener {
    final IabAppCompatBaseActivity activity;

    PremiumConsumeListener(IabAppCompatBaseActivity activity) {
        this.activity = activity;
    }

    public void onConsumeFinished(Purchase purchase, IabResult result) {
        if (!result.isSuccess()) {
            Crashlytics.log(Log.ERROR, IabAppCompatBaseActivity.TAG, "Failed to consum premium purchase");
            return;
        }
        Crashlytics.log(Log.INFO, IabAppCompatBaseActivity.TAG, "Consumed premium purchase");
        // After a success with the activity finishing, the stored premium flag stays as it was.
        if (activity.isFinishing()) {
            Crashlytics.log(Log.INFO, IabAppCompatBaseActivity.TAG, "Activity finishing, not updating preferences");
            return;
        }
        new MyPreferenceManager(activity).setIsPremium(false);
        Toast.makeText(activity, "Consumed premium !", Toast.LENGTH_SHORT).show();
        activity.premiumPurchaseStatusUpdated(false);
    }
}
