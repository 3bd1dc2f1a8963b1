// Stand-in for the view part of Google Mobile Ads (not served here): a plain view whose load reports loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

abstract class BaseAdView extends FrameLayout {
    private String _adUnitId;
    private AdSize _adSize;
    private AdListener _adListener;

    BaseAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        _adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        _adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        _adListener = adListener;
    }

    /** Reports loaded later on the main looper, as the SDK does after its network round trip. */
    public void loadAd(AdRequest request) {
        // An unset ad unit id or size goes unchecked here; the SDK throws IllegalStateException
        // then.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (_adListener != null) {
                    _adListener.onAdLoaded();
                }
            }
        });
    }

    public void pause() {}

    public void resume() {}

    /** A destroyed view reports nothing more. */
    public void destroy() {
        _adListener = null;
    }
}
