/*
 * Adapts the maio video SDK to the shared ad controller contract, serving only interstitial and
 * reward videos. init copies the JSON parameter array into _ids by position and starts the SDK
 * with the media ID only when at least one video zone is configured. The SDK listener maps each
 * callback's zone ID back to its position in _ids to tell the two formats apart, and forwards
 * availability and close events to the engine's ad network object. onFinishedAd and onClosedAd
 * share _videoSkipped, so a video that gets both callbacks has its close reported from only one of
 * them.
 */
package com.ralvevia.gearpack.adnetwork;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import com.ralvevia.gearpack.gearpackEngine;
import com.ralvevia.gearpack.ui.gpView;

import java.util.ArrayList;
import java.util.List;

import jp.maio.sdk.android.FailNotificationReason;
import jp.maio.sdk.android.MaioAds;
import jp.maio.sdk.android.MaioAdsListener;

import org.json.JSONArray;
import org.json.JSONException;

public class gearAdNetworkMaio implements gpAdNetworkController {
    public static final String TAG = "gearAdNetworkMaio";

    private List<String> _ids;
    private Activity _activity;

    /**
     * Carries the skip flag from onFinishedAd to the onClosedAd that follows it. It is reset to
     * false there and in init.
     */
    private boolean _videoSkipped;

    /**
     * The ordinals give positions in the parameter array: media ID 0, interstitial video zone 1
     * and reward video zone 2.
     */
    private enum NetworkParameterType {
        NetworkParamMediaID,
        NetworkParamInterstitialVideo,
        NetworkParamRewardVideo,
        NetworkParamCount
    }

