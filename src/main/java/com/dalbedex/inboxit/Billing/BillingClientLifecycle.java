/*
 * Wraps a Play Billing client for one-time (INAPP) products and ties it to any Lifecycle it
 * observes. ON_CREATE builds a client and connects, and a successful setup starts an asynchronous
 * SKU-details query and a synchronous purchases query. Purchases from that query and from the
 * purchase-flow callback both go through processPurchases. It keeps the set of fully purchased
 * SKUs, acknowledges them, mirrors them into PurchasesCache and posts them to the purchases
 * LiveData. SKU details land in mSkusWithDetails, which callers read to build purchase flows, and
 * a successful consume re-queries purchases so the set and cache follow.
 */
package com.dalbedex.inboxit.Billing;

import android.app.Activity;
import android.app.Application;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dalbedex.inboxit.Constants;
import com.dalbedex.inboxit.Logger.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingClientLifecycle implements LifecycleObserver, PurchasesUpdatedListener,
        BillingClientStateListener, SkuDetailsResponseListener {

    private static final String TAG = "BillingClientLifecycle";

    /**
     * Volatile so that the double-checked getInstance publishes a fully constructed object to
     * other threads.
     */
    private static volatile BillingClientLifecycle INSTANCE;

    private BillingClient mBillingClient;

    /**
     * Observers receive the same set object held in mPurchasedSkus, delivered through postValue,
     * so they see it only once the posted task runs on the main thread.
     */
    public MutableLiveData<Set<String>> purchases = new MutableLiveData<>();
    /**
     * Stays null until the first processPurchases call, and while it is null getmQueriedPurchases
     * reads PurchasesCache instead.
     */
    private Set<String> mPurchasedSkus;

    // Queried SkuDetails
    Map<String, SkuDetails> mSkusWithDetails;
    /**
     * Holds the last list that processPurchases treated as changed. Change detection compares
     * against it and consumePurchase searches it. It is null before the first query and after a
     * changed null list.
     */
    private List<Purchase> mQueriedPurchases;

    private final Application mApp;

    private BillingClientLifecycle(Application app) {
        super();
        mApp = app;
    }

    /**
     * Only the first call's application is kept; later calls return the existing instance whatever
     * argument they pass.
     */
    static BillingClientLifecycle getInstance(Application application) {
        if (INSTANCE == null) {
            synchronized (BillingClientLifecycle.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BillingClientLifecycle(application);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Runs on each observed owner's ON_CREATE and replaces mBillingClient with a freshly built
     * client. enablePendingPurchases lets pending purchases be reported, and processPurchases
     * skips them until their state is PURCHASED. The connection result arrives in
     * onBillingSetupFinished.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void create() {
        Logger.d(TAG, "ON_CREATE");

        // Create a new BillingClient in onCreate().
        // Since the BillingClient can only be used once, we need to create a new instance
        // after ending the previous connection to the Google Play Store in onDestroy().
        mBillingClient = BillingClient.newBuilder(mApp)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        //if not already connected, start the connection.
        if(!mBillingClient.isReady()) {
            Logger.d(TAG, "BillingClient: Start connection...");
            mBillingClient.startConnection(this);
        }
    }

    /**
     * The connection is ended only if the client is ready; the client object stays in the field
     * until the next ON_CREATE replaces it.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        Logger.d(TAG, "ON_DESTROY");
        //Once you are finished with a request, you must run BillingClient.EndConnection to close the connection to the Google Play Store client.
        if (mBillingClient.isReady()) {
            Logger.d(TAG, "BillingClient can only be used once -- closing connection");
            mBillingClient.endConnection();
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Logger.i(TAG, "onBillingSetupFinished: " + responseCode + " " + debugMessage);
        // Queries start only on OK; any other setup code, like a disconnect, is only logged.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // The billing client is ready.
            querySkuDetails();
            queryPurchases();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Logger.w(TAG, "onBillingServiceDisconnected");
    }

    /**
     * Returns the live set once any purchase result has been processed, even if that set is empty.
     * Before that it rebuilds the set from the preferences, so at app start it returns whichever
     * SKUs were last stored as true.
     */
    Set<String> getmQueriedPurchases() {
        Set<String> purchasesToReturn;
        if (mPurchasedSkus != null) {
            purchasesToReturn = mPurchasedSkus;
        } else {
            Logger.w(TAG, "Billing client not ready, using cache");
            PurchasesCache purchasesCache = new PurchasesCache(mApp);
            purchasesToReturn = purchasesCache.getPurchased();
        }
        return purchasesToReturn;
    }


    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK: {
                Logger.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                // Used only for the mismatch log; a short or long result is still stored as
                // received.
                int expectedSkusListSize = Constants.ALL_SKUS.size();
                if (skuDetailsList == null) {
                    // A null list on OK becomes an empty map, which getPremiumSkuDetails reads as
                    // "no SKUs registered" rather than "not queried yet".
                    mSkusWithDetails = Collections.emptyMap();
                    Logger.e(TAG, "onSkuDetailsResponse: Expected " + expectedSkusListSize
                            + ", Found null SkuDetails. " +
                            "Check to see if the SKUs you requested are correctly published " +
                            "in the Google Play Console.");
                } else {
                    Map<String, SkuDetails> newSkusDetailList = new HashMap<String, SkuDetails>();
                    for (SkuDetails skuDetails : skuDetailsList) {
                        // Keyed by SKU id, so a repeated id keeps its last entry and the map can
                        // end up smaller than the list.
                        newSkusDetailList.put(skuDetails.getSku(), skuDetails);
                    }
                    mSkusWithDetails = newSkusDetailList;
                    int receivedSkuDetailsSize = mSkusWithDetails.size();
                    if (receivedSkuDetailsSize == expectedSkusListSize) {
                        Logger.i(TAG, "onSkuDetailsResponse: Found " + receivedSkuDetailsSize
                                + " SkuDetails");
                    } else {
                        Logger.e(TAG, "onSkuDetailsResponse: Expected " + expectedSkusListSize
                                + ", Found " + receivedSkuDetailsSize + " SkuDetails. " +
                                "Check to see if the SKUs you requested are correctly published " +
                                "in the Google Play Console.");
                    }
                }
            }
            break;
            // This and the following non-OK branches leave mSkusWithDetails as it was, including
            // null, so the next premium purchase attempt triggers a fresh query.
            case BillingClient.BillingResponseCode.USER_CANCELED: {
                Logger.i(TAG, "User canceled purchase, onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            }
            case BillingClient.BillingResponseCode.ERROR:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: {
                Logger.e(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            }

            default: {
                Logger.wtf(TAG, "Unexpected onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            }
        }
    }

    /**
     * Returns false only when the client is not ready. Otherwise the synchronous result's list
     * goes to processPurchases whatever its response code, and a null list is handled there.
     */
    public boolean queryPurchases() {
        if (!mBillingClient.isReady()) {
            Logger.e(TAG, "queryPurchases: BillingClient is not ready");
            return false;
        }
        Logger.d(TAG, "queryPurchases: INAPP");
        Purchase.PurchasesResult queryResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (queryResult.getPurchasesList() == null)
            Logger.i(TAG, "queryPurchases: null purchase list, not a premium user");
        else
            Logger.i(TAG, "queryPurchases: got " + queryResult.getPurchasesList().size() + " purchases");

        processPurchases(queryResult.getPurchasesList());
        return true;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Logger.d(TAG, "onPurchasesUpdated: " + responseCode + " " + debugMessage);
        switch (responseCode) {
            // Only OK touches purchase state. The other listed codes only log, and codes not
            // listed end the switch with just the earlier debug log.
            case BillingClient.BillingResponseCode.OK: {
                if (purchases == null)
                    Logger.d(TAG, "onPurchasesUpdated: null purchase list");

                processPurchases(purchases);
            }
            break;

            case BillingClient.BillingResponseCode.USER_CANCELED: {
                Logger.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                break;
            }

            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: {
                Logger.i(TAG, "onPurchasesUpdated: The user already owns this item");
                break;
            }

            case BillingClient.BillingResponseCode.DEVELOPER_ERROR: {
                Logger.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                break;
            }
        }
    }


    // Called on every purchases query and on purchase flow updates
    private void processPurchases(List<Purchase> purchasesList) {
        Logger.i(TAG, "Processing new purchases, resetting purchasedSkus");
        // Created before the change check, so after any first call getmQueriedPurchases stops
        // using the cache even when nothing changed.
        if (mPurchasedSkus == null) {
            Logger.i(TAG, "First purchase query result, Resetting PurchaseSkus to empty list");
            mPurchasedSkus = new HashSet<>();
        }

        // Example: a first call with a null list while mQueriedPurchases is null gives false. The
        // method then returns with an empty mPurchasedSkus, no cache write and no post.
        boolean isChanged = isPurchaseListChanged(purchasesList);
        if (purchasesList == null) {
            Logger.logAsNonFatalException(mApp, TAG, "processPurchases: null purchase list, isChanged: " +
                    isChanged + ", resetting mPurchasedSkus");
        } else
            Logger.d(TAG, "processPurchases: " + purchasesList.size() +
                    " purchase(s), isPurchaseListChanged: " + isChanged);

        if(!isChanged)
            return;
        Logger.i(TAG, "Purchase list changed, resetting mPurchasedSkus");
        // A new set is built rather than clearing the old one, so the set already posted to
        // observers keeps its contents.
        mPurchasedSkus = new HashSet();
        mQueriedPurchases = purchasesList;
        PurchasesCache purchasesCache = new PurchasesCache(mApp);
        if (purchasesList != null) {
            for (Purchase purchase : purchasesList) {
                String sku = purchase.getSku();
                // Pending or other unfinished purchases are neither counted nor acknowledged.
                // Example: [PENDING x, PURCHASED all_features] yields {all_features}.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    Logger.i(TAG, "processPurchases: purchase not completed, sku: " + sku +
                            ", purchaseState: " + purchase.getPurchaseState());
                    continue;
                }
                mPurchasedSkus.add(sku);

                acknowledgePurchaseIfApplicable(purchase);
            }
        }

        // Rewrites every SKU in Constants.ALL_SKUS, so SKUs absent from the list are stored as
        // false, and a changed null list stores all of them as false.
        purchasesCache.reset(mPurchasedSkus);

        purchases.postValue(mPurchasedSkus);
    }

    /**
     * A null new list counts as a change only if the previous list was not null. Otherwise
     * List.equals compares element by element in order, so the same purchases in a different order
     * also count as a change.
     */
    private boolean isPurchaseListChanged(List<Purchase> newPurchaseList) {
        if (newPurchaseList == null)
            return (mQueriedPurchases != null); //if previous mQueriedPurchases is also null it will return false, true otherwise
        return !newPurchaseList.equals(mQueriedPurchases);
    }

    /**
     * Asynchronous; this object receives the result in onSkuDetailsResponse.
     */
    public void querySkuDetails() {
        Logger.d(TAG, "querySkuDetails");
        // Create a new SkuDetailsParams instance.
        SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder()
                // Specify the BillingClient.SkuType (SkuType.INAPP or SkuType.SUBS).
                // Any SKUs you specify must match the BillingClient.SkuType you specify here.
                // Google Play only returns details about SKUs matching the type specification.
                .setType(BillingClient.SkuType.INAPP).setSkusList(Constants.ALL_SKUS)
                .build();
        Logger.i(TAG, "querySkuDetailsAsync");
        mBillingClient.querySkuDetailsAsync(skuDetailsParams, this);
    }

    /**
     * Returns only the launch response code to the caller; the purchases themselves arrive through
     * onPurchasesUpdated.
     */
    public int launchPurchaseFlow(Activity activity, BillingFlowParams params) {
        String sku = params.getSku();
        String oldSku = params.getOldSku();
        Logger.i(TAG, "launchBillingFlow: sku: " + sku + ", oldSku: " + oldSku);

        if (!mBillingClient.isReady()) {
            Logger.e(TAG, "launchBillingFlow: BillingClient is not ready");
        }

        BillingResult billingResult = mBillingClient.launchBillingFlow(activity, params);

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Logger.d(TAG, "launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);
        return responseCode;
    }

    /**
     * Searches the last changed purchase list and consumes the token of the first purchase whose
     * SKU matches. With no match it returns without logging.
     */
    public void consumePurchase(String sku) {
        if (mQueriedPurchases == null || mQueriedPurchases.isEmpty()) {
            Logger.e(TAG, "No purchases to consume, are purchases queried?");
            return;
        }

        // Consume the first queried purchase of the given sku
        for (Purchase purchase : mQueriedPurchases) {
            if (purchase.getSku().equals(sku)) {
                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                consumePurchase(consumeParams);
                return;
            }
        }
    }

    private void consumePurchase(ConsumeParams params) {
        // On OK it shows a toast and re-queries purchases, so the consumed SKU drops out of the
        // posted set and the cache once the list differs.
        mBillingClient.consumeAsync(params, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    String debugMessage = billingResult.getDebugMessage();
                    Logger.e(TAG, "Failed to consume purchase, responseCode: " + responseCode + ", message: " + debugMessage);
                    return;
                }

                Logger.i(TAG, "Consumed purchase successfully, querying purchases");
                Toast.makeText(mApp, "Consume purchase", Toast.LENGTH_SHORT).show();
                queryPurchases();
            }
        });
    }

    /**
     * Already-acknowledged purchases return at once; others are acknowledged asynchronously by
     * token. A failure is only logged as a non-fatal exception. A later processPurchases call that
     * sees a changed list passes the purchase here again.
     */
    public void acknowledgePurchaseIfApplicable(Purchase purchase) {
        if(purchase.isAcknowledged()) {
            return;
        }

        //Acknowledge the purchase
        Logger.d(TAG, "async acknowledging purchase, purchase: " + purchase.getSku());
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        mBillingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                int ackResponseCode = billingResult.getResponseCode();
                if (ackResponseCode == BillingClient.BillingResponseCode.OK) {
                    Logger.i(TAG, "Acknowledged purchase successfully, sku: " + purchase.getSku());
                } else {
                    String debugMessage = billingResult.getDebugMessage();
                    Logger.logAsNonFatalException(mApp.getApplicationContext(),
                            TAG, "Failed to acknowledge purchase, sku: " + purchase.getSku() +
                                    ", ackResponseCode: " + ackResponseCode + ", debugMessage: " + debugMessage);
                }
            }
        });
    }
}
