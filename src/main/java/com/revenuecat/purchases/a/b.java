package com.revenuecat.purchases.a;

import com.revenuecat.purchases.e;
import com.revenuecat.purchases.m;

import java.util.Map;

/**
 * Listener interface for receiving product data
 */
public interface b {
    /**
     * Products arrive keyed by String, and the two overloads differ only in parameter type.
     */
    void a(Map<String, e> products);
    void a(m error);
}
