// Stand-in for RevenueCat's Purchases as shrunk name l (SDK and store not reachable here): it answers unpaid.
package com.revenuecat.purchases;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class l {
    private static l instance;
    private static Map<String, Date> entitlements = Collections.emptyMap();
    /** The app user id, made once per shared instance. */
    public final String a_4 = "$RCAnonymousID:" + UUID.randomUUID().toString().replace("-", "");

    public static synchronized l i() {
        if (instance == null) {
            instance = new l();
        }
        return instance;
    }

    /** Tests only: the active entitlements (id -> expiry) that purchaser info reports from now on. */
    public static synchronized void setEntitlementsForTest(Map<String, Date> active) {
        entitlements = new HashMap<>(active);
    }

    private static synchronized k purchaserInfo() {
        return new k(entitlements);
    }

    /** Offerings "PRO" (package "monthly") and "PROANNUAL" (package "annual"). */
    public void a(com.revenuecat.purchases.a.b listener) {
        Map<String, e> offerings = new HashMap<>();
        offerings.put("PRO", offering("monthly", "pro_monthly", "₺24,99", 24990000L,
                "Aylık PRO (Reklamsız)", "Bir ay boyunca reklamsız kullanım"));
        offerings.put("PROANNUAL", offering("annual", "pro_annual", "₺199,99", 199990000L,
                "Yıllık PRO (Reklamsız)", "Bir yıl boyunca reklamsız kullanım"));
        new Handler(Looper.getMainLooper()).post(() -> listener.a(offerings));
    }

    private static e offering(String packageId, String sku, String price, long micros, String title, String text) {
        com.android.billingclient.api.k product = new com.android.billingclient.api.k(sku, price, micros, title, text);
        return new e(Collections.singletonMap(packageId, new j(product)));
    }

    /** Restore: reports the purchaser info as it stands (nothing, unless a test set entitlements). */
    public void a(com.revenuecat.purchases.a.c listener) {
        b(listener);
    }

    /** Like the SDK's cached purchaser info: at once on the main thread, else posted to it. */
    public void b(com.revenuecat.purchases.a.c listener) {
        final k info = purchaserInfo();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listener.a(info);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> listener.a(info));
        }
    }

    /** No store here: every purchase ends in the error callback, not cancelled by the user. */
    public void a(Activity activity, String sku, String type, com.revenuecat.purchases.a.a listener) {
        final m error = new m("Purchases are not available: no store is reachable (" + sku + ")");
        new Handler(Looper.getMainLooper()).post(() -> listener.a(error, false));
    }
}
