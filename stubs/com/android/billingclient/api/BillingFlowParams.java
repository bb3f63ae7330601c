/* Stand-in for Play Billing 1.x (not served here): the members this project calls. */
package com.android.billingclient.api;

public class BillingFlowParams {
    private String mSku;
    private String mSkuType;
    private String mAccountId;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getSku() {
        return mSku;
    }

    public String getSkuType() {
        return mSkuType;
    }

    public String getAccountId() {
        return mAccountId;
    }

    public static class Builder {
        private final BillingFlowParams mParams = new BillingFlowParams();

        public Builder setSku(String sku) {
            mParams.mSku = sku;
            return this;
        }

        public Builder setType(String type) {
            mParams.mSkuType = type;
            return this;
        }

        public Builder setAccountId(String accountId) {
            mParams.mAccountId = accountId;
            return this;
        }

        public BillingFlowParams build() {
            return mParams;
        }
    }
}
