// Stand-in for Play Billing's SkuDetails as shrunk name k (PurchaseDialog uses it); not served here.
package com.android.billingclient.api;

public class k {
    private final String sku, price, title, description;
    private final long priceMicros;

    public k(String sku, String price, long priceMicros, String title, String description) {
        this.sku = sku;
        this.price = price;
        this.priceMicros = priceMicros;
        this.title = title;
        this.description = description;
    }

    public String a() {
        return sku;
    }

    public String b() {
        return price;
    }

    public long c() {
        return priceMicros;
    }

    public String d() {
        return title;
    }

    public String e() {
        return description;
    }
}
