package com.belrorio.emailtemplateslite;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Implemented by activities that talk to the billing client: connecting, querying the premium
 * item and its purchases, and buying it.
 */
public interface BillingDynamics {

    /**
     * Set up the client before any connection is started or any request is made.
     */
    public void initBillingClient();

    public void startBillingConnection(Runnable executeOnSuccess);

    /**
     * Takes the request as a Runnable, so callers hand over work instead of waiting for a result.
     */
    public void executeBillingRequest(Runnable runnable);

    public void getBillingProducts();

    public void querySkuDetailsAsync(String itemType, List<String> skuList);

    public void queryPurchases(String itemType);

    public void initiatePurchaseFlow(String sku);

    public void handlePurchase(Purchase purchase);

    public void consumePurchase(String purchaseToken);

    /**
     * The acknowledge result comes back through the listener, because the method itself returns
     * nothing.
     */
    public void acknowledgePurchase(String purchaseToken, AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener);

    public void endBillingConnection();

}
