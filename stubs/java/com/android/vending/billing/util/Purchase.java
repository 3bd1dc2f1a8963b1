// Stand-in for Google Play In-app Billing v3's Purchase (not served here): a purchase that went through.
package com.android.vending.billing.util;

public class Purchase {
    private final String _sku;
    private final String _developerPayload;

    public Purchase(String sku, String developerPayload) {
        _sku = sku;
        _developerPayload = developerPayload;
    }

    public String getSku() {
        return _sku;
    }

    public String getDeveloperPayload() {
        return _developerPayload;
    }
}
