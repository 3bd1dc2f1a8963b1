// Stand-in for Google Mobile Ads' InterstitialAd (not served here): a load reports loaded, a show opens then closes at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private String _adUnitId;
    private AdListener _adListener;
    private boolean _loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        _adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        _adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        // A missing ad unit id goes unchecked here; the SDK throws IllegalStateException when one
        // is unset.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                _loaded = true;
                if (_adListener != null) {
                    _adListener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return _loaded;
    }

    /** A shown ad is used up; it opens and closes on the main looper. */
    public void show() {
        if (!_loaded) {
            return;
        }
        _loaded = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (_adListener != null) {
                    _adListener.onAdOpened();
                    _adListener.onAdClosed();
                }
            }
        });
    }

    /** No mediation adapter serves these ads, so there is no adapter class name. */
    public String getMediationAdapterClassName() {
        return null;
    }
}
