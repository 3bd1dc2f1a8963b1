/*
 * Keeps one static set of ad objects (top and bottom banners, a static interstitial, a video
 * interstitial and a reward video) and loads them one at a time through a shared queue. Each init
 * method builds a new ad object with a listener and queues it. Every listener's onAdLoaded and
 * onAdFailedToLoad polls the next entry, so loads run in sequence. A failed load rebuilds and
 * requeues the ad with its saved unit id. Each show method either shows a loaded ad or completes
 * the pending engine command at once.
 */
package com.ralvevia.gearpack.ads;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;
import com.ralvevia.gearpack.ads.admob.Banner;
import com.ralvevia.gearpack.ads.admob.BannerAdListener;
import com.ralvevia.gearpack.ads.admob.Interstitial;
import com.ralvevia.gearpack.ads.admob.InterstitialAdListener;
import com.ralvevia.gearpack.ads.admob.RewardVideo;
import com.ralvevia.gearpack.ads.admob.RewardVideoAdListener;
import com.ralvevia.gearpack.gearAnalytics;
import com.ralvevia.gearpack.gearViewController;
import com.ralvevia.gearpack.gearViewHelper;
import com.ralvevia.gearpack.gearpackEngine;
import com.ralvevia.gearpack.gpJNIInterface;
import com.ralvevia.gearpack.ui.gpView;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

public class gpAdMobManager
{
    public static final String TAG = "gpAdMobManager";
    /**
     * Unit id from the last banner set up with a non-empty id; the top and bottom banner share it,
     * so a failed banner retries with whichever id was set last.
     */
    private static String _bannerUnitId;
    private static String _interstitialUnitId;
    private static String _interstitialVideoUnitId;
    private static String _rewardVideoId;
    /**
     * Sizes from the last banner set up with a view; a retry passes a null view and reuses them.
     */
    private static AdSize _topAdSize;
    private static AdSize _bottomAdSize;
    private static Banner _topBanner;
    private static Banner _bottomBanner;
    private static Interstitial _interstitial;
    private static Interstitial _interstitialVideo;
    private static RewardVideo _rewardVideo;
    /**
     * Ads waiting for their load request, served first in first out.
     */
    private static Queue<gpAdMobController> _adQueue = new ArrayDeque<>();
    /**
     * True while a load chain runs, from the addQueue that starts it until a load callback finds
     * the queue empty.
     */
    private static boolean _isStartLoadAd = false;

    public static void onStart()
    {

    }

    /**
     * Only the reward video receives resume and pause; banners and interstitials get neither here.
     */
    public static void onResume()
    {
        if ( _rewardVideo != null )
        {
            _rewardVideo.resume();
        }
    }

    public static void onPause()
    {
        if ( _rewardVideo != null )
        {
            _rewardVideo.pause();
        }
    }

    public static void onStop()
    {

    }

    /**
     * Clears the queue and ends the load chain, so the next activity starts loading anew. Banners
     * are not destroyed here.
     */
    public static void onDestroy()
    {
        if ( _adQueue != null )
        {
            _adQueue.clear();
            _isStartLoadAd = false;
        }
        // Nulling each full-screen ad lets the next matching init call build a new one, since
        // those calls skip only a non-null ad that has loaded.
        if ( _interstitial != null )
        {
            _interstitial.destroy();
            _interstitial = null;
        }
        if ( _interstitialVideo != null )
        {
            _interstitialVideo.destroy();
            _interstitialVideo = null;
        }
        if ( _rewardVideo != null )
        {
            _rewardVideo.destroy();
            _rewardVideo = null;
        }
    }

    /**
     * Never consumes the back press, so the caller handles it as usual.
     */
    public static boolean onBackPressed()
    {
        return false;
    }

    /**
     * Adds an ad and loads it at once if no chain is running; otherwise it waits until a listener
     * callback polls it after the earlier loads end.
     */
    public static void addQueue( gpAdMobController ad )
    {
        _adQueue.add( ad );
        if ( !_isStartLoadAd )
        {
            // The queue is not empty here, so this polls and loads an ad; the flag then stays true
            // until a later loadAdFromQueue finds the queue empty.
            loadAdFromQueue();
            _isStartLoadAd = true;
        }
    }

