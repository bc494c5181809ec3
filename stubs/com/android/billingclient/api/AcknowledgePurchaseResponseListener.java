// Stand-in for Google Play Billing (com.android.billingclient.api): only the members BillingActivity calls; it answers unpaid.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
