// Stand-in for Google Play Billing (com.android.billingclient.api): only the members BillingActivity calls; it answers unpaid.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    public SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
