/*
 * Keeps one billing helper and a list of product ids: init makes the helper, addIapId registers
 * ids, and startSetup connects and, on success, queries those ids so each price found becomes a
 * session variable in the engine. purchaseProduct starts the buy flow; a purchase whose payload
 * starts with consume_ is consumed before it counts, any other counts at once. Both paths end in
 * purchaseCompleted, which stores price and currency in the engine's map before reporting success.
 * Ids added after a query get prices only at the next startSetup, and after onDestroy init must
 * run again before setup or purchases.
 */
package com.ralvevia.gearpack.iab;

import android.app.Activity;
import android.util.Log;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.ralvevia.gearpack.gearpackEngine;

import java.util.ArrayList;
import java.util.Map;

/**
 * Singleton around Google Play billing: sets up, publishes the prices of the registered products
 * as session.<id with . replaced by _>_price, buys and consumes, and reports each purchase to the
 * engine through purchaseSuccess, purchaseFailed or purchaseCanceled.
 */
public class gpIABManager {
    public static final String TAG = "gpIABManager";
    private static gpIABManager _singleton = new gpIABManager();

    // Request code of the purchase flow.
    private static final int RC_REQUEST = 10001;
    // The engine starts the payload of a consumable product with this prefix.
    private static final String CONSUME_PREFIX = "consume_";

    private Activity _activity = null;
    private IabHelper _helper = null;
    /**
     * Result of the last successful query; null before it and after onDestroy, and then
     * purchaseCompleted reports a null price and currency.
     */
    private Inventory _inventory = null;
    /**
     * Survives init and onDestroy; addIapId keeps it free of duplicates, in the order added.
     */
    private ArrayList<String> _iapIds = new ArrayList<String>();

    public static gpIABManager getInstance() {
        return _singleton;
    }

    public void init(Activity activity, String publicKey) {
        Log.d(TAG, "### init");

        // Billing is set up again when the connection comes back.
        if (_helper != null) {
            _helper.dispose();
        }
        _activity = activity;
        _helper = new IabHelper(activity, publicKey);
    }

    public void addIapId(String iapId) {
        if (!_iapIds.contains(iapId)) {
            _iapIds.add(iapId);
        }
    }

    public void startSetup() {
        Log.d(TAG, "### startSetup");

        _helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "onIabSetupFinished: " + result.getMessage());
                if (result.isSuccess()) {
                    // true asks for product details as well as owned items; the details are where
                    // the prices below come from.
                    _helper.queryInventoryAsync(true, _iapIds, _gotInventoryListener);
                }
            }
        });
    }

    private IabHelper.QueryInventoryFinishedListener _gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "onQueryInventoryFinished: " + result.getMessage());
            // A failed query leaves the earlier inventory and price variables as they were.
            if (!result.isSuccess()) {
                return;
            }

            _inventory = inventory;
            for (String iapId : _iapIds) {
                SkuDetails details = inventory.getSkuDetails(iapId);
                if (details != null) {
                    // For id com.game.coins this gives session.com_game_coins_price.
                    String value = String.format("session.%s_price", iapId.replace(".", "_"));
                    gearpackEngine.getInstance().setVariable(value, details.getPrice(), true);
                }
            }
        }
    };

    public void purchaseProduct(final String productId, String payload) {
        Log.d(TAG, "### purchaseProduct: " + productId);

        // The result comes to the listener; the engine does not pass activity results here.
        _helper.launchPurchaseFlow(_activity, productId, RC_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                Log.d(TAG, "onIabPurchaseFinished: " + result.getMessage());
                if (result.isSuccess()) {
                    // The payload is the one given to purchaseProduct, so the caller's prefix
                    // alone decides whether the product is consumed.
                    if (purchase.getDeveloperPayload().startsWith(CONSUME_PREFIX)) {
                        _helper.consumeAsync(purchase, _consumeFinishedListener);
                    } else {
                        purchaseCompleted(productId);
                    }
                } else if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED) {
                    gearpackEngine.getInstance().purchaseCanceled(productId);
                } else {
                    gearpackEngine.getInstance().purchaseFailed(productId);
                }
            }
        }, payload);
    }

    private IabHelper.OnConsumeFinishedListener _consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "onConsumeFinished: " + result.getMessage());
            if (result.isSuccess()) {
                purchaseCompleted(purchase.getSku());
            } else {
                gearpackEngine.getInstance().purchaseFailed(purchase.getSku());
            }
        }
    };

    /**
     * The engine reads the price and currency of the bought product from getAppCurrencyCode();
     * they are null when the store gave no details for it.
     */
    private void purchaseCompleted(String productId) {
        SkuDetails details = (_inventory != null) ? _inventory.getSkuDetails(productId) : null;
        Map<String, String> currencyCode = gearpackEngine.getInstance().getAppCurrencyCode();
        // Written before purchaseSuccess so the engine finds this product's price and currency
        // when it handles the success.
        currencyCode.put("price", (details != null) ? details.getPrice() : null);
        currencyCode.put("currency", (details != null) ? details.getPriceCurrencyCode() : null);

        gearpackEngine.getInstance().purchaseSuccess(productId);
    }

    public void onDestroy() {
        Log.d(TAG, "### onDestroy");

        if (_helper != null) {
            _helper.dispose();
            // Nulled so a later init does not dispose the same helper a second time.
            _helper = null;
        }
        _inventory = null;
    }
}
