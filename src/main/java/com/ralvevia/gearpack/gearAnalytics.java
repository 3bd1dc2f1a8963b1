/*
 * Fans analytics events out to whichever of four providers have been switched on, using static
 * state shared by every call. init must run first to build the provider map with every provider
 * off; until then enable does nothing and each track method returns at once. initGoogleAnalytics
 * must have created the tracker before Google Analytics is enabled and an event is tracked.
 * trackEvent and trackPurchaseEvent read the user ID from the default shared preferences and
 * translate the event for each enabled provider.
 */
package com.ralvevia.gearpack;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.gameanalytics.sdk.GameAnalytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class gearAnalytics {
    public enum AnalyticsProvider {
        GearpackProvider,
        FlurryProvider,
        GameAnalyticsProvider,
        GoogleAnalyticsProvider,
    }

    /**
     * Null until init runs, which the null check in each method relies on; init puts all four
     * keys, so the Boolean lookups below never yield null after it.
     */
    private static Map<AnalyticsProvider, Boolean> _providers = null;
    public static Tracker _tracker;
    public static GoogleAnalytics _googleAnalytics;

    public static final String TAG = "gearAnalytics";

    public static void init()
    {
        Log.d(TAG, "### init");

        _providers = new HashMap<AnalyticsProvider, Boolean>();
        _providers.put(AnalyticsProvider.GearpackProvider, false);
        _providers.put(AnalyticsProvider.FlurryProvider, false);
        _providers.put(AnalyticsProvider.GameAnalyticsProvider, false);
        _providers.put(AnalyticsProvider.GoogleAnalyticsProvider, false);
    }

    public static void initGoogleAnalytics(String trackerId)
    {   
        Log.d(TAG, "### initGoogleAnalytics");

        if (_googleAnalytics == null)
        {
            // Only the first call builds the instance and tracker; later calls, even with another
            // tracker ID, keep the first tracker.
            _googleAnalytics = GoogleAnalytics.getInstance(gearpackEngine.getInstance().getParentActivity());
            _googleAnalytics.setLocalDispatchPeriod(20);

            _tracker = _googleAnalytics.newTracker(trackerId);
            _tracker.enableExceptionReporting(true);
            _tracker.enableAutoActivityTracking(true);
        }
    }
    
    public static void enable(AnalyticsProvider provider) {
        Log.d(TAG, "### enable");
        // Calling this before init is ignored, and calling init again later turns every provider
        // back off, because init rebuilds the map with false.
        if (_providers != null) {
            _providers.put(provider, true);
        }
    }

    public static void trackEvent(String id, Map<String, String> eventData)
    {
        Log.d(TAG, "### trackEvent");
        if (_providers == null) {
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(gearpackEngine.getInstance().getParentActivity());
        // userId is null when no gpUserID has been stored, and that null is what Flurry then
        // receives.
        String userId = prefs.getString("gpUserID", null);

        if (_providers.get(AnalyticsProvider.GearpackProvider)) {

        }

        if (_providers.get(AnalyticsProvider.FlurryProvider)) {
            // The caller's map gets the userID entry added, so it must be mutable, and the caller
            // sees the change afterwards.
            eventData.put("userID", userId);
            FlurryAgent.logEvent(id, eventData);
        }

        if (_providers.get(AnalyticsProvider.GameAnalyticsProvider)) {
            if (id.equals("page_view")) {
                // Page views become one design event keyed by origin and page, e.g. from "menu"
                // and name "shop" give "menu:shop"; a missing value prints as null.
                String eventKey = String.format("%s:%s", eventData.get("from"), eventData.get("name"));

                GameAnalytics.addDesignEventWithEventId(eventKey);
            }
            else {
                GameAnalytics.addDesignEventWithEventId(id);
            }
        }

        if (_providers.get(AnalyticsProvider.GoogleAnalyticsProvider)) {
            // Page views are sent as screen views named after the page; any other id becomes an
            // event whose category, action and label are all the id, with value 0.
            if (id.equals("page_view")) {
                String screenName = eventData.get("name");
                _tracker.setScreenName(screenName);
                _tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
            else {
                _tracker.send(new HitBuilders.EventBuilder().setCategory(id).setAction(id).setLabel(id).setValue(0).build());
            }
        }
    }

    public static void trackPurchaseEvent(String eventName, Map<String, String> eventData)
    {
        Log.d(TAG, "### trackPurchaseEvent");
        if (_providers == null) {
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(gearpackEngine.getInstance().getParentActivity());
        String userId = prefs.getString("gpUserID", null);
        // Strips every non-digit, so "$1.99" becomes "199" and both parsers below read 199; a
        // price with no digits leaves an empty string, which both parsers reject with a
        // NumberFormatException.
        Pattern pricePatt = Pattern.compile("[^0-9]");

        String priceData = eventData.get("price");
        // A price the store did not give (null) counts as 0.
        String priceValue = priceData == null ? "0" : pricePatt.matcher(priceData).replaceAll("");

        if (_providers.get(AnalyticsProvider.GearpackProvider)) {

        }

        if (_providers.get(AnalyticsProvider.FlurryProvider)) {
            // As in trackEvent, the caller's map gains the userID entry.
            eventData.put("userID", userId);
            FlurryAgent.logEvent(eventName, eventData);
        }

        if (_providers.get(AnalyticsProvider.GameAnalyticsProvider)) {
            // The digit-only price goes in as an int amount, and productID is passed in two
            // argument positions around the name.
            GameAnalytics.addBusinessEventWithCurrency(eventData.get("currency"), Integer.parseInt(priceValue), eventData.get("productID"), eventData.get("name"), eventData.get("productID"));
        }

        if (_providers.get(AnalyticsProvider.GoogleAnalyticsProvider)) {
            // The same digit-only value is used as a double, so "$1.99" is sent as 199.0, attached
            // to a purchase action with an empty transaction ID.
            double price = Double.parseDouble(priceValue);
            Product product = new Product().setId(eventData.get("productID")).setName(eventData.get("name")).setPrice(price);
            ProductAction productAction = new ProductAction("purchase").setTransactionId("");
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory("").setAction("Purchase").addProduct(product).setProductAction(productAction);
            _tracker.send(builder.build());
        }
    }

    public static void trackErrorEvent() {
        Log.d(TAG, "### trackErrorEvent");
        if (_providers == null) {
            return;
        }

        if (_providers.get(AnalyticsProvider.GearpackProvider)) {

        }

        if (_providers.get(AnalyticsProvider.FlurryProvider)) {

        }

        if (_providers.get(AnalyticsProvider.GameAnalyticsProvider)) {

        }

        if (_providers.get(AnalyticsProvider.GoogleAnalyticsProvider)) {

        }
    }

    public static void trackResourceEvent()
    {
        Log.d(TAG, "### trackResourceEvent");
        if (_providers == null) {
            return;
        }

        if (_providers.get(AnalyticsProvider.GearpackProvider)) {

        }

        if (_providers.get(AnalyticsProvider.FlurryProvider)) {

        }

        if (_providers.get(AnalyticsProvider.GameAnalyticsProvider)) {

        }

        if (_providers.get(AnalyticsProvider.GoogleAnalyticsProvider)) {

        }
    }

    public static void trackProgressionEvent()
    {
        Log.d(TAG, "### trackProgressionEvent");
        if (_providers == null) {
            return;
        }

        if (_providers.get(AnalyticsProvider.GearpackProvider)) {

        }

        if (_providers.get(AnalyticsProvider.FlurryProvider)) {

        }

        if (_providers.get(AnalyticsProvider.GameAnalyticsProvider)) {

        }

        if (_providers.get(AnalyticsProvider.GoogleAnalyticsProvider)) {

        }
    }

    public static void trackCustomEvent()
    {
        Log.d(TAG, "### trackCustomEvent");
        if (_providers == null) {
            return;
        }

        if (_providers.get(AnalyticsProvider.GearpackProvider)) {

        }

        if (_providers.get(AnalyticsProvider.FlurryProvider)) {

        }

        if (_providers.get(AnalyticsProvider.GameAnalyticsProvider)) {

        }

        if (_providers.get(AnalyticsProvider.GoogleAnalyticsProvider)) {

        }
    }
}
