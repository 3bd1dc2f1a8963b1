/*
 * Robolectric tests that check which analytics providers receive page views, ad shows, purchases
 * and track_event events, depending on the sdk entries written with AdsTest.sdk. Flurry events are
 * caught by the FlurryProbe shadow. GameAnalytics.events and Tracker.hits are read directly and
 * turned into short strings by gameAnalytics and googleAnalytics, so a test can compare them with
 * containsAll. setUp empties all three static lists, so no test sees another test's events.
 */
package com.ralvevia.gearpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import com.android.vending.billing.util.IabHelper;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;
import com.gameanalytics.sdk.GameAnalytics;
import com.google.android.gms.analytics.Tracker;

import it.partytrack.sdk.Track;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/** Job 24: page views, ad shows, purchases and TRACK_EVENT reach each analytics provider the config enables. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.flurry.android", shadows = AnalyticsTest.FlurryProbe.class)
public class AnalyticsTest {
    private GearpackRun run;

    /** Notes each event the real Flurry package is sent, then hands it on. */
    @Implements(FlurryAgent.class)
    public static class FlurryProbe {
        /**
         * Each entry is the event id followed by its sorted parameter names, such as
         * "level_up[level, userID]"; the TreeSet makes the string independent of map order.
         */
        static final List<String> events = new ArrayList<>();

        @Implementation
        protected static FlurryEventRecordStatus logEvent(String id, Map<String, String> parameters) {
            events.add(id + new TreeSet<>(parameters.keySet()));
            // Calls the real FlurryAgent.logEvent through the reflector, so Flurry still gets the
            // event and its status is returned.
            return reflector(Flurry.class).logEvent(id, parameters);
        }
    }

    @ForType(FlurryAgent.class)
    interface Flurry {
        @Static
        @Direct
        FlurryEventRecordStatus logEvent(String id, Map<String, String> parameters);
    }

    @Before
    public void setUp() {
        FlurryProbe.events.clear();
        GameAnalytics.events.clear();
        Tracker.hits.clear();
    }

    @After
    public void tearDown() throws Exception {
        if (run != null) {
            run.stop();
        }
    }

    private static List<String> gameAnalytics() {
        List<String> found = new ArrayList<>();
        for (Map<String, String> e : GameAnalytics.events) {
            // Gives "category:eventId", or "category:" plus currency and amount when there is no
            // eventId; for example, USD and 199 give "business:USD199".
            found.add(e.get("category") + ":" + (e.containsKey("eventId") ? e.get("eventId") : e.get("currency") + e.get("amount")));
        }
        return found;
    }

    private static List<String> googleAnalytics() {
        List<String> found = new ArrayList<>();
        for (Map<String, String> h : Tracker.hits) {
            // For a hit with a category this gives "hitType:" plus the action plus product1.id,
            // where a missing id concatenates as "null" (so "event:showAdnull"); any other hit
            // gives "hitType:screenName".
            found.add(h.get("hitType") + ":" + (h.containsKey("category") ? h.get("action") + h.get("product1.id") : h.get("screenName")));
        }
        return found;
    }

    @Test
    public void everyEnabledProviderGetsPageViewsAdsPurchasesAndEvents() throws Exception {
        // Sets the unlock product's price to $1.99 in USD, which GameAnalytics receives as 199
        // cents.
        IabHelper.setSkuDetails("com.ralvevia.gpexample.unlock", "$1.99", "USD");
        GearpackRun.app(c -> {
            AdsTest.sdk(c, "gma", "app~1", "banner-1", "inter-1", "video-1", "reward-1", "native-1");
            AdsTest.sdk(c, "flurry", "FLURRYKEY");
            AdsTest.sdk(c, "gameanalytics", "key", "secret");
            AdsTest.sdk(c, "googleanalytics", "UA-1-1");
            AdsTest.sdk(c, "partytrack", "1234", "ptkey");
        });
        run = GearpackRun.start();
        // The first partytrack id, "1234", becomes the int app id.
        assertEquals(1234, Track.appId);
        assertTrue(FlurryAgent.isSessionActive());
        run.tap("btn_services");
        run.tap("btn_video");
        // Set before the tap so that the purchase completes and purchase_completed is sent.
        IabHelper.setNextPurchaseSucceeds();
        run.tap("btn_unlock");
        run.command("track_event", "{\"event\":\"level_up\",\"level\":\"3\"}");

        assertTrue(FlurryProbe.events.containsAll(Arrays.asList("page_view[from, name, userID]",
                "showAd[network, type, userID]", "start_purchase[name, time, userID]",
                "purchase_completed[currency, name, price, productID, time, userID]", "level_up[level, userID]")));
        // GameAnalytics gets the price in cents.
        assertTrue(gameAnalytics().containsAll(Arrays.asList("design:id_page_main:popup_services", "design:showAd",
                "design:start_purchase", "business:USD199", "design:level_up")));
        assertTrue(googleAnalytics().containsAll(Arrays.asList("screenview:popup_services", "event:showAdnull",
                "event:start_purchasenull", "event:Purchasecom.ralvevia.gpexample.unlock", "event:level_upnull")));
    }

    @Test
    public void eachAdShownIsSentOnce() throws Exception {
        GearpackRun.app(c -> {
            AdsTest.sdk(c, "gma", "app~1", "banner-1", "inter-1", "video-1", "reward-1", "native-1");
            AdsTest.sdk(c, "gameanalytics", "key", "secret");
        });
        run = GearpackRun.start();
        run.tap("btn_services");
        run.tap("btn_interstitial");
        run.tap("btn_interstitial");
        run.tap("btn_video");
        run.tap("btn_reward");
        // As in AdsTest, the first interstitial request shows nothing, so the second interstitial,
        // the video and the reward give one showAd each, for a total of 3.
        assertEquals(3, Collections.frequency(gameAnalytics(), "design:showAd"));
    }

    @Test
    public void aProviderTheConfigLeavesOutGetsNothing() throws Exception {
        GearpackRun.app(c -> AdsTest.sdk(c, "googleanalytics", "UA-1-1"));
        run = GearpackRun.start();
        run.tap("btn_services");
        run.command("track_event", "{\"event\":\"level_up\"}");
        // Comparing with toString checks the whole list, so Google Analytics got exactly these two
        // hits in this order.
        assertEquals("[screenview:popup_services, event:level_upnull]", googleAnalytics().toString());
        assertTrue(GameAnalytics.events.isEmpty());
        assertTrue(FlurryProbe.events.isEmpty());
    }
}
