// Stand-in for Google Play In-app Billing v3's IabHelper (the Play Store's billing service is not here): it answers unpaid.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Setup succeeds, the inventory owns nothing, and a purchase does not go through (it ends with
 * an error). Product details are known only when a test gives them. Results are reported at
 * once, since there is no store screen.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    private static boolean _nextPurchaseSucceeds = false;
    private static final Map<String, SkuDetails> _knownSkuDetails = new HashMap<String, SkuDetails>();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * For tests only: the next purchase goes through (once), with the payload it was given.
     */
    public static void setNextPurchaseSucceeds() {
        _nextPurchaseSucceeds = true;
    }

    /**
     * For tests only: the details the store reports for sku from now on.
     */
    public static void setSkuDetails(String sku, String price, String priceCurrencyCode) {
        _knownSkuDetails.put(sku, new SkuDetails(sku, price, priceCurrencyCode));
    }

    /**
     * The key is ignored, so no purchase signature is checked; the real helper verifies each
     * purchase against it.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        Inventory inventory = new Inventory();
        if (querySkuDetails && moreSkus != null) {
            for (String sku : moreSkus) {
                SkuDetails details = _knownSkuDetails.get(sku);
                if (details != null) {
                    inventory.addSkuDetails(details);
                }
            }
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        if (_nextPurchaseSucceeds) {
            _nextPurchaseSucceeds = false;
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(sku, extraData));
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Billing is not available: " + sku + " was not bought"), null);
        }
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        // Consuming always succeeds here, even for a purchase the store never made.
        listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
    }

    public void dispose() {
        // No service connection was made, so there is nothing to release.
    }
}
