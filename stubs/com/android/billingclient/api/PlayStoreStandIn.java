/*
 * Stand-in for the Play Store behind Play Billing (not served here): a product catalogue, filled
 * by the example or a test, and the owned purchases. It answers unpaid: a purchase flow pays only
 * after a test's own call to payNextPurchaseFlow().
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PlayStoreStandIn {
    private static final Map<String, JSONObject> CATALOGUE = new LinkedHashMap<>();
    private static final Map<String, Purchase> OWNED = new LinkedHashMap<>();
    private static boolean payNextFlow = false;
    private static int orderCount = 0;

    public static synchronized void addProduct(String sku, String type, String price, String title,
                                               String description) {
        try {
            CATALOGUE.put(sku, new JSONObject().put("productId", sku).put("type", type)
                    .put("price", price).put("title", title).put("description", description));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static synchronized void payNextPurchaseFlow() {
        payNextFlow = true;
    }

    /** Empties the catalogue and the owned purchases, and answers unpaid again. */
    public static synchronized void reset() {
        CATALOGUE.clear();
        OWNED.clear();
        payNextFlow = false;
    }

    private static boolean isOfType(String sku, String type) {
        return CATALOGUE.containsKey(sku) && CATALOGUE.get(sku).optString("type").equals(type);
    }

    static synchronized List<SkuDetails> skuDetails(String type, List<String> skus) throws JSONException {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : skus) {
            if (isOfType(sku, type)) {
                details.add(new SkuDetails(CATALOGUE.get(sku).toString()));
            }
        }
        return details;
    }

    static synchronized List<Purchase> owned(String type) {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : OWNED.values()) {
            if (isOfType(purchase.getSku(), type)) {
                purchases.add(purchase);
            }
        }
        return purchases;
    }

    /** Runs a purchase flow: its response code, and the new purchase added to purchases when it paid. */
    static synchronized int purchase(String packageName, BillingFlowParams params, List<Purchase> purchases)
            throws JSONException {
        if (!isOfType(params.getSku(), params.getSkuType())) {
            return BillingClient.BillingResponse.ITEM_UNAVAILABLE;
        }
        if (!payNextFlow) {
            return BillingClient.BillingResponse.USER_CANCELED;
        }
        payNextFlow = false;
        orderCount++;
        String token = "token." + params.getSku() + "." + orderCount;
        JSONObject json = new JSONObject().put("orderId", "GPA.STANDIN-" + orderCount)
                .put("packageName", packageName).put("productId", params.getSku())
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("purchaseToken", token).put("obfuscatedAccountId", params.getAccountId());
        Purchase purchase = new Purchase(json.toString(), "");
        OWNED.put(token, purchase);
        purchases.add(purchase);
        return BillingClient.BillingResponse.OK;
    }

    static synchronized int consume(String token) {
        return OWNED.remove(token) == null ? BillingClient.BillingResponse.ITEM_NOT_OWNED
                : BillingClient.BillingResponse.OK;
    }
}
