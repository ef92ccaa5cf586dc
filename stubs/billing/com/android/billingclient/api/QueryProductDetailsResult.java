package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the Google Play Billing library, which no registry here serves (see README). */
public final class QueryProductDetailsResult {
    private final List<ProductDetails> productDetailsList;

    QueryProductDetailsResult(List<ProductDetails> productDetailsList) {
        this.productDetailsList = productDetailsList;
    }

    public List<ProductDetails> getProductDetailsList() {
        return this.productDetailsList;
    }
}
