// Stand-in for Google Analytics v4's ecommerce ProductAction (not served here).
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class ProductAction {
    private final Map<String, String> _params = new HashMap<>();

    public ProductAction(String action) {
        _params.put("productAction", action);
    }

    public ProductAction setTransactionId(String transactionId) {
        _params.put("transactionId", transactionId);
        return this;
    }

    /** For HitBuilders: this action's values. */
    public Map<String, String> toHitParams() {
        return new HashMap<>(_params);
    }
}
