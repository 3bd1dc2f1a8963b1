// Stand-in for the maio SDK's MaioAds (not served here): once initialised, the media's zones are announced ready; a show plays to the end and closes at once.
package jp.maio.sdk.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK is given only the media id and learns the media's zones from maio's server, which is not
 * here: a test names them with setZones. A zone that was announced can show.
 */
public class MaioAds {
    private static MaioAdsListener _listener;
    private static final Map<String, List<String>> _mediaZones = new HashMap<>();
    private static List<String> _zones = new ArrayList<>();
    private static boolean _skipNextVideo;

    /** For tests only: the zones maio's server lists for mediaId from now on. */
    public static void setZones(String mediaId, String... zoneIds) {
        _mediaZones.put(mediaId, Arrays.asList(zoneIds));
    }

    /** For tests only: the viewer skips the next video. */
    public static void setNextVideoSkipped() {
        _skipNextVideo = true;
    }

    public static void init(Activity activity, String mediaId, MaioAdsListener listener) {
        _listener = listener;
        _zones = _mediaZones.containsKey(mediaId) ? _mediaZones.get(mediaId) : new ArrayList<String>();
        final List<String> zones = _zones;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                _listener.onInitialized();
                for (String zoneId : zones) {
                    _listener.onChangedCanShow(zoneId, true);
                }
            }
        });
    }

    public static boolean canShow(String zoneId) {
        return _listener != null && _zones.contains(zoneId);
    }

    /** No video plays: it is reported finished after 0 of 0 seconds, skipped if a test asked so. */
    public static void show(final String zoneId) {
        if (_listener == null) {
            return;
        }
        final boolean skipped = _skipNextVideo;
        _skipNextVideo = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                _listener.onOpenAd(zoneId);
                _listener.onStartedAd(zoneId);
                _listener.onFinishedAd(0, skipped, 0, zoneId);
                _listener.onClosedAd(zoneId);
            }
        });
    }
}
