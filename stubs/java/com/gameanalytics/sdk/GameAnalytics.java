// Stand-in for the GameAnalytics SDK (not served here): keeps every event it is sent in GameAnalytics.events.
package com.gameanalytics.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameAnalytics {
    /** Every event, oldest first, with the build and user id configured when it was added. */
    public static final List<Map<String, String>> events = new ArrayList<>();
    public static String build;
    public static String userId;
    public static String gameKey;
    public static String secretKey;

    public static void configureBuild(String build) {
        GameAnalytics.build = build;
    }

    public static void configureUserId(String userId) {
        GameAnalytics.userId = userId;
    }

    public static void initializeWithGameKey(String gameKey, String secretKey) {
        GameAnalytics.gameKey = gameKey;
        GameAnalytics.secretKey = secretKey;
    }

    /**
     * This event and business events are recorded even before initializeWithGameKey. The SDK drops
     * any event sent before it is initialised.
     */
    public static void addDesignEventWithEventId(String eventId) {
        Map<String, String> event = newEvent("design");
        event.put("eventId", eventId);
        events.add(event);
    }

    public static void addBusinessEventWithCurrency(String currency, int amount, String itemType, String itemId, String cartType) {
        Map<String, String> event = newEvent("business");
        event.put("currency", currency);
        event.put("amount", Integer.toString(amount));
        event.put("itemType", itemType);
        event.put("itemId", itemId);
        event.put("cartType", cartType);
        events.add(event);
    }

    private static Map<String, String> newEvent(String category) {
        Map<String, String> event = new HashMap<>();
        event.put("category", category);
        event.put("build", build);
        event.put("userId", userId);
        return event;
    }
}
