/*
 * Declares two overloads of callback a, taking either a k or an m.
 */
package com.revenuecat.purchases.a;

import com.revenuecat.purchases.k;
import com.revenuecat.purchases.m;

public interface c {

    void a(k info);
    void a(m error);
}
