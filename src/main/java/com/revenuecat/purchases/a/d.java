/*
 * Declares a single callback a that receives one k value.
 */
package com.revenuecat.purchases.a;

import com.revenuecat.purchases.k;

public interface d {

    void a(k purchaserInfo);
}
