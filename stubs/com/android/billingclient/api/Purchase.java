/*
 * Stand-in for the Play billing client library (not served in a version with this API): only the
 * members this app calls. No store is behind it, so every user stays unpaid.
 */
package com.android.billingclient.api;

import java.util.List;

/** An item the user owns; the stand-in's token is the item's SKU. */
public class Purchase {

    public @interface PurchaseState {
        int PURCHASED = 1;
    }

    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        // Always true; real purchases may still await acknowledgement.
        return true;
    }

    public String getPurchaseToken() {
        return sku;
    }

    public static class PurchasesResult {

        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
