// Stand-in for RevenueCat's Offering as shrunk name e (the first commit's interfaces use it); not served here.
package com.revenuecat.purchases;

import java.util.Map;

public class e {
    private final Map<String, j> packages;

    public e(Map<String, j> packages) {
        this.packages = packages;
    }

    public Map<String, j> a() {
        return packages;
    }
}
