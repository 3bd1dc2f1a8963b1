// Stand-in for Google Analytics v4's GoogleAnalytics (not served here): makes trackers that keep their hits.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics _instance;
    private int _localDispatchPeriod;

    public static GoogleAnalytics getInstance(Context context) {
        if (_instance == null) {
            _instance = new GoogleAnalytics();
        }
        return _instance;
    }

    public void setLocalDispatchPeriod(int seconds) {
        _localDispatchPeriod = seconds;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
