/*
 * Shows the user's stored e-mail templates and handles every action on them: a tap opens an e-mail
 * from a template, a long press deletes one, the menu adds templates, deletes all of them or
 * toggles a reorder mode, and a broadcast receiver applies reorders. Startup loads the list
 * through TemplateDAO, then connects to the Play Billing library. A successful connection queries
 * the premium product, then the owned purchases, which store the premium flag in preferences and
 * call initAds. For non-premium users, initAds asks the consent library for a status and then
 * loads an adaptive banner. Public static flags (dataChanged, sortingContext, templateToMove,
 * templateToReorder) carry state that onResume, the receiver and the sorting code read. onDestroy
 * releases the receiver, billing connection, banner and DAO.
 */
package com.belrorio.emailtemplateslite;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.belrorio.emailtemplateslite.adapter.ListTemplatesAdapter;
import com.belrorio.emailtemplateslite.dao.DBHelper;
import com.belrorio.emailtemplateslite.dao.TemplateDAO;
import com.belrorio.emailtemplateslite.model.Template;
import com.belrorio.emailtemplateslite.util.AdsHelper;
import com.belrorio.emailtemplateslite.util.BackupHelper;
import com.belrorio.emailtemplateslite.util.Constants;
import com.belrorio.emailtemplateslite.util.Globals;
import com.belrorio.emailtemplateslite.util.SortingHelper;
import com.belrorio.emailtemplateslite.widget.FavoritesWidgetProvider;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the billing and list-click callbacks itself, so the same instance is passed as the
 * listener to BillingClient and to both ListView click hooks.
 */