    @Override
    public int init(Activity activity, JSONArray param) {
        _activity = activity;
        _videoSkipped = false;

        int types = 0;
        if (param.length() > 0) {
            try {
                _ids = new ArrayList<>();

                int size = param.length();
                for (int j = 0; j < size; ++j) {
                    _ids.add(param.get(j).toString());
                }

                int mediaIndex = NetworkParameterType.NetworkParamMediaID.ordinal();
                final int interstitialVideoIndex = NetworkParameterType.NetworkParamInterstitialVideo.ordinal();
                final int rewardVideoIndex = NetworkParameterType.NetworkParamRewardVideo.ordinal();

                // A zone counts as configured only when its slot exists and is non-empty. For
                // example, [media, "", reward] enables only reward video.
                if (interstitialVideoIndex < param.length() && _ids.get(interstitialVideoIndex) != null && _ids.get(interstitialVideoIndex).length() > 0) {
                    types |= gearAdNetwork.NetworkTypeInterstitialVideo;
                }

                if (rewardVideoIndex < param.length() && _ids.get(rewardVideoIndex) != null && _ids.get(rewardVideoIndex).length() > 0) {
                    types |= gearAdNetwork.NetworkTypeRewardVideo;
                }

                // With no video zone configured, the SDK is never initialized and init returns 0.
                if (types != 0) {
                    MaioAds.init(activity, _ids.get(mediaIndex), new MaioAdsListener() {
                        @Override
                        public void onInitialized() {
                        }

                        @Override
                        public void onChangedCanShow(String zoneId, boolean newValue) {
                            Log.v(TAG, "onChangedCanShow: " + zoneId + " withValue: " + newValue);
                            // Scans every position instead of stopping at the first match, so a
                            // zone ID listed at both 1 and 2 updates both statuses. A match at
                            // position 0, the media ID, is ignored.
                            int zoneIndex = 0;
                            for (String id : _ids) {
                                if (id.equals(zoneId)) {
                                    if (zoneIndex == interstitialVideoIndex) {
                                        gearpackEngine.getInstance().getGearAdNetwork().updateInterstitialVideoStatus(newValue);
                                    } else if (zoneIndex == rewardVideoIndex) {
                                        gearpackEngine.getInstance().getGearAdNetwork().updateRewardVideoStatus(newValue);
                                    }
                                }
                                ++zoneIndex;
                            }
                        }

                        @Override
                        public void onOpenAd(String zoneId) {
                            // なにもしない
                        }

                        @Override
                        public void onStartedAd(String zoneId) {
                            // なにもしない
                        }

                        @Override
                        public void onFinishedAd(int playtime, boolean skipped, int duration, String zoneId) {
                            Log.v(TAG, "onFinishedAd: " + zoneId + " videoSkipped: " + _videoSkipped);
                            // A skipped video reports the close here, with the skip flag of this callback.
                            if (skipped) {
                                // In the skipped case the close is reported now, and storing true
                                // below makes onClosedAd stay silent for this video.
                                int zoneIndex = 0;
                                for (String id : _ids) {
                                    if (id.equals(zoneId)) {
                                        if (zoneIndex == interstitialVideoIndex) {
                                            gearpackEngine.getInstance().getGearAdNetwork().interstitialVideoClosed();
                                        } else if (zoneIndex == rewardVideoIndex) {
                                            // Passes true here, since this branch runs only when
                                            // skipped is true.
                                            gearpackEngine.getInstance().getGearAdNetwork().rewardVideoClosed(skipped);
                                        }
                                    }
                                    ++zoneIndex;
                                }
                            }

                            // A normal finish stores false, which lets onClosedAd report the close
                            // instead.
                            _videoSkipped = skipped;
                        }

                        @Override
                        public void onClosedAd(String zoneId) {
                            Log.v(TAG, "onClosedAd: " + zoneId);
                            // A close after a normal finish reports the close here and passes
                            // false as skipped.
                            if (!_videoSkipped) {
                                int zoneIndex = 0;
                                for (String id : _ids) {
                                    if (id.equals(zoneId)) {
                                        if (zoneIndex == interstitialVideoIndex) {
                                            gearpackEngine.getInstance().getGearAdNetwork().interstitialVideoClosed();
                                        } else if (zoneIndex == rewardVideoIndex) {
                                            gearpackEngine.getInstance().getGearAdNetwork().rewardVideoClosed(_videoSkipped);
                                        }
                                    }
                                    ++zoneIndex;
                                }
                            }

                            // Reset so the next video starts from the not-skipped state, whichever
                            // callback reported this one.
                            _videoSkipped = false;
                        }

                        @Override
                        public void onClickedAd(String zoneId) {
                            Log.v(TAG, "onClickedAd: " + zoneId);
                        }

                        @Override
                        public void onFailed(FailNotificationReason reason, String zoneId) {
                            // Failures are only logged and change no status held by the engine.
                            Log.e(TAG, "onFailed: " + reason.toString());
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return types;
    }

    /**
     * The display-ad methods are empty because this adapter serves only video, and init never sets
     * their type bits.
     */
    @Override
    public void showRectangle(gpView view) {
    }

    @Override
    public void showBanner(boolean isTop, gpView view) {
    }

    @Override
    public void showNative(gpView view) {
    }

    @Override
    public void showInterstitial() {
    }

    /**
     * Shows the video only when the zone ID is non-empty and the SDK reports that it can show. The
     * status is set to true just before the show, and onChangedCanShow reports any later changes.
     */
    @Override
    public void showInterstitialVideo() {
        int zoneIndex = NetworkParameterType.NetworkParamInterstitialVideo.ordinal();
        String zoneId = _ids.get(zoneIndex);
        if (!TextUtils.isEmpty(zoneId) && MaioAds.canShow(zoneId)) {
            gearpackEngine.getInstance().getGearAdNetwork().updateInterstitialVideoStatus(true);
            MaioAds.show(zoneId);
        }
    }

    @Override
    public void showRewardVideo() {
        int zoneIndex = NetworkParameterType.NetworkParamRewardVideo.ordinal();
        String zoneId = _ids.get(zoneIndex);
        if (!TextUtils.isEmpty(zoneId) && MaioAds.canShow(zoneId)) {
            gearpackEngine.getInstance().getGearAdNetwork().updateRewardVideoStatus(true);
            MaioAds.show(zoneId);
        }
    }

    /**
     * This network has no banner containers, so both getters return null.
     */
    @Override
    public ViewGroup getTopBannerView() {
        return null;
    }

    @Override
    public ViewGroup getBottomBannerView() {
        return null;
    }

    @Override
    public void reloadBannerView(boolean isTop) {
    }
}
