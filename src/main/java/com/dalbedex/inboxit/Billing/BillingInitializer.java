package com.dalbedex.inboxit.Billing;

import android.app.Application;

public class BillingInitializer {

    // Public access to the package-private BillingClientLifecycle singleton
    public static BillingClientLifecycle getInstance(Application application) {
        return BillingClientLifecycle.getInstance(application);
    }
}