    /**
     * Advances the chain: loads the head ad with a new request, or marks the chain idle when
     * nothing is queued.
     */
    public static void loadAdFromQueue()
    {
        if ( !_adQueue.isEmpty() )
        {
            gpAdMobController ad = _adQueue.poll();
            if ( ad != null )
            {
                ad.loadAd( createAdRequest() );
            }
        }
        else
        {
            _isStartLoadAd = false;
        }
    }

    public static boolean isEmptyAdQueue()
    {
        return _adQueue.isEmpty();
    }

    public static Banner getTopBanner()
    {
        return _topBanner;
    }
    public static void setTopBanner( Banner banner )
    {
        _topBanner = banner;
    }
    public static Banner getBottomBanner()
    {
        return _bottomBanner;
    }
    public static void setBottomBanner( Banner banner )
    {
        _bottomBanner = banner;
    }
    public static Interstitial getInterstitial()
    {
        return _interstitial;
    }
    public static Interstitial getInterstitialVideo()
    {
        return _interstitialVideo;
    }
    public static RewardVideo getRewardVideo()
    {
        return _rewardVideo;
    }

    /**
     * Starts the Mobile Ads SDK with the app id and the AppLovin SDK with the same activity.
     */
    public static void init( Activity activity, String appId )
    {
        MobileAds.initialize( activity, appId );
        // Applovin
        AppLovinSdk.initializeSdk( activity );
    }

    /**
     * Builds a default request with nothing added to it; each load gets its own.
     */
    public static AdRequest createAdRequest()
    {
        return new AdRequest.Builder(). build();
    }

    /**
     * Replaces the top banner with a new instance sized to the given view and queues it. A null
     * view reuses the size from the last call with a view, which is how a failed load retries. An
     * empty id still stores the new banner but neither creates nor queues it.
     */
    public static void initTopBanner(final gpView bannerView, @NonNull String bannerId)
    {
        Log.d( TAG, "### initTopBanner: " + bannerId );
        // listener
        BannerAdListener bannerAdListener = new BannerAdListener()
        {
            @Override
            public void onAdLoaded()
            {
                Log.d( TAG, "### TopBanner onAdLoaded" );
                loadAdFromQueue();
            }

            @Override
            public void onAdFailedToLoad(String errorReason)
            {
                Log.w( TAG, "### TopBanner onAdFailedToLoad:" + errorReason );
                // The queue is advanced before the retry is built: if it was empty the chain goes
                // idle, so addQueue inside the retry starts the new banner's load at once instead
                // of leaving it queued with no chain running.
                loadAdFromQueue();
                initTopBanner( null, _bannerUnitId );
            }

            @Override
            public void onAdOpened()
            {
                Log.d( TAG, "### TopBanner onAdOpened" );
            }

            @Override
            public void onAdClosed()
            {
                Log.d( TAG, "### TopBanner onAdClosed" );
            }

            @Override
            public void onAdLeftApplication()
            {
                Log.d( TAG, "### TopBanner onAdLeftApplication" );
            }
        };

        // init banner
        _topBanner = new Banner( gearpackEngine.getInstance().getParentActivity(), bannerAdListener );
        if ( !TextUtils.isEmpty( bannerId ) )
        {
            _bannerUnitId = bannerId;
            if ( bannerView != null )
            {
                Activity activity = gearpackEngine.getInstance().getParentActivity();
                // The view's size goes through convertPx2Dp and is cut to whole numbers, so a
                // result of 320.9 by 50.6 becomes an AdSize of 320 by 50.
                float frameWidth = gearViewHelper.convertPx2Dp( (int)bannerView.gpGetWidth(), activity );
                float frameHeight = gearViewHelper.convertPx2Dp( (int)bannerView.gpGetHeight(), activity );
                _topAdSize = new AdSize( (int)frameWidth, (int)frameHeight );
                _topBanner.create( bannerId, _topAdSize );
            }else
            {
                // use the same size when init
                _topBanner.create( bannerId, _topAdSize );
            }
            // load ad
            addQueue( _topBanner );
        }
    }

