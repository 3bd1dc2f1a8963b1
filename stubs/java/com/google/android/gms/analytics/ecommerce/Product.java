// Stand-in for Google Analytics v4's ecommerce Product (not served here).
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class Product {
    private final Map<String, String> _params = new HashMap<>();

    public Product setId(String id) {
        _params.put("id", id);
        return this;
    }

    public Product setName(String name) {
        _params.put("name", name);
        return this;
    }

    public Product setPrice(double price) {
        _params.put("price", Double.toString(price));
        return this;
    }

    /** For HitBuilders: this product's values, each key prefixed. */
    public Map<String, String> toHitParams(String prefix) {
        Map<String, String> params = new HashMap<>();
        for (Map.Entry<String, String> e : _params.entrySet()) {
            params.put(prefix + e.getKey(), e.getValue());
        }
        return params;
    }
}
