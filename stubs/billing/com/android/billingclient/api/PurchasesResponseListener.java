package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the Google Play Billing library, which no registry here serves (see README). */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
