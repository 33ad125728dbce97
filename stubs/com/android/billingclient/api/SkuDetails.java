/* Stand-in for Play Billing's SkuDetails: one product of the store's list. */
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    final String type;
    private final String title;
    private final String price;
    private final String currency;

    SkuDetails(String sku, String type, String title, String price, String currency) {
        this.sku = sku;
        this.type = type;
        this.title = title;
        this.price = price;
        this.currency = currency;
    }

    /** The formatted price. */
    public String a() {
        return price;
    }

    /** The currency code. */
    public String c() {
        return currency;
    }

    /** The product id. */
    public String d() {
        return sku;
    }

    /** The title. */
    public String e() {
        return title;
    }
}
