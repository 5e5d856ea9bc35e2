// Stand-in for RevenueCat's PurchaserInfo as shrunk name k (the first commit's interfaces use it); not served here.
package com.revenuecat.purchases;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class k {
    private final Map<String, Date> expiryDates;

    public k(Map<String, Date> activeEntitlements) {
        expiryDates = Collections.unmodifiableMap(new HashMap<>(activeEntitlements));
    }

    /** Ids of the active entitlements. */
    public Set<String> c() {
        return expiryDates.keySet();
    }

    /** Expiry date per active entitlement id. */
    public Map<String, Date> d() {
        return expiryDates;
    }
}
