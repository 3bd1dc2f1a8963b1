package com.ralvevia.gearpack;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.gameanalytics.sdk.GameAnalytics;
import com.google.android.gms.ads.AdSize;
import com.ralvevia.gearpack.adnetwork.gearAdNetwork;
import com.ralvevia.gearpack.ads.gpAdMobManager;

import it.partytrack.sdk.Track;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class gearpackEngine {
    private gearPageController _pageController = null;

	/* 어플리케이션 공통 변수 */
	private String _appCurrentVersion = null;
	private boolean _useMediation = true;

    private Map<String,Typeface> _fonts = null;

    /* 테이블 관련 변수 */
    private Map<String, HashMap<String, Object>> _popupList;    // 팝업 리스트

    private gearAdNetwork _gearAdNetwork;

    /* 팝업 리스트 관련 상태 변수 */
    private List <String> _preLoadedId;
    private int _preLoadCount;
    
    private void setupNewDay()
    {
        Log.d("gearpackEngine", "### setupNewDay");
    	boolean newday = false;
    	boolean cacheTimeAbnormal = false; /* 기기 시간이 서버 시간보다 비정상적으로 앞서 있는 경우 */
        double serverTime = gpJNIInterface.RestAPIGetServerUTCTime();
        double localTime = gpJNIInterface.RestAPIGetDeviceUTCTime();
        String curData = gpJNIInterface.RestAPIGetLocalData();
		// Times are in seconds, so 60 * 5 is a five-minute tolerance. Only a device clock running
		// ahead of the server counts as abnormal; a clock running behind passes this test.
		if(localTime - serverTime > 60 * 5) /* 5분 이상 차이나는 경우 */
		{
			cacheTimeAbnormal = true;
		}
		// When the clock is ahead, the day is never treated as new, so a device clock moved
		// forward cannot reset the daily launch counter or raise the first-launch flag.
		if(cacheTimeAbnormal)
		{
			newday = false;
		}
		else
		{
			if(gpJNIInterface.ConfigIsVariableExist("userdata.system_last_launch"))
			{
		    	String savedData = gpJNIInterface.ConfigGetVariable("userdata.system_last_launch");
		    	// The stored launch marker is compared to the current local data as exact text.
		    	// Any difference, including a clock moved backwards, counts as a new day.
		    	if( savedData.compareTo(curData)!=0 )
		    	{
		    		newday = true;
		    	}
			}
			else
			{
				newday = true;
			}
		}
		
		if(newday)
		{
    		setVariable("userdata.system_last_launch", curData);
    		setVariable("session.system_first_launch_today", "true");
            setVariable("session.system_today_launch_count", "1");
        }
        else
        {
            setVariable("session.system_first_launch_today", "false");
            // If the stored count is missing or not an integer, counting restarts at 1 instead of
            // throwing. For example, "3" becomes "4", and "abc" becomes "1".
            String countStr = gpJNIInterface.ConfigGetVariable("session.system_today_launch_count");
        	String value = String.valueOf
        	(
        		isNumber(countStr)
        		?
        		(Integer.parseInt(countStr)+1)
        		:
        		1
        	);
            setVariable("session.system_today_launch_count", value);
		}
    }
    
    /**
     * Returns true only when Integer.parseInt accepts the value. Decimals, blanks and values
     * beyond the int range return false. A null value also returns false, because parseInt throws
     * NumberFormatException for null.
     */
    private boolean isNumber( String value )
    {
        boolean returnValue = true;
        
        try{
            Integer.parseInt(value);
        }catch(NumberFormatException e){
            returnValue = false;
        }
        
        return returnValue;
    }
    private boolean isFloatNumber( String value )
    {
        boolean returnValue = true;
        
        try{
            Float.parseFloat(value);
        }catch(NumberFormatException e){
            returnValue = false;
        }
        
        return returnValue;
    }
    private boolean isLongNumber( String value )
    {
        boolean returnValue = true;
        
        try{
            Long.parseLong(value);
        }catch(NumberFormatException e){
            returnValue = false;
        }
        
        return returnValue;
    }



    public void setupAdBanner() {
        Log.d("gearpackEngine", "### setupAdBanner");
        if (_useMediation) {
            int height = AdSize.BANNER.getHeightInPixels(this.getParentActivity());
            gpJNIInterface.ConfigSetBannerSize(height);
        }
    }

    public String getAdMobAppID() {
        Log.d("gearpackEngine", "### getAdMobAppID");
        String result = null;
        try {
            JSONObject object = new JSONObject(this.getAppConfig());
            JSONObject infos = object.getJSONObject("message").getJSONObject("config");
            JSONObject sdk = infos.getJSONObject("sdk");
            JSONArray gma = sdk.getJSONObject("gma").getJSONArray("google");

            // A length above 1 is required, so an array holding only the app ID yields null even
            // though index 0 exists.
            if (gma.length() > 1) {
                result = gma.getString(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  result;
    }

    public String getBannerUnitID() {
        Log.d("gearpackEngine", "### getBannerUnitID");
        String result = null;
        try {
            JSONObject object = new JSONObject(this.getAppConfig());
            JSONObject infos = object.getJSONObject("message").getJSONObject("config");
            JSONObject sdk = infos.getJSONObject("sdk");
            JSONArray gma = sdk.getJSONObject("gma").getJSONArray("google");

            // Index 1 of the "google" array holds the banner unit ID. It is read only when at
            // least two entries exist.
            if (gma.length() > 1) {
                result = gma.getString(1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  result;
    }

    public String getNativeAdUnitID() {
        Log.d("gearpackEngine", "### getNativeAdUnitID");
        String result = null;
        try {
            JSONObject object = new JSONObject(this.getAppConfig());
            JSONObject infos = object.getJSONObject("message").getJSONObject("config");
            JSONObject sdk = infos.getJSONObject("sdk");
            JSONArray gma = sdk.getJSONObject("gma").getJSONArray("google");

            if (gma.length() > 1) {
                // Only a length above 1 is checked before reading index 5, so a "google" array of
                // 2 to 5 entries makes getString throw JSONException; it is caught below and the
                // method returns null.
                result = gma.getString(5);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  result;
    }

    private void setupUserInfos()
    {
        Log.d("gearpackEngine", "### setupUserInfos");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String userId = sp.getString("gpUserID", "");
        String publicId = sp.getString("gpUserPublicID", "");
        String osversion = getOSVersion();
        String appVersion = getVersionName();
        String buildVersion = getVersionCode();
        
        
        setVariable("session.system_user_id", userId);
        setVariable("session.system_user_public_id", publicId);
        setVariable("session.system_os_version", osversion);
        setVariable("session.system_device_name", this.getDeviceName());
        setVariable("session.system_app_version", appVersion);
        setVariable("session.system_app_build_version", buildVersion);
        setVariable("session.system_template_version", _appCurrentVersion);

        DisplayMetrics metrics = new DisplayMetrics();
        getParentActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Screen size in inches is pixels divided by dots per inch on each axis. For example,
        // 1080x1920 at 420 dpi gives about 2.57 x 4.57 inches, a diagonal of about 5.2, so the
        // device counts as a smartphone.
        float yInches= metrics.heightPixels/metrics.ydpi;
        float xInches= metrics.widthPixels/metrics.xdpi;
        double diagonalInches = Math.sqrt(xInches*xInches + yInches*yInches);
        // Any diagonal of 6.5 inches or more sets the family to "tablet".
        if (diagonalInches>=6.5){
            // 6.5inch device or bigger
            setVariable("session.system_device_family", "tablet");
        }else{
            // smaller device
            setVariable("session.system_device_family", "smartphone");
        }
    }
    
    private void setupNotifications()
    {
        Log.d("gearpackEngine", "### setupNotifications");
        // The day value is used as the alarm request code, as the notification ID, and as the day
        // offset. Each of these four registrations needs its own day value, or a later one
        // replaces an earlier one. The last argument is passed as the notification text.
        registerNotification(this.getParentActivity(), "notification_1_days", 1, 8, 0, "session.system_notification_1_days");
        registerNotification(this.getParentActivity(), "notification_7_days", 3, 12, 0, "session.system_notification_7_days");
        registerNotification(this.getParentActivity(), "notification_20_days", 5, 21, 0, "session.system_notification_20_days");
        registerNotification(this.getParentActivity(), "notification_40_days", 7, 18, 0, "session.system_notification_40_days");
    }

    private void registerNotification(Activity activity, String identifier, int day, int hour, int minute, String message)
    {
        // Any earlier alarm with the same request code is cancelled first, so calling setup again
        // reschedules the alarm instead of stacking copies.
        cancelNotification(activity, day);
        Intent intent = new Intent(activity, gpAlarmManagerReceiver.class);
        intent.putExtra("content_text", message);
        intent.putExtra("requestCode", day);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so the newest message and requestCode are delivered.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, day, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

        /* 스케줄링 이벤트 시작 시간 설정: 오늘 hour:minute 기준으로 day일 후 */
        Calendar calendar = Calendar.getInstance();
        // Seconds and milliseconds keep their current values; only the date, hour and minute are
        // set. The alarm time therefore carries the current seconds.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), hour, minute);
        // Calendar.add rolls over month and year ends. For example, the 30th plus 3 days in a
        // 31-day month lands on the 2nd of the next month at hour:minute.
        calendar.add(Calendar.DATE, day);

        long startTimeMillis = calendar.getTimeInMillis();

        // API 19 and later may batch alarms set with set(), so setExact is used there to keep the
        // exact time.
        if (Build.VERSION.SDK_INT >= 19) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, startTimeMillis, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, startTimeMillis, pendingIntent);
        }
    }


    private void dispCalendar(Calendar calendar) {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);

        StringBuffer sb = new StringBuffer();
        sb.append("設定されている日時は");
        sb.append(year + "年" + month + "月" + day + "日" + hour + "時" + min + "分");
        Log.d("gearpackEngine", sb.toString());
    }


    private void cancelNotification(Activity activity, int notificationId) {
        try {
            Intent intent = new Intent(activity, gpAlarmManagerReceiver.class);
            // The cancel only matches when the Intent and request code equal those used at
            // registration. The extras do not take part in the match, so a bare Intent is enough.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, notificationId, intent, 0);
            AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        } catch (Exception e) {
            Log.e("gearpackEngine", "Error cancelling notification: " + e.getMessage());
        }

        try {
            NotificationManager noteManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            noteManager.cancel(notificationId);
        } catch (Exception e) {
            Log.e("gearpackEngine", "Error cancelling notification part deux: " + e.getMessage());
        }
    }
    
    public void cancelAllNotifications(Activity activity)
    {
        try {
            NotificationManager noteManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            noteManager.cancelAll();
        } catch (Exception e) {
            Log.e("gearpackEngine", "Error cancelling all notifications: " + e.getMessage());
        }

        try {
            AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
            Intent updateServiceIntent = new Intent(activity, gpAlarmManagerReceiver.class);
            // This PendingIntent is built with getService, while the alarms are registered with
            // getBroadcast. Cancelling with this PendingIntent matches only alarms that were set
            // with the same kind of PendingIntent.
            PendingIntent pendingUpdateIntent = PendingIntent.getService(activity, 0, updateServiceIntent, 0);
            alarmManager.cancel(pendingUpdateIntent);
        } catch (Exception e) {
            Log.e("gearpackEngine", "Error cancelling all notifications: " + e.getMessage());
        }
    }

    private void setupUI() {
        Log.d("gearpackEngine", "### setupUI");
        gpJNIInterface.ConfigLoadPages();

        try {
            JSONObject object = new JSONObject(this.getAppConfig());
            JSONObject infos = object.getJSONObject("message").getJSONObject("config");
            JSONObject files = infos.getJSONObject("files");
            JSONArray popups = files.getJSONArray("ui");
            final List<gearPopupViewController> loadedPopups = new ArrayList<>();


            // 페이지를 먼저 생성한 뒤 main.xml 이외의 팝업을 불러온다
            createPage();

            for (int i = 0; i < popups.length(); i++)
            {
                JSONObject jsongObject = popups.getJSONObject(i);
                String name = jsongObject.getString("name");

                if (!TextUtils.equals(name, "main.xml"))
                {
                    final String fileName = name;

                    // Each popup is loaded in a separate posted task on the looper of the calling
                    // thread. Control returns to that looper between popups, so the steps after
                    // this loop run before any popup has loaded.
                    Handler timer = new Handler();
                    timer.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            //load the popup and preload it
                            //if it has the preload attribute
                            String popupId = gpJNIInterface.ConfigLoadPopup(fileName);
                            gearPopupViewController popupView = createPopupById(popupId);
                            try {
                                JSONObject jsonObject = new JSONObject(popupView.getPageJson());
                                // getString throws when "preload" is missing. The empty catch
                                // below then treats the popup as not preloaded.
                                String preloadAttr = jsonObject.getString("preload");
                                if (preloadAttr.equals("true"))
                                {
                                    Log.d("gearpackEngine", "SetupUI: Preloading -> " + fileName);
                                    preLoadView(popupView);
                                } else {
                                    Log.d("gearpackEngine", "SetupUI: Skipping-> " + fileName);
                                }
                            } catch (JSONException e) {
                            }
                        }
                    }, 1);
                }
            }
            stopLoadingAnimation();
            updateLoadingStatus(0);
            gpJNIInterface.ConfigResetDataSource();
            gpJNIInterface.ConfigResetDataSearch();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private gearPopupViewController createPopupById(String popupId)
    {
        String popupJson = gpJNIInterface.ConfigPopupToJson(popupId);
        try {
            if (!TextUtils.isEmpty(popupJson)) {
                gearPopupViewController controller = this.createPopup(popupJson);
                if (controller != null) {

                    HashMap<String, Object> dict = new HashMap<String, Object>();

                    dict.put("json", popupJson);
                    dict.put("view", controller);
                    // Popups are keyed by popupId, so loading the same ID again replaces its
                    // earlier entry.
                    _popupList.put(popupId, dict);

                    return controller;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void createPage() {
        Log.d("gearpackEngine", "### createPage");
        int count = gpJNIInterface.ConfigPageCount();
        for (int i = 0; i < count; i++) {
            String pageJson = gpJNIInterface.ConfigPageToJson(i);
            if (!TextUtils.isEmpty(pageJson)) {
                try {
                    gearPageViewController controller = this.createPage(pageJson);
                    if (controller != null) {
                        _pageController.addPageViewController(controller);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void preLoadPopupView() {

        Log.d("gearpackEngine", "MainThread: " + isCurrentMainThread());

            // With an empty popup list the share per popup is 100/0, which in float is Infinity.
            // No exception is thrown.
            float totalCount = _popupList.size();
            float percentPerPopup = 100.f / totalCount;
            final Handler timer = new Handler();
            timer.postDelayed(new Runnable() {
                public void run() {
                    // This polls once per millisecond until every popup key has been counted. The
                    // first pass always counts keys, so finishing takes at least two ticks. Popups
                    // added later extend the wait.
                    if (_popupList.size() == _preLoadCount) {
                        Log.d("gearpackEngine", "###### finished preLoad!");
                        removePreView();
                        gpJNIInterface.ConfigSetDataSourceRow(-1);
                        gearpackEngine.this.setupGooglePlayGameServices();
                        gearpackEngine.this.setupBilling();
                        // Play Games, billing and bootstrap run only after every popup has been
                        // counted and its preview removed.
                        gearpackEngine.this.bootstrap();
                    } else {
                        for (Map.Entry<String, HashMap<String, Object>> entry : _popupList.entrySet()) {
                            if (!_preLoadedId.contains(entry.getKey())) {
                                _preLoadedId.add(entry.getKey());
                                _preLoadCount++;
                            }
                        }
                        // check again after 1 millisecond
                        timer.postDelayed(this, 1);
                    }
                }
            }, 1);
        }

        private void preLoadView(final gearPopupViewController popupView) {
        popupView.resetViewTransform();
        popupView.resetVisibility();
        // The view is added on the UI thread and kept INVISIBLE, so it can be laid out without
        // being shown until removePreView restores its transform and visibility.
        getParentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                popupView.getRootView().setVisibility(View.INVISIBLE);
                getParentView().addView(popupView.getRootView());
            }
        });
    }

    /**
     * Determines if the current thread is the same as the main thread
     * @return true if called on the main thread
     */
    private boolean isCurrentMainThread(){
        return Thread.currentThread().equals(Looper.getMainLooper().getThread());
    }

    private void removePreView()
    {
        for (Map.Entry<String, HashMap<String, Object>> entry : _popupList.entrySet()) {
            // Every entry must hold a "view". createPopupById only stores entries that have a
            // non-null controller.
            gearPopupViewController popupView = (gearPopupViewController)entry.getValue().get("view");
            popupView.setViewTransform();
            popupView.setVisibility();
            getParentView().removeView(popupView.getRootView());
        }
    }
    
    private void setupFonts()
    {
        Log.d("gearpackEngine", "### setupFonts");
        // If _fonts is null, the font map is not created here. loadFont would then throw
        // NullPointerException, and the exception is caught and printed.
        if(_fonts != null)
        {
            _fonts.clear();
        }
        try {
            JSONObject object = new JSONObject(this.getAppConfig());
            JSONObject infos = object.getJSONObject("message").getJSONObject("config");
            JSONObject files = infos.getJSONObject("files");
            JSONArray fontList = files.getJSONArray("font");

            for( int i = 0 ; i < fontList.length() ; i++ )
            {
                JSONObject jsongObject = fontList.getJSONObject(i);
                String fontName = jsongObject.getString("name");
                Log.d("gearpackEngine", "### fontName: " + fontName);
                loadFont(fontName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    // Load font from the path registered for the file name
    private void loadFont(String fontName)
    {
        Log.d("gearpackEngine", "### loadFont");
        String path = gpJNIInterface.ConfigGetPathForFileName(fontName);
        if(!TextUtils.isEmpty(path))
        {
            try{
                Typeface tf = Typeface.createFromFile(path);
                // A font is stored only when it has a non-empty path and Typeface.createFromFile
                // succeeds. Otherwise getFontTypeface returns null for that name.
                _fonts.put(fontName, tf);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        
    }

    public Typeface getFontTypeface(String fontName)
    {
        return _fonts.get(fontName);
    }
    
    private void setupModules()
    {
        Log.d("gearpackEngine", "### setupModules");
        try {
            //gearAnalytics 초기화
            gearAnalytics.init();

            JSONObject object = new JSONObject(this.getAppConfig());
            JSONObject infos = object.getJSONObject("message").getJSONObject("config");
            JSONObject sdk = infos.getJSONObject("sdk");

            JSONArray gma = sdk.getJSONObject("gma").getJSONArray("google");
            JSONArray flurry = sdk.getJSONObject("flurry").getJSONArray("google");
            JSONArray game_analytics = sdk.getJSONObject("gameanalytics").getJSONArray("google");
            JSONArray google_analytics = sdk.getJSONObject("googleanalytics").getJSONArray("google");
            JSONArray partytrack = sdk.getJSONObject("partytrack").getJSONArray("google");

            // The three ad-availability flags start as "false" on every setup, before any ad
            // network is chosen.
            setVariable("session.system_video_ads_available", "false", false);
            setVariable("session.system_interstitial_ads_available", "false", false);
            setVariable("session.system_reward_ads_available", "false", false);

            // Google Mobile Ads is used only with a non-empty app ID at index 0 and at least two
            // entries. Otherwise the in-house ad network is set up with the whole sdk object.
            if (gma.length() > 1 && gma.getString(0).length() != 0) {
                //Google Mobile Ads 초기화
                String appId = gma.getString(0);
                Log.d("gearpackEngine", "Initializing GOOGLE MOBILE ADS: " + appId);
                _useMediation = true;
                gpAdMobManager.init(this.getParentActivity(), appId);
                loadInterstitial();
                loadRewardedVideo();
            } else {
                _useMediation = false;
                _gearAdNetwork = new gearAdNetwork();
                _gearAdNetwork.setup(this.getParentActivity(), sdk.toString());
            }

            // PartyTrack needs exactly two entries: index 0 is a numeric app ID and index 1 is the
            // key. A non-numeric ID makes parseInt throw NumberFormatException, which the
            // JSONException catch does not handle.
            if (partytrack.length() == 2) {
                String appId = partytrack.getString(0);
                String appKey = partytrack.getString(1);

                Log.d("gearpackEngine", "Initializing PartyTrack: " + appId);

                // App Id and App Key per application( NumberType )
                if( !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appKey) ) {
                    // Any earlier JSONException in this try block, such as a missing sdk section,
                    // skips every later provider setup.
                    Track.start(this.getParentActivity(), Integer.parseInt(appId), appKey);
                }
            }


            //Flurry 초기화
            if(flurry.length() == 1) {
                String apiKey = flurry.getString(0);
                Log.d("gearpackEngine", "Initializing FLURRY: " + apiKey);
                if (!TextUtils.isEmpty(apiKey)) {
                    new FlurryAgent.Builder().withLogEnabled(false).build(this.getParentActivity(), flurry.getString(0));
                    gearAnalytics.enable(gearAnalytics.AnalyticsProvider.FlurryProvider);
                }
            }

            // Game Analytics 초기화
            if( game_analytics.length() == 2){
                String gameKey = game_analytics.getString(0);
                String gameSecret = game_analytics.getString(1);

                Log.d("gearpackEngine", "Initializing GameAnalytics: " + gameKey);

                if(!TextUtils.isEmpty(gameKey) && !TextUtils.isEmpty(gameSecret)){
                    // 빌드 버전 설정
                    GameAnalytics.configureBuild(_appCurrentVersion);

                    // 유저 ID 설정
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    String userId = sp.getString("gpUserID", "");
                    GameAnalytics.configureUserId(userId);

                    GameAnalytics.initializeWithGameKey(gameKey, gameSecret);
                    gearAnalytics.enable(gearAnalytics.AnalyticsProvider.GameAnalyticsProvider);
                }
            }

            // Google Analytics 초기화
            if(google_analytics.length() == 1) {
                String trackerId = google_analytics.getString(0);
                Log.d("gearpackEngine", "Initializing GoogleAnalytics: " + trackerId);
                if (!TextUtils.isEmpty(trackerId)) {
                    gearAnalytics.initGoogleAnalytics(trackerId);
                    gearAnalytics.enable(gearAnalytics.AnalyticsProvider.GoogleAnalyticsProvider);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void loadInterstitial() {
        Log.d("gearpackEngine", "### loadInterstitial");
        try {

            // loadInterstitial and loadRewardedVideo can run before any config has been loaded.
            // They try the local config once and do nothing if it is still absent.
            if (this.getAppConfig() == null) {
                getLocalConfig();
                if (this.getAppConfig() == null) {
                    return;
                }
            }

            JSONObject object = new JSONObject(this.getAppConfig());
            JSONObject infos = object.getJSONObject("message").getJSONObject("config");
            JSONObject sdk = infos.getJSONObject("sdk");

            JSONArray gma = sdk.getJSONObject("gma").getJSONArray("google");
            // In the gma array, index 2 is the interstitial unit and index 3 the interstitial
            // video unit. Each is set up only when its index exists.
            if (gma.length() > 2) {
                gpAdMobManager.initInterstitial(gma.getString(2));
            }
            if (gma.length() > 3) {
                gpAdMobManager.initInterstitialVideo(gma.getString(3));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void loadRewardedVideo() {
        Log.d("gearpackEngine", "### loadRewardedVideo");
        try {

            if (this.getAppConfig() == null) {
                getLocalConfig();
                if (this.getAppConfig() == null) {
                    return;
                }
            }

            JSONObject object = new JSONObject(this.getAppConfig());
            JSONObject infos = object.getJSONObject("message").getJSONObject("config");
            JSONObject sdk = infos.getJSONObject("sdk");

            JSONArray gma = sdk.getJSONObject("gma").getJSONArray("google");
            // Index 4 holds the rewarded video unit and is used only when present.
            if (gma.length() > 4) {
                gpAdMobManager.initRewardVideo(gma.getString(4));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
