/*
 * Callback contract for interstitial ad events, with failures reported as text.
 */
package com.ralvevia.gearpack.ads.admob;

public interface InterstitialAdListener {
    void onAdLoaded();
    void onAdFailedToLoad(String errorReason);
    void onAdOpened();
    void onAdLeftApplication();
    void onAdClosed();
}
