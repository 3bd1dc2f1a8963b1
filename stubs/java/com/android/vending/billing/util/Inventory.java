// Stand-in for Google Play In-app Billing v3's Inventory (not served here): the product details found; it owns nothing.
package com.android.vending.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, SkuDetails> _skuMap = new HashMap<String, SkuDetails>();

    void addSkuDetails(SkuDetails details) {
        _skuMap.put(details.getSku(), details);
    }

    public SkuDetails getSkuDetails(String sku) {
        return _skuMap.get(sku);
    }
}