    /**
     * Same flow as initTopBanner for the bottom slot, keeping its size in _bottomAdSize but
     * writing the same shared _bannerUnitId.
     */
    public static void initBottomBanner(final gpView bannerView, @NonNull String bannerId)
    {
        Log.d( TAG, "### initBottomBanner: " + bannerId );
        // listener
        BannerAdListener bannerAdListener = new BannerAdListener()
        {
            @Override
            public void onAdLoaded()
            {
                Log.d( TAG, "### BottomBanner onAdLoaded" );
                loadAdFromQueue();
            }

            @Override
            public void onAdFailedToLoad(String errorReason)
            {
                Log.w( TAG, "### BottomBanner onAdFailedToLoad:" + errorReason );
                // Advances the queue before the retry for the same reason as the top banner.
                loadAdFromQueue();
                initBottomBanner( null, _bannerUnitId );
            }

            @Override
            public void onAdOpened()
            {
                Log.d( TAG, "### BottomBanner onAdOpened" );
            }

            @Override
            public void onAdClosed()
            {
                Log.d( TAG, "### BottomBanner onAdClosed" );
            }

            @Override
            public void onAdLeftApplication()
            {
                Log.d( TAG, "### BottomBanner onAdLeftApplication" );
            }
        };
        // init banner
        _bottomBanner = new Banner( gearpackEngine.getInstance().getParentActivity(), bannerAdListener );
        if ( !TextUtils.isEmpty( bannerId ) )
        {
            _bannerUnitId = bannerId;
            if ( bannerView != null )
            {
                Activity activity = gearpackEngine.getInstance().getParentActivity();
                float frameWidth = gearViewHelper.convertPx2Dp( (int)bannerView.gpGetWidth(), activity );
                float frameHeight = gearViewHelper.convertPx2Dp( (int)bannerView.gpGetHeight(), activity );
                _bottomAdSize = new AdSize( (int)frameWidth, (int)frameHeight );
                _bottomBanner.create( bannerId, _bottomAdSize );
            }else
            {
                // use the same size when init
                _bottomBanner.create( bannerId, _bottomAdSize );
            }
            // load ad
            addQueue( _bottomBanner );
        }
    }

    /**
     * Builds and queues a new static interstitial unless the current one has already loaded, so a
     * ready ad is kept. A failed load re-enters here with the saved id; since that ad is not
     * loaded, a new instance replaces it.
     */
    public static void initInterstitial(@NonNull String adId)
    {
        Log.d( TAG, "### initInterstitial: " + adId );
        if ( _interstitial == null || !_interstitial.isLoaded() )
        {
            InterstitialAdListener interstitialAdListener = new InterstitialAdListener()
            {
                @Override
                public void onAdLoaded()
                {
                    Log.d( TAG, "### Inter onAdLoaded" );
                    loadAdFromQueue();
                    // Publishes availability as a session variable and refreshes the current
                    // screen so it reflects the change.
                    gearpackEngine.getInstance().setVariable( "session.system_interstitial_ads_available", "true", true);
                    gearViewController controller = gearpackEngine.getInstance().currentUI();
                    if ( controller != null )
                    {
                        controller.updateContent();
                    }
                }

                @Override
                public void onAdFailedToLoad(String errorReason)
                {
                    Log.w( TAG, "### Inter onAdFailedToLoad: " + errorReason );
                    loadAdFromQueue();
                    initInterstitial( _interstitialUnitId );
                }

                @Override
                public void onAdOpened()
                {
                    Log.d( TAG, "### Inter onAdOpened" );
                }

                @Override
                public void onAdClosed()
                {
                    Log.d( TAG, "### Inter onAdClosed" );
                    // Closing completes the engine command that showInterstitial left pending,
                    // then asks the engine to load the next interstitial.
                    gpJNIInterface.GearCommandCompleted();
                    // reload a new interstitial
                    gearpackEngine.getInstance().loadInterstitial();
                }

                @Override
                public void onAdLeftApplication()
                {
                    Log.d( TAG, "### Inter onAdLeftApplication" );
                }
            };

            _interstitial = new Interstitial( gearpackEngine.getInstance().getParentActivity(), interstitialAdListener );
            if ( !TextUtils.isEmpty( adId ) )
            {
                _interstitialUnitId = adId;
                _interstitial.create( adId );
                // load ad
                addQueue( _interstitial );
            }
        }
    }

