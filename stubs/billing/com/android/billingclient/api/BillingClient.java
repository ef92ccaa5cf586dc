package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Google Play Billing library, which no registry here serves (see README).
 * The store behind every client is this class's static state: a catalogue of one-time ("inapp")
 * products and the purchases owned, which only a test's calls set up. Listeners are called at
 * once, on the calling thread.
 */
public final class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    private static final Map<String, String> CATALOGUE = new HashMap<>();
    private static final List<Purchase> OWNED = new ArrayList<>();
    private static final List<BillingClient> CONNECTED = new ArrayList<>();
    private static boolean serviceAvailable = true;
    private static boolean userPays = false;
    private static int lastToken = 0;

    private PurchasesUpdatedListener purchasesUpdatedListener;
    private BillingClientStateListener stateListener;

    /** A test's call: puts a one-time product with its formatted price in the catalogue. */
    public static void addProduct(String productId, String formattedPrice) {
        CATALOGUE.put(productId, formattedPrice);
    }

    /** A test's call: whether the user pays in the purchase flows that follow; unpaid until then. */
    public static void setUserPays(boolean pays) {
        userPays = pays;
    }

    /** A test's call: the user owns a purchase of the product that still waits for payment. */
    public static void addPendingPurchase(String productId) {
        OWNED.add(new Purchase(productId, newToken(), Purchase.PurchaseState.PENDING));
    }

    /**
     * A test's call: taking the service down disconnects every ready client, and while it is down
     * startConnection reports a disconnect too.
     */
    public static void setServiceAvailable(boolean available) {
        serviceAvailable = available;
        if (!available) {
            List<BillingClient> dropped = new ArrayList<>(CONNECTED);
            CONNECTED.clear();
            for (BillingClient client : dropped) {
                client.stateListener.onBillingServiceDisconnected();
            }
        }
    }

    /** A test's call: empties the store and forgets every client. */
    public static void reset() {
        CATALOGUE.clear();
        OWNED.clear();
        CONNECTED.clear();
        serviceAvailable = true;
        userPays = false;
    }

    public static BillingClient newBuilder(Context context) {
        return new BillingClient();
    }

    public BillingClient setListener(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
        return this;
    }

    public BillingClient enablePendingPurchases(PendingPurchasesParams params) {
        return this;
    }

    public BillingClient build() {
        return this;
    }

    public boolean isReady() {
        return CONNECTED.contains(this);
    }

    public void startConnection(BillingClientStateListener listener) {
        this.stateListener = listener;
        if (!serviceAvailable) {
            listener.onBillingServiceDisconnected();
            return;
        }
        if (!isReady()) {
            CONNECTED.add(this);
        }
        listener.onBillingSetupFinished(answer(BillingResponseCode.OK));
    }

    public void endConnection() {
        CONNECTED.remove(this);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        if (isReady()) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                String price = CATALOGUE.get(product.productId);
                if (price != null) {
                    found.add(new ProductDetails(product.productId, price));
                }
            }
        }
        listener.onProductDetailsResponse(answer(BillingResponseCode.OK), new QueryProductDetailsResult(found));
    }

    /**
     * The flow ends through the PurchasesUpdatedListener before this returns: unpaid unless a
     * test has said that the user pays, and ITEM_ALREADY_OWNED for a product that is owned.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        if (!isReady() || !CATALOGUE.containsKey(productId)) {
            return answer(BillingResponseCode.ITEM_UNAVAILABLE);
        }
        if (owned(productId)) {
            this.purchasesUpdatedListener.onPurchasesUpdated(answer(BillingResponseCode.ITEM_ALREADY_OWNED), null);
        } else if (!userPays) {
            this.purchasesUpdatedListener.onPurchasesUpdated(answer(BillingResponseCode.USER_CANCELED), null);
        } else {
            Purchase purchase = new Purchase(productId, newToken(), Purchase.PurchaseState.PURCHASED);
            OWNED.add(purchase);
            this.purchasesUpdatedListener.onPurchasesUpdated(answer(BillingResponseCode.OK), Collections.singletonList(purchase));
        }
        return answer(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases = isReady() ? new ArrayList<>(OWNED) : new ArrayList<>();
        listener.onQueryPurchasesResponse(answer(BillingResponseCode.OK), purchases);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Purchase purchase = find(params.purchaseToken);
        if (purchase != null) {
            OWNED.remove(purchase);
        }
        listener.onConsumeResponse(answer(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = find(params.purchaseToken);
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        listener.onAcknowledgePurchaseResponse(answer(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED));
    }

    private static String newToken() {
        lastToken++;
        return "token" + lastToken;
    }

    private static boolean owned(String productId) {
        for (Purchase purchase : OWNED) {
            if (purchase.getProducts().get(0).equals(productId)) {
                return true;
            }
        }
        return false;
    }

    /** The owned purchase with that token; none on a client that is not ready. */
    private Purchase find(String purchaseToken) {
        if (!isReady()) {
            return null;
        }
        for (Purchase purchase : OWNED) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    /** What a call answers: the code, or SERVICE_DISCONNECTED on a client that is not ready. */
    private BillingResult answer(int code) {
        int responseCode = isReady() ? code : BillingResponseCode.SERVICE_DISCONNECTED;
        return new BillingResult(responseCode, "response code " + responseCode);
    }
}
