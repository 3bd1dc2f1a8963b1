/*
 * Robolectric tests that write ad SDK entries into the example app's config, start it through
 * GearpackRun, tap its buttons and check four results: the ad views in the ad_top, ad_bottom and
 * ad_native gears, the messages sent to OnGearpackActionCallback, the session availability
 * variables, and the showAd events in GameAnalytics.events. Most checks compare the last messages
 * or the whole message list, so they depend on the order in which the actions send their messages.
 */
package com.ralvevia.gearpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.gameanalytics.sdk.GameAnalytics;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;

import jp.co.imobile.sdkads.android.ImobileSdkAd;
import jp.maio.sdk.android.MaioAds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Job 23: AD_SHOW through AdMob or the ad network (maio, i-mobile), the banner and native ad gears, the availability variables. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Read by available() in this order (interstitial, video, reward); every list assertion on
     * available() uses the same order.
     */
    private static final String[] AVAILABLE = {"session.system_interstitial_ads_available",
            "session.system_video_ads_available", "session.system_reward_ads_available"};
    private GearpackRun run;

    /**
     * Runs after every test, even a failed one, so each test's run is stopped before the next test
     * starts its own.
     */
    @After
    public void tearDown() throws Exception {
        if (run != null) {
            run.stop();
        }
    }

    /** Gives the config's sdk entry these ids. */
    static void sdk(JSONObject config, String name, String... ids) throws JSONException {
        // Replaces the "google" array of config.sdk.<name> with the ids in the given order; each
        // getJSONObject throws JSONException when the entry is missing. An empty id still takes
        // its slot, so the ids after it keep their positions. AnalyticsTest uses it too.
        config.getJSONObject("config").getJSONObject("sdk").getJSONObject(name).put("google", new JSONArray(Arrays.asList(ids)));
    }

    static List<String> said() {
        // Messages in the order they were sent; last() relies on the newest being at the end.
        return GearpackRun.messages("OnGearpackActionCallback");
    }

    private static String last() {
        // Throws IndexOutOfBoundsException if no message has been sent yet.
        return said().get(said().size() - 1);
    }

    private static String[] available() {
        String[] values = new String[AVAILABLE.length];
        for (int i = 0; i < values.length; i++) {
            // Each value is the string GearpackRun.var returns, so the assertions compare against
            // "true" or "false".
            values[i] = GearpackRun.var(AVAILABLE[i]);
        }
        return values;
    }

    private View ad(String gear) {
        // The ad view is the gear's first child. The cast throws if the gear is not a ViewGroup,
        // and getChildAt gives null for an empty gear, which the last test checks.
        return ((ViewGroup) run.gear(gear)).getChildAt(0);
    }

    private static int adsShown() {
        int n = 0;
        // Only events with eventId showAd count. Tests take the count before and after a tap to
        // see whether that tap showed an ad.
        for (Map<String, String> e : GameAnalytics.events) {
            n += "showAd".equals(e.get("eventId")) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void admobShowsTheVideosAndHostsTheBannersAndNativeAd() throws Exception {
        GearpackRun.app(c -> sdk(c, "gma", "app~1", "banner-1", "inter-1", "video-1", "reward-1", "native-1"));
        run = GearpackRun.start();
        // Each ad the manager loaded made its variable true.
        assertEquals(Arrays.asList("true", "true", "true"), Arrays.asList(available()));
        // Opens popup_services, whose gears host the banners and the native ad.
        run.tap("btn_services");
        assertTrue(ad("ad_top") instanceof AdView);
        assertTrue(ad("ad_bottom") instanceof AdView);
        assertTrue(ad("ad_native") instanceof NativeExpressAdView);

        run.tap("btn_video");
        assertEquals("video done", last());
        run.tap("btn_reward");
        assertEquals("rewarded", last());
        assertEquals("10", GearpackRun.var("userdata.coins"));
        // The next videos were loaded again.
        assertEquals(Arrays.asList("true", "true", "true"), Arrays.asList(available()));
    }

    @Test
    public void theFrequencyShowsEverySecondInterstitialAndAMissingRewardRunsFailed() throws Exception {
        GearpackRun.app(c -> {
            sdk(c, "gma", "app~1", "banner-1", "inter-1", "video-1", "", "native-1");
            // Lets showAd events be recorded so adsShown can count them.
            sdk(c, "gameanalytics", "key", "secret");
        });
        run = GearpackRun.start();
        run.tap("btn_services");
        int[] shown = new int[4];
        // said() starts with one message ("Welcome!"), so after the tap at index i it holds i + 2;
        // for example, index 0 gives 2.
        for (int i = 0; i < shown.length; i++) {
            int before = adsShown();
            run.tap("btn_interstitial");
            shown[i] = adsShown() - before;
            // Shown or skipped, the command completes and the action goes on.
            assertEquals(i + 2, said().size());
        }
        // Only the second and fourth requests show an interstitial; the first and third are
        // skipped but still complete.
        assertEquals(0, shown[0]);
        assertTrue(shown[1] > 0);
        assertEquals(0, shown[2]);
        assertTrue(shown[3] > 0);

        // No reward unit: nothing loads, and a reward request goes to its failed action.
        assertEquals("false", GearpackRun.var("session.system_reward_ads_available"));
        run.tap("btn_reward");
        assertEquals("not rewarded", last());
        assertEquals("0", GearpackRun.var("userdata.coins"));
    }

    @Test
    public void theAdNetworkShowsMaioVideosAndIMobileBanners() throws Exception {
        // Tells maio the same media and zone ids that the maio entry below lists.
        MaioAds.setZones("media-1", "zone-video", "zone-reward");
        GearpackRun.app(c -> {
            sdk(c, "maio", "media-1", "zone-video", "zone-reward");
            // The two empty ids keep spot-rect in the sixth slot.
            sdk(c, "imobile", "pid", "mid", "spot-banner", "", "", "spot-rect");
        });
        run = GearpackRun.start();
        // maio announced both zones; the network has no static interstitial ready.
        assertEquals(Arrays.asList("false", "true", "true"), Arrays.asList(available()));
        run.tap("btn_services");
        // Each i-mobile container holds exactly one banner.
        assertEquals(1, ((ViewGroup) ad("ad_top")).getChildCount());
        assertEquals(1, ((ViewGroup) ad("ad_bottom")).getChildCount());
        assertNotNull(ad("ad_native"));

        run.tap("btn_video");
        assertEquals("video done", last());
        run.tap("btn_reward");
        assertEquals("rewarded", last());
        assertEquals("10", GearpackRun.var("userdata.coins"));
        // With no success action, the video shows and the command completes.
        run.command("ad_show", "{\"type\":\"rewardvideo\"}");
        // No action is running, so the command completed even though nothing followed it.
        assertFalse(gpJNIInterface.GearIsActionRunning());

        // A skipped reward video completes without its success action.
        MaioAds.setNextVideoSkipped();
        run.tap("btn_reward");
        assertEquals("10", GearpackRun.var("userdata.coins"));
        run.tap("btn_video");
        // The last two messages are the earlier "rewarded" and this "video done".
        assertEquals(Arrays.asList("rewarded", "video done"), said().subList(said().size() - 2, said().size()));
    }

    @Test
    public void aFailedIMobileBannerLetsTheOtherBannerShow() throws Exception {
        GearpackRun.app(c -> sdk(c, "imobile", "pid", "mid", "spot-banner"));
        ImobileSdkAd.setNextShowFailed();
        run = GearpackRun.start();
        run.tap("btn_services");
        // One banner spot is configured and its first show fails, so exactly one container holds a
        // banner; the sum does not say which one.
        assertEquals(1, ((ViewGroup) ad("ad_top")).getChildCount() + ((ViewGroup) ad("ad_bottom")).getChildCount());
    }

    @Test
    public void iMobileShowsItsStaticInterstitialOnceReady() throws Exception {
        GearpackRun.app(c -> {
            sdk(c, "imobile", "pid", "mid", "", "spot-inter");
            sdk(c, "gameanalytics", "key", "secret");
        });
        run = GearpackRun.start();
        assertEquals("true", GearpackRun.var(AVAILABLE[0]));
        run.tap("btn_services");
        run.tap("btn_interstitial");
        run.tap("btn_interstitial");
        // Two requests but one showAd, yet each request sends "ad done".
        assertEquals(1, adsShown());
        assertEquals(Arrays.asList("Welcome!", "ad done", "ad done"), said());
    }

    @Test
    public void withoutAnAdServiceEachRequestCompletesAtOnce() throws Exception {
        run = GearpackRun.start();
        run.tap("btn_services");
        run.tap("btn_interstitial");
        run.tap("btn_interstitial");
        run.tap("btn_reward");
        run.tap("btn_video");
        // Both interstitials send "ad done", the reward adds no message and the video sends "video
        // done".
        assertEquals(Arrays.asList("Welcome!", "ad done", "ad done", "video done"), said());
        assertEquals(Arrays.asList("false", "false", "false"), Arrays.asList(available()));
        // No ad view was placed, so the gear has no child.
        assertNull(ad("ad_top"));
    }
}
