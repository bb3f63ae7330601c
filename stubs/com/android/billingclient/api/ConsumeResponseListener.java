/* Stand-in for Play Billing 1.x (not served here): the members this project calls. */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