    public static void showInterstitial()
    {
        Log.d( TAG, "### showInterstitial" );
        // A shown ad completes the command when it closes; with no ad loaded it completes now.
        if ( _interstitial != null && _interstitial.isLoaded() )
        {
            // Marks the shown ad as non-video for the engine; the video and reward paths pass
            // true.
            gearpackEngine.getInstance().setIsVideo( false );
            Map<String, String> map = new HashMap<>();
            map.put("type", "interstitial_static");
            // Analytics records the ad type and the network class name the interstitial reports.
            map.put("network", _interstitial.getAdNetworkClassName());
            gearAnalytics.trackEvent( "showAd", map );
            _interstitial.show();
        }else // no interstitial loaded, complete the command now
        {
            gpJNIInterface.GearCommandCompleted();
        }
    }

    /**
     * Mirrors initInterstitial for the video interstitial, with its own unit id and the
     * session.system_video_ads_available variable.
     */
    public static void initInterstitialVideo(@NonNull String adId)
    {
        Log.d( TAG, "### initInterstitialVideo: " + adId );
        if ( _interstitialVideo == null || !_interstitialVideo.isLoaded() )
        {
            InterstitialAdListener interstitialAdListener = new InterstitialAdListener()
            {
                @Override
                public void onAdLoaded()
                {
                    Log.d( TAG, "### InterVideo onAdLoaded" );
                    loadAdFromQueue();
                    gearpackEngine.getInstance().setVariable( "session.system_video_ads_available", "true", true );
                    gearViewController controller = gearpackEngine.getInstance().currentUI();
                    if ( controller != null )
                    {
                        controller.updateContent();
                    }
                }

                @Override
                public void onAdFailedToLoad(String errorReason)
                {
                    Log.w( TAG, "### InterVideo onAdFailedToLoad: " + errorReason );
                    loadAdFromQueue();
                    initInterstitialVideo( _interstitialVideoUnitId );
                }

                @Override
                public void onAdOpened()
                {
                    Log.d( TAG, "### InterVideo onAdOpened" );
                }

                @Override
                public void onAdClosed()
                {
                    Log.d( TAG, "### InterVideo onAdClosed" );
                    // As with the static interstitial, closing completes the pending command and
                    // then calls the engine's loadInterstitial.
                    gpJNIInterface.GearCommandCompleted();
                    // reload a new interstitial
                    gearpackEngine.getInstance().loadInterstitial();
                }

                @Override
                public void onAdLeftApplication()
                {
                    Log.d( TAG, "### InterVideo onAdLeftApplication" );
                }
            };

            _interstitialVideo = new Interstitial( gearpackEngine.getInstance().getParentActivity(), interstitialAdListener );
            if ( !TextUtils.isEmpty( adId ) )
            {
                _interstitialVideoUnitId = adId;
                _interstitialVideo.create( adId );
                // load ad
                addQueue( _interstitialVideo );
            }
        }
    }

    public static void showInterstitialVideo()
    {
        Log.d( TAG, "### showInterstitialVideo" );
        if ( _interstitialVideo != null && _interstitialVideo.isLoaded() )
        {
            gearpackEngine.getInstance().setIsVideo( true );
            // Music playing at show time is paused and setResumeMusic(true) records that it was
            // paused here; music that was off is left alone.
            if ( gearpackEngine.getInstance().getMusicIsRunning() )
            {
                gearpackEngine.getInstance().pauseMusic();
                gearpackEngine.getInstance().setResumeMusic( true );
            }
            Map<String, String> map = new HashMap<>();
            map.put("type", "interstitial_video");
            map.put("network", _interstitialVideo.getAdNetworkClassName());
            gearAnalytics.trackEvent( "showAd", map );
            _interstitialVideo.show();
        }else // no interstitial video loaded, complete the command now
        {
            gpJNIInterface.GearCommandCompleted();
        }
    }

