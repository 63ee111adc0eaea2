/*
 * Shows a premium upgrade screen and runs the one-time in-app purchase of the premium product
 * through the Play Billing client. onCreate binds the views, reads optional title and message
 * extras, and draws the screen from the stored premium flag. It then connects billing; once
 * connected it queries product details to show the price, then queries owned purchases to rewrite
 * the stored flag and redraw. Every billing call goes through executeBillingRequest, which runs
 * the call at once when connected or reconnects first. Tapping the premium panel starts the
 * purchase flow, results return through onPurchasesUpdated, and onDestroy ends the connection.
 */
package com.belrorio.emailtemplateslite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.belrorio.emailtemplateslite.util.Globals;

import java.util.ArrayList;
import java.util.List;

public class PremiumActivity extends Activity
        implements PurchasesUpdatedListener, BillingDynamics, View.OnClickListener, ActivityDynamics {

    public static final String TAG = "PremiumActivity";
    ImageView iPremiumHeader;
    TextView tPremiumTitle, tPremiumDetail, tPremiumMessage;
    View vPremium;
    ImageView iPremiumControl;
    TextView tPremiumControlTitle, tPremiumControlDetail, tPremiumControlMessage, tPremiumControlAction;
    Resources res;
    String premiumTitle, premiumMessage;
    private Activity activity;
    /**
     * Filled only by a successful details query; initiatePurchaseFlow searches it for the SKU, and
     * null or empty means details never arrived, so it reconnects instead of buying.
     */
    private List<SkuDetails> mSkuDetailsList;
    // Billing client.
    private BillingClient mBillingClient;
    /**
     * True only after setup reports OK and false again once the service disconnects;
     * executeBillingRequest reads it to choose between running a request now and reconnecting
     * first.
     */
    private boolean mIsBillingServiceConnected;
    /**
     * Passed by handlePurchase to acknowledgePurchase; the result is not inspected, so a failed
     * acknowledgement is not retried from this screen.
     */
    private AcknowledgePurchaseResponseListener mAcknowledgePurchaseResponseListener =
            new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    // Do nothing
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView installs the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_premium);
        this.activity = this;
        this.res = getResources();
        // Must run before refreshViews, which writes into the view fields bound here.
        initViews();
        Intent intent = getIntent();

        // Without an intent or extras, premiumTitle and premiumMessage stay null and refreshViews
        // passes null text to the non-premium title and the message view.
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                premiumTitle = extras.getString("PREMIUM_TITLE", "");
                premiumMessage = extras.getString("PREMIUM_MESSAGE", "");
            }
        }

        // Draws from the locally stored flag so the screen shows a state before billing answers;
        // queryPurchases redraws later from the store's data.
        refreshViews(Globals.isPremiumUser(activity));
        initBillingClient();
    }

    /**
     * Init in-app purchases products
     */
    @Override
    public void initBillingClient() {
        // This activity is registered as the purchase listener, so results of the purchase flow
        // come back to onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
        // The runnable runs only when setup returns OK; on a failed setup the screen keeps its
        // first drawing and no price is loaded.
        startBillingConnection(new Runnable() {
            @Override
            public void run() {
                android.util.Log.d(TAG, "Setup successful. Querying inventory.");
                getBillingProducts();
            }
        });
    }

    @Override
    public void startBillingConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                android.util.Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());
                // A non-OK code leaves the flag false and the runnable is not run; the next
                // executeBillingRequest starts a fresh connection attempt.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsBillingServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                mIsBillingServiceConnected = false;
            }
        });
    }

    @Override
    public void executeBillingRequest(Runnable runnable) {
        // Each request runs at most once: directly while connected, or from the setup callback
        // after a successful reconnect.
        if (mIsBillingServiceConnected) {
            runnable.run();
        } else {
            startBillingConnection(runnable);
        }
    }

    @Override
    public void getBillingProducts() {
        // A single-entry list, so the details answer holds at most the premium product.
        List<String> skus = new ArrayList<String>();
        skus.add("com.belrorio.emailtemplateslite.inapp.premium");
        querySkuDetailsAsync(BillingClient.SkuType.INAPP, skus);
    }

    @Override
    public void querySkuDetailsAsync(final @BillingClient.SkuType String itemType, final List<String> skuList) {
        // The loading text stays until the details answer replaces it with the price or with the
        // error string.
        tPremiumControlAction.setText(res.getString(R.string.loading));
        executeBillingRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(itemType);
                mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                            mSkuDetailsList = skuDetailsList;
                            // Update item information (price only)
                            for (SkuDetails skuDetail : skuDetailsList) {
                                String productId = skuDetail.getSku();
                                String price = skuDetail.getPrice();
                                // Only the premium product's formatted price goes into the action
                                // label; other returned SKUs leave it unchanged.
                                if ("com.belrorio.emailtemplateslite.inapp.premium".equals(productId)) {
                                    tPremiumControlAction.setText(price);
                                } else if ("android.test.purchased".equals(productId)) {

                                }
                            }
                            // Owned purchases are checked only after details succeed, so each
                            // successful load both prices the button and refreshes the premium
                            // flag.
                            queryPurchases(itemType);
                        } else {
                            tPremiumControlAction.setText(res.getString(R.string.error));
                        }
                    }
                });
            }
        });
    }

    @Override
    public void queryPurchases(final String itemType) {
        executeBillingRequest(new Runnable() {
            @Override
            public void run() {
                try {
                    Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(itemType);
                    List<Purchase> purchasesList = purchasesResult.getPurchasesList();
                    // A null list skips the reset, so the previously stored flag stays in force.
                    if (purchasesList != null) {
                        // Reset data flag on shared preferences
                        Globals.savePreferences("com.belrorio.emailtemplateslite.inapp.premium", false, BillingClient.SkuType.INAPP, activity);
                        for (Purchase purchase : purchasesList) {
                            String purchasedProductId = purchase.getSku();
                            int purchaseState = purchase.getPurchaseState();
                            if ("com.belrorio.emailtemplateslite.inapp.premium".equals(purchasedProductId)) {
                                boolean isPremium = purchaseState == Purchase.PurchaseState.PURCHASED;
                                Globals.savePreferences("com.belrorio.emailtemplateslite.inapp.premium", isPremium, BillingClient.SkuType.INAPP, activity);
                            } else if ("android.test.purchased".equals(purchasedProductId)) {

                            }
                        }
                    }
                } catch (Exception ex) {
                    // After an exception the stored flag keeps whatever value it had reached, and
                    // the redraw below still runs.
                    ex.printStackTrace();
                }
                // Runs on every path, including a null list, so the screen always reflects the
                // stored flag after a query.
                refreshViews(Globals.isPremiumUser(activity));
            }
        });
    }

    @Override
    public void initiatePurchaseFlow(final String sku) {
        // Details must be loaded before a flow can start, since BillingFlowParams is built from a
        // SkuDetails object, not from the SKU string.
        if (mSkuDetailsList != null && !mSkuDetailsList.isEmpty()) {
            executeBillingRequest(new Runnable() {
                @Override
                public void run() {
                    SkuDetails skuDetails = null;
                    for (SkuDetails sd : mSkuDetailsList) {
                        if (sku.equals(sd.getSku())) {
                            skuDetails = sd;
                            break;
                        }
                    }
                    BillingFlowParams mBillingParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                    int responseCode = mBillingClient.launchBillingFlow(activity, mBillingParams).getResponseCode();
                }
            });
        } else {
            // Without loaded details, an offline device gets a toast, while an online one rebuilds
            // the client and reloads details, so the user has to tap again to buy.
            if (!Globals.isConnected(activity)) {
                Globals.showToastMessage(res.getString(R.string.init_billing_client_connection_error), activity);
            } else {
                initBillingClient();
            }
        }
    }

    @Override
    public void handlePurchase(Purchase purchase) {
        // Pending and other states fall through with no change; only a completed purchase is
        // acknowledged, stored and thanked.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Acknowledgement goes through executeBillingRequest, so it may wait for a reconnect
            // before being sent.
            if (!purchase.isAcknowledged()) {
                acknowledgePurchase(purchase.getPurchaseToken(), mAcknowledgePurchaseResponseListener);
            }
            String purchasedProductId = purchase.getSku();
            if ("com.belrorio.emailtemplateslite.inapp.premium".equals(purchasedProductId)) {
                // Sets the same preference key that queryPurchases rewrites, so the next query
                // keeps or clears this flag from store data.
                Globals.savePreferences("com.belrorio.emailtemplateslite.inapp.premium", true, BillingClient.SkuType.INAPP, activity);
            } else if ("android.test.purchased".equals(purchasedProductId)) {

            }
            refreshViews(Globals.isPremiumUser(activity));
            Globals.showToastMessage(res.getString(R.string.inapp_thanks), activity);
        }
    }

    @Override
    public void consumePurchase(final String purchaseToken) {
        executeBillingRequest(new Runnable() {
            @Override
            public void run() {
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
                mBillingClient.consumeAsync(consumeParams, null);
            }
        });
    }

    @Override
    public void acknowledgePurchase(final String purchaseToken, final AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener) {
        executeBillingRequest(new Runnable() {
            @Override
            public void run() {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }
        });
    }

    @Override
    public void endBillingConnection() {
        // Only a client that reports ready is ended and its reference cleared.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult responseCode, List<Purchase> purchases) {
        // Each purchase reported with an OK result goes to handlePurchase; cancelled or failed
        // results change neither the flag nor the screen.
        if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                Log.i(TAG, "Purchased SKU: " + purchase.getSku());
                handlePurchase(purchase);
            }
        } else {
            responseCode.getResponseCode();
        }
    }

    /**
     * Only vPremium gets a click listener, making the whole panel the single purchase trigger.
     */
    private void initViews() {
        iPremiumHeader = findViewById(R.id.iPremiumHeader);
        tPremiumTitle = findViewById(R.id.tPremiumTitle);
        tPremiumDetail = findViewById(R.id.tPremiumDetail);
        tPremiumMessage = findViewById(R.id.tPremiumMessage);
        vPremium = findViewById(R.id.vPremium);
        vPremium.setOnClickListener(this);
        iPremiumControl = findViewById(R.id.iPremiumControl);
        tPremiumControlTitle = findViewById(R.id.tPremiumControlTitle);
        tPremiumControlDetail = findViewById(R.id.tPremiumControlDetail);
        tPremiumControlMessage = findViewById(R.id.tPremiumControlMessage);
        tPremiumControlAction = findViewById(R.id.tPremiumControlAction);
    }

    /**
     * Switches every part of the screen between the premium and non-premium look; it reads
     * premiumTitle and premiumMessage, so onCreate must set them before the first call.
     */
    private void refreshViews(boolean isPremiumUser) {
        // Header 48
        iPremiumHeader.setImageResource(
            getImageResource(
                activity, isPremiumUser, "ic_verified_user_black_48dp", "ic_lock_black_48dp"));
        if (isPremiumUser) {
            tPremiumTitle.setText(res.getString(R.string.premium_user));
            tPremiumDetail.setText(res.getString(R.string.premium_benefits));
        } else {
            tPremiumTitle.setText(premiumTitle);
            // The template string has two placeholders, filled with the app name and the benefits
            // text.
            tPremiumDetail.setText(
                res.getString(R.string.go_premium_detail)
                    .replace("#APP_NAME#", res.getString(R.string.app_name))
                    .replace("#PREMIUM_BENEFITS#", res.getString(R.string.premium_benefits)));
        }
        tPremiumMessage.setText(premiumMessage);
        // The caller-supplied message is shown only to non-premium users.
        tPremiumMessage.setVisibility(isPremiumUser ? View.GONE : View.VISIBLE);
        // Verified 18
        vPremium.setBackgroundResource(
            getBackgroundResource(
                activity, isPremiumUser, "green_500_standard_drawable", "blue_500_standard_drawable"));
        iPremiumControl.setImageResource(
            getImageResource(
                activity, isPremiumUser, "ic_check_circle_white_18dp", "ic_verified_user_white_18dp"));
        if (isPremiumUser) {
            tPremiumControlMessage.setText(res.getString(R.string.thank_you_premium_upgrade));
            tPremiumControlDetail.setText(res.getString(R.string.unlimited_access_premium_features));
        } else {
            tPremiumControlMessage.setText(res.getString(R.string.go_premium_one_purchase_detail));
            tPremiumControlDetail.setText(res.getString(R.string.go_premium_one_purchase_note));
        }
        // Hiding the control title and price label removes the purchase prompt once premium is
        // stored.
        tPremiumControlTitle.setVisibility(isPremiumUser ? View.GONE : View.VISIBLE);
        tPremiumControlAction.setVisibility(isPremiumUser ? View.GONE : View.VISIBLE);
    }

    // Call release function
    @Override
    protected void onDestroy() {
        // Releasing after super.onDestroy ends the billing connection when the screen is torn
        // down.
        super.onDestroy();
        releaseResources();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vPremium:
                // The stored flag is checked at tap time, so a user marked premium after the
                // screen opened gets the toast instead of a second purchase.
                if (!Globals.isPremiumUser(activity)) {
                    initiatePurchaseFlow("com.belrorio.emailtemplateslite.inapp.premium");
                } else {
                    Globals.showToastMessage(
                        Globals.getStringFromResources(R.string.you_are_already_a_premium_user, activity),
                        activity);
                }
                break;
        }
    }

    @Override
    public void releaseResources() {
        endBillingConnection();
    }

    /**
     * Picks one of two names by the condition and resolves it as a drawable in this app's package;
     * for example, true with these arguments looks up green_500_standard_drawable. Returns 0 when
     * no resource matches or the lookup throws.
     */
    public int getBackgroundResource(
            final Context context,
            boolean conditionRequired,
            final String drawableTrue,
            final String drawableFalse) {
        int result = 0;
        try {
            String resource = conditionRequired ? drawableTrue : drawableFalse;
            result = res.getIdentifier(resource, "drawable", context.getPackageName());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Same selection as getBackgroundResource but resolved under the mipmap type, so these icon
     * names must exist as mipmaps; a missing name yields 0.
     */
    public int getImageResource(
            final Context context,
            boolean conditionRequired,
            final String drawableTrue,
            final String drawableFalse) {
        int result = 0;
        try {
            String resource = conditionRequired ? drawableTrue : drawableFalse;
            result = res.getIdentifier(resource, "mipmap", context.getPackageName());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }
}