public class ListTemplatesActivity extends AppCompatActivity implements PurchasesUpdatedListener, BillingDynamics, ActivityDynamics, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

    public static final String TAG = "ListTemplatesActivity";

    /**
     * Read in onNewIntent as a long extra; the default -1 means the intent carries no template id.
     */
    public static final String EXTRA_NEW_TEMPLATE = "extra_key_new_template";
    /**
     * Sent to AddTemplateActivity together with EXTRA_LIST_INDEX: the current template count, and
     * the index that getNextListIndex computes for the new entry.
     */
    public static final String EXTRA_LIST_SIZE = "extra_list_size";
    public static final String EXTRA_LIST_INDEX = "extra_list_index";
    public static final String EXTRA_RECIPIENT_FOCUSED = "extra_recipient_focused";
    public static final String EXTRA_TEMPLATE = "template";

    private Toolbar tTopBar;
    private TemplateDAO mTemplateDao;
    private ListView lTemplates;
    private TextView tEmptyListTemplates;
    private ListTemplatesAdapter mAdapter;
    private Activity activity;
    private List<Template> mListTemplates;
    private AdView mAdView;
    private FrameLayout adContainerView;
    private BroadcastReceiver notificationReceiver;
    /**
     * Static, so it stays set across instances. It is true while the user is picking templates to
     * reorder and is cleared only by releaseSortingContext.
     */
    public static boolean sortingContext;
    /**
     * Taken from the launching intent; when true, the first createList also broadcasts to the
     * favorites widget.
     */
    private boolean updateWidgets = false;
    /**
     * Id from the last onNewIntent extra. It keeps its last value between intents, and any value
     * other than -1 makes onNewIntent rebuild the list.
     */
    private long updatedTemplate = -1;

    /**
     * When set, onResume reloads the list and updates widgets. It is cleared in onCreate and after
     * that reload.
     */
    public static boolean dataChanged;
    /**
     * The two picks of a reorder: the template being moved, and the one whose position it takes.
     * sortItems reads both, and releaseSortingContextResources nulls both.
     */
    public static Template templateToMove;
    public static Template templateToReorder;
    private ConsentForm consentForm;
    private BillingClient mBillingClient;
    /**
     * Set true only on a successful setup and false on disconnect. executeBillingRequest checks it
     * to decide whether to reconnect before running a request.
     */
    private boolean mIsBillingServiceConnected;

    Resources res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onReceive runs on the main thread, so no broadcast is handled before onCreate returns
        // and the views below exist. The receiver is unregistered in releaseResources.
        notificationReceiver = new Receiver();
        IntentFilter intentFilter = new IntentFilter(Constants.BROADCAST_ACTION_FAVORITE_STATUS_CHANGED);
        intentFilter.addAction(Constants.BROADCAST_ACTION_TEMPLATES_SORTING_CHANGED);
        intentFilter.addAction(Constants.BROADCAST_ACTION_TEMPLATE_TO_MOVE_SELECTED);
        registerReceiver(notificationReceiver, intentFilter);

        setContentView(R.layout.activity_list_templates);

        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);

        // Kept as a field so the anonymous billing, consent and dialog callbacks can pass this
        // Activity as a Context.
        activity = this;

        res = getResources();

        // Must come before createList, because refreshList toggles lTemplates and
        // tEmptyListTemplates.
        initViews();

        mTemplateDao = new TemplateDAO(this);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            updateWidgets = bundle.getBoolean(Constants.EXTRA_UPDATE_WIDGETS, false);
        }

        // Needs both the views and the DAO set up above, so it cannot move earlier.
        createList(updateWidgets);

        // Started after the list is shown. The chain it begins ends in initAds, so the banner
        // appears only after the billing query runs.
        initBillingClient();

        // Clearing both flags here keeps the onResume that follows onCreate from reloading the
        // list a second time.
        dataChanged = false;
        BackupHelper.dataChanged = false;
    }

    /**
     * Runs when an existing instance is brought back with a new intent. A template id in the
     * extras triggers a full reload plus a widget update.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            updatedTemplate = bundle.getLong(EXTRA_NEW_TEMPLATE, -1);
        }
        if (updatedTemplate != -1) {
            createList(true);
        }
    }

    /**
     * enablePendingPurchases is required by the builder before build. If setup does not return OK,
     * the runnable never runs, so neither the product query nor the ad setup that follows it
     * starts.
     */
    @Override
    public void initBillingClient() {

        mBillingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();

        startBillingConnection(new Runnable() {
            @Override
            public void run() {

                Log.d(TAG, "Setup successful. Querying inventory.");

                getBillingProducts();
            }
        });
    }

    /**
     * executeOnSuccess may be null and runs only on an OK setup. On any other code the connected
     * flag stays as it was and nothing is retried here.
     */
    @Override
    public void startBillingConnection(final Runnable executeOnSuccess) {

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());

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

    /**
     * Runs the request at once when connected; otherwise it reconnects and runs it on success. If
     * that reconnect fails, the request is dropped.
     */
    @Override
    public void executeBillingRequest(Runnable runnable) {

        if (mIsBillingServiceConnected) {
            runnable.run();

        } else {
            // If billing service was disconnected, try to reconnect
            startBillingConnection(runnable);
        }
    }

    /**
     * Queries a single in-app product. The same id string is used in queryPurchases as the
     * preference key for premium status.
     */
    @Override
    public void getBillingProducts() {

        List<String> skuList = new ArrayList<>();
        skuList.add("com.belrorio.emailtemplateslite.inapp.premium");

        querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList);
    }

    /**
     * The request goes through executeBillingRequest, so it waits for a reconnect if needed. Only
     * an OK response with a non-null list moves on to queryPurchases for the same type; other
     * responses end the chain without ads being set up.
     */
    @Override
    public void querySkuDetailsAsync(@BillingClient.SkuType final String itemType, final List<String> skuList) {

        executeBillingRequest(new Runnable() {
            @Override
            public void run() {

                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList)
                        .setType(itemType);

                mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

                        // Process the result.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && skuDetailsList != null) {

                            queryPurchases(itemType);
                        }
                    }
                });
            }
        });
    }

    /**
     * Uses the client's synchronous queryPurchases, which reads the purchases the library already
     * knows about. The result ends up in the premium preference that Globals.isPremiumUser and the
     * menu read.
     */
    @Override
    public void queryPurchases(@BillingClient.SkuType final String itemType) {

        executeBillingRequest(new Runnable() {
            @Override
            public void run() {

                try {

                    Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(itemType);
                    List<Purchase> purchaseList = purchasesResult.getPurchasesList();
                    if (purchaseList != null) {

                        // Reset the premium status before checking the purchases
                        Globals.savePreferences("com.belrorio.emailtemplateslite.inapp.premium", false, "inapp", activity);

                        for (Purchase purchase : purchaseList) {

                            String productId = purchase.getSku();
                            int purchaseState = purchase.getPurchaseState();

                            if ("com.belrorio.emailtemplateslite.inapp.premium".equals(productId)) {

                                // Only PURCHASED counts. A PENDING premium purchase stores false,
                                // so the user keeps seeing ads until it completes.
                                Globals.savePreferences("com.belrorio.emailtemplateslite.inapp.premium", purchaseState == Purchase.PurchaseState.PURCHASED, "inapp", activity);
                            } else if ("android.test.purchased".equals(productId)) {
                                // Test purchases are ignored
                            }
                        }
                    }
                } catch (Exception e) {
                    // Errors are swallowed so initAds below still runs. The premium flag then
                    // stays as last saved, or false if the reset above already ran.
                    e.printStackTrace();
                }

                // Reached whether or not the purchase list was null or the query threw. initAds
                // itself returns early for premium users.
                initAds();
            }
        });
    }

    @Override
    public void initiatePurchaseFlow(final String sku) {
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    }

    @Override
    public void handlePurchase(Purchase purchase) {
    }

    @Override
    public void consumePurchase(final String purchaseToken) {
    }

    @Override
    public void acknowledgePurchase(final String purchaseToken, final AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener) {
    }

    /**
     * Ends the connection only when the client reports ready. The null afterwards keeps a second
     * call from touching the client.
     */
    @Override
    public void endBillingConnection() {

        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * Asks the consent library for the current status and stores whether the request comes from
     * the EEA or an unknown location. That flag controls the change-consent menu item. Inside that
     * region, a known status loads matching ads and UNKNOWN shows the form. Outside it,
     * personalized ads load with no form. If the update fails, the stored choice is used.
     */
    public void getConsentStatus() {

        ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
        String[] publisherIds = {"pub-0000000000000000"};

        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {

                ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
                boolean isEeaOrUnknown = consentInformation.isRequestLocationInEeaOrUnknown();

                Globals.savePreferences(Constants.IS_EEA_OR_UNKNOWN_XML_KEY, isEeaOrUnknown, Constants.GENERAL_XML_FILENAME, activity);
                // Rebuilds the menu so onCreateOptionsMenu re-reads the EEA flag just saved.
                invalidateOptionsMenu();

                if (isEeaOrUnknown) {

                    switch (consentStatus) {

                        case PERSONALIZED: {
                            initAds(true);
                            break;
                        }

                        case NON_PERSONALIZED: {
                            initAds(false);
                            break;
                        }

                        // Ads are not loaded here. displayConsentForm's close callback loads them
                        // once the user has chosen.
                        case UNKNOWN: {

                            displayConsentForm();
                            break;
                        }
                    }
                } else {

                    // If location is not in the EEA or unknown, load personalized ads with no consent form
                    initAds(true);
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {

                Log.e(TAG, "Error updating consent info: " + errorDescription);

                // Falls back to the status saved by an earlier consent form, since no fresh status
                // is available.
                initDefaultAdsConfiguration();
            }
        });
    }


    /**
     * Called from getConsentStatus for an UNKNOWN status and from the change-consent menu item.
     * The form is built with personalized, non-personalized and ad-free choices. It loads
     * asynchronously and shows itself from onConsentFormLoaded.
     */
    public void displayConsentForm() {

        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://apps.example/p/privacy-policy-general.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // Kept in a field because onConsentFormLoaded has to reach the built form to show it, and
        // the form only exists after build().
        consentForm = new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {

                    @Override
                    public void onConsentFormLoaded() {

                        // If showing fails, non-personalized ads are loaded so the screen still
                        // gets a banner.
                        try {
                            consentForm.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            initAds(false);
                        }
                    }

                    @Override
                    public void onConsentFormOpened() {}

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {

                        // Choosing ad-free only opens the premium screen; it does not buy
                        // anything. Non-personalized ads therefore load anyway.
                        if (userPrefersAdFree) {

                            startPremiumActivity(res.getString(R.string.go_premium_be_happy), res.getString(R.string.go_premium));
                            initAds(false);
                        } else {

                            // The choice is saved through AdsHelper, so
                            // initDefaultAdsConfiguration can reuse it on a later launch when the
                            // consent update fails.
                            boolean personalizedAds = AdsHelper.isPersonalizedAds(consentStatus);
                            AdsHelper.setConsentStatus(activity, personalizedAds);
                            initAds(personalizedAds);
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        Log.e(TAG, "Error loading consent form: " + errorDescription);
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();

        // Starts the asynchronous load; nothing is shown until onConsentFormLoaded fires.
        consentForm.load();
    }

    /**
     * Turns the saved consent status into an ad mode. An UNKNOWN status is treated as no consent,
     * giving non-personalized ads.
     */
    public void initDefaultAdsConfiguration() {

        ConsentStatus consentStatus = AdsHelper.getConsentStatus(activity);
        boolean personalizedAds = AdsHelper.isPersonalizedAds(consentStatus);

        if (consentStatus.equals(ConsentStatus.UNKNOWN)) {
            initAds(false);
        } else {
            initAds(personalizedAds);
        }
    }

    /**
     * Entry point after the purchase check. Premium users skip both the consent request and the
     * banner.
     */
    public void initAds() {

        boolean isPremiumUser = Globals.isPremiumUser(activity);

        if (isPremiumUser) {
            return;
        }

        getConsentStatus();
    }

    /**
     * Starts the Mobile Ads SDK, with nothing done on completion, and makes the banner container
     * visible. The banner load is posted to the main thread's queue so it runs after the current
     * callback returns. Any exception is caught so an ad failure cannot close the screen.
     */
    public void initAds(final boolean personalizedAds) {

        try {

            MobileAds.initialize(this, new OnInitializationCompleteListener() {

                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {}
            });

            // Stored in a field because loadBanner and refreshAd add, remove and hide views in
            // this container.
            adContainerView = findViewById(R.id.ad_view_container);
            adContainerView.setVisibility(View.VISIBLE);
            adContainerView.post(new Runnable() {

                @Override
                public void run() {
                    loadBanner(personalizedAds);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The ad unit and the size must both be set on the AdView before loadAd. That is why the size
     * is computed before the request is built.
     */
    private void loadBanner(boolean personalizedAds) {

        // Any earlier banner is destroyed and removed first, so repeated consent results neither
        // leak nor stack banners in the container.
        if (mAdView != null) {
            mAdView.destroy();
        }
        mAdView = new AdView(this);
        mAdView.setAdUnitId(res.getString(R.string.ads_main_banner_id));
        adContainerView.removeAllViews();
        adContainerView.addView(mAdView);
        AdSize adSize = getAdSize();
        mAdView.setAdSize(adSize);
        mAdView.loadAd(AdsHelper.getAdRequest(personalizedAds));
    }

    /**
     * Converts the screen width from pixels to density-independent units. For example, 1080 px at
     * density 2.625 gives 411, and that width is passed in for an anchored adaptive banner in the
     * current orientation.
     */
    private AdSize getAdSize() {

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        // The cast truncates, so 1080 / 2.625 = 411.43 becomes 411.
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Called from onResume, so a purchase made on another screen takes effect on return. When no
     * banner exists, nothing happens; the banner is only created by the consent flow.
     */
    public void refreshAd() {

        try {

            if (mAdView != null) {

                // Premium users no longer get ads; everyone else resumes the banner
                if (Globals.isPremiumUser(activity)) {

                    // Destroying the banner, emptying the container and setting it to GONE removes
                    // the ad space from the layout, not just the ad.
                    mAdView.destroy();
                    mAdView = null;

                    adContainerView.removeAllViews();
                    adContainerView.setVisibility(View.GONE);
                } else {

                    // Matches the pause in onPause.
                    mAdView.resume();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads every template from the DAO and then updates visibility. The adapter is replaced
     * only for a non-empty list. With an empty result, the old adapter stays attached but
     * refreshList hides the ListView. The adapter keeps the same list object that the delete
     * dialogs later change in place.
     */
    public void createList(boolean updateWidgets) {

        mListTemplates = mTemplateDao.getAllTemplates();

        if (mListTemplates != null && !mListTemplates.isEmpty()) {

            mAdapter = new ListTemplatesAdapter(this, mListTemplates);
            lTemplates.setAdapter(mAdapter);
        }

        refreshList(updateWidgets);
    }

    /**
     * Releases the receiver, billing, banner and DAO after the framework's own teardown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
    }


    /**
     * Consumes every Back press; onKeyDownAction decides whether to leave the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            onKeyDownAction();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * While sorting, Back only leaves sorting mode and redraws the rows; a second Back then closes
     * the screen.
     */
    public void onKeyDownAction() {

        if (sortingContext) {

            releaseSortingContext();
            refreshList(false);

            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        } else {
            finish();
        }
    }

    /**
     * Both click types are handled by this activity through onItemClick and onItemLongClick.
     */
    private void initViews() {

        lTemplates = findViewById(R.id.lTemplates);
        tEmptyListTemplates = findViewById(R.id.tEmptyListTemplates);

        lTemplates.setOnItemClickListener(this);
        lTemplates.setOnItemLongClickListener(this);
    }

    /**
     * The premium item's title changes for premium users. The consent item is shown only to
     * non-premium users whose saved location is in the EEA or unknown. Both are re-evaluated each
     * time invalidateOptionsMenu runs.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_list_templates, menu);

        MenuItem menuItemGoPremium = menu.findItem(R.id.goPremium);
        MenuItem menuItemChangeConsent = menu.findItem(R.id.changeConsent);

        boolean isPremiumUser = Globals.isPremiumUser(this);
        boolean isRequestLocationInEeaOrUnknown = Globals.isRequestLocationInEeaOrUnknown(this);

        menuItemGoPremium.setTitle(isPremiumUser ? R.string.premium_user : R.string.go_premium);
        menuItemChangeConsent.setVisible(isRequestLocationInEeaOrUnknown && !isPremiumUser);

        return true;
    }


    /**
     * Every branch ends at the same return false, so the result is false even for items handled
     * here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Bundle bundle = new Bundle();
        int id = item.getItemId();

        if (id == android.R.id.home) {

            //On click of "Up" button, return back and release the resources
            finish();

        } else if (id == R.id.changeConsent) {

            displayConsentForm();

        } else if (id == R.id.sortTemplates) {

            // Reordering needs at least two templates; with zero or one, only a message is shown.
            if (mListTemplates != null && mListTemplates.size() > 1) {

                // Each press toggles the mode. Turning it off also clears any pick already made,
                // so a later reorder cannot reuse a stale template.
                sortingContext = !sortingContext;

                if (sortingContext) {

                    Globals.showToastMessage(Globals.getStringFromResources(R.string.select_item_to_move, activity), activity);

                } else {

                    releaseSortingContextResources();
                }

                refreshList(false);

                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }

            } else {

                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_enough_entries_to_enable_sorting, activity), activity);
            }

        } else if (id == R.id.deleteAllTemplates) {

            if (Globals.isValidValue(mListTemplates)) {
                showDeleteAllDialogConfirmation();
            }

        } else if (id == R.id.addTemplate) {

            // Free users are capped at ten templates. With ten or more, the premium screen opens
            // instead; with nine, the add screen opens and receives a size of 9.
            if (!Globals.isPremiumUser(activity) && mListTemplates != null && mListTemplates.size() >= 10) {

                startPremiumActivity();

            } else {

                bundle.putInt(EXTRA_LIST_SIZE, mListTemplates != null ? mListTemplates.size() : 0);
                // The new template's index is one past the last listed template's index, or 0 for
                // an empty list.
                bundle.putLong(EXTRA_LIST_INDEX, getNextListIndex(mListTemplates));

                Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP, AddTemplateActivity.class);
            }

        } else if (id == R.id.settings) {

            Globals.startGenericActivity(activity, null, Intent.FLAG_ACTIVITY_NEW_TASK, SettingsActivity.class);

        } else if (id == R.id.goPremium) {

            startPremiumActivity(res.getString(R.string.go_premium_be_happy), res.getString(R.string.go_premium));

        } else if (id == R.id.rate) {

            if (Globals.isConnected(activity)) {

                Globals.startExternalActivity(Constants.PLAY_STORE_APP_LINK, Intent.ACTION_VIEW, activity);
            } else {

                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
            }

        } else if (id == R.id.share) {

            Globals.startExternalActivity(Constants.WEB_APP_LINK, activity);

        } else if (id == R.id.moreApps) {

            if (Globals.isConnected(activity)) {

                Globals.startExternalActivity("https://play.google.com/store/apps/dev?id=0000000000000000000", Intent.ACTION_VIEW, activity);

            } else {

                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
            }

        } else if (id == R.id.emailSupport) {

            if (Globals.isConnected(activity)) {

                Globals.startEmailActivity(activity, new String[]{"support@apps.example"}, Globals.getSupportEmailSubject(activity), "");
            } else {

                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
            }
        }
        return false;
    }

    /**
     * Opens the premium screen with fixed texts about the template limit. The two-argument variant
     * below takes its title and message from the caller.
     */
    public void startPremiumActivity() {

        Bundle bundle = new Bundle();
        bundle.putString("PREMIUM_TITLE", res.getString(R.string.unlimited_services));
        bundle.putString("PREMIUM_MESSAGE", res.getString(R.string.unlimited_templates_detail));

        Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, PremiumActivity.class);
    }

    /**
     * Only switches between the list and the empty-state text; it does not reload data. The widget
     * broadcast is sent only when asked for.
     */
    public void refreshList(boolean updateWidgets) {

        boolean isEmptyList = (mListTemplates == null || mListTemplates.isEmpty());

        tEmptyListTemplates.setVisibility(isEmptyList ? View.VISIBLE : View.GONE);
        lTemplates.setVisibility(isEmptyList ? View.GONE : View.VISIBLE);

        if (updateWidgets) {
            updateWidgets();
        }
    }

    /**
     * Sends an explicit broadcast, with no action, to FavoritesWidgetProvider.
     */
    public void updateWidgets() {

        Intent intent = new Intent(this, FavoritesWidgetProvider.class);
        sendBroadcast(intent);
    }

    // short click will start email activity
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The row position maps straight to the adapter item. The template's recipients, copies,
        // subject and body are passed to the e-mail screen unchanged.
        Template clickedTemplate = mAdapter.getItem(position);
        Globals.startEmailActivity(activity, clickedTemplate.getEmail(), clickedTemplate.getCc(), clickedTemplate.getBcc(), clickedTemplate.getSubject(), clickedTemplate.getText());
    }

    // long click will request deletion
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

        Template clickedTemplate = mAdapter.getItem(position);
        showDeleteDialogConfirmation(clickedTemplate);

        // Returning true consumes the long press, so no short click fires after the delete dialog
        // opens.
        return true;
    }

    /**
     * On confirmation, deletes the template from the database and from the in-memory list the
     * adapter shares. It then refreshes visibility with a widget update, re-sets the adapter items
     * and adjusts sorting state. Choosing no only closes the dialog.
     */
    private void showDeleteDialogConfirmation(final Template clickedTemplate) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(res.getString(R.string.delete_template));
        builder.setMessage(clickedTemplate.getName());
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                if (mTemplateDao != null) {

                    mTemplateDao.deleteTemplate(clickedTemplate);
                    mListTemplates.remove(clickedTemplate);
                    // Passing true also updates the widget, since the deleted template may appear
                    // there.
                    refreshList(true);
                    mAdapter.setItems(mListTemplates);

                    // With two or more templates left, sorting mode stays on and only the picks
                    // are cleared. With one left, the mode ends too: three templates minus one
                    // keeps sorting; two minus one ends it.
                    if (mListTemplates != null && mListTemplates.size() > 1) {

                        releaseSortingContextResources();
                    } else {

                        releaseSortingContext();
                    }

                    mAdapter.notifyDataSetChanged();
                    Toast.makeText(ListTemplatesActivity.this, R.string.template_deleted_successfully, Toast.LENGTH_SHORT).show();
                }

                dialog.dismiss();
            }
        });
        builder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * On confirmation, empties the database and the shared in-memory list, then updates the widget
     * and always leaves sorting mode, because no templates remain to reorder.
     */
    private void showDeleteAllDialogConfirmation() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(res.getString(R.string.delete_all));
        builder.setMessage(res.getString(R.string.delete_all_templates_confirmation));
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                mTemplateDao.deleteAllTemplates();
                mListTemplates.clear();
                refreshList(true);
                releaseSortingContext();
                mAdapter.notifyDataSetChanged();
                Toast.makeText(ListTemplatesActivity.this, R.string.templates_deleted_successfully, Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * Pauses the banner while the screen is hidden; refreshAd resumes it or removes it in
     * onResume.
     */
    @Override
    public void onPause() {

        super.onPause();

        if (mAdView != null) {
            mAdView.pause();
        }
    }

    /**
     * Reloads the list when another screen or BackupHelper flagged a change, redraws the rows,
     * then updates the banner for the current premium status.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (dataChanged || BackupHelper.dataChanged) {

            if (BackupHelper.dataChanged) {

                // A BackupHelper change first closes and reopens the DAO, so the reload below goes
                // through a new connection.
                refreshDb();
                BackupHelper.dataChanged = false;
            }

            // Any half-finished reorder is dropped, because the templates it points to may have
            // changed.
            releaseSortingContext();
            createList(true);
            dataChanged = false;
        }

        if(mAdapter != null){
            mAdapter.notifyDataSetChanged();
        }

        refreshAd();
    }

    public void startPremiumActivity(String title, String message) {

        Bundle bundle = new Bundle();
        bundle.putString("PREMIUM_TITLE", title);
        bundle.putString("PREMIUM_MESSAGE", message);

        Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, PremiumActivity.class);
    }

    /**
     * The unregister call sits in a try because unregisterReceiver throws IllegalArgumentException
     * for a receiver that is not registered. The DAO is closed last, after the callbacks that
     * might touch it are stopped.
     */
    @Override
    public void releaseResources() {

        releaseSortingContext();

        try {
            unregisterReceiver(notificationReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        endBillingConnection();

        if (mAdView != null) {
            mAdView.destroy();
        }

        mTemplateDao.close();
    }

    /**
     * Clears the picks but leaves sortingContext as it is, so the user can start another reorder
     * straight away.
     */
    public void releaseSortingContextResources() {

        templateToMove = null;
        templateToReorder = null;
    }

    /**
     * Clears the picks and also leaves sorting mode.
     */
    public void releaseSortingContext() {

        releaseSortingContextResources();
        sortingContext = false;
    }

    /**
     * Writes new positions to the index column in the database only; the in-memory list is left
     * unchanged, and the receiver reloads it afterwards. Returns false when fewer than two
     * templates exist, when either pick is null, when both positions are equal, or when any step
     * throws; otherwise it returns true.
     */
    public boolean sortItems(Template templateToMove, Template templateToReorder) {

        boolean isNewPositionSet = true;

        try {

            if (mListTemplates == null || mListTemplates.size() <= 1 || templateToMove == null || templateToReorder == null) {

                return false;
            }

            long targetPosition = templateToReorder.getPosition();
            long newPosition = targetPosition;
            long oldPosition = templateToMove.getPosition();

            // The neighbour's new spot is one step toward the mover's side. Moving from 1 onto 4
            // puts the mover at 4 and the target at 3. Moving from 4 onto 1 puts the mover at 1
            // and the target at 2.
            if (oldPosition < newPosition) { // Moving down

                newPosition -= 1;
            } else if (oldPosition > newPosition) { // Moving up

                newPosition += 1;
            } else {

                return false;
            }

            // Running position handed to SortingHelper for each template that is neither the mover
            // nor the target. It restarts one past the last position given out.
            long currentIndex = 0;

            for (int i = 0; i < mListTemplates.size(); i++) {

                Template template = mListTemplates.get(i);
                long workingPosition = 0;


                // Templates are matched by id, not by object, so list entries and the static picks
                // may be different objects.
                if (template.getId() == templateToMove.getId()) {

                    // The moved template takes the place of the target one
                    workingPosition = targetPosition;
                    mTemplateDao.updateTemplate(workingPosition, template.getId(), DBHelper.COLUMN_TEMPLATE_INDEX);
                } else if (template.getId() == templateToReorder.getId()) {

                    workingPosition = newPosition;
                    mTemplateDao.updateTemplate(workingPosition, template.getId(), DBHelper.COLUMN_TEMPLATE_INDEX);
                } else {

                    // Every other template gets a position from SortingHelper based on the running
                    // index and the two positions chosen above.
                    workingPosition = SortingHelper.getNewPosition(currentIndex, targetPosition, newPosition);
                    mTemplateDao.updateTemplate(workingPosition, template.getId(), DBHelper.COLUMN_TEMPLATE_INDEX);
                    currentIndex = workingPosition + 1;
                }
            }
        } catch (Exception e) {

            isNewPositionSet = false;
            e.printStackTrace();
        }

        return isNewPositionSet;
    }

    /**
     * Takes the last template's index plus one, not the largest index, so the result depends on
     * the order getAllTemplates returns. For example, a last index of 7 gives 8. A null or empty
     * list gives 0.
     */
    public static long getNextListIndex(List<Template> listTemplates) {

        long listIndex = 0;

        try {

            // On addition the order will be from the oldest to the newest
            if (listTemplates != null && listTemplates.size() > 0) {

                listIndex = listTemplates.get(listTemplates.size() - 1).getIndex();
                listIndex += 1;
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        return listIndex;
    }

    /**
     * Closes the DAO and opens it again. An SQLException on reopen is only printed, leaving the
     * DAO as open left it.
     */
    public void refreshDb() {

        mTemplateDao.close();

        try {

            mTemplateDao.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the reorder broadcasts. When the first template is picked, the rows are redrawn and
     * the user is asked for a new position. When the reorder is confirmed, sortItems uses the
     * static picks; on success the picks are cleared, sorting mode stays on and the list is
     * reloaded from the database. On failure an error message is shown and the picks are kept.
     */
    private class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                String action = intent.getAction();

                // A switch on a null String throws NullPointerException, which the catch below
                // absorbs for an intent without an action.
                switch (action) {

                    case Constants.BROADCAST_ACTION_TEMPLATE_TO_MOVE_SELECTED:
                        refreshList(false);

                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                        Globals.showToastMessage(Globals.getStringFromResources(R.string.select_new_position, activity), activity);
                        break;
                    case Constants.BROADCAST_ACTION_TEMPLATES_SORTING_CHANGED:

                        if (sortItems(templateToMove, templateToReorder)) {

                            releaseSortingContextResources();
                            // The list is reloaded instead of patched, because sortItems changed
                            // only the database, and the widget is updated with it.
                            createList(true);
                        } else {

                            Globals.showToastMessage(Globals.getStringFromResources(R.string.error, activity), activity);
                        }
                        break;
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    }
}
