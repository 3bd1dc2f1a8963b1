/*
 * Wraps a full-screen interstitial ad so callers can create, load and show it from any thread,
 * passing SDK events on to an InterstitialAdListener. The single-argument create builds the ad
 * object and its event bridge on the UI thread, and loadAd and show are posted there too, so calls
 * issued in that order run in that order. A local loaded flag is raised by the load callback and
 * cleared when the ad is shown, so callers can poll readiness through isLoaded.
 */
package com.ralvevia.gearpack.ads.admob;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.ralvevia.gearpack.ads.gpAdMobController;

public class Interstitial implements gpAdMobController {
    public static final String TAG = "AdMob Interstitial";

    private Activity _activity;
    private InterstitialAdListener _listener;
    private InterstitialAd _interstitial;
    /**
     * Starts false, is set true only by the load callback and is set false only when show displays
     * the ad.
     */
    private boolean _isLoaded;

    public Interstitial(Activity activity, InterstitialAdListener listener) {
        this._activity = activity;
        this._listener = listener;
        this._isLoaded = false;
    }

    @Override
    public void create(final String unitId, final AdSize adSize, final int position) {

    }

    @Override
    public void create(final String unitId, final AdSize adSize) {

    }

    @Override
    public void create(final String unitId) {
        // The ad object is built on the UI thread; a loadAd issued after create is queued behind
        // this work and so finds _interstitial set.
        this._activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _interstitial = new InterstitialAd(_activity);
                _interstitial.setAdUnitId(unitId);
                _interstitial.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        _isLoaded = true;
                        // The listener may be null; each callback checks it and then drops the
                        // event, though the loaded flag is still updated.
                        if (_listener != null) {
                            _listener.onAdLoaded();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        if (_listener != null) {
                            // Converts the SDK's numeric code to text, e.g. the no-fill code
                            // becomes "No fill"; unrecognised codes become an empty string.
                            _listener.onAdFailedToLoad(Utils.getErrorReason(errorCode));
                        }
                    }

                    @Override
                    public void onAdOpened() {
                        if (_listener != null)
                            _listener.onAdOpened();
                    }

                    @Override
                    public void onAdClosed() {
                        if (_listener != null)
                            _listener.onAdClosed();
                    }

                    @Override
                    public void onAdLeftApplication() {
                        if (_listener != null)
                            _listener.onAdLeftApplication();
                    }
                });
            }
        });

    }

    @Override
    public void setAdListener(Object listener) {

    }

    @Override
    public void loadAd(final AdRequest request) {
        this._activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If create's work has not run yet, the request is dropped.
                if (_interstitial != null) {
                    _interstitial.loadAd(request);
                }
            }
        });
    }

    public boolean isLoaded() {
        return this._isLoaded;
    }

    @Override
    public void show() {
        this._activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Readiness is checked against the SDK object rather than the local flag, and the
                // flag is cleared before showing so isLoaded turns false once the ad is used.
                if (_interstitial != null && _interstitial.isLoaded()) {
                    _isLoaded = false;
                    _interstitial.show();
                } else {
                    Log.d(TAG, "Interstitial was not ready to be shown.");
                }
            }
        });
    }

    @Override
    public void hide() {

    }

    @Override
    public void destroy() {

    }

    public String getAdNetworkClassName(){
        String result = "";
        // Before create has built the ad, the null dereference is caught and the initial empty
        // string is returned.
        try {
            result = _interstitial.getMediationAdapterClassName();
        }
        catch(NullPointerException e) {
            e.printStackTrace();
        }
        return result;
    }


}
