// Stand-in for RevenueCat's PurchasesError as shrunk name m (the first commit's interfaces use it); not served here.
package com.revenuecat.purchases;

public class m {
    public final String message;

    public m(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
