package com.android.billingclient.api;

/** Stand-in for the Google Play Billing library, which no registry here serves (see README). */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
