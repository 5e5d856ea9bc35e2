// Stand-in for RevenueCat's Package as shrunk name j (PurchaseDialog uses it); not served here.
package com.revenuecat.purchases;

public class j {
    private final com.android.billingclient.api.k product;

    public j(com.android.billingclient.api.k product) {
        this.product = product;
    }

    public com.android.billingclient.api.k b() {
        return product;
    }
}