    /**
     * Builds and queues a reward video unless a loaded one exists. Its listener turns the reward
     * outcome into an engine action when the video closes.
     */
    public static void initRewardVideo(@NonNull String adId)
    {
        Log.d( TAG, "### initRewardVideo: " + adId );
        if ( _rewardVideo == null || !_rewardVideo.isLoaded() )
        {
            RewardVideoAdListener rewardVideoAdListener = new RewardVideoAdListener()
            {
                @Override
                public void onAdLoaded()
                {
                    Log.d( TAG, "### Video onAdLoaded" );
                    loadAdFromQueue();
                    gearpackEngine.getInstance().setVariable( "session.system_reward_ads_available", "true", true );
                    gearViewController controller = gearpackEngine.getInstance().currentUI();
                    if ( controller != null )
                    {
                        controller.updateContent();
                    }
                }

                @Override
                public void onAdFailedToLoad(String errorReason)
                {
                    Log.w( TAG, "### Video onAdFailedToLoad: " + errorReason );
                    loadAdFromQueue();
                    initRewardVideo( _rewardVideoId );
                    // Unlike the other ad types, a failed reward load also completes the pending
                    // engine command, after the retry is queued.
                    gpJNIInterface.GearCommandCompleted();
                }

                @Override
                public void onAdOpened()
                {
                    Log.d( TAG, "### Video onAdOpened" );
                }

                @Override
                public void onAdStarted()
                {
                    Log.d( TAG, "### Video onAdStarted" );
                }

                @Override
                public void onAdClosed()
                {
                    Log.d( TAG, "### Video onAdClosed" );
                    // check game reward -- reward action or failed action
                    boolean rewarded = gearpackEngine.getInstance().getRewardReceived();
                    String rewardAction = gearpackEngine.getInstance().getRewardAction();
                    String rewardFailed = gearpackEngine.getInstance().getRewardFailed();
                    // Picks what runs next: rewarded with a non-empty reward action goes to that
                    // action, not rewarded with a non-empty failure action goes to that one, and
                    // any other case only completes the command. For example, rewarded with an
                    // empty reward action falls through to GearCommandCompleted. A used action is
                    // cleared so it runs once.
                    if ( rewarded && !TextUtils.isEmpty( rewardAction ) )
                    {
                        gpJNIInterface.GearGoToAction( rewardAction );
                        gearpackEngine.getInstance().setRewardAction( null );
                    }else if(!rewarded && !TextUtils.isEmpty( rewardFailed ))
                    {
                        gpJNIInterface.GearGoToAction( rewardFailed );
                        gearpackEngine.getInstance().setRewardFailed( null );
                    }
                    else
                    {
                        gpJNIInterface.GearCommandCompleted();
                    }
                    // Resets the reward flag for the next show, then requeues the same instance
                    // rather than a new one and marks rewards unavailable until that load
                    // succeeds.
                    gearpackEngine.getInstance().setRewardReceived( false );
                    // reload a new reward video
                    addQueue( _rewardVideo );
                    gearpackEngine.getInstance().setVariable( "session.system_reward_ads_available", "false", true );
                    gearViewController controller = gearpackEngine.getInstance().currentUI();
                    if ( controller != null )
                    {
                        controller.updateContent();
                    }
                }

                @Override
                public void onAdRewarded(String type, float amount)
                {
                    Log.d( TAG, "### Video onAdRewarded type:" + type + " amount:" + amount );
                    // Only records the reward; onAdClosed reads this flag to choose the action.
                    gearpackEngine.getInstance().setRewardReceived( true );
                    gearpackEngine.getInstance().setVariable( "session.system_reward_ads_available", "true", true );
                }

                @Override
                public void onAdLeftApplication()
                {
                    Log.d( TAG, "### Video onAdLeftApplication" );
                }
            };

            _rewardVideo = new RewardVideo( gearpackEngine.getInstance().getParentActivity(), rewardVideoAdListener );
            if ( !TextUtils.isEmpty( adId ) )
            {
                _rewardVideoId = adId;
                _rewardVideo.create( adId );
                // load ad
                addQueue( _rewardVideo );
            }
        }
    }

    /**
     * Shows a loaded reward video with music paused as for the video interstitial; otherwise
     * completes the command at once so the engine is not left waiting.
     */
    public static void showRewardVideo()
    {
        Log.d( TAG, "### showRewardVideo" );
        if ( _rewardVideo != null && _rewardVideo.isLoaded() )
        {
            gearpackEngine.getInstance().setIsVideo(true);
            if ( gearpackEngine.getInstance().getMusicIsRunning() )
            {
                gearpackEngine.getInstance().pauseMusic();
                gearpackEngine.getInstance().setResumeMusic( true );
            }
            Map<String, String> map = new HashMap<>();
            map.put("type", "reward_video");
            map.put("network", "");
            gearAnalytics.trackEvent( "showAd", map );
            _rewardVideo.show();
        }else // no reward video loaded, complete the command now
        {
            gpJNIInterface.GearCommandCompleted();
        }
    }
}
