/*
 * Routes ad requests from the engine to per-network controllers configured from a JSON string, and
 * reports ad availability and ad closures back to the engine. setup builds two maps keyed by
 * network name: one holds the bitmask of ad types returned by each controller's init, the other
 * holds the controller itself. Each show, setup and banner method scans the type map for the first
 * entry whose mask has the wanted bit and delegates to that controller. The ready and closed
 * methods update session variables, refresh the current UI and complete the pending engine
 * command. A show call must come before its matching closed call, so the stored music flag and
 * success action are in place when the ad closes.
 */
package com.ralvevia.gearpack.adnetwork;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import com.ralvevia.gearpack.gearViewController;
import com.ralvevia.gearpack.gearpackEngine;
import com.ralvevia.gearpack.gpJNIInterface;
import com.ralvevia.gearpack.ui.gpView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class gearAdNetwork {
	
	public static final int NetworkTypeNone	= 0;	// 未確定値
	/**
	 * Each type is its own bit, so one controller can report several at once. A mask of 3 means
	 * banner and interstitial, and 3 & NetworkTypeInterstitial is 2, which is non-zero, so that
	 * network is picked for interstitials.
	 */
	public static final int NetworkTypeBanner	= 1;
	public static final int NetworkTypeInterstitial	= 2;
	public static final int NetworkTypeInterstitialVideo = 4;
	public static final int NetworkTypeRewardVideo	= 8;
	public static final int NetworkTypeNative	= 16;
	public static final int NetworkTypeRectangle	= 32;
	
	private static final String ADMOB = "admob";
	private static final String IMOBILE = "imobile";
	private static final String CHARTBOOST = "chartboost";
	private static final String INMOBI = "inmobi";
	private static final String VUNGLE = "vungle";
	private static final String FACEBOOK = "facebook";
	private static final String APPLOVIN = "applovin";
	private static final String FLURRY = "flurry";
	private static final String ADCOLONY = "adcolony";
	private static final String UNITYADS = "unityads";
	private static final String MAIO = "maio";
	private static final String FIBER = "fiber";
	private static final String NEND = "nend";
	private static final String MOPUB = "mopub";
	private static final String AMOBEE = "amobee";
	private static final String ZUCKS = "zucks";
	private static final String AMOAD = "amoad";
	
	public static final String TAG = "gearAdNetwork";
	
	/**
	 * Maps a network name to the type bitmask returned by that controller's init. It is the only
	 * map the lookups scan, and each key has a matching entry in _adNetworkObjects.
	 */
	private Map<String, Integer> _adNetworkTypes;
	private Map<String, gpAdNetworkController> _adNetworkObjects;
	private boolean _interstitialReady = false;
	private boolean _interstitialVideoReady = false;
	private boolean _rewardVideoReady = false;
	
	/**
	 * Action the engine jumps to after a reward video that was not skipped. showRewardVideo sets
	 * it and rewardVideoClosed clears it.
	 */
	private String _rewardVideoSuccessAction = null;
	/**
	 * Set by showInterstitialVideo or showRewardVideo, and read and cleared by both close
	 * handlers, so only the most recent show call decides whether music and animation resume.
	 */
	private boolean _resumeMusic = false;
	private boolean _initialized = false;
	
	public gearAdNetwork() {
		
	}
	
	/**
	 * For a null or empty string this returns false and leaves both maps null, which makes every
	 * show and setup method return at once. Otherwise it returns true and marks the object
	 * initialized even when parsing fails, because the JSONException is caught before those two
	 * assignments.
	 */
	public boolean setup(Activity activity, String adNetworksJson) {
		
		
		boolean result = false;
		
		if (TextUtils.isEmpty(adNetworksJson) == false) {
			
			try {
				_adNetworkTypes = new HashMap<String, Integer>();
				_adNetworkObjects = new HashMap<String, gpAdNetworkController>();
				
				// Only these six names are read, and only imobile and maio get a controller; the
				// others just need a valid entry with a google array. getJSONObject and
				// getJSONArray throw JSONException for a missing key, which ends the loop, so
				// networks earlier in this order stay registered and later ones are skipped.
				String[] adNetworkList = {IMOBILE, MAIO, CHARTBOOST, APPLOVIN, UNITYADS, ADCOLONY};
				JSONObject adNetworkObj = new JSONObject(adNetworksJson);		
				
				for (String adName: adNetworkList) {
		
					JSONObject networkConfig = adNetworkObj.getJSONObject(adName);
					JSONArray ids = networkConfig.getJSONArray("google");
					
					int size = ids.length();
					
					// An empty google array leaves the network unregistered, so no lookup can
					// select it.
					if (size > 0)
					{
						if (adName.equals(IMOBILE)) {
							
							gpAdNetworkController obj = new gearAdNetworkImobile();
							// init receives the whole id array and returns the type bitmask that
							// the lookups below test.
							int types = obj.init(activity, ids);
							_adNetworkTypes.put(IMOBILE, types);
							_adNetworkObjects.put(IMOBILE, obj);
						}
		
						
						if (adName.equals(MAIO)) {
								
							gpAdNetworkController obj = new gearAdNetworkMaio();
							int types = obj.init(activity, ids);
							_adNetworkTypes.put(MAIO, types);
							_adNetworkObjects.put(MAIO, obj);	
						}
						
						
					}
					
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			
			
			// 今のところこれで初期化完了
			result = true;
			_initialized = true;
				
		}

		
		return result;
	}
	
	public boolean isInitialized() {
		return this._initialized;
	}
	
	/**
	 * Stores the flag, mirrors it to the engine variable as the string true or false, and asks the
	 * current UI, if there is one, to update its content.
	 */
	public void interstitialIsReady(boolean ready) {
		_interstitialReady = ready;
		gearpackEngine.getInstance().setVariable("session.system_interstitial_ads_available", ready ? "true" : "false", true);
		gearViewController c = gearpackEngine.getInstance().currentUI();

		if (c != null) {
			c.updateContent();
		}
    }
    
	public boolean isInterstitialVideoReady() {
		return _interstitialVideoReady;
	}

    
	public boolean isInterstitialReady() {
		return _interstitialReady;
	}
	
	public boolean isRewardVideoReady() {
		return _rewardVideoReady;
	}
	
    public void interstitialClosed() {
        // インタースティシャル表示終了：コマンドを完了とする
    	gpJNIInterface.GearCommandCompleted();
    }
    
 
    
	/**
	 * Resumes music and animation only when the matching show call asked for it, then completes
	 * the pending command and clears the flag for the next ad.
	 */
	public void interstitialVideoClosed() {
    	
    	Log.v(TAG, "Interstitial Closed");
    	
      	if (_resumeMusic) {
    		gearpackEngine.getInstance().resumeMusic();
    		gearpackEngine.getInstance().resumeAnimation();
    	}
      	
      	// 広告が表示されたのでコマンドを完了とする
		gpJNIInterface.GearCommandCompleted();
		_resumeMusic = false;
    	
    }
    
 
	
    // リワード動画の終了
    public void rewardVideoClosed(boolean skipped) {
    	
    	if (_resumeMusic) {
    		gearpackEngine.getInstance().resumeMusic();
    		gearpackEngine.getInstance().resumeAnimation();
    	}
    	

    	// A skipped video, or one shown with a null or empty success action, only completes the
    	// command; otherwise the engine goes to the stored action. Either way both stored values
    	// are reset afterwards.
    	if (TextUtils.isEmpty(_rewardVideoSuccessAction) || skipped) {
    		gpJNIInterface.GearCommandCompleted();
    	}
    	else {
    		gpJNIInterface.GearGoToAction(_rewardVideoSuccessAction);
    	}
		
		_rewardVideoSuccessAction = null;
		_resumeMusic = false;
    }

    
    

	
    
    /**
     * Follows the same pattern as interstitialIsReady, but uses the video session variable.
     */
    public void updateInterstitialVideoStatus(boolean ready) {
    
    	_interstitialVideoReady = ready;
    	gearpackEngine.getInstance().setVariable("session.system_video_ads_available", ready ? "true" : "false", true);
    	gearViewController c = gearpackEngine.getInstance().currentUI();
    	
    	if (c != null) {
    		c.updateContent();
    	}
    	

    	
    }

    
    /**
     * Follows the same pattern as interstitialIsReady, but uses the reward session variable and
     * logs each change.
     */
    public void updateRewardVideoStatus(boolean ready) {

    	_rewardVideoReady = ready;
    	gearpackEngine.getInstance().setVariable("session.system_reward_ads_available", ready ? "true" : "false", true);
    	
    	Log.d(TAG, "REWARD UPDATE: " + ready);
    	
    	gearViewController c = gearpackEngine.getInstance().currentUI();
    	
    	if (c != null) {
    		c.updateContent();
    	}
    	
    }
    
	public void loadInterstitial() {
    }
	
	
	public void loadInterstitialVideo() {
		
	}
	

	
	public void loadRewardVideo() {
		
	}
	
	
	
	public void setupBanner(boolean topPosition, gpView parentView) {
		
		if (_adNetworkObjects == null || _adNetworkObjects.size() <= 0) {
			return;
		}
		
    	String adNetworkName = "";
    	
    	// Picks the first entry whose mask has the banner bit. HashMap iteration order, not the
    	// order used in setup, decides which network wins when several support banners. The other
    	// lookups below scan the same way with their own bit.
    	for (Map.Entry<String, Integer>  entry: _adNetworkTypes.entrySet()) {
    		 
    		int types = entry.getValue();
    		
    		if ((types & NetworkTypeBanner) != 0) {
    			adNetworkName = entry.getKey();
    			break;
    		}
    	}
    	
    	// An empty name means no registered controller reported banner support.
    	if (adNetworkName.isEmpty()) {
    		return;
    	}
    	

    	// Bannerの設置を行う
    	gpAdNetworkController obj = _adNetworkObjects.get(adNetworkName);
    	
    	if (obj != null) {
    		obj.showBanner(topPosition, parentView);
    	}
	}
	
	public void setupRectangle(gpView parentView) {
		
		
		if (_adNetworkObjects == null || _adNetworkObjects.size() <= 0) {
			return;
		}
		
    	String adNetworkName = "";
    	
    	for (Map.Entry<String, Integer>  entry: _adNetworkTypes.entrySet()) {
    		 
    		int types = entry.getValue();
    		
    		if ((types & NetworkTypeRectangle) != 0) {
    			adNetworkName = entry.getKey();
    			break;
    		}
    	}
    	
    	if (adNetworkName.isEmpty()) {
    		return;
    	}
    	

    	// Rectangleの設置を行う
    	gpAdNetworkController obj = _adNetworkObjects.get(adNetworkName);
    	
    	if (obj != null) {
    		obj.showRectangle(parentView);
    	}
	}
	
	public void setupNative(gpView parentView) {
		
		
		if (_adNetworkObjects == null || _adNetworkObjects.size() <= 0) {
			return;
		}
		
    	String adNetworkName = "";
    	
    	for (Map.Entry<String, Integer>  entry: _adNetworkTypes.entrySet()) {
    		 
    		int types = entry.getValue();
    		
    		if ((types & NetworkTypeNative) != 0) {
    			adNetworkName = entry.getKey();
    			break;
    		}
    	}
    	
    	if (adNetworkName.isEmpty()) {
    		return;
    	}
    	

    	// Nativeの設置を行う
    	gpAdNetworkController obj = _adNetworkObjects.get(adNetworkName);
    	
    	if (obj != null) {
    		obj.showNative(parentView);
    	}
	}
	
	public void showInterstitial() {
		
		if (_adNetworkObjects == null || _adNetworkObjects.size() <= 0) {
			return;
		}
		
    	String adNetworkName = "";
    	
    	for (Map.Entry<String, Integer>  entry: _adNetworkTypes.entrySet()) {
    		 
    		int types = entry.getValue();
    		
    		if ((types & NetworkTypeInterstitial) != 0) {
    			adNetworkName = entry.getKey();
    			break;
    		}
    	}
    	
    	if (adNetworkName.isEmpty()) {
    		return;
    	}
    	
    	
    	// Interstitialの表示を行う
    	gpAdNetworkController obj = _adNetworkObjects.get(adNetworkName);
    	
    	if (obj != null) {
    		obj.showInterstitial();
    	}
    	
	}
	
	/**
	 * resumeMusic is kept for interstitialVideoClosed, which resumes music and animation if it is
	 * set.
	 */
	public void showInterstitialVideo(boolean resumeMusic) {
		
		if (_adNetworkObjects == null || _adNetworkObjects.size() <= 0) {
			return;
		}
		
		String adNetworkName = "";
    	
    	for (Map.Entry<String, Integer>  entry: _adNetworkTypes.entrySet()) {
    		 
    		int types = entry.getValue();
    		
    		if ((types & NetworkTypeInterstitialVideo) != 0) {
    			adNetworkName = entry.getKey();
    			break;
    		}
    	}
    	
    	if (adNetworkName.isEmpty()) {
    		return;
    	}
    	
    	// Interstitial動画の表示を行う
    	gpAdNetworkController obj = _adNetworkObjects.get(adNetworkName);
    	
    	if (obj != null) {
    		// The flag is stored only when a controller exists, so a call that finds no video
    		// network leaves the previous flag in place.
    		_resumeMusic = resumeMusic;
    		obj.showInterstitialVideo();
    	}

	}
	
	public void showRewardVideo(String successAction, boolean resumeMusic) {
		
		if (_adNetworkObjects == null || _adNetworkObjects.size() <= 0) {
			return;
		}
		
		String adNetworkName = "";
    	
    	for (Map.Entry<String, Integer>  entry: _adNetworkTypes.entrySet()) {
    		 
    		int types = entry.getValue();
    		
    		if ((types & NetworkTypeRewardVideo) != 0) {
    			adNetworkName = entry.getKey();
    			break;
    		}
    	}
    	
    	if (adNetworkName.isEmpty()) {
    		return;
    	}

    	// リワード動画の表示を行う
    	gpAdNetworkController obj = _adNetworkObjects.get(adNetworkName);
    	
    	if (obj != null) {
    		// The success action and music flag are stored only after the controller's show call
    		// returns.
    		obj.showRewardVideo();
    		_rewardVideoSuccessAction = successAction;
    		_resumeMusic = resumeMusic;
    	}


	}
    
    /**
     * Returns null when setup registered no networks or none supports banners; otherwise returns
     * whatever the banner controller gives.
     */
    public ViewGroup getTopBannerView() {
    	
    	if (_adNetworkObjects == null || _adNetworkObjects.size() <= 0) {
			return null;
		}
		
    	String adNetworkName = "";
    	
    	for (Map.Entry<String, Integer>  entry: _adNetworkTypes.entrySet()) {
    		 
    		int types = entry.getValue();
    		
    		if ((types & NetworkTypeBanner) != 0) {
    			adNetworkName = entry.getKey();
    			break;
    		}
    	}
    	
    	if (adNetworkName.isEmpty()) {
    		return null;
    	}
    	
    	
    	// 上部Bannerのビューを取得する
    	gpAdNetworkController obj = _adNetworkObjects.get(adNetworkName);
    	
    	if (obj != null) {
    		return obj.getTopBannerView();
    	}
    	
    	return null;


    }
    
    public ViewGroup getBottomBannerView() {
    	
    	if (_adNetworkObjects == null || _adNetworkObjects.size() <= 0) {
			return null;
		}
		
    	String adNetworkName = "";
    	
    	for (Map.Entry<String, Integer>  entry: _adNetworkTypes.entrySet()) {
    		 
    		int types = entry.getValue();
    		
    		if ((types & NetworkTypeBanner) != 0) {
    			adNetworkName = entry.getKey();
    			break;
    		}
    	}
    	
    	if (adNetworkName.isEmpty()) {
    		return null;
    	}
    	
    	
    	// 下部Bannerのビューを取得する
    	gpAdNetworkController obj = _adNetworkObjects.get(adNetworkName);
    	
    	if (obj != null) {
    		return obj.getBottomBannerView();
    	}
    	
    	return null;

    }
    
    /**
     * Reloads through the same banner controller that setupBanner selects, as long as the map has
     * not changed in between.
     */
    public void reloadBannerView(boolean topPosition) {
    	
    	if (_adNetworkObjects == null || _adNetworkObjects.size() <= 0) {
			return;
		}
		
    	String adNetworkName = "";
    	
    	for (Map.Entry<String, Integer>  entry: _adNetworkTypes.entrySet()) {
    		 
    		int types = entry.getValue();
    		
    		if ((types & NetworkTypeBanner) != 0) {
    			adNetworkName = entry.getKey();
    			break;
    		}
    	}
    	
    	if (adNetworkName.isEmpty()) {
    		return;
    	}
    	
    	
    	// Bannerの再読み込みを行う
    	gpAdNetworkController obj = _adNetworkObjects.get(adNetworkName);
    	
    	if (obj != null) {
    		obj.reloadBannerView(topPosition);
    	}
    	
    }

	
}
