/*
 * Gives subclasses in-app billing for one premium product. initInAppPurchases starts asynchronous
 * helper setup, and a successful setup registers the purchase-update receiver and queries the
 * inventory. setupState reaches READY only after the first successful inventory query, and READY
 * is the one state in which purchasePremium launches a purchase flow. The result returns through
 * onActivityResult with request code 1005, goes to the helper and ends in
 * PurchaseCompleteListener, which checks the payload against the device UUID and logs an analytics
 * event. onDestroy disposes the helper, which every callback checks before acting.
 */
package com.dalbedex.inboxit;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.crashlytics.android.Crashlytics;
import com.dalbedex.inboxit.InAppBillingUtils.Errors;
import com.dalbedex.inboxit.InAppBillingUtils.IabBroadcastReceiver;
import com.dalbedex.inboxit.InAppBillingUtils.IabHelper;
import com.dalbedex.inboxit.InAppBillingUtils.IabResult;
import com.dalbedex.inboxit.InAppBillingUtils.Inventory;
import com.dalbedex.inboxit.InAppBillingUtils.PublicKeyGetter;
import com.dalbedex.inboxit.InAppBillingUtils.Purchase;
import com.dalbedex.inboxit.analytics.AnalyticsBaseEvent;
import com.dalbedex.inboxit.analytics.AnalyticsPurchaseFlowEvent;

/**
 * Base class for in app purchase functionality
 */
public abstract class IabAppCompatBaseActivity extends AppCompatActivity implements IabBroadcastReceiver.IabBroadcastListener {
    /**
     * Package-visible so PremiumConsumeListener can log under the same tag.
     */
    static final String TAG = IabAppCompatBaseActivity.class.getName();

    // SKU for our product: premium upgrade
    private static String SKU_PREMIUM;

    // Set when consuming the premium purchase was requested
    private boolean consumePremium = false;
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Handles every inventory query started by asyncQueryInventory, whether after setup, a
        // purchase-update broadcast, a payload mismatch or consumePremium. It bails out if the
        // activity is finishing or the helper was disposed. Otherwise a successful result saves
        // and reports the premium flag, and a failed result or null inventory puts setup into
        // ERROR, which blocks purchasePremium.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Crashlytics.log(Log.INFO, TAG, "Query inventory finished.");
            if (isFinishing()) {
                Crashlytics.log(Log.INFO, TAG, "Finishing, not updating, bye");
                return;
            }
            if (iabHelper == null) {
                Crashlytics.log(Log.WARN, TAG, "Finished querying inventory but got disposed");
                return;
            }
            MyPreferenceManager prefManager = new MyPreferenceManager(IabAppCompatBaseActivity.this);

