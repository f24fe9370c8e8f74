// Stand-in for the Play Billing (v3) BillingClient: connects at once and answers as for an
// unpaid user; only purchases recorded by a test's recordPurchaseForTests are reported.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public final class BillingClient {
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** Recorded purchases, newest first; guarded by itself. */
    private static final List<Purchase> PURCHASES = new ArrayList<>();
    private static int orders;

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() { return this; }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Play Billing's build throws IllegalArgumentException without a listener or without
         * enablePendingPurchases; this stub builds anyway, and enablePendingPurchases does
         * nothing.
         */
        public BillingClient build() { return new BillingClient(listener); }
    }

    /** Test hook: record a purchase of sku (PURCHASED, not yet acknowledged) for the run. */
    public static void recordPurchaseForTests(String sku) {
        synchronized (PURCHASES) {
            int n = ++orders;
            PURCHASES.add(0, new Purchase(sku, "GPA.TEST-" + n, "token-" + n, System.currentTimeMillis(), false));
        }
    }

    /** Test hook: forget every recorded purchase. */
    public static void clearPurchasesForTests() {
        synchronized (PURCHASES) { PURCHASES.clear(); }
    }

    /** The store's catalogue: the three subscriptions and the test product; null if unknown. */
    private static String typeOf(String sku) {
        if (sku.equals("premium") || sku.equals("premium6m") || sku.equals("premium12m")) return SkuType.SUBS;
        return sku.equals("android.test.purchased") ? SkuType.INAPP : null;
    }

    private static List<Purchase> purchases(String skuType) {
        List<Purchase> found = new ArrayList<>();
        synchronized (PURCHASES) {
            for (Purchase p : PURCHASES) {
                String type = typeOf(p.sku);
                if (skuType.equals(type == null ? SkuType.SUBS : type)) found.add(p);
            }
        }
        return found;
    }

    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    public void startConnection(BillingClientStateListener l) {
        // Always reports OK on the main looper; the real client binds to the Play Store service
        // and can report errors such as BILLING_UNAVAILABLE.
        post(() -> l.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    /**
     * Empty body, while the real client releases its service connection.
     */
    public void endConnection() {}

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponseCode.OK, purchases(skuType));
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener l) {
        List<PurchaseHistoryRecord> history = new ArrayList<>();
        for (Purchase p : purchases(skuType)) history.add(new PurchaseHistoryRecord(p.sku, p.time));
        post(() -> l.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK), history));
    }

    /** Answers on the calling thread: a caller may block waiting for it. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            if (params.type.equals(typeOf(sku))) details.add(new SkuDetails(sku, params.type));
        }
        l.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
    }

    /** Ends without a purchase (USER_CANCELED) unless the sku has a recorded purchase. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<Purchase> bought = null;
        synchronized (PURCHASES) {
            for (Purchase p : PURCHASES) {
                if (p.sku.equals(params.skuDetails.getSku())) {
                    bought = new ArrayList<>();
                    bought.add(p);
                    break;
                }
            }
        }
        List<Purchase> result = bought;
        int code = result == null ? BillingResponseCode.USER_CANCELED : BillingResponseCode.OK;
        if (listener != null) post(() -> listener.onPurchasesUpdated(new BillingResult(code), result));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (PURCHASES) {
            for (int i = 0; i < PURCHASES.size(); i++) {
                Purchase p = PURCHASES.get(i);
                if (p.token.equals(params.purchaseToken)) {
                    PURCHASES.set(i, new Purchase(p.sku, p.orderId, p.token, p.time, true));
                    code = BillingResponseCode.OK;
                }
            }
        }
        BillingResult result = new BillingResult(code);
        post(() -> l.onAcknowledgePurchaseResponse(result));
    }
}
