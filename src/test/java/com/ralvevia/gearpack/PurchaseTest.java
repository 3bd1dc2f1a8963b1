/*
 * Robolectric tests that start the example app, open its services popup by taps and check
 * purchases and restores: the newest message the app said, the reward written to userdata, and the
 * price copied into the session. IabHelper's static setters prime the billing answers (a price, a
 * successful next purchase) and are called before the step that reads them. Each test stops its
 * run in tearDown.
 */
package com.ralvevia.gearpack;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Job 27: PURCHASE and RESTORE_PURCHASE through gpIABManager and the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Set by each test so tearDown can stop the app even after a failed assertion; it stays null
     * if start never returned.
     */
    private GearpackRun run;

    @After
    public void tearDown() throws Exception {
        if (run != null) {
            run.stop();
        }
    }

    @Test
    public void anUnpaidPurchaseRunsItsErrorActionAndGrantsNothing() throws Exception {
        run = GearpackRun.start();
        // The store gave no price for the coins: the config's item keeps its placeholder.
        assertEquals("-", GearpackRun.var("session.com_ralvevia_gpexample_coins_price"));
        run.tap("btn_services");
        run.tap("btn_buy");
        // The last entry of said() is the newest message, here the error action's message for this
        // unpaid tap.
        assertEquals("not bought", AdsTest.said().get(AdsTest.said().size() - 1));
        assertEquals("0", GearpackRun.var("userdata.coins"));

        // Paid, a consumable is consumed and granted even though the store gave no price.
        IabHelper.setNextPurchaseSucceeds();
        run.tap("btn_buy");
        assertEquals("bought", AdsTest.said().get(AdsTest.said().size() - 1));
        // Going from "0" to "100" shows one grant, and none from the unpaid tap before it.
        assertEquals("100", GearpackRun.var("userdata.coins"));
    }

    @Test
    public void aShownPriceLabelRedrawsWhenThePriceArrives() throws Exception {
        IabHelper.setSkuDetails("com.ralvevia.gpexample.unlock", "$1.99", "USD");
        run = GearpackRun.start();
        run.tap("btn_services");
        assertEquals("$1.99", ((TextView) run.gear("lbl_price").getNativeView()).getText().toString());
    }

    @Test
    public void aPaidPurchaseShowsItsPriceGrantsTheRewardAndRunsSuccess() throws Exception {
        IabHelper.setSkuDetails("com.ralvevia.gpexample.unlock", "$1.99", "USD");
        run = GearpackRun.start();
        assertEquals("$1.99", GearpackRun.var("session.com_ralvevia_gpexample_unlock_price"));
        run.tap("btn_services");
        IabHelper.setNextPurchaseSucceeds();
        run.tap("btn_unlock");
        run.tap("btn_restore");
        assertEquals(Arrays.asList("unlocked", "restored"), AdsTest.said().subList(1, 3));
        assertEquals("1", GearpackRun.var("userdata.unlocked"));
    }
}
