// Stand-in for the Play Billing SkuDetailsResponseListener: receives the looked-up products.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult result, List<SkuDetails> details);
}
