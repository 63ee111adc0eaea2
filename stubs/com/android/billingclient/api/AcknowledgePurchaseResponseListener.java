/*
 * Stand-in for the Play billing client library (not served in a version with this API): only the
 * members this app calls. No store is behind it, so every user stays unpaid.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
