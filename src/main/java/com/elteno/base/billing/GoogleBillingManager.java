/*
 * Owns one Play Billing client whose connection state gates every request: a request runs at once
 * when connected, and otherwise it is handed to a fresh startConnection and runs only if that
 * setup returns OK. The first successful setup tells the listener and then queries the owned
 * purchases. Those purchases, like the ones the client pushes after a buy, pass through
 * onPurchasesUpdated. There, when verification is on, each purchase's signature is checked against
 * the public key and failures are dropped before the listener sees the list. Consume results go
 * straight to the listener.
 */
package com.elteno.base.billing;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the Play Billing client: it connects when built, tells the listener when setup finishes,
 * then queries the owned purchases. Each call reconnects first when the client is not connected.
 */
public class GoogleBillingManager implements PurchasesUpdatedListener {

    public interface BillingUpdatesListener {
        /**
         * Called only from the constructor's setup runnable, which runs only on OK, so the code
         * passed is always OK.
         */
        void onBillingClientSetupFinished(int responseCode);

        void onConsumeFinished(String token, int result);

        void onPurchasesUpdated(List<Purchase> purchases, int resultCode);
    }

    private final Activity mActivity;
    private final String mPublicKey;
    private final String mLogTag;
    private final BillingUpdatesListener mListener;
    /**
     * When false, every purchase is passed on without a signature check.
     */
    private final boolean mVerify;
    private final BillingClient mBillingClient;
    /**
     * Read by executeServiceRequest. Only a setup that returned OK sets it; a disconnect or
     * destroy clears it.
     */
    private boolean mIsServiceConnected = false;
    private int mBillingClientResponseCode = BillingResponse.SERVICE_DISCONNECTED;

    public GoogleBillingManager(Activity activity, String publicKey, String logTag,
                                BillingUpdatesListener listener, boolean verify) {
        mActivity = activity;
        mPublicKey = publicKey;
        mLogTag = logTag;
        mListener = listener;
        mVerify = verify;
        // The client reports purchases to this object, so a buy started with initiatePurchaseFlow
        // comes back through onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(activity).setListener(this).build();
        // This runnable runs once, and only if this first setup succeeds; after a failed setup the
        // listener is never told.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                mListener.onBillingClientSetupFinished(mBillingClientResponseCode);
                queryPurchases();
            }
        });
    }

    /** SERVICE_DISCONNECTED until a setup has finished. */
    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    private void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // The code is stored for every outcome, so getBillingClientResponseCode reports a
                // failed setup too.
                mBillingClientResponseCode = responseCode;
                mIsServiceConnected = responseCode == BillingResponse.OK;
                if (mIsServiceConnected) {
                    // Any code other than OK drops the runnable: it is neither run nor kept for a
                    // later connection.
                    executeOnSuccess.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only the flag changes here; the next request through executeServiceRequest
                // reconnects.
                mIsServiceConnected = false;
            }
        });
    }

    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // The request waits for the new connection and runs from its setup callback instead of
            // now.
            startServiceConnection(runnable);
        }
    }

    /** Owned in-app products and subscriptions, handed together to onPurchasesUpdated. */
    public void queryPurchases() {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                List<Purchase> purchases = new ArrayList<>();
                // Subscriptions are queried only when the in-app query returned OK. The code
                // passed on comes from the last query made: OK with both lists when both succeed,
                // the in-app error with an empty list when that query fails, or the subscription
                // error with the in-app purchases when only the second query fails.
                Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                if (result.getResponseCode() == BillingResponse.OK) {
                    purchases.addAll(result.getPurchasesList());
                    result = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    if (result.getResponseCode() == BillingResponse.OK) {
                        purchases.addAll(result.getPurchasesList());
                    }
                }
                onPurchasesUpdated(result.getResponseCode(), purchases);
            }
        });
    }

    public void querySkuDetailsAsync(final String itemType, final List<String> skuList,
                                     final SkuDetailsResponseListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList)
                        .setType(itemType).build();
                // The result goes straight to the caller's listener and does not pass through this
                // class.
                mBillingClient.querySkuDetailsAsync(params, listener);
            }
        });
    }

    public void initiatePurchaseFlow(final String skuId, final String billingType, final String accountId) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // The outcome of the flow arrives later through onPurchasesUpdated, not from this
                // call.
                BillingFlowParams params = BillingFlowParams.newBuilder().setSku(skuId)
                        .setType(billingType).setAccountId(accountId).build();
                mBillingClient.launchBillingFlow(mActivity, params);
            }
        });
    }

    public void consumeAsync(final String purchaseToken) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                mBillingClient.consumeAsync(purchaseToken, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(int responseCode, String token) {
                        // The arguments are passed in the listener's order, token first, which is
                        // the reverse of the client's callback order.
                        mListener.onConsumeFinished(token, responseCode);
                    }
                });
            }
        });
    }

    @Override
    public void onPurchasesUpdated(int resultCode, List<Purchase> purchases) {
        // A null list from the client stays null for the listener; otherwise a new list holds only
        // the purchases that pass.
        List<Purchase> checked = null;
        if (purchases != null) {
            checked = new ArrayList<>();
            for (Purchase purchase : purchases) {
                // With verification off the signature is never looked at. With it on, a purchase
                // whose JSON does not match its signature is logged by order id and skipped.
                if (!mVerify || verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
                    checked.add(purchase);
                } else {
                    Log.i(mLogTag, "Bad signature, skipped: " + purchase.getOrderId());
                }
            }
        }
        mListener.onPurchasesUpdated(checked, resultCode);
    }

    /** SHA1withRSA against the base64 X.509 public key. */
    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            // The key is decoded and parsed on every call. A bad key, bad base64 or any other
            // exception counts as an invalid signature.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The exact originalJson text is what was signed, so it must be verified unchanged.
            verifier.update(signedData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(mLogTag, "Signature verification failed", e);
            return false;
        }
    }

    public void destroy() {
        // Clearing the flag makes any later request go through startServiceConnection again.
        mIsServiceConnected = false;
        mBillingClient.endConnection();
    }
}
