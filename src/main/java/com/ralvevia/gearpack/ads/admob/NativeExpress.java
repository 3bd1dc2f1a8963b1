/*
 * Manages a native express ad view: builds it on the UI thread, optionally places it over the
 * activity's content, loads it, toggles its visibility and removes it, passing SDK events to a
 * NativeExpressAdListener. Every operation except setAdListener is posted to the UI thread, so
 * calls issued in the order create, loadAd, show or hide, destroy run in that order. The view is
 * shared through _adView, which each building create overload replaces and later calls read;
 * getAdView exposes it so a caller can attach a view from the two-argument create.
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
import com.google.android.gms.ads.NativeExpressAdView;
import com.ralvevia.gearpack.ads.gpAdMobController;

public class NativeExpress implements gpAdMobController {
    public static final String TAG = "AdMob NativeExpress";

    private Activity _activity;
    private NativeExpressAdListener _listener;
    private NativeExpressAdView _adView;
    /**
     * Returns null until a create overload's posted work has run on the UI thread.
     */
    public NativeExpressAdView getAdView() {return _adView;}

    public NativeExpress(Activity activity, NativeExpressAdListener listener) {
        this._activity = activity;
        this._listener = listener;
    }

    @Override
    public void create(final String unitId, final AdSize adSize, final int position) {
        // Only this overload attaches the view. It is added over the activity's content at
        // wrap-content size, placed in the content frame by position, a Gravity value.
        this._activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each call builds and adds a fresh view and overwrites _adView, and destroy
                // removes only the view held there, so destroy must run before creating again or
                // the earlier view stays on screen.
                _adView = new NativeExpressAdView(_activity);
                // Transparent, so the view paints no backdrop over the activity content it
                // overlaps.
                _adView.setBackgroundColor(Color.TRANSPARENT);
                _adView.setAdUnitId(unitId);
                _adView.setAdSize(adSize);
                _adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // Callbacks read _listener when an event fires, so a listener set later
                        // through setAdListener receives events from a view already built.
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

                // Add the AdMob view
                FrameLayout.LayoutParams adParams =
                        new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                position
                        );

                // For example, a position of Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL pins the
                // ad to the bottom centre; addContentView adds it on top of the existing layout
                // rather than replacing it.
                _activity.addContentView(_adView, adParams);

            }
        });
    }

    @Override
    public void create(final String unitId, final AdSize adSize) {
        this._activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same setup as the three-argument overload, but the view is never added to a
                // layout; the caller fetches it with getAdView and attaches it.
                _adView = new NativeExpressAdView(_activity);
                _adView.setBackgroundColor(Color.TRANSPARENT);
                _adView.setAdUnitId(unitId);
                _adView.setAdSize(adSize);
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
        });
    }


    @Override
    public void create(final String unitId) {

    }

    @Override
    public void setAdListener(Object listener) {
        // Replaces the listener used by callbacks already wired; an object that is not a
        // NativeExpressAdListener throws ClassCastException, and null silences events.
        this._listener = (NativeExpressAdListener) listener;
    }

    @Override
    public void loadAd(final AdRequest request) {
        this._activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dropped when no view exists yet.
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
                    // Visibility and the view's own resume are switched together, so a shown ad is
                    // both laid out and running.
                    _adView.setVisibility(View.VISIBLE);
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
                    // GONE frees the layout space as well as hiding the view, and pause mirrors
                    // the resume in show.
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
                    // The view is destroyed first, then detached only when it sits in a ViewGroup,
                    // so a view from the two-argument create that the caller never attached is
                    // just destroyed.
                    _adView.destroy();
                    ViewParent parent = _adView.getParent();
                    if (parent != null && parent instanceof ViewGroup) {
                        ViewGroup parentView = (ViewGroup) parent;
                        parentView.removeView(_adView);
                    }
                }
            }
        });
    }
}
