// Stand-in for Google Mobile Ads' MobileAds (not served here): hands out the one shared rewarded video ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class MobileAds {
    private static RewardedVideoAd _rewardedVideoAd;

    public static void initialize(Context context, String appId) {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        if (_rewardedVideoAd == null) {
            _rewardedVideoAd = new SharedRewardedVideoAd();
        }
        return _rewardedVideoAd;
    }

    /**
     * A load reports loaded; a show opens, starts, rewards and closes on the main looper. The
     * reward is one of the ad unit the video was loaded for.
     */
    private static class SharedRewardedVideoAd implements RewardedVideoAd {
        private RewardedVideoAdListener _listener;
        private String _loadedUnitId;

        @Override
        public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
            _listener = listener;
        }

        /**
         * Every load here succeeds. The SDK can also report onRewardedVideoAdFailedToLoad.
         */
        @Override
        public void loadAd(final String adUnitId, AdRequest request) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    _loadedUnitId = adUnitId;
                    if (_listener != null) {
                        _listener.onRewardedVideoAdLoaded();
                    }
                }
            });
        }

        @Override
        public boolean isLoaded() {
            return _loadedUnitId != null;
        }

        @Override
        public void show() {
            if (_loadedUnitId == null) {
                return;
            }
            final String unitId = _loadedUnitId;
            _loadedUnitId = null;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (_listener == null) {
                        return;
                    }
                    _listener.onRewardedVideoAdOpened();
                    _listener.onRewardedVideoStarted();
                    // Every show here grants a reward, with the loaded unit id as its type and 1
                    // as its amount. The SDK instead gives the reward set for the ad unit in
                    // AdMob.
                    _listener.onRewarded(new RewardItem() {
                        @Override
                        public String getType() {
                            return unitId;
                        }

                        @Override
                        public int getAmount() {
                            return 1;
                        }
                    });
                    _listener.onRewardedVideoAdClosed();
                }
            });
        }

        @Override
        public void resume(Context context) {}

        @Override
        public void pause(Context context) {}

        /** A destroyed ad reports nothing more and holds no loaded video. */
        @Override
        public void destroy(Context context) {
            _listener = null;
            _loadedUnitId = null;
        }
    }
}
