// Stand-in for Google Analytics v4's HitBuilders (not served here): builds a hit as a map of readable keys.
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            // These readable keys differ from the SDK's hits, which use Measurement Protocol keys
            // such as &t, &ec and &ea.
            hit.put("hitType", "screenview");
            return hit;
        }
    }

    public static class EventBuilder {
        private final Map<String, String> _hit = new HashMap<>();
        private int _products;

        public EventBuilder() {
            _hit.put("hitType", "event");
        }

        public EventBuilder setCategory(String category) {
            _hit.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            _hit.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            _hit.put("label", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            _hit.put("value", Long.toString(value));
            return this;
        }

        /** Products are numbered from 1 in the order added: product1.id, product1.name, ... */
        public EventBuilder addProduct(Product product) {
            _products++;
            _hit.putAll(product.toHitParams("product" + _products + "."));
            return this;
        }

        public EventBuilder setProductAction(ProductAction action) {
            _hit.putAll(action.toHitParams());
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(_hit);
        }
    }
}
