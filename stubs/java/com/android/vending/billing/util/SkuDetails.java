// Stand-in for Google Play In-app Billing v3's SkuDetails (not served here): a product's price as the store gives it.
package com.android.vending.billing.util;

public class SkuDetails {
    private final String _sku;
    private final String _price;
    private final String _priceCurrencyCode;

    public SkuDetails(String sku, String price, String priceCurrencyCode) {
        _sku = sku;
        _price = price;
        _priceCurrencyCode = priceCurrencyCode;
    }

    public String getSku() {
        return _sku;
    }

    public String getPrice() {
        return _price;
    }

    public String getPriceCurrencyCode() {
        return _priceCurrencyCode;
    }
}
