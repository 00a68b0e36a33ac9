/*
 * Stand-in for the billing library's purchase class, under the obfuscated name the code uses
 * (com.android.billingclient.api.g): a() is the purchased product id. The stand-in client
 * (BillingClient) never makes one, since it owns no purchases; only test code constructs a g, to
 * hand a purchase to the activities' own callbacks.
 */
package com.android.billingclient.api;

public class g {

    private final String productId;

    public g(String productId) {
        this.productId = productId;
    }

    public String a() {
        return productId;
    }
}
