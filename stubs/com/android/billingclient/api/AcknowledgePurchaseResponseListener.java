// Stand-in for the Play Billing AcknowledgePurchaseResponseListener: told whether an acknowledgement took.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult result);
}
