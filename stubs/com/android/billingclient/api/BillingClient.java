// Stand-in for Google Play Billing (com.android.billingclient.api): only the members BillingActivity calls; it answers unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    /**
     * Test hook, never set by this stand-in. Null (the default) means unpaid: nothing is owned and
     * every purchase flow ends cancelled (code 1). A test may put purchases here; they are then
     * reported as owned, and a purchase flow for one of their SKUs ends with code 0 and that
     * purchase.
     */
    public static List<Purchase> testPurchases = null;

    private final PurchasesUpdatedListener listener;
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(0, ""));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> owned = new ArrayList<>();
        if (testPurchases != null) {
            owned.addAll(testPurchases);
        }
        return new Purchase.PurchasesResult(owned);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku));
        }
        responseListener.onSkuDetailsResponse(new BillingResult(0, ""), details);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<Purchase> bought = new ArrayList<>();
        if (testPurchases != null) {
            for (Purchase p : testPurchases) {
                if (p.getSku().equals(params.getSkuDetails().getSku())) {
                    bought.add(p);
                }
            }
        }
        BillingResult result = bought.isEmpty() ? new BillingResult(1, "Purchase cancelled") : new BillingResult(0, "");
        if (listener != null) {
            listener.onPurchasesUpdated(result, bought.isEmpty() ? null : bought);
        }
        return result;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(0, ""));
    }
}
