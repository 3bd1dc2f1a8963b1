/*
 * Adapts the i-mobile SDK to the shared ad controller contract. init copies the JSON parameter
 * array into _ids by position, registers and starts one SDK spot for each configured banner,
 * interstitial, native and rectangle ID, and returns a bitmask of the enabled ad types. Every
 * other method reads its spot ID back from _ids, so each one relies on init having run with a
 * non-empty array. Banners are shown into lazily created FrameLayouts through a queue that lets
 * one showAd run at a time, and the banner spot's listener callbacks advance that queue.
 * Interstitial readiness and closing are reported to the engine's ad network object.
 */
package com.ralvevia.gearpack.adnetwork;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvevia.gearpack.gearpackEngine;
import com.ralvevia.gearpack.gpJNIInterface;
import com.ralvevia.gearpack.ui.gpView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

import jp.co.imobile.sdkads.android.FailNotificationReason;
import jp.co.imobile.sdkads.android.ImobileSdkAd;
import jp.co.imobile.sdkads.android.ImobileSdkAdListener;
import jp.co.imobile.sdkads.android.ImobileSdkAdsNativeAdData;

import org.json.JSONArray;
import org.json.JSONException;

public class gearAdNetworkImobile implements gpAdNetworkController {
    public static final String TAG = "gearAdNetworkImobile";

    /**
     * Parameter strings in array order. The meaning of each slot is the ordinal of
     * NetworkParameterType, so index 2 is the banner spot ID. This stays null when init receives
     * an empty array.
     */
    private List<String> _ids;
    private Activity _activity;

    /**
     * Each layout is created once, for its own side, by showBanner and then reused. The queue and
     * reloadBannerView show ads into these layouts, and the getters return null until they exist.
     */
    private FrameLayout _topBannerLayout;
    private FrameLayout _bottomBannerLayout;

    /**
     * Holds "top"/"bottom" requests so only one banner showAd is in flight at a time; the next one
     * is started from onAdShowCompleted or onFailed.
     */
    private Queue<String> _adQueue = new ArrayDeque<>();
    /**
     * True while a queued banner show is running; only loadAdFromQueue clears it, when it finds
     * the queue empty.
     */
    private boolean _isStartLoadAd = false;

    /**
     * The ordinals give the position of each ID in the init parameter array: Pid 0, Mid 1,
     * BannerID 2, InterstitialID 3, NativeID 4 and RectangleID 5. Only these six are read here.
     */
    private enum NetworkParameterType {
        NetworkParamPid,
        NetworkParamMid,
        NetworkParamBannerID,
        NetworkParamInterstitialID,
        NetworkParamNativeID,
        NetworkParamRectangleID,
        NetworkParamTextPopupID,
        NetworkParamIPadMid,
        NetworkParamIPadBannerID,
        NetworkParamCount
    }

