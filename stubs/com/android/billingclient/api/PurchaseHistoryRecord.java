// Stand-in for the Play Billing PurchaseHistoryRecord: a past purchase's product and time.
package com.android.billingclient.api;

public final class PurchaseHistoryRecord {
    private final String sku;
    private final long purchaseTime;

    PurchaseHistoryRecord(String sku, long purchaseTime) {
        this.sku = sku;
        this.purchaseTime = purchaseTime;
    }

    public String getSku() { return sku; }

    public long getPurchaseTime() { return purchaseTime; }
}
