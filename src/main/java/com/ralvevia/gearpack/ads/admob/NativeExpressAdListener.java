/*
 * Callback contract for native express ad events, with failures reported as text.
 */
package com.ralvevia.gearpack.ads.admob;

public interface NativeExpressAdListener {
    void onAdLoaded();
    void onAdFailedToLoad(String errorReason);
    void onAdOpened();
    void onAdLeftApplication();
    void onAdClosed();
}
