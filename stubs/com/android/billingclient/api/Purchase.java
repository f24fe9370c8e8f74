// Stand-in for the Play Billing Purchase: a recorded purchase, always in state PURCHASED.
package com.android.billingclient.api;

import java.util.List;

/**
 * Holds a purchase's fields; getPurchaseState always gives PURCHASED, whereas Play Billing can
 * also report PENDING or UNSPECIFIED_STATE.
 */
public final class Purchase {
    public interface PurchaseState {
        int PURCHASED = 1;
    }

    public static final class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchases;

        PurchasesResult(int responseCode, List<Purchase> purchases) {
            this.responseCode = responseCode;
            this.purchases = purchases;
        }

        public int getResponseCode() { return responseCode; }

        public List<Purchase> getPurchasesList() { return purchases; }
    }

    final String sku;
    final String orderId;
    final String token;
    final long time;
    final boolean acknowledged;

    Purchase(String sku, String orderId, String token, long time, boolean acknowledged) {
        this.sku = sku;
        this.orderId = orderId;
        this.token = token;
        this.time = time;
        this.acknowledged = acknowledged;
    }

    public String getSku() { return sku; }

    public String getOrderId() { return orderId; }

    public String getPurchaseToken() { return token; }

    public int getPurchaseState() { return PurchaseState.PURCHASED; }

    public boolean isAcknowledged() { return acknowledged; }
}
