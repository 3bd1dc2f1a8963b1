/*
 * Contract for ad network adapters: init takes the activity and the JSON IDs and returns an int of
 * ad type bits, and the other methods show each format or return banner containers.
 */
package com.ralvevia.gearpack.adnetwork;

import android.app.Activity;
import android.view.ViewGroup;

import com.ralvevia.gearpack.ui.gpView;

import org.json.JSONArray;

public interface gpAdNetworkController {
    int init(Activity activity, JSONArray param);
    void showRectangle(gpView view);
    void showBanner(boolean isTop, gpView view);
    void showNative(gpView view);
    void showInterstitial();
    void showInterstitialVideo();
    void showRewardVideo();
    ViewGroup getTopBannerView();
    ViewGroup getBottomBannerView();
    void reloadBannerView(boolean isTop);
}
