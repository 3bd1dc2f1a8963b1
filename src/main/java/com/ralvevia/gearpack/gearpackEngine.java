package com.ralvevia.gearpack;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ralvevia.gearpack.adnetwork.gearAdNetwork;
import com.ralvevia.gearpack.ads.gpAdMobManager;
import com.ralvevia.gearpack.facebook.gpFacebookManager;
import com.ralvevia.gearpack.gpgs.gpPlayGameServices;
import com.ralvevia.gearpack.iab.gpIABManager;
import com.ralvevia.gearpack.ui.gpView;
import com.ralvevia.gearpack.utils.gpBitmapCache;
import com.ralvevia.gearpack.utils.gpDeviceUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.imobile.sdkads.android.ImobileSdkAd;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class gearpackEngine {
    private static class gpStartGearState {
        public enum State {
            onCompletedGetConfig,
            onCompletedPrepareDefaultScreen,
            onCompletedPrepareLoadingScreen,
            onCompletedPrepareDefaultUI,
            onCompletedDownloadPackage,
            onCompletedCheckUser,
            onCompletedPrepareUserData
        }
        private State state;
        public void setState(State state) {
            this.state = state;
        }
        public State getState() {
            return state;
        }
    }

    static {
        System.loadLibrary("gearpack");
    }

    public static final String TAG = "gearpackEngine";

    // Instance
    private static gearpackEngine _singleton = new gearpackEngine();
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    public static final String GPCONST_NOT_VARIABLE = "NOT_VARIABLE";
    private static final String GPCONST_NOT_PARSED = "NOT_PARSED";
    private static final float GPCONST_FADE_DELAY = 0.4f;
    public static final String ID_POPUP_WEBVIEW = "id_popup_webview";

    private Activity _parentActivity = null;
    private Point _screenSize;
    private float _screenDensity;
    private gearPageController _pageController = null;
    private gearPopupController _popupController = null;

    // Config
    private String _appName = null;
    private String _appConfig = null;
    private String _appVersion = null;

    private String _appCurrentID = null;
    private String _appCurrentKey = null;

    private String _appCurrentVersion = null;
    private String _appFingerPrint = null;

    private boolean _resetUserdata = true;
    private boolean _useMediation = true;
    public byte[] _outputBuffer;

    private boolean _interfaceLocked = false;
    private gpWriteToFileTask _gpWriteToFileTask = null;
    private gpUnzipTask _gpUnzipTask = null;

    private ImageView _splashView = null;
    private RelativeLayout _waitingView = null;
    private ProgressBar _waitingBar = null;
    private ImageView _loadingView = null;
    private View _fadeView = null;
    private TextView _splashLabelProgression = null;
    private LinearLayout _overlayRectView = null;
    private ViewGroup _parentView = null;
    private ViewGroup _gameView = null;
    private boolean _gameRunning = false;
    private boolean _playGameServicesEnabled = false;

    // User Settings
    private Map<String, Integer> _adFrequency = null;
    private Map<String, Integer> _actionFrequency = null;
    private Map<String, Boolean> _iapConsumable = null;
    private Map<String, JSONObject> _iapParams = null;

    private Map<String, HashMap<String, gpView>> _variables = null;
    private Map<String, Typeface> _fonts = null;

    // Timers:
    private Map<String, HashMap<String, Object>> _varTimer = null;

    private String _docPath = null;

    // @ Audio
    private gpSoundManager _gpSoundManager = null;
    private String _bgmFilename = null;

    // Music Related Options
    private Handler _musicTimer = null;

    // @ Idle
    private Handler _idleTimer = null;
    private final float IDLE_TIMER_DELAY = 3.0f;

    // @ Sync
    private String _syncUIFilename = null;
    private String _syncUIID = null;

    // Debug

    private LinearLayout _debugPopupListContainerView = null;
    private boolean _debugIsShowPopup = false;
    private String _debugShowedPopupId = null;

    // popup list
    private Map<String, HashMap<String, Object>> _popupList = null;

    private boolean _exitFade = false;

    private boolean _internetAvailable = false;
    private boolean _internetWithLloadingAvailable = false;

    public boolean _rewardReceived = false;
    private String _rewardAction = null;
    private String _rewardFailed = null;

    private String _loadingStatusMessage = null;
    private Handler _loadingAnimationTimer = null;
    private int _loadingStatusPoint = 0;

    private boolean _ready = false;
    private boolean _download = true;

    private gpStartGearState _gpStartGearState = null;
    private Map<String, String> _appCurrencyCode = null;

    private boolean _musicIsRunning = false;
    private boolean _resumeMusic = false;
    private boolean _isVideo = false;

    private int _totalChildCount = 0;
    private int _handlerPostCount = 0;

    private gearAdNetwork _gearAdNetwork = null;
    private boolean _isPaused = false;
    private boolean _isStopedPlayGameServices = false;
    private boolean _isLoadingFinished = false;

    private List<String> _preLoadedId = new ArrayList<>();
    private int _preLoadCount = 0;

    public gearpackEngine() {
    }

    public static gearpackEngine getInstance() {

        return _singleton;
    }

    /************************************************************************
     * Synonyms
     ************************************************************************/

    public Activity getParentActivity() {
        return _parentActivity;
    }

    public Context getApplicationContext() {
        return getParentActivity().getApplicationContext();
    }

    public gearPageController getPageController() {
        return _pageController;
    }

    public gearPopupController getPopupController() {
        return _popupController;
    }

    public String getAppConfig() {
        return _appConfig;
    }

    public float getScreenDensity() {
        return _screenDensity;
    }

    public ImageView getSplashView() {
        return _splashView;
    }

    public RelativeLayout getWaitingView() {
        return _waitingView;
    }

    public ProgressBar getWaitingBar() {
        return _waitingBar;
    }

    public ImageView getLoadingView() {
        return _loadingView;
    }

    public View getFadeView() {
        return _fadeView;
    }

    public TextView getSplashLabelProgression() {
        return _splashLabelProgression;
    }

    public LinearLayout getOverlayRectView() {
        return _overlayRectView;
    }

    public ViewGroup getParentView() {
        return _parentView;
    }

    public ViewGroup getGameView() {
        return _gameView;
    }

    public void setPlayGameServicesEnabled(boolean enabled) {
        _playGameServicesEnabled = enabled;
    }

    private gpSoundManager getSoundManager() {
        return _gpSoundManager;
    }

    public boolean getDebugIsShowPopup() {
        return _debugIsShowPopup;
    }

    public void setDebugIsShowPopup(boolean debugIsShowPopup) {
        this._debugIsShowPopup = debugIsShowPopup;
    }

    public String getDebugShowedPopupId() {
        return _debugShowedPopupId;
    }

    public void setDebugShowedPopupId(String debugShowedPopupId) {
        this._debugShowedPopupId = debugShowedPopupId;
    }

    public Map<String, HashMap<String, Object>> getPopupList() {
        return _popupList;
    }

    public void setRewardReceived(boolean rewardReceived) {
        this._rewardReceived = rewardReceived;
    }

    public boolean getRewardReceived() {return _rewardReceived;}

    public void setRewardAction(String action) {
        _rewardAction = action;
    }
    public String getRewardAction() {
        return _rewardAction;
    }

    public void setRewardFailed(String status) {
        _rewardFailed = status;
    }
    public String getRewardFailed() {
        return _rewardFailed;
    }

    public Map<String, String> getAppCurrencyCode() {
        return _appCurrencyCode;
    }

    public boolean getMusicIsRunning() {
        return _musicIsRunning;
    }

    public boolean getResumeMusic() {
        return _resumeMusic;
    }

    public void setResumeMusic(boolean resume) {
        _resumeMusic = resume;
    }

    public boolean getIsVideo() {
        return _isVideo;
    }

    public void setIsVideo(boolean isVideo) {
        _isVideo = isVideo;
    }

    public int getTotalChildCount() {
        return _totalChildCount;
    }

    public void incrementTotalChildCount() {
        _totalChildCount++;
    }

    public void incrementHandlePostCount() {
        _handlerPostCount++;
    }
    public void decrementHandlePostCount() {
        _handlerPostCount--;
    }

    public gearAdNetwork getGearAdNetwork() {
        return _gearAdNetwork;
    }

    /************************************************************************
     * SYSTEM
     ************************************************************************/

    /**
     * Lifecycle
     */
    public void onStart() {
        Log.d(TAG, "### onStart");

        // Registration here must stay paired with the unregister in onStop; registering the same
        // subscriber twice makes EventBus throw.
        EventBus.getDefault().register(this);

        gpAdMobManager.onStart();

        // Play Game Services is restarted only when onStop actually stopped a game helper; the
        // helper is skipped while a sign-in-required error is pending.
        if(_isStopedPlayGameServices) {
            if (gpPlayGameServices.getInstance().getGameHelper() != null) {
                if (!gpPlayGameServices.getInstance().getGameHelper().isSignInRequiredError()) {
                    gpPlayGameServices.getInstance().getGameHelper().onStart(getParentActivity());
                }
            }
            _isStopedPlayGameServices = false;
        }
    }

    public void onResume() {
        Log.d(TAG, "### onResume");

        setSystemUiVisibility();

        gpAdMobManager.onResume();

        if (getSoundManager() != null) {
            resumeMusic();
        }
        resumeAnimation();

        // Restarts startup only when the app was paused before loading finished and startup had
        // not yet reached its last state (onCompletedPrepareUserData); _isPaused is cleared only
        // on that path.
        if(_isPaused && !_isLoadingFinished &&  _gpStartGearState != null) {
            if (_gpStartGearState.getState() != gpStartGearState.State.onCompletedPrepareUserData){
                startGearpack();
                _isPaused = false;
            }
        }
    }

    public void onPause() {
        Log.d(TAG, "### onPause");

        _isPaused = true;

        gpAdMobManager.onPause();

        if (getSoundManager() != null) {
            pauseMusic();
            Log.d(TAG, "### onPause: getSoundManager is Available");
        }
        else {
            Log.d(TAG, "### onPause: getSoundManager is NULL");
        }

    }

    public void onStop() {
        Log.d(TAG, "### onStop");

        if(FlurryAgent.isSessionActive()) {
            FlurryAgent.onEndSession(getParentActivity());
        }

        EventBus.getDefault().unregister(this);

        gpAdMobManager.onStop();

        if (gpPlayGameServices.getInstance().getGameHelper() != null) {
            gpPlayGameServices.getInstance().getGameHelper().onStop();
            // Recorded so the next onStart knows to restart the game helper.
            _isStopedPlayGameServices = true;
        }

    }

    public void onDestroy() {
        Log.d(TAG, "### onDestroy");

        // Native config is reset first, while the Java side still holds its references.
        gpJNIInterface.ConfigReset();

        _parentActivity = null;

        _pageController = null;
        _popupController = null;

        _appConfig = null;
        _appVersion = null;

        _appCurrentID = null;
        _appCurrentVersion = null;
        _appFingerPrint = null;
        _appCurrentKey = null;

        _docPath = null;

        _gpWriteToFileTask = null;
        _gpUnzipTask = null;

        // Timers are cleared before the maps and views they work on are released.
        if (_varTimer != null) {
            resetVarTimer();
        }

        if (_parentView != null) {
            _parentView.removeAllViews();
            _parentView = null;
        }
        if (_gameView != null) {
            _gameView.removeAllViews();
            _gameView = null;
        }

        // Views
        releaseSplashView();
        releaseOverlayRectView();
        releaseLoadingView();

        // User Settings
        if (_adFrequency != null) {
            _adFrequency.clear();
            _adFrequency = null;
        }
        if (_actionFrequency != null) {
            _actionFrequency.clear();
            _actionFrequency = null;
        }
        if (_iapConsumable != null) {
            _iapConsumable.clear();
            _iapConsumable = null;
        }
        if (_iapParams != null) {
            _iapParams.clear();
            _iapParams = null;
        }

        if (_variables != null) {
            _variables.clear();
            _variables = null;
        }
        if (_fonts != null) {
            _fonts.clear();
            _fonts = null;
        }

        if (_popupList != null) {
            _popupList.clear();
            _popupList = null;
        }

        if (_appCurrencyCode != null) {
            _appCurrencyCode.clear();
            _appCurrencyCode = null;
        }

        // The i-mobile SDK is torn down directly only when mediation is off.
        if (!_useMediation) {
            ImobileSdkAd.activityDestory();
        }

        gpAdMobManager.onDestroy();

        if (getSoundManager() != null) {
            getSoundManager().onDestroy();
        }

        gpIABManager.getInstance().onDestroy();

        gpBitmapCache.getInstance().onDestroy();
    }

    /**
     * Always reports the back press as handled, so the system default (closing the activity) never
     * runs from here.
     */
    public boolean onBackPressed() {
        Log.d(TAG, "### onBackPressed");

        gearViewController currentPage = currentUI();

        if (currentPage != null) {

            // Assumes _popupList has been created by init; before init or after onDestroy this
            // would throw.
            HashMap<String, Object> popup = _popupList.get(currentPage.getPageId());

            // An open popup on the current page takes priority: its "backkey" names a gear whose
            // "path" is started as a native action.
            if (popup != null && !popup.isEmpty()) {

                try {
                    String json = (String) popup.get("json");
                    JSONObject obj = new JSONObject(json);

                    // getString throws when "backkey" is missing, which falls into the catch and
                    // does nothing.
                    String backKeyID = obj.getString("backkey");
                    Log.d(TAG, "backkey: " + backKeyID);

                    if (!backKeyID.isEmpty()) {
                        gpView targetView = currentUI().getGear(backKeyID);
                        if (targetView != null) {
                            JSONObject properties = new JSONObject(targetView.getProperties());
                            String path = properties.getString("path");
                            Log.d(TAG, "back key path = " + path);
                            gpJNIInterface.GearStartAction(path, "action");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // With no popup open, only the main page reacts, by showing the popup named by its
                // "backkey".
                if (currentPage.getPageId().equals("id_page_main")) {
                    try {
                        String json = currentPage.getPageJson();
                        JSONObject obj = new JSONObject(json);
                        String backKeyID = obj.getString("backkey");

                        if (!backKeyID.isEmpty()) {
                            showUI(backKeyID, "popup", false, false);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "### onActivityResult");
        gpPlayGameServices.getInstance().onActivityResult(requestCode, resultCode, data);
        gpFacebookManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Java System
     */

    public void setSystemUiVisibility() {
        Log.d(TAG, "### setSystemUiVisibility");

        if (getParentActivity() != null &&
                getParentActivity().getWindow() != null) {

            View decorView = getParentActivity().getWindow().getDecorView();

            int uiOptions;
            // IMMERSIVE_STICKY exists only from KitKat on; older devices get plain hide-navigation
            // and fullscreen, which the system clears on the first touch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            } else {
                uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
            }

            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Exceptions from r are logged and swallowed so a failing UI command cannot crash the UI
     * thread. The parent activity must be set, otherwise this throws before posting.
     */
    public void runSafelyOnUiThread(final Runnable r) {
        Activity context = getParentActivity();

        context.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    r.run();
                } catch (Exception e) {
                    Log.e(TAG, "Exception running command on UI thread: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Logs JVM heap figures in KB; used is total minus free, e.g. 65536 KB total and 16384 KB free
     * gives 49152 KB used.
     */
    public void logMemory() {
        long total = Runtime.getRuntime().totalMemory();
        long free = Runtime.getRuntime().freeMemory();
        long used = total - free;
        long max = Runtime.getRuntime().maxMemory();
        Log.d(TAG, "## total => " + (total/1024) + "KB");
        Log.d(TAG, "## free  => " + (free/1024) + "KB");
        Log.d(TAG, "## used  => " + (used/1024) + "KB");
        Log.d(TAG, "## max   => " + (max/1024) + "KB");
    }

    /************************************************************************
     * gearpack init
     ************************************************************************/

    /**
     * Gearpack MAIN
     */
    public void init(String id, String key, Object activity, ViewGroup view) {
        Log.d(TAG, "### init");

        Log.d(TAG, "### appID: " + id);

        _parentActivity = (Activity) activity;
        _docPath = _parentActivity.getFilesDir().getPath();
        // The activity's content root, which hosts the splash, overlay and page views.
        _parentView = (ViewGroup) _parentActivity.findViewById(android.R.id.content);

        if (view != null) {
            Log.d(TAG, "### game w: " + view.getWidth());
            Log.d(TAG, "### game h: " + view.getHeight());

            _gameView = view;
            // The game view stays hidden until the engine shows it; the change is posted because
            // init may be called off the UI thread.
            runSafelyOnUiThread(new Runnable() {
                public void run() {
                    _gameView.setVisibility(View.GONE);
                }
            });
        }

        init(id, key);
        startGearpack();
    }

    /**
     * Returns early on an empty id or key, leaving the native config reset and all maps null.
     */
    private void init(String id, String key) {
        gpJNIInterface.ConfigReset();

        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(key)) {
            return;
        }
        _appCurrentID = id;
        _appCurrentKey = key;

        // Native code calls back into the singleton, which must therefore be registered before
        // ConfigInit.
        gpJNIInterface.SetInterface(gearpackEngine.getInstance());

        // @ Default Screen
        initDefaultScreen();

        // @ Default Setting
        gpJNIInterface.ConfigInit();

        gpJNIInterface.ConfigSetParentSize(_screenSize.x, _screenSize.y, getScreenDensity(), true);

        // The REST version is sent only when _appVersion has been set.
        if (!TextUtils.isEmpty(_appVersion)) {
            gpJNIInterface.RestAPISetVersion(_appVersion);
        }

        gpJNIInterface.RestAPISetPlatform("android");

        String buildVersion = getVersionName();
        gpJNIInterface.RestAPISetBuildVersion(buildVersion);

        // @ Appliction Unique Identifier
        gpJNIInterface.RestAPISetCredentials(id, key);

        // User Settings
        _adFrequency = new HashMap<String, Integer>();
        _actionFrequency = new HashMap<String, Integer>();
        _iapConsumable = new HashMap<String, Boolean>();
        _iapParams = new HashMap<String, JSONObject>();

        _fonts = new HashMap<String, Typeface>();

        _variables = new HashMap<String, HashMap<String, gpView>>();

        _popupList = new HashMap<String, HashMap<String, Object>>();

        _varTimer = new HashMap<String, HashMap<String, Object>>();

        _appCurrencyCode = new HashMap<String, String>();

        _waitingView = null;

        // Audio
        _gpSoundManager = new gpSoundManager(_parentActivity);

        // The bitmap cache holds at most 5 * 1024 * 1024 = 5242880 bytes.
        gpBitmapCache.initialize(5 * 1024 * 1024); // 5MB

        // @ Page / Popup Container
        createPageContainer();

        // @ Popup Controler
        createPopupController();
    }

    /**
     * Measures the screen, builds the splash, the progress overlay and the fade view, and attaches
     * the splash and overlay to the content root.
     */
    private void initDefaultScreen() {
        Log.d(TAG, "### initDefaultScreen");

        _screenSize = gpDeviceUtils.getRealSize(getParentActivity());
        Log.d(TAG, "### w: " + _screenSize.x);
        Log.d(TAG, "### h: " + _screenSize.y);
        _screenDensity = gpDeviceUtils.getScreenDensity(getParentActivity());

        // @ Splash View
        createSplashView();

        // @ Overlay View

        float overlay_width = (float) _screenSize.x * 0.95f;
        float overlay_height = (float) _screenSize.y * 0.05f;

        float overlay_x = (_screenSize.x - overlay_width) / 2.0f;
        float overlay_y = _screenSize.y - overlay_height - _screenSize.y * 0.01f;

        _overlayRectView = new LinearLayout(getApplicationContext());
        _overlayRectView.setTranslationX(overlay_x);
        _overlayRectView.setTranslationY(overlay_y);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)overlay_width, (int)overlay_height);
        _overlayRectView.setLayoutParams(params);
        _overlayRectView.setBackground(ResourcesCompat.getDrawable(getParentActivity().getResources(), R.drawable.shape_rounded_corners, null));

        _overlayRectView.setGravity(Gravity.CENTER | Gravity.BOTTOM);

        _splashLabelProgression = new TextView(getApplicationContext());
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params1.gravity=Gravity.CENTER;
        _splashLabelProgression.setLayoutParams(params1);
        _splashLabelProgression.setText("Loading...");
        _splashLabelProgression.setTextSize(16.0f);
        _splashLabelProgression.setTextColor(Color.WHITE);
        _splashLabelProgression.setGravity(Gravity.CENTER);
        _overlayRectView.addView(_splashLabelProgression);

        // Fade Screen
        _fadeView = new View(getApplicationContext());
        _fadeView.setBackgroundColor(0xFF000000);

        // The splash is added before the overlay, so the overlay draws on top of it.
        runSafelyOnUiThread(new Runnable() {
            public void run() {
                _parentView.addView(getSplashView());
                _parentView.addView(getOverlayRectView());
            }
        });
    }

    /**
     * Builds the splash only once. A cached bitmap is used first, otherwise the native Base64 data
     * is decoded. If decoding yields no bitmap, _splashView stays null.
     */
    private void createSplashView() {
        Log.d(TAG, "### createSplashView");

        if (_splashView == null) {

            String base64SplashFilename = "base64splash.png";

            String splashRawData = gpJNIInterface.ConfigGetSplashData();
            Bitmap bitmap = gpBitmapCache.getInstance().getBitmapFromMemCache(base64SplashFilename);
            if (bitmap == null) {
                byte[] data = Base64.decode(splashRawData, Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
            final Bitmap finalBitmap = bitmap;
            if (finalBitmap != null) {
                _splashView = new ImageView(getApplicationContext());
                // -1 is MATCH_PARENT in both directions, so the splash fills the parent.
                _splashView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
                _splashView.setImageBitmap(finalBitmap);
                _splashView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }
    }

    private static void showWaitingView() {
    }

    public static void closeWaitingView() {
    }

    /**
     * gearpack interface
     */

    public void setDefaultSplash(ImageView view) {

        _splashView = view;
    }

    public void appBecomeActive() {
        Log.d(TAG, "### appBecomeActive");

        // Animations resume only once the engine is ready.
        if (_ready) {
            resumeAnimation();
        }
    }

    /**
     * Restarts the idle animation of the current page only when the page was left in the "idle"
     * state.
     */
    public void resumeAnimation() {
        Log.d(TAG, "### resumeAnimation");

        final gearViewController pageView = currentUI();
        if (pageView != null) {

            String animState = pageView.getAnimState();
            if (animState != null) {

                if (animState.equals("idle")) {
                    runSafelyOnUiThread(new Runnable() {
                        public void run() {
                            pageView.startAnimation("idle", null, null);
                        }
                    });
                }
            }
        }
    }

}
