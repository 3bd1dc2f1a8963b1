// Stand-in for the maio SDK's MaioAds (not served here): once initialised any zone can show; a show plays to the end and closes at once.
package jp.maio.sdk.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MaioAds {
    private static MaioAdsListener _listener;

    public static void init(Activity activity, String mediaId, MaioAdsListener listener) {
        _listener = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                _listener.onInitialized();
            }
        });
    }

    public static boolean canShow(String zoneId) {
        return _listener != null;
    }

    /** No video plays, so it is reported finished, not skipped, after 0 of 0 seconds. */
    public static void show(final String zoneId) {
        if (_listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                _listener.onOpenAd(zoneId);
                _listener.onStartedAd(zoneId);
                _listener.onFinishedAd(0, false, 0, zoneId);
                _listener.onClosedAd(zoneId);
            }
        });
    }
}
