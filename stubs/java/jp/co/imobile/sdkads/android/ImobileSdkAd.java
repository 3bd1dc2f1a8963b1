// Stand-in for the i-mobile SDK's ImobileSdkAd (not served here): spots get ready, show a plain view, and report to their listener; a test may fail the next inline show.
package jp.co.imobile.sdkads.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImobileSdkAd {
    private static final Set<String> _spots = new HashSet<>();
    private static final Map<String, ImobileSdkAdListener> _listeners = new HashMap<>();
    private static boolean _failNextShow;

    /** For tests only: the next inline show fails, as when no ad is delivered. */
    public static void setNextShowFailed() {
        _failNextShow = true;
    }

    public static void registerSpotInline(Activity activity, String publisherId, String mediaId, String spotId) {
        _spots.add(spotId);
    }

    public static void registerSpotFullScreen(Activity activity, String publisherId, String mediaId, String spotId) {
        _spots.add(spotId);
    }

    public static void setImobileSdkAdListener(String spotId, ImobileSdkAdListener listener) {
        _listeners.put(spotId, listener);
    }

    /** A registered spot reports ready. */
    public static void start(final String spotId) {
        if (!_spots.contains(spotId)) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                ImobileSdkAdListener listener = _listeners.get(spotId);
                if (listener != null) {
                    listener.onAdReadyCompleted();
                }
            }
        });
    }

    /** An inline ad: a plain view is added to the parent, then the show is reported; a failed show adds nothing. */
    public static void showAd(Activity activity, final String spotId, ViewGroup parent, boolean sizeAdjust) {
        final boolean failed = _failNextShow;
        _failNextShow = false;
        if (!failed) {
            parent.addView(new View(activity));
        }
        post(new Runnable() {
            @Override
            public void run() {
                ImobileSdkAdListener listener = _listeners.get(spotId);
                if (listener != null && failed) {
                    listener.onFailed(FailNotificationReason.NOT_DELIVERY_AD);
                } else if (listener != null) {
                    listener.onAdShowCompleted();
                }
            }
        });
    }

    /** A full-screen ad: it shows and closes at once. */
    public static void showAd(Activity activity, final String spotId) {
        post(new Runnable() {
            @Override
            public void run() {
                ImobileSdkAdListener listener = _listeners.get(spotId);
                if (listener != null) {
                    listener.onAdShowCompleted();
                    listener.onAdCloseCompleted();
                }
            }
        });
    }

    /** Delivers one native ad for the spot. */
    public static void getNativeAdData(Activity activity, final String spotId, final ImobileSdkAdListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                List<ImobileSdkAdsNativeAdData> datas = new ArrayList<>();
                datas.add(new ImobileSdkAdsNativeAdData(spotId));
                listener.onNativeAdDataReciveCompleted(datas);
            }
        });
    }

    public static void activityDestory() {
        _spots.clear();
        _listeners.clear();
    }

    static ImobileSdkAdListener getListener(String spotId) {
        return _listeners.get(spotId);
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
