/*
 * getOneTimePurchaseOfferDetails never gives null here, unlike the Play Billing library, where
 * subscriptions have none.
 */
package com.android.billingclient.api;

/** Stand-in for the Google Play Billing library, which no registry here serves (see README). */
public final class ProductDetails {
    private final String productId;
    private final OneTimePurchaseOfferDetails offer;

    ProductDetails(String productId, String formattedPrice) {
        this.productId = productId;
        this.offer = new OneTimePurchaseOfferDetails(formattedPrice);
    }

    public String getProductId() {
        return this.productId;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return this.offer;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return this.formattedPrice;
        }
    }
}
