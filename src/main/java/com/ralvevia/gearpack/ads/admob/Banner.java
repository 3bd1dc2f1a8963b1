/*
 * Drives one AdMob banner for the ad controllers: create builds the AdView, loadAd fetches an ad
 * into it, show and hide toggle it, and destroy takes it down, while an AdListener passes each ad
 * event on to a BannerAdListener. The two- and three-argument create, loadAd, show, hide and
 * destroy are all posted with runOnUiThread, which runs at once on the UI thread and queues
 * otherwise. Calls made in order from one thread therefore reach the view in that order, and each
 * call after create does nothing while no view has been built yet.
 */
package com.ralvevia.gearpack.ads.admob;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.ralvevia.gearpack.ads.gpAdMobController;

/**
 * Wraps an AdMob banner AdView and forwards its events to the listener, with error codes turned
 * into text.
 */
public class Banner implements gpAdMobController {
    public static final String TAG = "AdMob Banner";

    private Activity _activity;
    /**
     * Read when each ad event fires, not when the view is built, so a listener set after create
     * still gets that view's events; null silences them.
     */
    private BannerAdListener _listener;
    /**
     * Null until a create runnable has run on the UI thread; each later create puts a new view
     * here.
     */
    private AdView _adView;
    /**
     * Reads the field off the UI thread, so right after create it can still return null or the
     * earlier view until the posted runnable has run.
     */
    public AdView getAdView() {return _adView;}

    public Banner(Activity activity, BannerAdListener listener) {
        this._activity = activity;
        this._listener = listener;
    }

    @Override
    public void create(final String unitId, final AdSize adSize, final int position) {
        // Only this overload attaches the view, over the activity's content at wrap-content size,
        // placed in the content frame by position, a Gravity value.
        this._activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                createAdView(unitId, adSize);

                FrameLayout.LayoutParams adParams =
                        new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                position
                        );

                _activity.addContentView(_adView, adParams);
            }
        });
    }

    @Override
    public void create(final String unitId, final AdSize adSize) {
        // This overload builds and wires the view but never attaches it; the page and popup
        // controllers add getAdView() to their banner host.
        this._activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                createAdView(unitId, adSize);
            }
        });
    }

    @Override
    public void create(final String unitId) {

    }

    /**
     * Only builds and wires the view; no request is made here, so nothing is fetched until loadAd.
     */
    private void createAdView(String unitId, AdSize adSize) {
        _adView = new AdView(_activity);
        _adView.setBackgroundColor(Color.TRANSPARENT);
        _adView.setAdUnitId(unitId);
        _adView.setAdSize(adSize);
        // Each callback checks _listener at the moment it fires; a failure's int code goes through
        // Utils.getErrorReason before it reaches the listener.
        _adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (_listener != null)
                    _listener.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (_listener != null) {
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

    @Override
    public void setAdListener(Object listener) {
        // The cast throws ClassCastException for any object that is not a BannerAdListener.
        this._listener = (BannerAdListener) listener;
    }

    @Override
    public void loadAd(final AdRequest request) {
        this._activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A load asked for before any create has run is dropped, not kept for later.
                if (_adView != null) {
                    _adView.loadAd(request);
                }
            }
        });
    }

    @Override
    public void show() {
        this._activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_adView != null) {
                    _adView.setVisibility(View.VISIBLE);
                    // resume undoes the pause that hide applies, so the ad can refresh again while
                    // it is seen.
                    _adView.resume();
                }
            }
        });
    }

    @Override
    public void hide() {
        this._activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_adView != null) {
                    // GONE gives up the layout space; pausing stops the ad's work while unseen.
                    _adView.setVisibility(View.GONE);
                    _adView.pause();
                }
            }
        });
    }

    @Override
    public void destroy() {
        this._activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_adView != null) {
                    // Destroyed first, then detached from whichever ViewGroup holds it.
                    _adView.destroy();
                    ViewParent parent = _adView.getParent();
                    // Checked because a view built by the two-argument create may never have been
                    // added to any parent.
                    if (parent != null && parent instanceof ViewGroup) {
                        ViewGroup parentView = (ViewGroup) parent;
                        parentView.removeView(_adView);
                    }
                }
            }
        });
    }
}
