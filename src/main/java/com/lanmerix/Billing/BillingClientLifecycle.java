/*
 * Connects the game to Google Play Billing for one-time in-app products and reports every outcome
 * back to the game activity. A single shared instance observes a lifecycle: ON_CREATE builds the
 * BillingClient and starts connecting, lost connections are retried after growing delays, and
 * ON_DESTROY ends the connection. The game names products by their 1-based position in
 * LIST_OF_SKUS, which GetSku and GetId convert to and from store product ids. pay looks up product
 * details and opens the purchase screen. The store answers in onPurchasesUpdated, which passes
 * purchased items through processPurchases to GooglePurchaseFinished; handlePurchase later
 * consumes or acknowledges them, and querySkuDetails sends localized prices to native code.
 */
package com.lanmerix.Billing;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.lanmerix.iron.android.IronActivity;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClientLifecycle implements LifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener {
    private static final long SKU_DETAILS_REQUERY_TIME = 14400000;
    private static final String TAG = "BillingLifecycle";
    /**
     * Volatile so that the unsynchronized first null check in getInstance sees a fully constructed
     * object published by another thread.
     */
    private static volatile BillingClientLifecycle INSTANCE = null;
    /**
     * Result codes passed as the first argument of GooglePurchaseFinished.
     */
    private static final int PURCHASE_RESULT_CANCEL = -1;
    private static final int PURCHASE_RESULT_SUCCESS = 0;
    private static final int PURCHASE_RESULT_FAILED = 1;
    private static final int PURCHASE_RESULT_UNKNOWN = -2;
    private static final String SKU_General_1 = "gog3_general_pack_1";
    private static final String SKU_General_2 = "gog3_general_pack_2";
    private static final String SKU_General_3 = "gog3_general_pack_3";
    private static final String SKU_Medel_1 = "gog3_medal_1";
    private static final String SKU_Medel_2 = "gog3_medal_2";
    private static final String SKU_Medel_3 = "gog3_medal_3";
    private static final String SKU_Medel_4 = "gog3_medal_4";
    private static final String SKU_Medel_5 = "gog3_medal_5";
    private static final String SKU_MedelPackage_1 = "gog3_medal_package_1";
    private static final String SKU_MedelPackage_2 = "gog3_medal_package_2";
    private static final String SKU_Medel_6 = "gog3_medal_6";
    private static final String SKU_Medel_7 = "gog3_medal_7";
    private static final String SKU_SpecialPackage_1 = "gog3_special_package_1";
    private static final String SKU_SpecialPackage_2 = "gog3_special_package_2";
    private static final String SKU_Item_17 = "gog3_item17";
    private static final String SKU_Item_18 = "gog3_item18";
    private static final String SKU_Item_19 = "gog3_item19";
    private static final String SKU_Item_20 = "gog3_item20";
    private static final String SKU_Item_21 = "gog3_item21";
    private static final String SKU_Item_22 = "gog3_item22";
    private static final String SKU_Item_23 = "gog3_item23";
    private static final String SKU_Item_24 = "gog3_item24";
    private static final String SKU_Item_25 = "gog3_item25";
    private static final String SKU_Item_26 = "gog3_item26";
    private static final String SKU_Item_27 = "gog3_item27";
    private static final String SKU_Item_28 = "gog3_item28";
    private static final String SKU_Item_29 = "gog3_item29";
    private static final String SKU_Item_30 = "gog3_item30";
    private static final String SKU_Item_31 = "gog3_item31";
    private static final String SKU_Item_32 = "gog3_item32";
    private static final String SKU_Item_33 = "gog3_item33";
    private static final String SKU_Item_34 = "gog3_item34";
    private static final String SKU_Item_35 = "gog3_item35";
    private static final String SKU_Item_36 = "gog3_item36";
    private static final String SKU_Item_37 = "gog3_item37";
    private static final String SKU_Item_38 = "gog3_item38";
    private static final String SKU_Item_39 = "gog3_item39";
    private static final String SKU_Item_40 = "gog3_item40";
    private static final String SKU_Item_41 = "gog3_item41";
    // Position in this list (1-based) is the product id used by the game; "null" marks unused slots
    private static final List<String> LIST_OF_SKUS = Collections.unmodifiableList(new ArrayList<String>() {
        {
            add(BillingClientLifecycle.SKU_General_1);
            add(BillingClientLifecycle.SKU_General_2);
            add(BillingClientLifecycle.SKU_General_3);
            add(BillingClientLifecycle.SKU_Medel_1);
            add(BillingClientLifecycle.SKU_Medel_2);
            add(BillingClientLifecycle.SKU_Medel_3);
            add(BillingClientLifecycle.SKU_Medel_4);
            add(BillingClientLifecycle.SKU_Medel_5);
            add(BillingClientLifecycle.SKU_MedelPackage_1);
            add(BillingClientLifecycle.SKU_MedelPackage_2);
            // Slots 11 and 12 hold the literal "null" so the products after them keep their
            // positions: for example, SKU_SpecialPackage_1 stays at id 13. pay and querySkuDetails
            // skip these slots.
            add("null");
            add("null");
            add(BillingClientLifecycle.SKU_SpecialPackage_1);
            add(BillingClientLifecycle.SKU_Medel_6);
            add(BillingClientLifecycle.SKU_SpecialPackage_2);
            add(BillingClientLifecycle.SKU_Medel_7);
            add(BillingClientLifecycle.SKU_Item_17);
            add(BillingClientLifecycle.SKU_Item_18);
            add(BillingClientLifecycle.SKU_Item_19);
            add(BillingClientLifecycle.SKU_Item_20);
            add(BillingClientLifecycle.SKU_Item_21);
            add(BillingClientLifecycle.SKU_Item_22);
            add(BillingClientLifecycle.SKU_Item_23);
            add(BillingClientLifecycle.SKU_Item_24);
            add(BillingClientLifecycle.SKU_Item_25);
            add(BillingClientLifecycle.SKU_Item_26);
            add(BillingClientLifecycle.SKU_Item_27);
            add(BillingClientLifecycle.SKU_Item_28);
            add(BillingClientLifecycle.SKU_Item_29);
            add(BillingClientLifecycle.SKU_Item_30);
            add(BillingClientLifecycle.SKU_Item_31);
            add(BillingClientLifecycle.SKU_Item_32);
            add(BillingClientLifecycle.SKU_Item_33);
            add(BillingClientLifecycle.SKU_Item_34);
            add(BillingClientLifecycle.SKU_Item_35);
            add(BillingClientLifecycle.SKU_Item_36);
            add(BillingClientLifecycle.SKU_Item_37);
            add(BillingClientLifecycle.SKU_Item_38);
            add(BillingClientLifecycle.SKU_Item_39);
            add(BillingClientLifecycle.SKU_Item_40);
            add(BillingClientLifecycle.SKU_Item_41);
        }
    });
    /**
     * Store ids listed here are acknowledged rather than consumed by handlePurchase, so they stay
     * owned. The list is built with no entries.
     */
    private static final List<String> LIST_OF_NONEXPENDABLE_SKUS = Collections.unmodifiableList(new ArrayList<String>() {
        {
        }
    });
    /**
     * Starting reconnect delay. It doubles after each scheduled retry, is capped by
     * RECONNECT_TIMER_MAX_TIME_MILLISECONDS, and returns to this value after a successful setup.
     */
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1000;
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 900000;
    private static final int RECONNECT_MAX_TIMES = 3;
    /**
     * Static, so the retry count is shared by every instance and survives destroy and a later
     * create.
     */
    private static int RECONNECT_TIMES = 0;
    /**
     * Product id of the latest pay call. onPurchasesUpdated uses it for cancel and failure
     * reports, because those results carry no purchase to read the id from. A second pay before
     * the first finishes replaces it.
     */
    private static int m_productid = 0;
    private Application app;
    private BillingClient billingClient;
    /**
     * Read from IronActivity once, when the instance is built. Every GooglePurchaseFinished call
     * and every billing flow launch use this reference.
     */
    IronActivity GameActivity = IronActivity.GetGameActivity();
    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
    /**
     * processPurchases posts the same list to both fields. postValue hands the value to the main
     * thread, so it can be called from billing callbacks.
     */
    public SingleLiveEvent<List<Purchase>> purchaseUpdateEvent = new SingleLiveEvent<>();
    public MutableLiveData<List<Purchase>> purchases = new MutableLiveData<>();
    /**
     * Bound to the main looper, so delayed reconnect attempts run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Turns a game product id into a store id by 1-based position: GetSku(1) gives SKU_General_1,
     * and GetSku(11) gives the placeholder "null". Zero or negative ids yield an empty string. Ids
     * above the list size of 41 make List.get throw IndexOutOfBoundsException.
     */
    public String GetSku(int product_id) {
        if (product_id <= 0) {
            return "";
        }
        return LIST_OF_SKUS.get(product_id - 1);
    }

    /**
     * Reverse of GetSku, found by a linear scan from position 1: SKU_Medel_1 gives 4 and
     * SKU_Item_17 gives 17. A store id not in the list gives 0, and the string "null" matches slot
     * 11 first. sku must not be null, since equals is called on it.
     */
    public int GetId(String sku) {
        int loop = 1;
        while (loop <= LIST_OF_SKUS.size()) {
            String tempsku = GetSku(loop);
            if (!sku.equals(tempsku)) {
                loop++;
            } else {
                return loop;
            }
        }
        return 0;
    }

    /**
     * Only stores the application. billingClient stays null until create() runs, so every billing
     * method needs ON_CREATE to have been delivered first.
     */
    public BillingClientLifecycle(Application app) {
        this.app = app;
    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists. The app argument
     * matters only on the first call; later calls return the existing instance and ignore it.
     */
    public static BillingClientLifecycle getInstance(Application app) {
        if (INSTANCE == null) {
            synchronized (BillingClientLifecycle.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BillingClientLifecycle(app);
                }
            }
        }
        return INSTANCE;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void create() {
        Log.d(TAG, "ON_CREATE");
        // Pending one-time purchases must be enabled for the builder; they arrive with a state
        // other than PURCHASED and are skipped by processPurchases.
        this.billingClient = BillingClient.newBuilder(this.app).setListener(this).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
        // startConnection is given this object as its listener, so the outcome arrives in
        // onBillingSetupFinished or onBillingServiceDisconnected.
        if (!this.billingClient.isReady()) {
            Log.d(TAG, "BillingClient: Start connection...");
            this.billingClient.startConnection(this);
        }
    }

    /**
     * Ends the connection only when ready. The client is not reused afterwards, and the next
     * ON_CREATE builds a new one.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        Log.d(TAG, "ON_DESTROY");
        if (this.billingClient.isReady()) {
            Log.d(TAG, "BillingClient can only be used once -- closing connection");
            this.billingClient.endConnection();
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + billingResult.getDebugMessage());
        // Only a successful setup resets the delay. Other response codes are just logged, and no
        // retry is scheduled from here.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            this.reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected");
        // The count is checked before it is incremented, so retries run while it is 0 to
        // RECONNECT_MAX_TIMES: at most four reconnects per process.
        if (!this.billingClient.isReady() && RECONNECT_TIMES <= RECONNECT_MAX_TIMES) {
            Log.d(TAG, "BillingClient: Start connection...");
            retryBillingServiceConnectionWithExponentialBackoff();
        }
    }

    /**
     * Counts the attempt, schedules startConnection on the main handler after the current delay,
     * then doubles the delay for the next one. Traced from 1000 ms with no successful setup in
     * between, the four permitted retries wait 1000, 2000, 4000 and 8000 ms. Each attempt again
     * ends in onBillingSetupFinished or onBillingServiceDisconnected.
     */
    private void retryBillingServiceConnectionWithExponentialBackoff() {
        RECONNECT_TIMES++;
        this.handler.postDelayed(() -> this.billingClient.startConnection(this), this.reconnectMilliseconds);
        this.reconnectMilliseconds = Math.min(this.reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }

    /**
     * Receives the outcome of a flow launched by pay and maps the store response code to a game
     * result code. Only the success path reads ids from the purchases themselves. Cancel and
     * failure reports use m_productid from the last pay call.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult == null) {
            Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
            return;
        }
        Log.d(TAG, "onPurchasesUpdated: responseCode:" + billingResult.getResponseCode() + ",debugMessage:" + billingResult.getDebugMessage());
        int responseCode = billingResult.getResponseCode();
        // OK with a null list falls through to the failure branch.
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            processPurchases(purchases);
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            this.GameActivity.GooglePurchaseFinished(PURCHASE_RESULT_CANCEL, m_productid, "", "");
        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            this.GameActivity.GooglePurchaseFinished(PURCHASE_RESULT_FAILED, m_productid, "", "");
            queryPurchases();
        } else {
            this.GameActivity.GooglePurchaseFinished(PURCHASE_RESULT_FAILED, m_productid, "", "");
        }
    }

    /**
     * Diagnostic only: counts acknowledged and unacknowledged entries and logs the two totals
     * without changing anything.
     */
    private void logAcknowledgementStatus(List<Purchase> purchasesList) {
        int ack_yes = 0;
        int ack_no = 0;
        for (Purchase purchase : purchasesList) {
            if (purchase.isAcknowledged()) {
                ack_yes++;
            } else {
                ack_no++;
            }
        }
        Log.d(TAG, "logAcknowledgementStatus: acknowledged=" + ack_yes + " unacknowledged=" + ack_no);
    }

    /**
     * Asks the store for one-time product details for every real slot in one request; with the two
     * "null" slots skipped, that is 39 products. Each answer is mapped back to its game id with
     * GetId, and its formatted price is handed to IronActivity.nativeSetProductPrice. A non-OK
     * response sets no prices.
     */
    public void querySkuDetails() {
        Log.d(TAG, "querySkuDetails");
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (int i = 1; i <= LIST_OF_SKUS.size(); i++) {
            String sku = GetSku(i);
            if (sku != null && !sku.equals("null")) {
                QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType("inapp").build();
                productList.add(product);
            }
        }
        if (productList.isEmpty()) {
            return;
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
        this.billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {
                List<ProductDetails> productDetailsList = productDetailsResult.getProductDetailsList();
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null) {
                    for (ProductDetails productDetails : productDetailsList) {
                        try {
                            // An exception while handling one product is printed and the loop
                            // moves on, so one bad entry does not block the remaining prices.
                            int id = BillingClientLifecycle.this.GetId(productDetails.getProductId());
                            // Only products with a one-time offer have a formatted price here.
                            // Others are skipped without a log line.
                            if (productDetails.getOneTimePurchaseOfferDetails() != null) {
                                String price = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                                Log.d(BillingClientLifecycle.TAG, "Item[" + id + "]:" + price);
                                IronActivity.nativeSetProductPrice(id, price);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Starts a purchase of one game product id. The id is stored in m_productid first so that
     * onPurchasesUpdated can name it later. Details are fetched before anything else because
     * launchBillingFlow needs a ProductDetails object. The final result arrives in
     * onPurchasesUpdated, not here.
     */
    public void pay(int product_id) {
        String sku = GetSku(product_id);
        m_productid = product_id;
        if (sku != null && !sku.equals("null")) {
            ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType("inapp").build());
            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
            this.billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {
                    List<ProductDetails> productDetailsList = productDetailsResult.getProductDetailsList();
                    // Reports failure with the product_id parameter captured by the callback, not
                    // with m_productid.
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || productDetailsList == null || productDetailsList.isEmpty()) {
                        Log.i(BillingClientLifecycle.TAG, "Get SkuDetails Failed,Msg=" + billingResult.getDebugMessage());
                        BillingClientLifecycle.this.GameActivity.GooglePurchaseFinished(PURCHASE_RESULT_FAILED, product_id, "", "");
                        return;
                    }
                    // The query names a single product, and the flow is launched once per returned
                    // detail entry, each launch a separate billing screen request on GameActivity.
                    for (ProductDetails productDetails : productDetailsList) {
                        try {
                            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build());
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
                            BillingResult result = BillingClientLifecycle.this.billingClient.launchBillingFlow(BillingClientLifecycle.this.GameActivity, flowParams);
                            int launchRet = result.getResponseCode();
                            // OK means only that the purchase screen opened. The payment result is
                            // delivered later to onPurchasesUpdated.
                            if (launchRet == BillingClient.BillingResponseCode.OK) {
                                Log.i(BillingClientLifecycle.TAG, "成功启动google支付");
                            } else {
                                Log.i(BillingClientLifecycle.TAG, "LaunchBillingFlow Fail,code=" + launchRet);
                                BillingClientLifecycle.this.GameActivity.GooglePurchaseFinished(PURCHASE_RESULT_FAILED, product_id, "", "");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            BillingClientLifecycle.this.GameActivity.GooglePurchaseFinished(PURCHASE_RESULT_FAILED, product_id, "", "");
                        }
                    }
                }
            });
            return;
        }
        // Reached for the "null" placeholder slots, such as ids 11 and 12, whose sku fails the
        // check above. They are reported as failed at once.
        this.GameActivity.GooglePurchaseFinished(PURCHASE_RESULT_FAILED, product_id, "", "");
    }

    /**
     * Re-reads every in-app purchase the account still owns and reports it through
     * processPurchases, so owned items not yet consumed reach the game again as successes.
     * onPurchasesUpdated calls this after ITEM_ALREADY_OWNED.
     */
    public void queryPurchases() {
        if (!this.billingClient.isReady()) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready");
        }
        Log.d(TAG, "queryPurchases: INAPP");
        this.billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                // processPurchases receives the list as is, null included, and logs the null case.
                BillingClientLifecycle.this.processPurchases(list);
            }
        });
    }

    /**
     * Reports every purchase in state PURCHASED to the game as a success. Nothing is consumed
     * here, so a purchase stays owned and is reported again on each later query until
     * handlePurchase consumes it.
     */
    private void processPurchases(List<Purchase> purchasesList) {
        if (purchasesList != null) {
            Log.d(TAG, "processPurchases: " + purchasesList.size() + " purchase(s)");
            for (Purchase purchase : purchasesList) {
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    Log.d(TAG, "processPurchases: skipping purchase in state " + purchase.getPurchaseState());
                    continue;
                }
                // Only the first product of each purchase is mapped to an id. A store id missing
                // from LIST_OF_SKUS is still reported, with id 0.
                List<String> products = purchase.getProducts();
                if (products != null && !products.isEmpty()) {
                    String sku = products.get(0);
                    int id = GetId(sku);
                    String json = purchase.getOriginalJson();
                    String sig = purchase.getSignature();
                    // The original JSON and signature are passed through unchanged alongside the
                    // success code.
                    this.GameActivity.GooglePurchaseFinished(PURCHASE_RESULT_SUCCESS, id, json, sig);
                }
            }
        } else {
            Log.d(TAG, "processPurchases: with no purchases");
        }
        if (isUnchangedPurchaseList(purchasesList)) {
            Log.d(TAG, "processPurchases: Purchase list has not changed");
            return;
        }
        // Both fields receive the same list, null included.
        this.purchaseUpdateEvent.postValue(purchasesList);
        this.purchases.postValue(purchasesList);
        if (purchasesList != null) {
            logAcknowledgementStatus(purchasesList);
        }
    }

    /**
     * Finishes a purchase after the game has handled it. It re-queries owned in-app purchases, and
     * for each PURCHASED one whose first product maps to productid, it consumes it or, for ids in
     * LIST_OF_NONEXPENDABLE_SKUS, acknowledges it. Consuming removes the purchase from later query
     * results, so processPurchases stops reporting it. Outcomes are only logged; a failed consume
     * leaves the purchase owned, and the next queryPurchases reports it again.
     */
    public void handlePurchase(final int productid) {
        this.billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if (purchases != null) {
                    Log.d(BillingClientLifecycle.TAG, "processPurchases: " + purchases.size() + " purchase(s)");
                    for (Purchase purchase : purchases) {
                        List<String> products = purchase.getProducts();
                        if (products != null && !products.isEmpty()) {
                            final String sku = products.get(0);
                            int id = BillingClientLifecycle.this.GetId(sku);
                            // Pending purchases are left alone. Several owned purchases for the
                            // same id are each processed.
                            if (id == productid && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                // Non-consumable items are only acknowledged; everything else is consumed
                                if (BillingClientLifecycle.this.IsNonexpendable(purchase)) {
                                    // Already-acknowledged purchases need no second call.
                                    if (!purchase.isAcknowledged()) {
                                        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                                        BillingClientLifecycle.this.billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                                            @Override
                                            public void onAcknowledgePurchaseResponse(BillingResult acknowledgeResult) {
                                                if (acknowledgeResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                    Log.d(BillingClientLifecycle.TAG, "onAcknowledgePurchaseResponse");
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                                    ConsumeResponseListener listener = new ConsumeResponseListener() {
                                        @Override
                                        public void onConsumeResponse(BillingResult consumeResult, String purchaseToken) {
                                            if (consumeResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                Log.d(BillingClientLifecycle.TAG, "onConsumeResponse");
                                            }
                                        }
                                    };
                                    // Consumption is keyed by the purchase token. The listener
                                    // only logs success.
                                    BillingClientLifecycle.this.billingClient.consumeAsync(consumeParams, listener);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Searches LIST_OF_NONEXPENDABLE_SKUS for the purchase's first product id. A purchase with no
     * products returns false. While the list is empty the loop never runs, so the result is false
     * for every purchase and handlePurchase consumes each one.
     */
    public boolean IsNonexpendable(Purchase purchase) {
        List<String> products = purchase.getProducts();
        if (products != null && !products.isEmpty()) {
            String sku = products.get(0);
            int loop = 1;
            while (loop <= LIST_OF_NONEXPENDABLE_SKUS.size()) {
                String temp = LIST_OF_NONEXPENDABLE_SKUS.get(loop - 1);
                if (!sku.equals(temp)) {
                    loop++;
                } else {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    private boolean isUnchangedPurchaseList(List<Purchase> purchasesList) {
        return false;
    }
}
