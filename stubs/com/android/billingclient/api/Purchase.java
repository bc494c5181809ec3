// Stand-in for Google Play Billing (com.android.billingclient.api): only the members BillingActivity calls; it answers unpaid.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    /**
     * These fields are kept apart from originalJson, whereas the real Purchase parses every field
     * from that JSON. acknowledged never becomes true, even after acknowledgePurchase.
     */
    private final String sku;
    private final int purchaseState;
    private final String originalJson;
    private final String signature;
    private final String purchaseToken;
    private final String orderId;
    private final long purchaseTime;
    private boolean acknowledged = false;

    /**
     * For tests only (see BillingClient.testPurchases); purchaseState 1 = purchased, 2 = pending.
     */
    public Purchase(String sku, int purchaseState, String originalJson, String signature,
                    String purchaseToken, String orderId, long purchaseTime) {
        this.sku = sku;
        this.purchaseState = purchaseState;
        this.originalJson = originalJson;
        this.signature = signature;
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
        this.purchaseTime = purchaseTime;
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchasesList;

        public PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
