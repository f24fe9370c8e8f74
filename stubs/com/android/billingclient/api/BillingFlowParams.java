// Stand-in for the Play Billing BillingFlowParams: the product a billing flow is for.
package com.android.billingclient.api;

/**
 * Keeps only SkuDetails; unlike Play Billing, the old-SKU and proration settings are ignored.
 */
public final class BillingFlowParams {
    public interface ProrationMode {
        int IMMEDIATE_WITHOUT_PRORATION = 3;
    }

    final SkuDetails skuDetails;

    private BillingFlowParams(SkuDetails skuDetails) { this.skuDetails = skuDetails; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private SkuDetails skuDetails;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public Builder setOldSku(String oldSku, String purchaseToken) { return this; }

        public Builder setReplaceSkusProrationMode(int mode) { return this; }

        public BillingFlowParams build() { return new BillingFlowParams(skuDetails); }
    }
}
