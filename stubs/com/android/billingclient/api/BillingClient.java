/*
 * Stand-in for Play Billing 1.x (not served here): the members this project calls. It serves
 * PlayStoreStandIn and, as the real client does, delivers its callbacks on the main looper.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class BillingClient {
    public @interface BillingResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final Context mContext;
    private final PurchasesUpdatedListener mListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mConnecting = false;
    private volatile boolean mReady = false;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        mContext = context;
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Setup here always ends with OK on the main looper unless endConnection() comes first, and
     * onBillingServiceDisconnected is never called; the real client binds to the Play Store
     * service and can fail or lose it.
     */
    public void startConnection(BillingClientStateListener listener) {
        mConnecting = true;
        mMainHandler.post(() -> {
            if (mConnecting) {
                mReady = true;
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void endConnection() {
        mConnecting = false;
        mReady = false;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return mReady ? new Purchase.PurchasesResult(BillingResponse.OK, PlayStoreStandIn.owned(skuType))
                : new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        try {
            List<SkuDetails> details = mReady ? PlayStoreStandIn.skuDetails(params.getSkuType(), params.getSkusList()) : null;
            int responseCode = mReady ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED;
            mMainHandler.post(() -> listener.onSkuDetailsResponse(responseCode, details));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * No purchase screen is shown, unlike the real client: PlayStoreStandIn settles the flow at
     * once.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!mReady) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        try {
            List<Purchase> purchases = new ArrayList<>();
            int responseCode = PlayStoreStandIn.purchase(mContext.getPackageName(), params, purchases);
            mMainHandler.post(() -> mListener.onPurchasesUpdated(responseCode,
                    responseCode == BillingResponse.OK ? purchases : null));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return BillingResponse.OK;
    }

    public void consumeAsync(String purchaseToken, ConsumeResponseListener listener) {
        int responseCode = mReady ? PlayStoreStandIn.consume(purchaseToken) : BillingResponse.SERVICE_DISCONNECTED;
        mMainHandler.post(() -> listener.onConsumeResponse(responseCode, purchaseToken));
    }

    public static class Builder {
        private final Context mContext;
        private PurchasesUpdatedListener mListener;

        private Builder(Context context) {
            mContext = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mContext, mListener);
        }
    }
}
