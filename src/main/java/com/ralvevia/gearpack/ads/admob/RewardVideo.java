/*
 * Wraps the SDK's rewarded video ad so callers can create, load and show it and receive its
 * events, including the reward granted, through a RewardVideoAdListener. create fetches the ad
 * instance and records the unit id on the UI thread; loadAd later passes that id with the request,
 * so create must be queued first. A local loaded flag rises on load and clears on show. Unlike the
 * other calls, resume, pause and destroy run on the calling thread rather than being posted.
 */
package com.ralvevia.gearpack.ads.admob;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.ralvevia.gearpack.ads.gpAdMobController;

public class RewardVideo implements gpAdMobController {
    public static final String TAG = "AdMob RewardVideo";

    private Activity _activity;
    private RewardVideoAdListener _listener;
    private RewardedVideoAd _rewardBasedVideo;
    private boolean _isLoaded;
    /**
     * Kept by create because the rewarded API takes the unit id with each load rather than on the
     * ad object.
     */
    private String _unitId;

    public RewardVideo(Activity activity, RewardVideoAdListener listener) {
        this._activity = activity;
        this._listener = listener;
        this._isLoaded = false;
    }

    @Override
    public void create(final String unitId, final AdSize adSize, final int position) {

    }

    @Override
    public void create(final String unitId, final AdSize adSize) {

    }

    @Override
    public void create(final String unitId) {
        this._activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _unitId = unitId;
                // Obtained from MobileAds with the activity as context rather than constructed
                // directly.
                _rewardBasedVideo = MobileAds.getRewardedVideoAdInstance(_activity);
                _rewardBasedVideo.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                    @Override
                    public void onRewardedVideoAdLoaded() {
                        _isLoaded = true;
                        if (_listener != null)
                        {
                            _listener.onAdLoaded();
                        }
                    }

                    @Override
                    public void onRewardedVideoAdOpened() {
                        if (_listener != null)
                        {
                            _listener.onAdOpened();
                        }
                    }

                    @Override
                    public void onRewardedVideoStarted() {
                        if (_listener != null)
                        {
                            _listener.onAdStarted();
                        }
                    }

                    @Override
                    public void onRewardedVideoAdClosed() {
                        if (_listener != null)
                        {
                            _listener.onAdClosed();
                        }
                    }

                    @Override
                    public void onRewarded(RewardItem rewardItem) {
                        if (_listener != null)
                        {
                            // The SDK's integer amount widens to the listener's float, so a reward
                            // of 10 "coins" arrives as type "coins", amount 10.0.
                            _listener.onAdRewarded(rewardItem.getType(), rewardItem.getAmount());
                        }
                    }

                    @Override
                    public void onRewardedVideoAdLeftApplication() {
                        if (_listener != null)
                        {
                            _listener.onAdLeftApplication();
                        }
                    }

                    @Override
                    public void onRewardedVideoAdFailedToLoad(int errorCode) {
                        if (_listener != null)
                        {
                            _listener.onAdFailedToLoad(Utils.getErrorReason(errorCode));
                        }
                    }
                });
            }
        });
    }

    @Override
    public void setAdListener(Object listener) {

    }

    @Override
    public void loadAd(final AdRequest request) {
        this._activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_rewardBasedVideo != null) {
                    // Uses the unit id saved by create; if create's work has not run, the request
                    // is dropped.
                    _rewardBasedVideo.loadAd(_unitId,request);
                }
            }
        });
    }

    public boolean isLoaded() {
        return this._isLoaded;
    }

    @Override
    public void show() {
        this._activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checks the SDK's own readiness, then clears the local flag before showing so
                // isLoaded reports false once the video is used; otherwise only a warning is
                // logged.
                if (_rewardBasedVideo != null && _rewardBasedVideo.isLoaded())
                {
                    _isLoaded = false;
                    _rewardBasedVideo.show();
                } else {
                    Log.w(TAG, "Reward based video ad is not ready to be shown.");
                }
            }
        });
    }

    @Override
    public void hide() {

    }

    /**
     * Passes the activity lifecycle on to the ad, running directly on the calling thread; does
     * nothing before create's work has built the instance.
     */
    public void resume() {
        if (this._rewardBasedVideo != null) {
            this._rewardBasedVideo.resume(this._activity);
        }
    }

    public void pause() {
        if (this._rewardBasedVideo != null) {
            this._rewardBasedVideo.pause(this._activity);
        }
    }

    @Override
    public void destroy() {
        // Releases the instance for this activity on the calling thread, like resume and pause,
        // and does nothing if the instance was never built.
        if (this._rewardBasedVideo != null) {
            this._rewardBasedVideo.destroy(this._activity);
        }
    }
}