            // Is it a failure?
            if (result.isSuccess() && inventory != null) {
                Log.d(TAG, "Query inventory was successful.");

                Purchase premiumPurchase = inventory.getPurchase(SKU_PREMIUM);
                // Premium is decided solely by whether the inventory holds a purchase for
                // SKU_PREMIUM; the developer payload is only logged here, not checked.
                boolean isPremium = premiumPurchase != null;

                Log.d(TAG, "Purchase payload: " + (isPremium ? premiumPurchase.getDeveloperPayload() : "null purchase"));
                Log.d(TAG, "User is " + (isPremium ? "PREMIUM" : "NOT PREMIUM"));
                Log.d(TAG, "Initial inventory query finished; enabling main UI.");

                Crashlytics.log(Log.INFO, TAG, "Finished querying inventory, setupState: " + setupState);

                // IAP is ready and the purchase flow can start
                if (setupState == SetupState.SETUP_COMPLETED) {
                    setupState = SetupState.READY;
                }
                prefManager.setIsPremium(isPremium);
                premiumPurchaseStatusUpdated(isPremium);
            } else {
                // handle error
                complain("Failed to query inventory", result);
                errorGettingPurchaseStatus(Errors.ERROR_QUERYING_INVENTORY);
                setupState = SetupState.ERROR;
                setupErrorReason = "onQueryInventoryFinished: " + result.toString();
            }
        }
    };

    /**
     * Normal order is NOT_INITIALIZED, INITIALIZING when initInAppPurchases runs, SETUP_COMPLETED
     * when setup succeeds, then READY after the first successful inventory query. ERROR comes from
     * an exception in startSetup or a failed inventory query. A failed setup callback leaves
     * INITIALIZING, so purchasePremium then answers IAB_NOT_READY.
     */
    private enum SetupState {NOT_INITIALIZED, INITIALIZING, SETUP_COMPLETED, READY, ERROR};
    private SetupState setupState = SetupState.NOT_INITIALIZED;
    private String setupErrorReason;

    // The helper object
    private IabHelper iabHelper;

    // Workaround 21- vector size
    static {
        // Runs once when the class loads, before any subclass instance is created, and only below
        // API 21.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        }
    }

    // Update premium feature status
    abstract void premiumPurchaseStatusUpdated(boolean isPremium);
    // Show the wait screen when communicating with Google Play servers.
    abstract void setWaitScreen(boolean set);
    // Alert user and disable premium currently
    abstract void errorGettingPurchaseStatus(Errors error);
    // Alert user via UI (dialog or toast message)
    abstract void alertUser(String alertMessage);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SKU_PREMIUM is static and read by the listeners, so onCreate must run before
        // initInAppPurchases or any inventory or purchase callback.
        SKU_PREMIUM = getString(R.string.sku_premium);
    }

    // We're being destroyed. It's important to dispose of the helper here!
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The receiver exists only after a successful setup, so this check skips unregistering
        // when setup never got that far.
        if (iabBroadcastReceiver != null) {
            unregisterReceiver(iabBroadcastReceiver);
        }

        // very important:
        Log.d(TAG, "Destroying helper.");
        if (iabHelper != null) {
            iabHelper.disposeWhenFinished();
            // Clearing the reference is what the pending setup, inventory and purchase callbacks
            // test to stop acting on a disposed helper.
            iabHelper = null;
        }
    }

    protected void initInAppPurchases() {
        // Subclasses call this after onCreate. The state becomes INITIALIZING before the
        // asynchronous setup, so a purchase request in between gets the not-ready reply.
        setupState = SetupState.INITIALIZING;
        String base64EncodedPublicKey = PublicKeyGetter.instance().getAppKey();

        // Create the helper, passing it our context and the public key to verify signatures with
        Log.d(TAG, "Creating IAB helper.");
        iabHelper = new IabHelper(this, base64EncodedPublicKey);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        IabHelper.OnIabSetupFinishedListener mSetupFinishedListener =
                new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                        Log.d(TAG, "Setup finished.");

                        if (!result.isSuccess()) {
                            // Oh noes, there was a problem.
                            complain("Problem setting up in-app billing", result);
                            errorGettingPurchaseStatus(Errors.CANT_COMPLETE_SETUP);
                            return;
                        }

                        // Have we been disposed of in the meantime? If so, quit.
                        if (iabHelper == null) return;

                        // The receiver is registered only once setup succeeded, so
                        // purchasesUpdated cannot start a query on a helper that is not set up.
                        registerIabBroadcastReceiver();

                        // IAB is fully set up. Now, let's get an inventory of stuff we own.
                        Log.d(TAG, "Setup successful. Querying inventory.");
                        // Set before the query so the inventory listener can promote it to READY.
                        setupState = SetupState.SETUP_COMPLETED;
                        asyncQueryInventory();
                    }
                };

        Log.d(TAG, "Starting setup.");
        // An exception thrown synchronously by startSetup marks ERROR here, with its text as the
        // reason.
        try {
            iabHelper.startSetup(mSetupFinishedListener, false);
        } catch (Exception e) {
            setupState = SetupState.ERROR;
            setupErrorReason = e.toString();
        }
    }

    /**
     * The flag only records whether the query could be started. The query's result goes through
     * mGotInventoryListener like any other, and the toast shows only when starting failed.
     */
    void consumePremium() {
        consumePremium = asyncQueryInventory();
        if (!consumePremium) {
            Toast.makeText(this, "Failed to consume premium", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true when the query was handed to the helper, not when it finished. It returns false
     * when the helper is already disposed or starting the query threw; in that case
     * ERROR_QUERYING_INVENTORY is reported but setupState is left unchanged.
     */
    boolean asyncQueryInventory() {
        if (iabHelper == null ) {
            Crashlytics.log(Log.WARN, TAG, "Can't query inventory, iabHelper null (disposed)");
            return false;
        }

        try {
            iabHelper.queryInventoryAsync(mGotInventoryListener);
            return true;
        } catch (Exception e) {
            complain("Error querying inventory", e);
            errorGettingPurchaseStatus(Errors.ERROR_QUERYING_INVENTORY);
            return false;
        }
    }

    private IabBroadcastReceiver iabBroadcastReceiver;
    private void registerIabBroadcastReceiver() {
        iabBroadcastReceiver = new IabBroadcastReceiver(this);
        // Listens for the Play Store purchases-updated broadcast, whose listener callback here is
        // purchasesUpdated.
        IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        registerReceiver(iabBroadcastReceiver, broadcastFilter);
    }

    @Override
    public void purchasesUpdated() {
        // Re-queries the inventory so the stored premium flag follows purchase changes made
        // outside this flow.
        Log.d(TAG, "Received broadcast notification. Querying inventory.");
        asyncQueryInventory();
    }

    private void debugConsumePurchase(Inventory inventory) {
        consumePremium = false;
    }

    //**********
    // In app purchases
    //**********
    public void purchasePremium(String origin) {
        // Only READY launches the flow. INITIALIZING and SETUP_COMPLETED report IAB_NOT_READY with
        // a toast and return without logging. NOT_INITIALIZED only logs, while ERROR, the default
        // branch, reports PURCHASE_ERROR and logs the stored reason. For example, tapping buy
        // while the first inventory query is still running gives the not-ready toast.
        String errorMessage;
        switch (setupState) {
            case READY:
                // It's OK to purchase
                launchPremiumFlow(new AnalyticsPurchaseFlowEvent(origin, this));
                return;
            case INITIALIZING:
            case SETUP_COMPLETED:
                // Plz wait
                errorGettingPurchaseStatus(Errors.IAB_NOT_READY);
                Toast.makeText(this, R.string.string_iab_not_ready, Toast.LENGTH_SHORT).show();
                return;
            case NOT_INITIALIZED:
                errorMessage = "billing wasn't initialized";
                break;
            default:
                errorMessage = "error setting up billing service, reason: " + setupErrorReason;
                errorGettingPurchaseStatus(Errors.PURCHASE_ERROR);
                Crashlytics.log(Log.WARN, TAG, "User requested to purchase but setup is in error mode=" + setupErrorReason);
                break;
        }
        ErrorLogger.log(this, TAG, "Purchase failed, " + errorMessage, true);
    }

    /**
     * The device UUID goes out as the developer payload that verifyDeveloperPayload later compares
     * against, and 1005 is the request code onActivityResult filters on. On a normal start it
     * returns with the wait screen still shown, leaving PurchaseCompleteListener to hide it. On
     * either exception it hides the wait screen here and logs the analytics event itself.
     */
    private void launchPremiumFlow(AnalyticsPurchaseFlowEvent event) {
        Crashlytics.log(Log.INFO, TAG, "Starting purchase flow, origin: " + event.getOrigin());
        setWaitScreen(true);
        MyPreferenceManager manager = new MyPreferenceManager(this);
        String deviceUUID = manager.getDeviceUUID();

        try {
            event.setSku(SKU_PREMIUM);
            iabHelper.launchPurchaseFlow(this, SKU_PREMIUM, 1005, new PurchaseCompleteListener(event), deviceUUID);
            return;
        } catch (IabHelper.IabAsyncInProgressException e) {
            Toast.makeText(this, R.string.string_iab_busy, Toast.LENGTH_SHORT).show();
            Crashlytics.log(Log.WARN, TAG, "IAB busy, can't purchase now, showed toast");
            event.setError("IabHelper busy");
            AnalyticsBaseEvent.logEvent(event, this);
        } catch (Exception e) {
            ErrorLogger.log(this, TAG, "InAppPurchase Error", e);
            errorGettingPurchaseStatus(Errors.PURCHASE_ERROR);
            event.setError("IabHelper exception");
            AnalyticsBaseEvent.logEvent(event, this);
        }
        setWaitScreen(false);
    }

    /**
     * Carries the analytics event of one purchase flow and logs it after every result, whatever
     * the outcome.
     */
    class PurchaseCompleteListener implements IabHelper.OnIabPurchaseFinishedListener {
        AnalyticsPurchaseFlowEvent event;

        PurchaseCompleteListener(AnalyticsPurchaseFlowEvent event) {
            super();
            this.event = event;
        }

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            innerOnPurchaseFinished(result, purchase);
            Crashlytics.log(Log.INFO, TAG, "Sending PurchaseClickAnalyticsEvent, event: "+ event);
            AnalyticsBaseEvent.logEvent(event, IabAppCompatBaseActivity.this);
        }

        /**
         * Callback for when a purchase is finished
         */
        private void innerOnPurchaseFinished(IabResult result, Purchase purchase) {
            // The premiumPurchased mark is set before the finishing and disposed checks, so
            // analytics records a verified premium purchase even when the UI is gone and nothing
            // else is updated.
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            setWaitScreen(false);
            String sku = purchase != null? purchase.getSku() : null;

            if (result.isSuccess() && verifyDeveloperPayload(purchase)) {
                if (SKU_PREMIUM.equals(sku)) {
                    event.setPremiumPurchased(true);
                }
            }

            // if we were disposed of in the meantime, quit.
            if (isFinishing()) {
                Crashlytics.log(Log.INFO, TAG, "Got purchase result but activity finishing");
                return;
            }

            if (iabHelper == null) {
                Crashlytics.log(Log.INFO, TAG, "Got purchase result but already disposed");
                return;
            }

            // Checked before isSuccess and without a payload check, so an already-owned result
            // marks premium directly, while the event still carries the message as an error.
            if (result.getResponse() == 7) {
                event.setError(result.getMessage());
                // Strange case, item already owned
                Crashlytics.log(Log.INFO, TAG, "Item already owned, calling 'premiumPurchased=true'");
                // Silently mark
                new MyPreferenceManager(IabAppCompatBaseActivity.this).setIsPremium(true);
                premiumPurchaseStatusUpdated(true);
            } else if (result.isSuccess()) {
                // verify payload
                if (!verifyDeveloperPayload(purchase)) {
                    // A mismatched payload does not grant premium here; the inventory query that
                    // follows sets premium from any owned SKU_PREMIUM purchase, whatever its
                    // payload.
                    event.setError("payload check failed");
                    complain("Error purchasing. Payload check failed, checking inventory might be purchased by promo.");
                    // Check the whole asset, one of the promo stuff might be a premium
                    asyncQueryInventory();
                    return;
                }
                Log.d(TAG, "Purchase successful.");

                if (SKU_PREMIUM.equals(sku)) {
                    event.setPremiumPurchased(true);
                    // Item sucessfully purchased, mark as premium
                    new MyPreferenceManager(IabAppCompatBaseActivity.this).setIsPremium(true);
                    Log.d(TAG, "Purchase is premium upgrade, good for you !");
                    premiumPurchaseStatusUpdated(true);
                } else {
                    event.setError("undefined SKU: "+ sku);
                    complain("Purchase finished, returned unidentified SKU: " + sku);
                }
            } else if (result.getResponse() == -1005) {
                // User canceled.
                event.setError(result.getMessage());
            } else {
                event.setError(result.getMessage());
                // in other cases, complain.
                complain("Error purchasing", result);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        super.onActivityResult(requestCode, resultCode, data);
        // Only the purchase request code is forwarded to the helper; other results go to super
        // alone, and with a disposed helper the result is dropped.
        if (requestCode == 1005) {
            if (iabHelper == null) {
                return;
            }
            try {
                if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
                    complain("Purchase request but not handled by helper, reqCode=" + requestCode + ", resultCode=" + resultCode);
                }
            } catch (IllegalStateException ignored) {
                // ignored
            }
        }
    }

    /**
     * Verifies the developer payload of a purchase.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        // A null purchase never verifies. The payload must equal the device UUID stored in
        // preferences, the same value launchPremiumFlow sent, and a mismatch is logged with the
        // UUID, the payload and the account name.
        if (p == null) {
            return false;
        }

        String actualPayload = p.getDeveloperPayload();
        Crashlytics.log(Log.DEBUG, TAG, "Purchase payload: " + actualPayload);

        MyPreferenceManager manager = new MyPreferenceManager(this);
        String deviceUUID = manager.getDeviceUUID();
        boolean isValid = deviceUUID.equals(actualPayload);

        if (!isValid) {
            String account = manager.getAccountName();
            ErrorLogger.log(this, TAG, "Payload isn't the same, deviceUUID=" + deviceUUID + ", payload=" + actualPayload + ", account=" + account);
        }

        return isValid;
    }

    void complain(String message, IabResult result) {
        if (result.getResponse() == 3) {
            // Response 3 is only logged, not reported
            Crashlytics.log(Log.ERROR, TAG, message +  ": "+ result);
        } else {
            // Other response codes are reported through ErrorLogger with its flag set.
            ErrorLogger.log(this, TAG, message + ": " + result, true);
        }
    }

    void complain(String message) {
        ErrorLogger.log(this, TAG, message, true);
    }

    void complain(String message, Exception e) {
        ErrorLogger.log(this, TAG, message, e);
    }
}
