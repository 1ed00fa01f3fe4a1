// Stand-in for the Google Play Billing client (com.android.billingclient:billing), which is not
// served here. It talks to no store: the products asked about are always offered, the purchase
// flow always ends without a payment (nobody pays), and the purchases it reports are those held
// by PurchaseStore, which starts empty and has no way to be filled from here. Callbacks are
// delivered on the main looper, as the real client does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient
{
    public interface BillingResponseCode
    {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType
    {
        String INAPP = "inapp";
    }

    public static Builder newBuilder(Context context)
    {
        // The context is ignored, unlike the real client, which uses it to reach the Play Store
        // service.
        return new Builder();
    }

    public static final class Builder
    {
        private PurchasesUpdatedListener listener;

        private Builder()
        {
        }

        public Builder setListener(PurchasesUpdatedListener listener)
        {
            this.listener = listener;
            return this;
        }

        /**
         * Nothing to switch on: the stand-in store holds no pending purchases.
         */
        public Builder enablePendingPurchases()
        {
            return this;
        }

        public BillingClient build()
        {
            // Builds even with no listener set; the real builder's build throws
            // IllegalArgumentException.
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener)
    {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public boolean isReady()
    {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener)
    {
        // Setup always succeeds and onBillingServiceDisconnected is never called, unlike the real
        // client, which can fail or lose the connection.
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                ready = true;
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public void endConnection()
    {
        ready = false;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType)
    {
        if (!ready)
        {
            return new Purchase.PurchasesResult(null);
        }
        if (!SkuType.INAPP.equals(skuType))
        {
            // The store sells in-app products only.
            return new Purchase.PurchasesResult(Collections.<Purchase>emptyList());
        }
        return new Purchase.PurchasesResult(PurchaseStore.purchases());
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener)
    {
        final BillingResult result;
        final List<SkuDetails> details;
        if (!ready)
        {
            result = disconnected();
            details = null;
        }
        else
        {
            result = new BillingResult(BillingResponseCode.OK, "");
            details = new ArrayList<>();
            // Every requested in-app product is offered, unlike the real client, which returns
            // only products set up in the Play Console.
            if (SkuType.INAPP.equals(params.getSkuType()))
            {
                for (String sku : params.getSkusList())
                {
                    details.add(new SkuDetails(sku, sku));
                }
            }
        }
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onSkuDetailsResponse(result, details);
            }
        });
    }

    /**
     * The flow opens and ends at once: for a product the store already holds it reports
     * ITEM_ALREADY_OWNED, otherwise USER_CANCELED, and never a new purchase.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        if (!ready)
        {
            return disconnected();
        }
        // The activity is ignored and no purchase screen opens; the result is posted to the
        // purchases listener at once.
        final BillingResult outcome = PurchaseStore.owns(params.getSku())
                ? new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned")
                : new BillingResult(BillingResponseCode.USER_CANCELED, "No payment: the purchase flow was closed");
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                purchasesUpdatedListener.onPurchasesUpdated(outcome, null);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener)
    {
        final String token = params.getPurchaseToken();
        final BillingResult result = !ready ? disconnected()
                : PurchaseStore.consume(token) ? new BillingResult(BillingResponseCode.OK, "") : notOwned();
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onConsumeResponse(result, token);
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    final AcknowledgePurchaseResponseListener listener)
    {
        final BillingResult result = !ready ? disconnected()
                : PurchaseStore.acknowledge(params.getPurchaseToken()) ? new BillingResult(BillingResponseCode.OK, "") : notOwned();
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    private static BillingResult disconnected()
    {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
    }

    private static BillingResult notOwned()
    {
        return new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "The store holds no purchase with this token");
    }
}
