/*
 * Declares callback a with two overloads: an m with a Boolean, or an h with a k.
 */
package com.revenuecat.purchases.a;

import com.android.billingclient.api.h;
import com.revenuecat.purchases.k;
import com.revenuecat.purchases.m;

public interface a {
    void a(m error, Boolean restored);
    void a(h purchase, k purchaserInfo);
}
