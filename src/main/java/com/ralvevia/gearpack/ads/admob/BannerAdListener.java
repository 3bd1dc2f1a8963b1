/*
 * Callback contract for banner ad events, each failure given as text.
 */
package com.ralvevia.gearpack.ads.admob;

public interface BannerAdListener {
    void onAdLoaded();
    void onAdFailedToLoad(String errorReason);
    void onAdOpened();
    void onAdLeftApplication();
    void onAdClosed();
}
