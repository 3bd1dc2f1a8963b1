// Stand-in for Google Analytics v4's Tracker (not served here): keeps every hit it is sent in Tracker.hits.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    /** Every hit sent by any tracker, oldest first, with the tracker's id and screen name. */
    public static final List<Map<String, String>> hits = new ArrayList<>();

    private final Map<String, String> _params = new HashMap<>();
    private boolean _exceptionReporting;
    private boolean _autoActivityTracking;

    Tracker(String trackingId) {
        _params.put("trackingId", trackingId);
    }

    public void enableExceptionReporting(boolean enable) {
        // This stub only stores the flag; the library installs an uncaught-exception handler that
        // reports crashes.
        _exceptionReporting = enable;
    }

    public void enableAutoActivityTracking(boolean enable) {
        _autoActivityTracking = enable;
    }

    public void setScreenName(String screenName) {
        _params.put("screenName", screenName);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(_params);
        hit.putAll(params);
        hits.add(hit);
    }
}
