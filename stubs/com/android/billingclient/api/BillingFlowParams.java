/*
 * Stand-in for the billing client's purchase flow parameters (see BillingClient): the product and
 * its type.
 */
package com.android.billingclient.api;

/**
 * Holds the product and its type from the builder; build returns the builder's single instance, so
 * later setter calls change it.
 */
public class BillingFlowParams {

    private String sku;
    private String skuType;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getSku() {
        return sku;
    }

    public String getSkuType() {
        return skuType;
    }

    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        public Builder setType(String skuType) {
            params.skuType = skuType;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
