/*
 * Stand-in for the Play billing client library (not served in a version with this API): only the
 * members this app calls. No store is behind it, so every user stays unpaid.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public @interface SkuType {
        String INAPP = "inapp";
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    /** Where the stand-in keeps the items the user owns: only a test's own call writes to it. */
    private static final String OWNED_ITEMS_FILE = "billing_stand_in_owned";
    private static final double PRICE = 1.99;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** For tests only: records the item as bought, as a completed purchase in the store would. */
    public static void recordPurchase(Context context, String sku) {
        owned(context).edit().putBoolean(sku, true).commit();
    }

    private static SharedPreferences owned(Context context) {
        return context.getSharedPreferences(OWNED_ITEMS_FILE, Context.MODE_PRIVATE);
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<>();
        // Every requested SKU gets the same price, 1.99 in the default locale's currency, with an
        // OK code; the real client returns details only for products the store knows.
        String price = NumberFormat.getCurrencyInstance().format(PRICE);
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku, price));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        for (String sku : owned(context).getAll().keySet()) {
            purchases.add(new Purchase(sku));
        }
        return new Purchase.PurchasesResult(purchases);
    }

    /** The flow opens and ends without a purchase, as when the user backs out of the store. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        boolean isOwned = owned(context).contains(params.getPurchaseToken());
        // The listener is called at once on the caller's thread, not later as in the real client,
        // and answers OK only for a token a test recorded.
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(isOwned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        String token = params.getPurchaseToken();
        boolean isOwned = owned(context).contains(token);
        // The item is removed and the listener called before this returns, whereas the real client
        // consumes through the store asynchronously.
        owned(context).edit().remove(token).commit();
        if (responseListener != null) {
            responseListener.onConsumeResponse(new BillingResult(isOwned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), token);
        }
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