    @Override
    public int init(Activity activity, JSONArray param) {
        _activity = activity;
        int types = 0;

        // An empty array returns 0 and leaves _ids null.
        if (param.length() > 0) {
            try {
                // If reading an element throws, the catch below is reached before any type bit is
                // set, so init returns 0.
                _ids = new ArrayList<>();

                int size = param.length();
                for (int j = 0; j < size; ++j) {
                    _ids.add(param.get(j).toString());
                }

                int pidIndex = NetworkParameterType.NetworkParamPid.ordinal();
                int midIndex = NetworkParameterType.NetworkParamMid.ordinal();
                int bannerIndex = NetworkParameterType.NetworkParamBannerID.ordinal();
                int interstitialIndex = NetworkParameterType.NetworkParamInterstitialID.ordinal();
                int nativeIndex = NetworkParameterType.NetworkParamNativeID.ordinal();
                int rectangleIndex = NetworkParameterType.NetworkParamRectangleID.ordinal();

                // A spot is set up only when its index lies inside the array and holds a non-empty
                // string. For example, the array [pid, mid, banner] enables only the banner.
                if (bannerIndex < param.length() && _ids.get(bannerIndex) != null && _ids.get(bannerIndex).length() > 0) {
                    // inline banner
                    ImobileSdkAd.registerSpotInline(activity, _ids.get(pidIndex), _ids.get(midIndex), _ids.get(bannerIndex));
                    // This listener is bound to the banner spot ID, so its show callbacks drive
                    // the banner queue. The rectangle and native spots get no listener here.
                    ImobileSdkAd.setImobileSdkAdListener(_ids.get(bannerIndex), new ImobileSdkAdListener() {
                        @Override
                        public void onAdReadyCompleted() {
                            Log.d(TAG, "onAdReadyCompleted");
                        }

                        @Override
                        public void onAdShowCompleted() {
                            Log.d(TAG, "onAdShowCompleted");
                            // A finished or failed banner show drains the queue, so a second queued
                            // banner waits until the first has ended.
                            loadAdFromQueue();
                        }

                        @Override
                        public void onAdCliclkCompleted() {
                            Log.d(TAG, "onAdCliclkCompleted");
                        }

                        @Override
                        public void onAdCloseCompleted() {
                            Log.d(TAG, "onAdCloseCompleted");
                        }

                        @Override
                        public void onFailed(FailNotificationReason showAdFailedReason) {
                            Log.d(TAG, "onFailed: " + showAdFailedReason.toString());
                            loadAdFromQueue();
                        }
                    });

                    ImobileSdkAd.start(_ids.get(bannerIndex));
                    // Banner height: 50 units scaled by container width relative to 320
                    int bannerHeight = (int) Math.ceil(50.0 * ((float) gpJNIInterface.ConfigContainerWidth() / 320.0));
                    // The ceil result is passed to the native side as the banner height. For
                    // example, a container width of 640 gives 50 * 2.0 = 100, and a width of 375
                    // gives 58.59, rounded up to 59.
                    gpJNIInterface.ConfigSetBannerSize(bannerHeight);

                    // Each enabled format ORs in its own bit, so the caller learns which formats
                    // this network serves.
                    types |= gearAdNetwork.NetworkTypeBanner;
                }
                if (interstitialIndex < param.length() && _ids.get(interstitialIndex) != null && _ids.get(interstitialIndex).length() > 0) {
                    ImobileSdkAd.registerSpotFullScreen(activity, _ids.get(pidIndex), _ids.get(midIndex), _ids.get(interstitialIndex));
                    // Ready and close events go straight to the engine's ad network object, which
                    // tracks whether an interstitial can be shown.
                    ImobileSdkAd.setImobileSdkAdListener(_ids.get(interstitialIndex), new ImobileSdkAdListener() {
                        @Override
                        public void onAdReadyCompleted() {
                            gearpackEngine.getInstance().getGearAdNetwork().interstitialIsReady(true);
                        }

                        @Override
                        public void onAdCloseCompleted() {
                            gearpackEngine.getInstance().getGearAdNetwork().interstitialClosed();
                        }
                    });
                    ImobileSdkAd.start(_ids.get(interstitialIndex));

                    types |= gearAdNetwork.NetworkTypeInterstitial;
                }
                if (nativeIndex < param.length() && _ids.get(nativeIndex) != null && _ids.get(nativeIndex).length() > 0) {
                    // Native and rectangle spots are only registered and started here; their ads
                    // are requested later by showNative and showRectangle.
                    ImobileSdkAd.registerSpotInline(activity, _ids.get(pidIndex), _ids.get(midIndex), _ids.get(nativeIndex));
                    ImobileSdkAd.start(_ids.get(nativeIndex));

                    types |= gearAdNetwork.NetworkTypeNative;
                }
                if (rectangleIndex < param.length() && _ids.get(rectangleIndex) != null && _ids.get(rectangleIndex).length() > 0) {
                    ImobileSdkAd.registerSpotInline(activity, _ids.get(pidIndex), _ids.get(midIndex), _ids.get(rectangleIndex));
                    ImobileSdkAd.start(_ids.get(rectangleIndex));

                    types |= gearAdNetwork.NetworkTypeRectangle;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return types;
    }

    /**
     * Shows the rectangle spot's ad inside the caller's view; nothing happens when the rectangle
     * slot is empty.
     */
    @Override
    public void showRectangle(final gpView view) {
        int rectangleIndex = NetworkParameterType.NetworkParamRectangleID.ordinal();
        String rectangleID = _ids.get(rectangleIndex);
        if (!TextUtils.isEmpty(rectangleID)) {
            ImobileSdkAd.showAd(_activity, rectangleID, view, true);
        }
    }

    /**
     * Only the first call for each side creates that side's layout and queues a show. Later calls
     * for the same side do nothing, and new ads there come from reloadBannerView.
     */
    @Override
    public void showBanner(boolean isTop, final gpView view) {
        int bannerIndex = NetworkParameterType.NetworkParamBannerID.ordinal();
        String bannerID = _ids.get(bannerIndex);
        if (!TextUtils.isEmpty(bannerID)) {
            if (isTop) {
                if (_topBannerLayout == null) {
                    _topBannerLayout = new FrameLayout(_activity);

                    // Setup the layout for AdView.
                    FrameLayout.LayoutParams imobileAdLayoutParam = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    _topBannerLayout.setLayoutParams(imobileAdLayoutParam);

                    // The show is queued rather than started directly so that it cannot overlap a
                    // show already running for the other side.
                    addQueue("top");
                }
            } else {
                if (_bottomBannerLayout == null) {
                    _bottomBannerLayout = new FrameLayout(_activity);

                    // Setup the layout for AdView.
                    FrameLayout.LayoutParams imobileAdLayoutParam = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    _bottomBannerLayout.setLayoutParams(imobileAdLayoutParam);

                    addQueue("bottom");
                }
            }
        }
    }

    /**
     * Requests native ad data asynchronously and uses only the first entry of the delivered list.
     * That entry's image, once fetched, becomes the view's background, and the view is registered
     * for the entry's click. An empty list leaves the view unchanged.
     */
    @Override
    public void showNative(final gpView view) {
        int nativeIndex = NetworkParameterType.NetworkParamNativeID.ordinal();
        ImobileSdkAd.getNativeAdData(_activity, _ids.get(nativeIndex), new ImobileSdkAdListener() {
            @Override
            public void onNativeAdDataReciveCompleted(List<ImobileSdkAdsNativeAdData> nativeAdDatas) {
                Iterator<ImobileSdkAdsNativeAdData> ite = nativeAdDatas.iterator();
                while (ite.hasNext()) {
                    ImobileSdkAdsNativeAdData nativeAdData = ite.next();

                    nativeAdData.getAdImage(_activity, new ImobileSdkAdListener() {
                        @Override
                        public void onNativeAdImageReciveCompleted(Bitmap bitmap) {
                            BitmapDrawable drawable = new BitmapDrawable(_activity.getResources(), bitmap);
                            view.setBackground(drawable);
                        }
                    });

                    // クリックイベント登録
                    nativeAdData.setClickEvent(view);

                    break; // 通常１つだけ
                }
            }
        });
    }

    /**
     * Shows the full-screen spot only when its ID is non-empty. Readiness is reported separately,
     * through the listener set in init.
     */
    @Override
    public void showInterstitial() {
        int interstitialIndex = NetworkParameterType.NetworkParamInterstitialID.ordinal();
        String interstitialID = _ids.get(interstitialIndex);
        if (!TextUtils.isEmpty(interstitialID)) {
            ImobileSdkAd.showAd(_activity, interstitialID);
        }
    }

    /**
     * This network offers no video formats here, so both video methods do nothing and init never
     * sets their type bits.
     */
    @Override
    public void showInterstitialVideo() {

    }

    @Override
    public void showRewardVideo() {

    }

    /**
     * Returns null until showBanner has created the layout for that side.
     */
    @Override
    public ViewGroup getTopBannerView() {
        return _topBannerLayout;
    }

    @Override
    public ViewGroup getBottomBannerView() {
        return _bottomBannerLayout;
    }

    /**
     * Clears that side's layout and shows a new banner in it directly, bypassing the queue. It
     * expects showBanner to have already created the layout.
     */
    @Override
    public void reloadBannerView(boolean isTop) {
        Log.v(TAG, "Reloading Banner: " + (isTop ? "top" : "bottom"));

        int bannerIndex = NetworkParameterType.NetworkParamBannerID.ordinal();
        String bannerID = _ids.get(bannerIndex);

        if (isTop) {
            _topBannerLayout.removeAllViews();
            Log.v(TAG, "Showing Top Banner from queue");
            ImobileSdkAd.showAd(_activity, bannerID, _topBannerLayout, true);
        } else {
            _bottomBannerLayout.removeAllViews();
            Log.v(TAG, "Showing Bottom Banner from queue");
            ImobileSdkAd.showAd(_activity, bannerID, _bottomBannerLayout, true);
        }
    }

    /**
     * Only the first request starts a load; later ones wait in the queue until onAdShowCompleted
     * or onFailed polls them.
     */
    private void addQueue(String type) {
        _adQueue.add(type);

        // Example: when top and then bottom are requested, "top" is queued and polled at once, the
        // flag turns true, and "bottom" waits in the queue.
        if (!_isStartLoadAd) {
            Log.v(TAG, "Adding " + type + " to queue");
            loadAdFromQueue();
            // The flag is set after the call because loadAdFromQueue only ever clears it. With the
            // item just added, the queue cannot be empty at that point.
            _isStartLoadAd = true;
        } else {
            Log.v(TAG, "Can't " + type + " ad to queue. Alreading loading");
        }
    }

    /**
     * Polls the next side and shows a banner into that side's layout. An empty queue ends the
     * chain by clearing _isStartLoadAd, so the next addQueue starts a show again. Continuing the
     * example, top's completion polls "bottom", and bottom's completion finds the queue empty.
     */
    private void loadAdFromQueue() {
        if (!_adQueue.isEmpty()) {
            String type = _adQueue.poll();

            int bannerIndex = NetworkParameterType.NetworkParamBannerID.ordinal();
            String bannerID = _ids.get(bannerIndex);

            if (type != null && type.equals("top")) {
                Log.v(TAG, "Showing Top Banner from queue");
                ImobileSdkAd.showAd(_activity, bannerID, _topBannerLayout, true);
            } else if (type != null && type.equals("bottom")) {
                Log.v(TAG, "Showing Bottom Banner from queue");
                ImobileSdkAd.showAd(_activity, bannerID, _bottomBannerLayout, true);
            }
        } else {
            _isStartLoadAd = false;
            Log.v(TAG, "No banner in stock");
        }
    }
}
