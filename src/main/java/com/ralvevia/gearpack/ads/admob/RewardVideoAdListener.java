/*
 * Rewarded video event callbacks, including playback start and the reward's type and amount.
 */
package com.ralvevia.gearpack.ads.admob;

public interface RewardVideoAdListener {
    void onAdLoaded();
    void onAdFailedToLoad(String errorReason);
    void onAdOpened();
    void onAdStarted();
    void onAdRewarded(String type, float amount);
    void onAdLeftApplication();
    void onAdClosed();
}
