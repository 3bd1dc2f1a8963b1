package com.ralvevia.gearpack;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.gameanalytics.sdk.GameAnalytics;
import com.google.android.gms.ads.AdSize;
import com.ralvevia.gearpack.adnetwork.gearAdNetwork;
import com.ralvevia.gearpack.ads.gpAdMobManager;
import com.ralvevia.gearpack.animations.gearAnimation;
import com.ralvevia.gearpack.facebook.gpFacebookManager;
import com.ralvevia.gearpack.gpgs.gpPlayGameServices;
import com.ralvevia.gearpack.iab.gpIABManager;
import com.ralvevia.gearpack.plugins.gearpackPlugin;
import com.ralvevia.gearpack.ui.gpView;
import com.ralvevia.gearpack.utils.gpBitmapCache;
import com.ralvevia.gearpack.utils.gpDeviceUtils;
import com.ralvevia.gearpack.utils.gpFileUtil;
import it.partytrack.sdk.Track;
import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.imobile.sdkads.android.ImobileSdkAd;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class gearpackEngine {
    /**
     * Carries the start-up step that has just finished. A new instance is made by each
     * startGearpack run and then posted again and again on EventBus, each time with a new state,
     * so onStartGearpack can choose the next step. prepareApp drops the reference once loading is
     * over, and from then on onResume no longer restarts the chain.
     */
    private static class gpStartGearState {
        /**
         * Listed in the order the chain reaches them: config read, splash image, loading image,
         * default UI archive unpacked, package unpacked, user known, user data loaded.
         */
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
        // Loads the native library named gearpack once, when this class is first initialized,
        // which happens before the eager singleton below is constructed.
        System.loadLibrary("gearpack");
    }

    public static final String TAG = "gearpackEngine";

    // Instance
    private static gearpackEngine _singleton = new gearpackEngine();
    /**
     * Next id that generateViewId hands out. It starts at 1 and is shared by every caller, and the
     * compare-and-set loop there keeps two threads from getting the same id.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Marker for a name that is not a variable; updateGearTrackingList skips it among the names
     * the native side reports for a write.
     */
    public static final String GPCONST_NOT_VARIABLE = "NOT_VARIABLE";
    private static final String GPCONST_NOT_PARSED = "NOT_PARSED";
    /**
     * Fade length in seconds that hidePopup uses when a fade is requested; 0.4 s becomes a 400 ms
     * animator there.
     */
    private static final float GPCONST_FADE_DELAY = 0.4f;
    /**
     * Page id under which startHtml5Game registers the web-view popup in the popup controller.
     */
    public static final String ID_POPUP_WEBVIEW = "id_popup_webview";

    /**
     * Set by init and cleared by onDestroy. Almost every method reaches the window, preferences,
     * package manager and system services through it, so calls made before init or after onDestroy
     * throw NullPointerException.
     */
    private Activity _parentActivity = null;
    /**
     * Real screen size in pixels from gpDeviceUtils, measured in initDefaultScreen; the native
     * config gets it as the parent size, and the overlay strip is sized from it.
     */
    private Point _screenSize;
    private float _screenDensity;
    /**
     * Page container fragment, created once by createPageContainer and added to the content view.
     * currentUI falls back to its current page when no popup is open.
     */
    private gearPageController _pageController = null;
    /**
     * Stack of open popups. Its last entry is what currentUI returns first, and showPopup and
     * hidePopup push and pop it.
     */
    private gearPopupController _popupController = null;

    // Config
    private String _appName = null;
    // App variables.
    private String _appConfig = null;
    /**
     * Version forced through setCurrentVersion. When set, init sends it with the REST calls and
     * cbRestAPIGetConfig prefers it over the server's version.
     */
    private String _appVersion = null;

    /**
     * App id and key passed to init. The id is compared with the saved gpAppID to decide whether
     * the stored package belongs to this app; both feed the purchase payload hash.
     */
    private String _appCurrentID = null;
    private String _appCurrentKey = null;

	/* 어플리케이션 공통 변수 */
    private String _appCurrentVersion = null;
    /**
     * Fingerprint of the config in use; a value different from the saved gpAppFingerprint makes
     * cbRestAPIGetConfig choose a new download.
     */
    private String _appFingerPrint = null;

    /**
     * True when neither server nor saved user data was loaded. setupVar then writes every
     * userdefault value into userdata; when false, it writes only the keys the loaded user data
     * lacks.
     */
    private boolean _resetUserdata = true;
    /**
     * Chosen in setupModules: true when a Google Mobile Ads app id is configured, false when
     * gearAdNetwork is set up instead. The ad display, banner size, banner refresh and destroy
     * paths all branch on it.
     */
    private boolean _useMediation = true;
    /**
     * Result buffer filled by the native cbCreateNinePatch and cbResizeImageBilinear callbacks and
     * read back through getOutputBuffer. Each callback replaces the previous result, so the result
     * has to be read before the next such call.
     */
    public byte[] _outputBuffer;

    /**
     * True while the engine passes between app and game in startGame and commandExitGame, until
     * gameStarted or the end of the exit fade clears it. Other classes read it through
     * isInterfaceLocked.
     */
    private boolean _interfaceLocked = false;
    /**
     * Reused file-write and unzip tasks. Each get method creates one the first time and afterwards
     * only changes its file name and data; they are destroyed once the package step completes.
     */
    private gpWriteToFileTask _gpWriteToFileTask = null;
    private gpUnzipTask _gpUnzipTask = null;

    /**
     * Start-up views: the splash image and the overlay strip with the progress label stay on top
     * until bootstrap or startGame removes them. The loading image covers the change into and out
     * of a game, and the black fade view covers popup changes.
     */
    private ImageView _splashView = null;
    private RelativeLayout _waitingView = null;
    private ProgressBar _waitingBar = null;
    private ImageView _loadingView = null;
    private View _fadeView = null;
    private TextView _splashLabelProgression = null;
    private LinearLayout _overlayRectView = null;
    private ViewGroup _parentView = null;
    /**
     * Host view of the game passed to init. It is hidden until gameStarted, and hidden again when
     * a native game exits.
     */
    private ViewGroup _gameView = null;
    /**
     * True between gameStarted and the end of commandExitGame. setVariable only redraws the screen
     * while it is set, and music pause or resume is handed to the game instead of the engine's
     * player.
     */
    private boolean _gameRunning = false;
    /**
     * Checked by commandUpdateLeaderboard before a score goes to Play Games.
     */
    private boolean _playGameServicesEnabled = false;

    // User Settings
    private Map<String, Integer> _adFrequency = null;
    /**
     * Per page id, how many more requests remain before the next ad (commandShowAd, with
     * _adFrequency above) or the next random action (commandActionRandom) goes through.
     */
    private Map<String, Integer> _actionFrequency = null;
    /**
     * Consumable flag per product id from the config, filled by setupBilling and read when
     * commandPurchase builds the payload prefix.
     */
    private Map<String, Boolean> _iapConsumable = null;
    /**
     * Parameters of the last purchase command per product id, so purchaseSuccess and
     * purchaseFailed can find its success and error actions.
     */
    private Map<String, JSONObject> _iapParams = null;

    //Key=<Variable name>; value=<Gear>; each variable can have multiple gears associated.  Maintain
    //this list so that when a variable is modified, we can easily update the display of those gears.
    private Map<String, HashMap<String, gpView>> _variables = null;
    /**
     * Typefaces loaded by setupFonts, keyed by the font file name that gears refer to.
     */
    private Map<String, Typeface> _fonts = null;

    // Timers:
    private Map<String, HashMap<String, Object>> _varTimer = null;

    /**
     * Files directory path. Downloaded archives are unpacked there, and the local splash and
     * loading images are read from it on offline starts.
     */
    private String _docPath = null;

    // @ Audio
    private gpSoundManager _gpSoundManager = null;
    /**
     * Path of the music last started, kept even while music is disabled, so commandToggleMusic can
     * start it again when music is switched back on.
     */
    private String _bgmFilename = null;

    // Music Related Options
    private Handler _musicTimer = null;

    // @ Idle
    private Handler _idleTimer = null;
    /**
     * Seconds before checkUISyncFile runs when a sync check found nothing new; resetIdleTimer
     * turns 3.0 into 3000 ms.
     */
    private final float IDLE_TIMER_DELAY = 3.0f;

    // @ Sync
    private String _syncUIFilename = null;
    /**
     * Popup whose UI file is kept in sync. cbRestAPIGetImageFromUrl compares the top popup's id
     * with it and uses it as the preference key of the last timestamp seen.
     */
    private String _syncUIID = null;

    // Debug

    // DEBUG MENU
    private LinearLayout _debugPopupListContainerView = null;
    /**
     * While the debug popup list shows a popup, gearObjCCommandCallback acknowledges UI_SHOW and
     * GAME_STARTED without acting.
     */
    private boolean _debugIsShowPopup = false;
    private String _debugShowedPopupId = null;

    // popup list
    /* 테이블 관련 변수 */
    // 팝업 리스트
    private Map<String, HashMap<String, Object>> _popupList = null;

    /**
     * Set at the end of commandExitGame so that the next fadeIn removes the loading cover, once;
     * fadeIn clears it again.
     */
    private boolean _exitFade = false;

    /**
     * Both set together by updateInitialInternetConnection. The first decides whether saveUserData
     * uploads; the second decides whether the start-up steps use the server or the local copies.
     */
    private boolean _internetAvailable = false;
    private boolean _internetWithLoadingAvailable = false;

    /**
     * Reward state shared with the ad managers through the getters and setters above;
     * showMediationAd stores the success and failed actions of a rewarded video here.
     */
    public boolean _rewardReceived = false;
    private String _rewardAction = null;
    private String _rewardFailed = null;

    /**
     * Word shown under the splash; animateLoadingStatus adds zero to three dots to it, and
     * updateLoadingStatus adds a percentage.
     */
    private String _loadingStatusMessage = null;
    private Handler _loadingAnimationTimer = null;
    /**
     * Dot counter for the loading label, cycling 0, 1, 2, 3 and back to 0.
     */
    private int _loadingStatusPoint = 0;

    private boolean _ready = false;
    /**
     * Whether the start-up steps fetch their files from the server (true) or unpack and read what
     * an earlier run saved (false). cbRestAPIGetConfig and getLocalConfig set it before the splash
     * step reads it.
     */
    private boolean _download = true;

    /**
     * State object of the running start-up chain: null before the first startGearpack and again
     * after prepareApp.
     */
    private gpStartGearState _gpStartGearState = null;
    /**
     * Price and currency of a purchase, read by purchaseSuccess for the analytics event.
     */
    private Map<String, String> _appCurrencyCode = null;

    private boolean _musicIsRunning = false;
    private boolean _resumeMusic = false;
    private boolean _isVideo = false;

    private int _totalChildCount = 0;
    /**
     * startBootstrap waits until this counter, moved by the increment and decrement methods below,
     * is back to 0.
     */
    private int _handlerPostCount = 0;

    /**
     * Ad network used when mediation is off; created in setupModules and shown through
     * showNetworkAd.
     */
    private gearAdNetwork _gearAdNetwork = null;
    /**
     * Set by onPause. onResume uses it, together with _isLoadingFinished, to restart a start-up
     * that a pause interrupted.
     */
    private boolean _isPaused = false;
    /**
     * Set when onStop stopped the Play Games helper, so that onStart restarts the helper only in
     * that case.
     */
    private boolean _isStoppedPlayGameServices = false;
    /**
     * Set by prepareApp; once set, a resume never restarts the start-up chain.
     */
    private boolean _isLoadingFinished = false;

    /* 팝업 리스트 관련 상태 변수 */
    private List<String> _preLoadedId = new ArrayList<>();
    /**
     * Popup ids already counted by preLoadPopupView, and their number; preloading ends at the
     * first check that finds no popup beyond this count.
     */
    private int _preLoadCount = 0;

    public gearpackEngine() {
    }

    /**
     * Returns the instance built when the class was loaded; there is no lazy creation, so the
     * result is never null.
     */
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
        // Throws NullPointerException before init or after onDestroy, since the activity reference
        // is null then.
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
        // Runs on the activity's onStart; registration and Play Games restart happen here.
        Log.d(TAG, "### onStart");

        // Registered here and unregistered in onStop, so start-up steps and task events posted
        // while the activity is stopped reach no subscriber; onResume restarts an unfinished
        // start-up chain.
        EventBus.getDefault().register(this);

        gpAdMobManager.onStart();

        // Only a helper that onStop stopped is restarted, and not while it reports a
        // sign-in-required error; the flag is cleared either way.
        if(_isStoppedPlayGameServices) {
            if (gpPlayGameServices.getInstance().getGameHelper() != null) {
                if (!gpPlayGameServices.getInstance().getGameHelper().isSignInRequiredError()) {
                    gpPlayGameServices.getInstance().getGameHelper().onStart(getParentActivity());
                }
            }
            _isStoppedPlayGameServices = false;
        }
    }

    public void onResume() {
        Log.d(TAG, "### onResume");

        // Immersive mode is set again on every resume, because returning to the activity can bring
        // the system bars back.
        setSystemUiVisibility();

        gpAdMobManager.onResume();

        // Music resumes only when the sound manager exists, that is after init; the current UI's
        // idle animation restarts as well.
        if (getSoundManager() != null) {
            resumeMusic();
        }
        resumeAnimation();

        // A start-up that a pause interrupted and that has not reached the user-data step runs
        // again from its config step with a new state object; the pause flag is cleared only on
        // this path.
        if(_isPaused && !_isLoadingFinished &&  _gpStartGearState != null) {
            if (_gpStartGearState.getState() != gpStartGearState.State.onCompletedPrepareUserData){
                startGearpack();
                _isPaused = false;
            }
        }
    }

    public void onPause() {
        Log.d(TAG, "### onPause");

        // Marks the pause that onResume checks before restarting an unfinished start-up.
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

        // Unregistering here pairs with the register call in onStart; EventBus registers a
        // subscriber only once at a time, so the two must stay balanced.
        EventBus.getDefault().unregister(this);

        gpAdMobManager.onStop();

        // Stopping the helper sets the flag that onStart checks.
        if (gpPlayGameServices.getInstance().getGameHelper() != null) {
            gpPlayGameServices.getInstance().getGameHelper().onStop();
            _isStoppedPlayGameServices = true;
        }

    }

    /**
     * Releases what init and the start-up built: native config, activity, ids, views, maps,
     * timers, ad SDKs, sound, billing and bitmap cache. A later init in the same process rebuilds
     * them from scratch.
     */
    public void onDestroy() {
        Log.d(TAG, "### onDestroy");

        gpJNIInterface.ConfigReset();

        _parentActivity = null;
        // A relaunch in the same process starts outside the game, with the interface unlocked.
        _gameRunning = false;
        _interfaceLocked = false;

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

        // resetVarTimer cancels every ticking timer and then sets the map to null, so this check
        // keeps a second destroy from reaching a null map.
        if (_varTimer != null) {
            resetVarTimer();
        }

        // Every child of the content view is removed, pages, popups and start-up views alike,
        // before the references are dropped.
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

        // The i-mobile SDK is told of the destroy only when mediation was off.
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
     * Back key handling. The current UI decides what happens: a popup runs the action of its
     * back-key gear, the main page opens its back-key popup, and anything else does nothing.
     */
    public boolean onBackPressed() {
        Log.d(TAG, "### onBackPressed");

        gearViewController currentPage = currentUI();

        if (currentPage != null) {

            // A popup registered in _popupList names a gear in its backkey; that gear's action
            // runs through the path in its properties. An empty backkey does nothing, and a
            // backkey naming no gear in the current UI does nothing either.
            HashMap<String, Object> popup = _popupList.get(currentPage.getPageId());

            if (popup != null && !popup.isEmpty()) {

                try {
                    String json = (String) popup.get("json");
                    JSONObject obj = new JSONObject(json);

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
                // On the main page the backkey names a popup, not a gear, and it is shown as a
                // non-hiding popup without fade.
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

        // Returns true on every path that completes, so the caller can treat the back press as
        // handled by the engine.
        return true;
    }

    /**
     * Forwards every activity result to both the Play Games and the Facebook managers.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "### onActivityResult");
        gpPlayGameServices.getInstance().onActivityResult(requestCode, resultCode, data);
        gpFacebookManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Java System
     */

    public void setSystemUiVisibility() {
        // Hides navigation and status bars on the current window; skipped before init and after
        // onDestroy, when there is no activity.
        Log.d(TAG, "### setSystemUiVisibility");

        if (getParentActivity() != null &&
                getParentActivity().getWindow() != null) {

            View decorView = getParentActivity().getWindow().getDecorView();

            int uiOptions;
            // Sticky immersive mode exists from KitKat on; on older versions the hidden bars come
            // back on the next touch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            } else {
                uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
            }

            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Runs r on the UI thread, at once when already there, otherwise posted through
     * Activity.runOnUiThread. Exceptions are logged and swallowed, so a failing block stops
     * quietly instead of crashing; the activity must still be set.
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
     * Logs heap figures in KB; used is total minus free, so 64 MB total with 16 MB free logs 49152
     * KB used.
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
        // Entry point: stores the activity, its files directory and content view, hides the game
        // view until gameStarted, prepares the engine through the private init, then starts the
        // start-up chain.
        Log.d(TAG, "### init");

        Log.d(TAG, "### appID: " + id);

        _parentActivity = (Activity) activity;
        _docPath = _parentActivity.getFilesDir().getPath();
        _parentView = _parentActivity.findViewById(android.R.id.content);

        if (view != null) {
            Log.d(TAG, "### game w: " + view.getWidth());
            Log.d(TAG, "### game h: " + view.getHeight());

            _gameView = view;
            // View changes go through the UI thread; the game view stays hidden until gameStarted
            // shows it.
            runSafelyOnUiThread(new Runnable() {
                public void run() {
                    _gameView.setVisibility(View.GONE);
                }
            });
        }

        init(id, key);
        startGearpack();
    }

    private void init(String id, String key) {
        // The native config is reset first, so an empty id or key leaves the engine with nothing
        // configured and none of the maps below created.
        gpJNIInterface.ConfigReset();

        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(key)) {
            return;
        }
        _appCurrentID = id;
        _appCurrentKey = key;

        gpJNIInterface.SetInterface(gearpackEngine.getInstance());

        // @ Default Screen
        initDefaultScreen();

        // @ Default Setting
        gpJNIInterface.ConfigInit();

        // The screen size must be known here, which is why initDefaultScreen runs before this
        // call.
        gpJNIInterface.ConfigSetParentSize(_screenSize.x, _screenSize.y, getScreenDensity(), true);

        // A version forced with setCurrentVersion before init is sent with the REST calls from the
        // start.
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
        // The maps are created anew on every init, so a restart through debugMenuRestart drops old
        // frequencies, purchases, fonts, popups and timers.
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

        // Bitmap cache limited to 5 MB (5 × 1024 × 1024 = 5242880 bytes); createSplashView and the
        // local image steps look in it before decoding.
        gpBitmapCache.initialize(5 * 1024 * 1024); // 5MB

        // @ Page / Popup Container
        createPageContainer();

        // @ Popup Controler
        createPopupController();
    }

    /**
     * Measures the screen, builds the splash and the progress strip with its label and the fade
     * view, and adds splash and strip to the content view.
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
        // Overlay strip: 95% of the width, 5% of the height, centred horizontally and placed 1% of
        // the height above the bottom. On 1080 × 1920 that gives 1026 × 96 at x 27 and y 1804.8.
        float overlay_height = (float) _screenSize.y * 0.05f;

        float overlay_x = (_screenSize.x - overlay_width) / 2.0f;
        float overlay_y = _screenSize.y - overlay_height - _screenSize.y * 0.01f;

        _overlayRectView = new LinearLayout(getApplicationContext());
        // The position comes from translation, on top of wherever the parent lays the strip out.
        _overlayRectView.setTranslationX(overlay_x);
        _overlayRectView.setTranslationY(overlay_y);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)overlay_width, (int)overlay_height);
        _overlayRectView.setLayoutParams(params);
        _overlayRectView.setBackground(ResourcesCompat.getDrawable(getParentActivity().getResources(), R.drawable.shape_rounded_corners, null));

        _overlayRectView.setGravity(Gravity.CENTER | Gravity.BOTTOM);

        // Progress label that setLoadingStatus, animateLoadingStatus and updateLoadingStatus write
        // to; released together with the strip.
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
        // Black view added only while a popup fade runs; its alpha goes from 0 to 1 and back.
        _fadeView.setBackgroundColor(Color.BLACK);

        // The splash is added before the strip, so the progress strip draws over it; when no
        // splash was decoded, only the strip is added.
        runSafelyOnUiThread(new Runnable() {
            public void run() {
                if (getSplashView() != null) {
                    _parentView.addView(getSplashView());
                }
                _parentView.addView(getOverlayRectView());
            }
        });
    }

    /**
     * Builds a full-screen, centre-cropped splash from the Base64 data in the native config,
     * unless a splash already exists.
     */
    private void createSplashView() {
        Log.d(TAG, "### createSplashView");

        // A splash given earlier through setDefaultSplash is kept as it is.
        if (_splashView == null) {

            String base64SplashFilename = "base64splash.png";

            String splashRawData = gpJNIInterface.ConfigGetSplashData();
            // A cached bitmap under the same name wins over decoding the Base64 data.
            Bitmap bitmap = gpBitmapCache.getInstance().getBitmapFromMemCache(base64SplashFilename);
            if (bitmap == null) {
                byte[] data = Base64.decode(splashRawData, Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
            // When the data does not decode, decodeByteArray returns null and no splash view is
            // created.
            if (bitmap != null) {
                _splashView = new ImageView(getApplicationContext());
                // MATCH_PARENT in both directions, so the splash fills the parent.
                _splashView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                _splashView.setImageBitmap(bitmap);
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

        // Only takes effect when called before init, since createSplashView builds a splash only
        // when none is set.
        _splashView = view;
    }

    public void appBecomeActive() {
        Log.d(TAG, "### appBecomeActive");

        // Resumes the idle animation only once _ready is set.
        if (_ready) {
            resumeAnimation();
        }
    }

    /**
     * Restarts the current UI's idle animation when idle is its recorded animation state; other
     * states are left alone, and nothing runs with no UI yet.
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

    /**
     * Starts or restarts the start-up chain: fresh state, connectivity check, loading label, then
     * either the server config or the saved one.
     */
    public void startGearpack() {
        Log.d("gearpackEngine", "### startGearpack");

        // The saved id, version and fingerprint are written by unzippedPZIP once a package has
        // been unpacked, so here they tell whether an earlier start-up finished for some app.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getParentActivity());
        String appid = sp.getString("gpAppID", null);
        String version = sp.getString("gpAppVersion", null);
        String fingerprint = sp.getString("gpAppFingerprint", null);

        // Each run gets a fresh state object; the later steps post whatever object the field holds
        // at that time.
        _gpStartGearState = new gpStartGearState();
        // Sets both internet flags and tells the native REST layer; every later step branches on
        // them.
        updateInitialInternetConnection();

        setLoadingStatus("Loading");
        startLoadingAnimation();

        // No complete saved package for this app id: the config and all files must come from the
        // server.
        if (TextUtils.isEmpty(appid) || TextUtils.isEmpty(version) || TextUtils.isEmpty(fingerprint) ||
                !appid.equals(_appCurrentID)) {

            // Offline on a first launch: the dialog's Retry waits 3 seconds and then runs
            // startGearpack again, which checks the connection anew; nothing else moves meanwhile.
            if (!_internetWithLoadingAvailable) {
                new AlertDialog.Builder(getParentActivity())
                        .setTitle("No internet connection")
                        .setMessage("Please check your internet connection. For first launch, internet connection is required in order to download initial data. Internet connection won't be required after.")
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Handler timer = new Handler();
                                timer.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        startGearpack();
                                    }
                                }, 3000);
                            }
                        })
                        .show();

                return;
            }
            getConfig();
        }
        else {
            // A saved package exists: offline, the saved config is used; online, the server config
            // is fetched and compared with the saved one to decide whether to download again.
            if (!_internetWithLoadingAvailable) {
                getLocalConfig();
            }
            else {
                getConfig();
            }
        }
    }

    /**
     * EventBus handler that drives start-up: each finished state calls the next step. It runs on
     * whichever thread posted the state, EventBus's default mode, so only the final prepareApp is
     * moved to the UI thread.
     */
    @Subscribe
    public void onStartGearpack(gpStartGearState state) {
        Log.d("gearpackEngine", "### onStartGearpack");

        if (state != null) {
            if (state.getState() == gpStartGearState.State.onCompletedGetConfig) {
                prepareDefaultScreen();
            }
            else if (state.getState() == gpStartGearState.State.onCompletedPrepareDefaultScreen) {
                prepareLoadingScreen();
            }
            else if (state.getState() == gpStartGearState.State.onCompletedPrepareLoadingScreen) {
                prepareDefaultUI();
            }
            else if (state.getState() == gpStartGearState.State.onCompletedPrepareDefaultUI) {
                // The dots stop here; otherwise the 500 ms animation would overwrite the download
                // percentage.
                stopLoadingAnimation();

                if (_download) {
                    setLoadingStatus("Downloading");
                    updateLoadingStatus(0.0);
                    downloadPackage();
                }
                else {
                    prepareLocalPackage();
                }
            }
            else if (state.getState() == gpStartGearState.State.onCompletedDownloadPackage) {
                // The package is in place, so the write and unzip tasks are released and the next
                // get creates new ones.
                if (_gpWriteToFileTask != null) {
                    _gpWriteToFileTask.destroy();
                    _gpWriteToFileTask = null;
                }

                if (_gpUnzipTask != null) {
                    _gpUnzipTask.destroy();
                    _gpUnzipTask = null;
                }

                // The dots return for the user steps, which show no percentage.
                setLoadingStatus("Initializing");
                startLoadingAnimation();
                checkUser();
            }
            else if (state.getState() == gpStartGearState.State.onCompletedCheckUser) {
                prepareUserData();
            }
            else if (state.getState() == gpStartGearState.State.onCompletedPrepareUserData) {
                runSafelyOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        prepareApp();
                    }
                });
            }
        }
    }

    // GEARPACK CLIENT

    private void getLocalConfig() {
        // From here on, every step reads local files instead of fetching them.
        _download = false;

        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getParentActivity());
            if (sp != null) {
                _appConfig = sp.getString("gpAppConfig", null);
                _appCurrentVersion = sp.getString("gpAppVersion", null);
                _appFingerPrint = sp.getString("gpAppFingerprint", null);

                gpJNIInterface.RestAPISetVersion(_appCurrentVersion);

                // Only a complete saved set continues the chain. With any part missing nothing is
                // posted, and start-up stays at the loading label.
                if (!TextUtils.isEmpty(_appConfig) && !TextUtils.isEmpty(_appCurrentVersion) && !TextUtils.isEmpty(_appFingerPrint)) {

                    _gpStartGearState.setState(gpStartGearState.State.onCompletedGetConfig);
                    EventBus.getDefault().post(_gpStartGearState);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only sends the request; cbRestAPIGetConfig carries the chain on with the answer.
     */
    private void getConfig() {
        gpJNIInterface.RestAPIGetConfig();
    }

    /**
     * Stores the word on the UI thread, so animateLoadingStatus and updateLoadingStatus use it
     * only after this runnable has run.
     */
    private void setLoadingStatus(final String status) {
        runSafelyOnUiThread(new Runnable() {
            @Override
            public void run() {
                _loadingStatusMessage = status;
                _splashLabelProgression.setText(status);
            }
        });
    }

    /**
     * Restarts the dot animation. Any earlier loop is removed first, so two loops never run at
     * once; the Handler binds to the calling thread's Looper and reposts itself every 500 ms until
     * stopLoadingAnimation.
     */
    private void startLoadingAnimation() {
        stopLoadingAnimation();
        _loadingAnimationTimer = new Handler();
        _loadingAnimationTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                animateLoadingStatus();
                _loadingAnimationTimer.postDelayed(this, 500);
            }
        }, 500);
    }

    /**
     * Removes every pending tick of the loop and drops the Handler.
     */
    private void stopLoadingAnimation() {
        if (_loadingAnimationTimer != null) {
            _loadingAnimationTimer.removeCallbacksAndMessages(null);
            _loadingAnimationTimer = null;
        }
    }

    /**
     * Cycles the label through zero to three dots: point 0 shows the bare word, 1 adds '.', 2 adds
     * '..', 3 adds '...', then (3 + 1) % 4 brings it back to 0.
     */
    private void animateLoadingStatus() {
        Log.d("gearpackEngine", "### animateLoadingStatus: " + _loadingStatusMessage);

        runSafelyOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_loadingStatusPoint == 0) {
                    _splashLabelProgression.setText(_loadingStatusMessage);
                }
                else if (_loadingStatusPoint == 1) {
                    _splashLabelProgression.setText(String.format(Locale.US, "%s.", _loadingStatusMessage));
                }
                else if (_loadingStatusPoint == 2) {
                    _splashLabelProgression.setText(String.format(Locale.US, "%s..", _loadingStatusMessage));
                }
                else {
                    _splashLabelProgression.setText(String.format(Locale.US, "%s...", _loadingStatusMessage));
                }

                _loadingStatusPoint = (_loadingStatusPoint + 1) % 4;
            }
        });
    }

    /**
     * Formats with Locale.US so the decimal mark is a dot: status 'Downloading' at 42.37 gives
     * 'Downloading... (42.4%)'.
     */
    public void updateLoadingStatus(double percentage) {
        final String progress = String.format(Locale.US, "%s... (%.1f%%)", _loadingStatusMessage, percentage);

        runSafelyOnUiThread(new Runnable() {
            @Override
            public void run() {
                _splashLabelProgression.setText(progress);
            }
        });
    }

    /**
     * Connected: the ad units and billing are set up again and the internet variable becomes true.
     * Disconnected: the variable becomes false. The current UI is redrawn in both cases.
     */
    public void updateInternetConnection(boolean connected) {
        Log.d("gearpackEngine", "### updateInternetConnection");

        if (connected) {
            // loadInterstitial and loadRewardedVideo fall back to the saved config when none is
            // loaded yet.
            loadInterstitial();
            loadRewardedVideo();

            setVariable("session.system_internet_available", "true", true);
            setupBilling();
        }
        else {
            setVariable("session.system_internet_available", "false", true);
        }

        if (currentUI() != null) {
            currentUI().updateContent();
        }
    }

    /**
     * Returns and stores whether an active network is connected; getActiveNetworkInfo gives null
     * with no network, which counts as offline.
     */
    public boolean updateInitialInternetConnection() {
        Log.d("gearpackEngine", "### updateInitialInternetConnection");

        ConnectivityManager cm = (ConnectivityManager) getParentActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork != null && activeNetwork.isConnected()) {
            _internetAvailable = true;
            _internetWithLoadingAvailable = true;
        }
        else {
            _internetAvailable = false;
            _internetWithLoadingAvailable = false;
        }

        gpJNIInterface.RestAPISetConnectionStatus(_internetAvailable);
        return _internetAvailable;
    }

    /**
     * Simple dialog with an OK button; used for the server's error message in cbRestAPIGetConfig.
     */
    private void showErrorMessage(String message) {
        Log.d("gearpackEngine", "### showErrorMessage");

        new AlertDialog.Builder(getParentActivity())
            .setTitle("gearpack")
            .setMessage(message)
            .setPositiveButton("OK", null)
            .show();
    }

    private void stopIdleTimer() {
        Log.d("gearpackEngine", "### stopIdleTimer");
        if(_idleTimer != null){
            _idleTimer.removeCallbacksAndMessages(null);
            _idleTimer = null;
        }
    }

    /**
     * Schedules checkUISyncFile after delay seconds, so 3.0 gives 3000 ms, replacing any pending
     * check; does nothing while a game runs.
     */
    private void resetIdleTimer(float delay) {
        Log.d("gearpackEngine", "### resetIdleTimer");

        if (!_gameRunning) {

            stopIdleTimer();
            _idleTimer = new Handler();
            _idleTimer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkUISyncFile();
                }
            }, (long)(delay * 1000));
        }
    }

    public boolean isInterfaceLocked() {
        Log.d("gearpackEngine", "### isInterfaceLocked");
        return _interfaceLocked;
    }

    private void prepareUIUpdate(String timestamp) {
        Log.d("gearpackEngine", "### prepareUIUpdate");

        // Requests the UI file named by _syncUIFilename.
        gpJNIInterface.RestAPIGetUIFile(_syncUIFilename);
    }

    private void checkUISyncFile() {
        Log.d("gearpackEngine", "### checkUISyncFile");

    }

    /**
     * Native callback with the server config. Status '0' picks version and fingerprint, decides
     * _download and continues the chain; '-99' shows the server message and stops; any other
     * status stops silently. Missing or invalid JSON falls back to the saved config.
     */
    public void cbRestAPIGetConfig(String json) {
        Log.d("gearpackEngine", "### cbRestAPIGetConfig");
        Log.d("gearpackEngine", "### json: " + json);

        if (!TextUtils.isEmpty(json) && isJSONValid(json)) {

            // Stored before the status is checked, so an error reply also becomes the config held
            // in memory.
            _appConfig = json;

            try {
                JSONObject jsonObject = new JSONObject(_appConfig);

                if (TextUtils.equals(jsonObject.getString("status"), "0")) {

                    String serverVersion = jsonObject.getJSONObject("message").getJSONObject("config").getString("version");
                    String serverFingerprint = jsonObject.getJSONObject("message").getJSONObject("config").getString("fingerprint");

                    Log.d("gearpackEngine", "### Version to use: " + serverVersion);

                    // A version set with setCurrentVersion pins the package; otherwise the
                    // server's version is used.
                    if (!TextUtils.isEmpty(_appVersion)) {
                        _appCurrentVersion = _appVersion;
                    }
                    else {
                        _appCurrentVersion = serverVersion;
                    }

                    _appFingerPrint = serverFingerprint;

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getParentActivity());
                    String appid = sp.getString("gpAppID", null);
                    String version = sp.getString("gpAppVersion", null);
                    String fingerprint = sp.getString("gpAppFingerprint", null);

                    // Download when an id or fingerprint is empty, or when the chosen version, the
                    // app id or the fingerprint differs from what was saved. Saved version 3 with
                    // server version 4 gives true; all three equal gives false, and the saved
                    // files are reused.
                    _download = TextUtils.isEmpty(_appCurrentID) || TextUtils.isEmpty(_appCurrentID) || TextUtils.isEmpty(_appFingerPrint) ||
                            !_appCurrentVersion.equals(version) || !_appCurrentID.equals(appid) || !_appFingerPrint.equals(fingerprint);

                    gpJNIInterface.RestAPISetVersion(_appCurrentVersion);

                    _gpStartGearState.setState(gpStartGearState.State.onCompletedGetConfig);
                    EventBus.getDefault().post(_gpStartGearState);
                }
                else if (TextUtils.equals(jsonObject.getString("status"), "-99")) {
                    showErrorMessage(jsonObject.getJSONObject("message").toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.d("gearpackEngine", "### Not valid json data..");
            getLocalConfig();
        }
    }

    /**
     * Saves the downloaded splash as ds.png in the files directory, so offline starts find it, and
     * shows it. Null data falls back to the saved file, which also lets the chain continue.
     */
    public void cbRestAPIGetSplashFile(byte[] data) {
        Log.d("gearpackEngine", "### cbRestAPIGetSplashFile");
        Log.d("gearpackEngine", "### data: " + data);

        if (data != null) {
            final String filename = "ds.png";
            gpFileUtil.writeBinaryFile(getParentActivity(), data, filename);
            // Only setting the image is posted to the UI thread; the decode happens in this
            // callback.
            final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

            runSafelyOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (bitmap != null) {
                        getSplashView().setImageBitmap(bitmap);
                    }
                }
            });

            // The chain moves on right away, without waiting for the image to show.
            _gpStartGearState.setState(gpStartGearState.State.onCompletedPrepareDefaultScreen);
            EventBus.getDefault().post(_gpStartGearState);
        }
        else {
            prepareLocalDefaultScreen();
        }
    }

    /**
     * Same as the splash callback, for the loading image saved as ls.png. The loading view is
     * created on first use; startGame and commandExitGame show it later.
     */
    public void cbRestAPIGetLoadingFile(byte[] data) {
        Log.d("gearpackEngine", "### cbRestAPIGetLoadingFile");
        Log.d("gearpackEngine", "### data: " + data);

        if (data != null) {
            final String filename = "ls.png";
            gpFileUtil.writeBinaryFile(getParentActivity(), data, filename);
            final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

            runSafelyOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (bitmap != null) {
                        if (_loadingView == null) {
                            _loadingView = new ImageView(getApplicationContext());
                            _loadingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            _loadingView.setImageBitmap(bitmap);
                            _loadingView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                        else {
                            _loadingView.setImageBitmap(bitmap);
                        }
                    }
                }
            });

            _gpStartGearState.setState(gpStartGearState.State.onCompletedPrepareLoadingScreen);
            EventBus.getDefault().post(_gpStartGearState);
        }
        else {
            prepareLocalLoadingScreen();
        }
    }

    /**
     * Default UI archive: written as d.zip, which onWriteToFileTaskEvent unzips and after which
     * onUnzipEvent continues the chain; null data unzips the saved d.zip instead.
     */
    public void cbRestAPIGetDefaultFiles(byte[] data) {
        Log.d("gearpackEngine", "### cbRestAPIGetDefaultFiles");
        Log.d("gearpackEngine", "### data: " + data);

        if (data != null) {
            final String filename = "d.zip";
            getWriteToFileTask(filename, data).execute();
        }
        else {
            prepareLocalDefaultUI();
        }
    }

    /**
     * Same path for the package archive p.zip; unpacking it also stores the config and ids that
     * mark the package as saved.
     */
    public void cbRestAPIGetPackage(byte[] data) {
        Log.d("gearpackEngine", "### cbRestAPIGetPackage");
        Log.d("gearpackEngine", "### data: " + data);

        if (data != null) {
            final String filename = "p.zip";
            getWriteToFileTask(filename, data).execute();
        }
        else {
            prepareLocalPackage();
        }
    }

    /**
     * Progress in percent: 2,500,000 of 10,000,000 bytes shows 25.0%. A total of 0 shows 0 instead
     * of the NaN or infinity a double division by zero gives.
     */
    public void cbRestAPIGetPackageProgress(double totalSize, double currentSize) {
        if (totalSize == 0) {
            updateLoadingStatus(0);
        }
        else {
            updateLoadingStatus((currentSize / totalSize) * 100.0);
        }
    }

    /**
     * A status of -1 or lower means the user is unknown, so a new one is created; an empty reply
     * uses or makes a local guest user.
     */
    public void cbRestAPIGetUser(String json) {
        Log.d("gearpackEngine", "### cbRestAPIGetUser");
        Log.d("gearpackEngine", "### json: " + json);

        try {
            if (TextUtils.isEmpty(json)) {
                checkLocalUser();
            }
            else {

                JSONObject jsonObject = new JSONObject(json);
                int status = Integer.valueOf(jsonObject.getString("status"));
                if (status <= -1) {
                    createUser();
                }
                else {
                    _gpStartGearState.setState(gpStartGearState.State.onCompletedCheckUser);
                    EventBus.getDefault().post(_gpStartGearState);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads user data into userdata.<key> variables. On status 0, the server's fields are used,
     * unless the saved local copy has a later system_last_saved, in which case the local fields
     * are used; other statuses mark user data for reset. An empty reply reads the local copy
     * instead.
     */
    public void cbRestAPIGetUserData(String json) {
        Log.d("gearpackEngine", "### cbRestAPIGetUserData");
        Log.d("gearpackEngine", "### json: " + json);

        try {
            if (TextUtils.isEmpty(json)) {
                prepareLocalUserData();
            }
            else {

                JSONObject jsonObject = new JSONObject(json);
                int status = Integer.valueOf(jsonObject.getString("status"));
                if (status == 0) {
                    _resetUserdata = false;

                    JSONObject message = jsonObject.getJSONObject("message");
                    String serverTime = "";
                    // Defaults to the server's fields; replaced below when the local copy is
                    // newer.
                    Iterator<String> iter = message.keys();

                    serverTime = message.isNull("system_last_saved") ? "" : message.getString("system_last_saved");

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getParentActivity());
                    String data = sp.getString("gpUserData", null);
                    JSONObject currentData = message;

                    if (!TextUtils.isEmpty(data)) {
                        try {
                            JSONObject localdata = new JSONObject(data);
                            String localTime = localdata.getString("system_last_saved");

                            if (!TextUtils.isEmpty(localTime)) {
                                // Times are compared as numbers: local '1700000100.5' beats server
                                // '1700000000', so progress saved locally after the last upload
                                // wins. An empty server time also lets the local copy win.
                                if (TextUtils.isEmpty(serverTime) || (Double.parseDouble(localTime) > Double.parseDouble(serverTime))) {
                                    iter = localdata.keys();
                                    currentData = localdata;
                                }
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    while (iter.hasNext()) {
                        String key = iter.next();
                        setVariable(String.format("userdata.%s", key), currentData.getString(key));
                    }
                }
                else {
                    _resetUserdata = true;
                }

                // Status 0 or not, the chain moves to prepareApp.
                _gpStartGearState.setState(gpStartGearState.State.onCompletedPrepareUserData);
                EventBus.getDefault().post(_gpStartGearState);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the new user id and public id from the server. An empty or failed reply makes a local
     * guest user, so start-up still continues.
     */
    public void cbRestAPICreateUser(String json) {
        Log.d("gearpackEngine", "### cbRestAPICreateUser");
        Log.d("gearpackEngine", "### json: " + json);

        try {
            if (TextUtils.isEmpty(json)) {
                checkLocalUser();
            }
            else {
                JSONObject jsonObject = new JSONObject(json);
                int status = Integer.valueOf(jsonObject.getString("status"));
                if (status <= -1) {
                    checkLocalUser();
                }
                else {
                    String userId = jsonObject.getJSONObject("message").getString("user_id");
                    String publicId = jsonObject.getJSONObject("message").getString("public_id");

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getParentActivity());
                    sp.edit().putString("gpUserID", userId).apply();
                    sp.edit().putString("gpUserPublicID", publicId).apply();

                    _gpStartGearState.setState(gpStartGearState.State.onCompletedCheckUser);
                    EventBus.getDefault().post(_gpStartGearState);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void cbRestAPIUpdateUserData(String json) {
        Log.d("gearpackEngine", "### cbRestAPIUpdateUserData");
        Log.d("gearpackEngine", "### json: " + json);

    }

    /**
     * The response is taken as the timestamp of the synced popup's UI file. When the top popup is
     * the synced one and its stored timestamp differs or is missing, the UI file is requested;
     * otherwise the idle check runs again in 3 seconds. With no popup open, neither happens.
     */
    public void cbRestAPIGetImageFromUrl(String response) {
        Log.d("gearpackEngine", "### cbRestAPIGetImageFromUrl");
        Log.d("gearpackEngine", "### response: " + response);

        if (TextUtils.isEmpty(response)) {
            resetIdleTimer(IDLE_TIMER_DELAY);
        }
        else {
            gearPopupViewController popupView = getPopupController().getLastPopupViewController();

            if (popupView != null) {
                if (popupView.getPageId().equals(_syncUIID)) {

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getParentActivity());
                    String latestDate = sp.getString(_syncUIID, null);

                    String timestamp = response;

                    if (TextUtils.isEmpty(latestDate) || !latestDate.equals(timestamp)) {
                        prepareUIUpdate(timestamp);
                    }
                    else {
                        resetIdleTimer(IDLE_TIMER_DELAY);
                    }
                }
                else {
                    resetIdleTimer(IDLE_TIMER_DELAY);
                }
            }
        }
    }

    public void cbRestAPIGetUIFile(String json) {
        Log.d("gearpackEngine", "### cbRestAPIGetUIFile");
        Log.d("gearpackEngine", "### json: " + json);

    }

    /**
     * Writes a requested file under the given name through the shared write task; a name with a
     * '..' path segment is refused and logged.
     */
    public void cbRestAPIGetFile(byte[] data, String fileName) {
        Log.d("gearpackEngine", "### cbRestAPIGetFile");
        Log.d("gearpackEngine", "### fileName: " + fileName);

        if (data != null && !TextUtils.isEmpty(fileName)) {
            if (hasParentSegment(fileName)) {
                Log.d("gearpackEngine", "### Invalid fileName: " + fileName);
                return;
            }
            getWriteToFileTask(fileName, data).execute();
        }
    }

    /**
     * Splits on both slash kinds: 'img/../x.png' and '..\x' contain a '..' segment, while
     * 'a..b.png' does not.
     */
    private static boolean hasParentSegment(String fileName) {
        for (String part : fileName.split("[/\\\\]")) {
            if (part.equals("..")) {
                return true;
            }
        }
        return false;
    }

    //ANDROID CLIENT

    public void cbCreateNinePatch(byte[] data) {
        // The native side hands back its nine-patch result here; getOutputBuffer returns it.
        _outputBuffer = data;
    }

    public void cbResizeImageBilinear(byte[] data) {
        _outputBuffer = data;
    }

    public byte[] getOutputBuffer() {
        return _outputBuffer;
    }

    /**
     * Returns the one shared task with its name and data replaced; the same object serves every
     * file written.
     */
    private gpWriteToFileTask getWriteToFileTask(String fileName, byte[] data) {
        Log.d("gearpackEngine", "### getWriteToFileTask");
        Log.d("gearpackEngine", "### fileName: " + fileName);

        if (_gpWriteToFileTask == null) {
            _gpWriteToFileTask = new gpWriteToFileTask(getApplicationContext());
        }

        _gpWriteToFileTask.setFileName(fileName);
        _gpWriteToFileTask.setWriteData(data);
        return _gpWriteToFileTask;
    }

/*
 * Engine start-up sequence: handling unzip and file-write events, preparing splash,
 * loading and default UI screens, user identity and data, and the configuration setup
 * that runs before the app starts.
 */
	private gpUnzipTask getUnzipTask(String fileName) {
		// Like getWriteToFileTask: one shared unzip task whose file name is replaced on each call.
		Log.d("gearpackEngine", "### getUnzipTask");
		Log.d("gearpackEngine", "### fileName: "+fileName);

		if (_gpUnzipTask == null) {
			_gpUnzipTask = new gpUnzipTask(getApplicationContext());
		}
		_gpUnzipTask.setFileName(fileName);
		return _gpUnzipTask;
	}

	/**
	 * Task events arrive on EventBus. A successful write of any name containing '.zip' is unzipped
	 * next; other files and failures end here.
	 */
	@Subscribe
	public void onWriteToFileTaskEvent(gpWriteToFileTaskEvent event) {
		Log.d("gearpackEngine", "### onWriteToFileTaskEvent");

		if (event != null) {
			if (event.getState() == AsyncTaskEvent.State.onPreExecute) {

			} else if (event.getState() == AsyncTaskEvent.State.onProgressUpdate) {

			} else if (event.getState() == AsyncTaskEvent.State.onPostExecute) {
				if (event.getSuccess()) {
					Log.d("gearpackEngine", "### WriteToFileTask OK!");

					if (event.getFileName().contains(".zip")) {
						getUnzipTask(event.getFileName()).execute();
					}
				} else {

				}
			} else if (event.getState() == AsyncTaskEvent.State.onCancelled) {

			}
		}
	}

	/**
	 * A non-null file list means success. Only d.zip and p.zip move the start-up chain on, to the
	 * default-UI and package steps; the package step first saves the config and ids, so the next
	 * launch can start offline.
	 */
	@Subscribe
	public void onUnzipEvent(gpUnzipTaskEvent event) {
		Log.d("gearpackEngine", "### onUnzipEvent");

		if (event != null) {
			if (event.getState() == AsyncTaskEvent.State.onPreExecute) {

			} else if (event.getState() == AsyncTaskEvent.State.onProgressUpdate) {

			} else if (event.getState() == AsyncTaskEvent.State.onPostExecute) {
				if (event.getList() != null) {
					Log.d("gearpackEngine", "### Unzip OK!");

					if (event.getFileName().equals("d.zip")) {
						_gpStartGearState.setState(gpStartGearState.State.onCompletedPrepareDefaultUI);
						EventBus.getDefault().post(_gpStartGearState);
					}
					if (event.getFileName().equals("p.zip")) {
						unzippedPZIP();
						_gpStartGearState.setState(gpStartGearState.State.onCompletedDownloadPackage);
						EventBus.getDefault().post(_gpStartGearState);
					}
				} else {

				}
			} else if (event.getState() == AsyncTaskEvent.State.onCancelled) {

			}
		}
	}

	private void unzippedDZIP() {
		Log.d("gearpackEngine", "### unzippedDZIP");
	}

	/**
	 * Marks the package as complete: startGearpack, getLocalConfig and cbRestAPIGetConfig read
	 * these four values on the next launch.
	 */
	private void unzippedPZIP() {
		Log.d("gearpackEngine", "### unzippedPZIP");

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		sp.edit().putString("gpAppConfig", _appConfig).apply();
		sp.edit().putString("gpAppID", _appCurrentID).apply();
		sp.edit().putString("gpAppVersion", _appCurrentVersion).apply();
		sp.edit().putString("gpAppFingerprint", _appFingerPrint).apply();
	}

	/**
	 * Has to come before init to reach RestAPISetVersion there; cbRestAPIGetConfig also prefers it
	 * over the server version.
	 */
	public void setCurrentVersion(String version) {
		_appVersion = version;
	}

	/**
	 * Reads the ds.png saved by an earlier download. A missing file decodes to null and the
	 * current splash stays, but the chain goes on.
	 */
	private void prepareLocalDefaultScreen() {
		Log.d("gearpackEngine", "### prepareLocalDefaultScreen");

		String filename = "ds.png";
		String filePath = String.format(Locale.US, "%s/%s", _docPath, filename);

		Bitmap bitmap = gpBitmapCache.getInstance().getBitmapFromMemCache(filename);
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeFile(filePath);
		}

		final Bitmap finalBitmap = bitmap;
		runSafelyOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (finalBitmap != null) {
					getSplashView().setImageBitmap(finalBitmap);
				}
			}
		});

		_gpStartGearState.setState(gpStartGearState.State.onCompletedPrepareDefaultScreen);
		EventBus.getDefault().post(_gpStartGearState);
	}

	/**
	 * Download mode asks the server for the splash file named in the native config; the reply
	 * comes to cbRestAPIGetSplashFile.
	 */
	private void prepareDefaultScreen() {
		Log.d("gearpackEngine", "### prepareDefaultScreen");

		if (_download) {
			String splashfile = gpJNIInterface.ConfigGetSplashFilename();
			gpJNIInterface.RestAPIGetSplashFile(splashfile);
		} else {
			this.prepareLocalDefaultScreen();
		}
	}

	/**
	 * Same as the local splash step for ls.png; the loading view is created when the image
	 * decodes.
	 */
	private void prepareLocalLoadingScreen() {
		Log.d("gearpackEngine", "### prepareLocalLoadingScreen");

		String filename = "ls.png";
		String filePath = String.format(Locale.US, "%s/%s", _docPath, filename);

		Bitmap bitmap = gpBitmapCache.getInstance().getBitmapFromMemCache(filename);
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeFile(filePath);
		}

		final Bitmap finalBitmap = bitmap;
		runSafelyOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (finalBitmap != null) {
					if (_loadingView == null) {
						_loadingView = new ImageView(getApplicationContext());
						_loadingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
						_loadingView.setImageBitmap(finalBitmap);
						_loadingView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					} else {
						_loadingView.setImageBitmap(finalBitmap);
					}
				}
			}
		});

		_gpStartGearState.setState(gpStartGearState.State.onCompletedPrepareLoadingScreen);
		EventBus.getDefault().post(_gpStartGearState);
	}

	private void prepareLoadingScreen() {
		Log.d("gearpackEngine", "### prepareLoadingScreen");

		if (_download) {
			String loadingfile = gpJNIInterface.ConfigGetLoadingFilename();
			gpJNIInterface.RestAPIGetLoadingFile(loadingfile);
		} else {
			this.prepareLocalLoadingScreen();
		}
	}

	/**
	 * Unzips the saved default UI archive; onUnzipEvent continues from there.
	 */
	private void prepareLocalDefaultUI() {
		Log.d("gearpackEngine", "### prepareLocalDefaultUI");
		this.getUnzipTask("d.zip").execute();
	}

	/**
	 * 'gp' is passed as the platform for the default files.
	 */
	private void prepareDefaultUI() {
		Log.d("gearpackEngine", "### prepareDefaultUI");

		if (_download) {
			String platform = "gp";
			gpJNIInterface.RestAPIGetDefaultFiles(platform);
		} else {
			this.prepareLocalDefaultUI();
		}
	}

	/**
	 * Unzips the saved package; onUnzipEvent continues with the package step.
	 */
	private void prepareLocalPackage() {
		Log.d("gearpackEngine", "### prepareLocalPackage");
		this.getUnzipTask("p.zip").execute();
	}

	/**
	 * 'all' is passed as the platform for the package; the download's progress shows through
	 * cbRestAPIGetPackageProgress.
	 */
	private void downloadPackage() {
		Log.d("gearpackEngine", "### downloadPackage");

		String platform = "all";
		gpJNIInterface.RestAPIGetPackage(platform);
	}

	/**
	 * Online: a device with no saved user id creates a server user, and a known one is looked up;
	 * offline, a local guest is used.
	 */
	private void checkUser() {
		Log.d("gearpackEngine", "### checkUser");
		if (_internetWithLoadingAvailable) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			String user_id = sp.getString("gpUserID", null);

			if(TextUtils.isEmpty(user_id))
			{
				createUser();
			}
			else
			{
				gpJNIInterface.RestAPIGetUser(user_id);
			}
		} else {
			this.checkLocalUser();
		}
	}

	/**
	 * Sends OS version and device model with the create request; offline it falls back to the
	 * local guest.
	 */
	private void createUser() {
		Log.d("gearpackEngine", "### createUser");
		if (_internetWithLoadingAvailable) {
			String os = getOSVersion();
			String dev = getDeviceName();
			gpJNIInterface.RestAPICreateUser(os, dev);
		} else {
			this.checkLocalUser();
		}
	}

	/**
	 * Keeps any saved ids, fills the missing ones with random guest values, saves them and
	 * continues the chain; it never contacts the server.
	 */
	private void checkLocalUser() {
		Log.d("gearpackEngine", "### checkLocalUser");

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String user_id = sp.getString("gpUserID", null);
		String public_id = sp.getString("gpUserPublicID", null);

		Random random = new Random();
		if(TextUtils.isEmpty(user_id))
		{
			// nextInt(9000) gives 0 to 8999, so ids run from USER1000 to USER9999.
			int id = random.nextInt(9000) + 1000;
			user_id = String.format(Locale.US, "USER%d", id);
		}
		if(TextUtils.isEmpty(public_id))
		{
			// A 15-digit public id in [100000000000000, 900000000000000): nextDouble 0.5 gives
			// 100000000000000 + 0.5 × 800000000000000 = 500000000000000.
			long large_number = 100000000000000L + (long) (random.nextDouble() * (900000000000000L  - 100000000000000L));
			public_id = String.format(Locale.US, "%d", large_number);

		}

		Log.d("gearpackEngine", "USER_ID: "+user_id);
		Log.d("gearpackEngine", "PUBLIC_ID GUEST: "+public_id);

		sp.edit().putString("gpUserID", user_id).apply();
		sp.edit().putString("gpUserPublicID", public_id).apply();

		_gpStartGearState.setState(gpStartGearState.State.onCompletedCheckUser);
		EventBus.getDefault().post(_gpStartGearState);
	}

	private void prepareUserData() {
		Log.d("gearpackEngine", "### prepareUserData");

		// Online with a saved user id, that user's data is fetched, and cbRestAPIGetUserData
		// continues the chain.
		if (_internetWithLoadingAvailable) {
			String userId = null;
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			userId = sp.getString("gpUserID", userId);

			if (userId != null) {
				gpJNIInterface.RestAPIGetUserData(userId);
			}
		} else {
			this.prepareLocalUserData();
		}
	}

	/**
	 * Loads the last saved user data, written by saveUserData, into userdata.<key> variables; with
	 * no saved user id, user data is marked for reset to the defaults in setupVar.
	 */
	private void prepareLocalUserData() {
		Log.d("gearpackEngine", "### prepareLocalUserData");

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String user_id = sp.getString("gpUserID", null);

		if(!TextUtils.isEmpty(user_id))
		{
			_resetUserdata = false;

			String dataStr = sp.getString("gpUserData", null);
			if (!TextUtils.isEmpty(dataStr))
			{
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(dataStr);

					JSONArray array = jsonObject.names();
					if( array != null)
					{
						for( int k = 0; k < array.length(); k++)
						{
							String key = array.getString(k);
							String value = jsonObject.getString(key);
							setVariable(String.format("userdata.%s", key), value);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		else
		{
			_resetUserdata = true;
		}

		_gpStartGearState.setState(gpStartGearState.State.onCompletedPrepareUserData);
		EventBus.getDefault().post(_gpStartGearState);
	}

	/**
	 * Runs on the UI thread once user data is ready. Order matters: setupLocale and setupVar each
	 * strip a dictionary from _appConfig after reading it, and setupVar needs the locale and
	 * _resetUserdata; setupModules decides _useMediation, which setupAdBanner reads; setupUI
	 * creates the pages and schedules the popups that startBootstrap then waits for.
	 */
	private void prepareApp() {
		Log.d("gearpackEngine", "### prepareApp");
		// From here on, a pause no longer restarts start-up.
		_isLoadingFinished = true;
		_gpStartGearState = null;

		setup();
		setupLeaderboard();
		setupLocale();
		setupVar();
		setupModules();
		setupAdBanner();
		setupFacebook();
		setupFonts();
		setupUserInfos();
		setupNotifications();
		setupUI();
		startBootstrap();
	}

	/**
	 * Polls every 100 ms on this thread's looper until the post counter is back to 0, then starts
	 * popup preloading.
	 */
	private void startBootstrap() {
		Log.d("gearpackEngine", "### startBootstrap");
		final Handler timer = new Handler();
		timer.postDelayed(new Runnable() {
			@Override
			public void run() {

				if (_handlerPostCount == 0) {

					preLoadPopupView();

				} else {
					timer.postDelayed(this, 100);
				}
			}
		}, 100);
	}

	/**
	 * Passes the user id and the config's mode, target and name to the native config; a missing
	 * field throws and skips the rest of these settings.
	 */
	private void setup() {
		Log.d("gearpackEngine", "### setup");
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String userID = sp.getString("gpUserID", null);
		if (userID != null) {
			gpJNIInterface.ConfigSetUserId(userID);
		}

		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(getAppConfig());

			String mode = jsonObject.getJSONObject("message").getJSONObject("config").getString("mode");
			String target = jsonObject.getJSONObject("message").getString("target");
			_appName = jsonObject.getJSONObject("message").getString("name");

			gpJNIInterface.ConfigSetAppId(_appCurrentID);
			gpJNIInterface.ConfigSetAppName(_appName);
			gpJNIInterface.ConfigSetVersion(_appVersion);
			gpJNIInterface.ConfigSetMode(mode);
			gpJNIInterface.ConfigSetTarget(target);
			gpJNIInterface.ConfigSetPath(getParentActivity().getFilesDir().getPath());

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void setupFacebook() {
		Log.d("gearpackEngine", "### setupFacebook");
		gpFacebookManager.getInstance().init();


		// Login state is exposed as session variables that UI expressions can read.
		if (gpFacebookManager.getInstance().isLoggedIn()) {
			setVariable("session.system_facebook_logged_in", "true", true);
		}
		else{
			setVariable("session.system_facebook_logged_in", "false", true);
			setVariable("session.system_facebook_user_ID", "", true);
			setVariable("session.system_facebook_user_name", "", true);
			setVariable("session.system_facebook_user_firstname", "", true);
			setVariable("session.system_facebook_user_lastname", "", true);
			setVariable("session.system_facebook_user_picture", "", true);
		}
	}

	/**
	 * Runs once preloading ends and again on reconnect. For each Google item it records the
	 * consumable flag, registers the id with the billing manager and sets a placeholder price
	 * variable; setup starts only when at least one item is known.
	 */
	private void setupBilling() {
		Log.d("gearpackEngine", "### setupBilling");
		JSONObject jsonObject;
		try {
			if(getAppConfig() != null) {
				jsonObject = new JSONObject(getAppConfig());
				String iapKey = jsonObject.getJSONObject("message").getJSONObject("config").getJSONObject("iap").getJSONObject("google").getString("publickey");

				if (!TextUtils.isEmpty(iapKey)) {
					gpIABManager.getInstance().init(getParentActivity(), iapKey);

					JSONArray iapList = jsonObject.getJSONObject("message").getJSONObject("config").getJSONObject("iap").getJSONObject("google").getJSONArray("items");
					for (int i = 0; i < iapList.length(); i++) {
						String iapID = iapList.getJSONObject(i).getString("id");
						boolean iapConsumable = iapList.getJSONObject(i).getBoolean("consumable");

						_iapConsumable.put(iapID, iapConsumable);
						gpIABManager.getInstance().addIapId(iapID);

						// Dots are replaced in the variable name: 'coins.pack1' gives
						// session.coins_pack1_price, set to '-' until a price is known.
						iapID = iapID.replace(".", "_");
						String value = String.format("session.%s_price", iapID);
						setVariable(value, "-");
					}

					if (!_iapConsumable.isEmpty()) {
						gpIABManager.getInstance().startSetup();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Registers every configured leaderboard with its score range in the native config; a missing
	 * field stops at that entry.
	 */
	private void setupLeaderboard() {
		Log.d("gearpackEngine", "### setupLeaderboard");

		try {
			JSONObject jsonObject = new JSONObject(getAppConfig());
			JSONArray all_lb = jsonObject.getJSONObject("message").getJSONArray("leaderboards");

			for (int i = 0; i < all_lb.length(); i++) {
				String type = all_lb.getJSONObject(i).getString("type");
				String lbid = all_lb.getJSONObject(i).getString("leaderboard_id");
				long max = all_lb.getJSONObject(i).getLong("max_score");
				long min = all_lb.getJSONObject(i).getLong("min_score");

				gpJNIInterface.ConfigAddLeaderboard(type, lbid, max, min);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void setupGooglePlayGameServices() {
		Log.d("gearpackEngine", "### setupGooglePlayGameServices");

		// Runs after popup preloading, from preLoadPopupView.
		gpPlayGameServices.getInstance().init();
		gpPlayGameServices.getInstance().authenticate();
	}

	/**
	 * Picks the device language when the config supports it, else the first supported one, and
	 * loads the texts of the 'googleplay' and 'default' groups for every supported code into the
	 * native locale table.
	 */
	private void setupLocale() {
		Log.d("gearpackEngine", "### setupLocale");

		String lang = getLanguage();
		gpJNIInterface.LocaleReset();

		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(getAppConfig());
			JSONArray langSupported = jsonObject.getJSONObject("message").getJSONObject("locale").getJSONArray("supported");
			JSONArray langList = jsonObject.getJSONObject("message").getJSONObject("locale").getJSONArray("dictionary");

			boolean isSupportedLang = false;
			for (int i = 0; i < langSupported.length(); i++) {
				if (TextUtils.equals(langSupported.getString(i), lang)) {
					isSupportedLang = true;
				}
			}

			if (isSupportedLang) {
				gpJNIInterface.LocaleSetLanguage(lang);
			} else {
				// An empty supported list throws here and leaves the language unset.
				gpJNIInterface.LocaleSetLanguage(langSupported.getString(0));
			}

			for (int i = 0; i < langList.length(); i++) {
				String group = langList.getJSONObject(i).getString("group");
				String key = langList.getJSONObject(i).getString("key");
				JSONObject allText = langList.getJSONObject(i).getJSONObject("text");

				if(TextUtils.equals(group, "googleplay") || TextUtils.equals(group, "default")) {
					for (int j = 0; j < langSupported.length(); j++) {
						String code = langSupported.getString(j);
						// Each loaded entry needs a text for every supported code; a missing one
						// throws and stops the loading of the remaining texts.
						String text = allText.getString(code);
						gpJNIInterface.LocaleAdd(key, group, code, text);
					}
				}
			}

			// The locale texts are dropped from the stored config once loaded, so later parses of
			// _appConfig are smaller; the supported list stays for commandSetLanguage.
			jsonObject.getJSONObject("message").getJSONObject("locale").remove("dictionary");
			_appConfig = jsonObject.toString();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the config's dictionaries into variables and native dictionaries, seeds user data
	 * defaults, applies the saved language and runs the new-day check.
	 */
	private void setupVar() {
		Log.d("gearpackEngine", "### setupVar");

		gpJNIInterface.ConfigRemoveAllDictionary();

		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(getAppConfig());

			JSONArray dictionaries = jsonObject.getJSONObject("message").getJSONArray("dictionary");
			// Only the first dictionary is read in this pass, as <id>.<key> variables.
			JSONObject dict = dictionaries.getJSONObject(0);
			String name = dict.getString("id");
			// Throws if the first dictionary has no parameters
			dict.getJSONArray("parameters");
			JSONArray items = dict.getJSONArray("items");
			for (int j = 0; j < items.length(); j++) {
				JSONObject var = items.getJSONObject(j);
				setVariable(String.format("%s.%s", name, var.getString("key")), var.getString("value"));

				// userdefault items also seed userdata.<key>: all of them when user data was
				// reset, otherwise only keys the loaded user data lacks. A saved coins value
				// survives, while a newly added key gets its default.
				if (TextUtils.equals(name, "userdefault")) {

					if (_resetUserdata) {
						setVariable(String.format("userdata.%s", var.getString("key")), var.getString("value"));
					} else {
						if (!gpJNIInterface.ConfigIsVariableExist(String.format("userdata.%s", var.getString("key")))) {
							setVariable(String.format("userdata.%s", var.getString("key")), var.getString("value"));
						}
					}

				}
			}


			// Review flag: the first run stores the build code; a later run whose build code
			// differs sets system_app_reviewed back to false.
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			String buildVersion = getVersionCode();
			String appVersionReviewed = sp.getString("gpAppReviewed", "");
			if (appVersionReviewed.isEmpty()) {
				sp.edit().putString("gpAppReviewed", buildVersion).apply();
				setVariable("userdata.system_app_reviewed", "false");
			} else if (!appVersionReviewed.equals(buildVersion)) {
				setVariable("userdata.system_app_reviewed", "false");
			}



			String curLang = gpJNIInterface.LocaleGetLanguage();
			String savedLang = gpJNIInterface.ConfigGetVariable("userdata.system_language");
			// Everything below needs a current language; when the native locale has none, the
			// other dictionaries, the internet flag and the new-day check are all skipped.
			if (!TextUtils.isEmpty(curLang)) {
				// ConfigGetVariable hands back the variable's own name when nothing is
				// stored, so an equal result means no language was saved yet; the current locale
				// is then saved, otherwise the saved language overrides the locale chosen in
				// setupLocale.
				if (savedLang.compareTo("userdata.system_language") == 0) {
					setVariable("userdata.system_language", curLang, false);
				} else {
					gpJNIInterface.LocaleSetLanguage(savedLang);
				}

				for (int i = 0; i < dictionaries.length(); i++) {
					JSONObject dict_item = dictionaries.getJSONObject(i);
					String name_item = dict_item.getString("id");
					JSONArray parameters_item = dict_item.getJSONArray("parameters");
					JSONArray items_item = dict_item.getJSONArray("items");

					// Two-column key/value dictionaries become plain variables; any other shape
					// becomes a native dictionary of rows.
					if (parameters_item.length() == 2 && TextUtils.equals(parameters_item.getString(0), "key") && TextUtils.equals(parameters_item.getString(1), "value")) {
						for (int j = 0; j < items_item.length(); j++) {
							JSONObject var = items_item.getJSONObject(j);
							setVariable(String.format("%s.%s", name_item, var.getString("key")), var.getString("value"));
						}
					} else {
						//Create a new dictionary
						gpJNIInterface.ConfigAddDictionary(name_item);
						// Insert items into dictionnary
						for (int j = 0; j < items_item.length(); j++) {
							ArrayList<String> components = new ArrayList<String>();

							for (int k = 0; k < parameters_item.length(); k++) {
								String key_item = parameters_item.getString(k);
								String value_item = items_item.getJSONObject(j).getString(key_item);
								components.add(key_item);
								components.add(value_item);
							}
							// Row format: each column name followed by its value, joined by '^'.
							// Columns [id, name] with {id: a, name: b} give 'id^a^name^b'.
							String joinedComponents = TextUtils.join("^", components);
							gpJNIInterface.ConfigAddItemToDictionary(name_item, joinedComponents);
						}
					}
				}

				if (_internetAvailable) {
					setVariable("session.system_internet_available", "true", true);
				} else {
					setVariable("session.system_internet_available", "false", true);
				}

				setupNewDay();

				// The dictionaries are dropped from the stored config once loaded, as the locale
				// texts were.
				jsonObject.getJSONObject("message").remove("dictionary");
				_appConfig = jsonObject.toString();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    
    private void setupNewDay()
    {
        // Decides whether this launch is the first of a day by comparing the string from
        // RestAPIGetLocalData with the one saved at the last new day.
        Log.d("gearpackEngine", "### setupNewDay");
    	boolean newday = false;
    	boolean cacheTimeAbnormal = false; /* 기기 시간이 서버 시간보다 비정상적으로 앞서 있는 경우 */
        double serverTime = gpJNIInterface.RestAPIGetServerUTCTime();
        double localTime = gpJNIInterface.RestAPIGetDeviceUTCTime();
        String curData = gpJNIInterface.RestAPIGetLocalData();
		// A device clock more than 300 seconds (60 × 5) ahead of the server counts as abnormal,
		// and the launch is then never a new day, so setting the clock forward does not reset the
		// daily counters.
		if(localTime - serverTime > 60 * 5) /* 5분 이상 차이나는 경우 */
		{
			cacheTimeAbnormal = true;
		}
		if(cacheTimeAbnormal)
		{
			newday = false;
		}
		else
		{
			// With no saved last launch, as on a first run, the launch is a new day.
			if(gpJNIInterface.ConfigIsVariableExist("userdata.system_last_launch"))
			{
		    	String savedData = gpJNIInterface.ConfigGetVariable("userdata.system_last_launch");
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
		
		// A new day saves the date and restarts today's launch count at 1 in both session and user
		// data.
		if(newday)
		{
    		setVariable("userdata.system_last_launch", curData);
    		setVariable("session.system_first_launch_today", "true");
            setVariable("session.system_today_launch_count", "1");
            setVariable("userdata.system_today_launch_count", "1");
        }
        else
        {
            setVariable("session.system_first_launch_today", "false");
            // If the stored count is missing or not an integer, counting restarts at 1 instead of
            // throwing. For example, "3" becomes "4", and "abc" becomes "1". It is kept in the user
            // data as well, since the session's variables are cleared at every start.
            String countStr = gpJNIInterface.ConfigGetVariable("userdata.system_today_launch_count");
        	String value = String.valueOf
        	(
        		isNumber(countStr)
        		?
        		(Integer.parseInt(countStr)+1)
        		:
        		1
        	);
            setVariable("session.system_today_launch_count", value);
            setVariable("userdata.system_today_launch_count", value);
		}
    }
    
    /**
     * True for any string Integer.parseInt accepts: '42' and '-7' pass; '4.2', '' and values past
     * 2147483647 fail. Null fails too, since parseInt throws NumberFormatException for it.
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
    /**
     * True for strings Float.parseFloat accepts, such as '0.5', '1e3' or 'NaN'; an empty string
     * fails.
     */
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
    /**
     * Same check with Long.parseLong, so '3000000000' passes here but fails isNumber.
     */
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



    /**
     * Only with mediation is the banner height for this device, in pixels, sent to the native
     * config.
     */
    public void setupAdBanner() {
        Log.d("gearpackEngine", "### setupAdBanner");
        if (_useMediation) {
            int height = AdSize.BANNER.getHeightInPixels(this.getParentActivity());
            gpJNIInterface.ConfigSetBannerSize(height);
        }
    }

    /**
     * Index 0 of the config's sdk.gma.google list. The methods here read that list by position as
     * app id, banner, interstitial, interstitial video, rewarded video and native ad ids. Null
     * when the list has fewer than two entries or the path is missing.
     */
    public String getAdMobAppID() {
        Log.d("gearpackEngine", "### getAdMobAppID");
        String result = null;
        try {
            JSONObject object = new JSONObject(this.getAppConfig());
            JSONObject infos = object.getJSONObject("message").getJSONObject("config");
            JSONObject sdk = infos.getJSONObject("sdk");
            JSONArray gma = sdk.getJSONObject("gma").getJSONArray("google");

            if (gma.length() > 1) {
                result = gma.getString(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  result;
    }

    /**
     * Index 1 of the same list: the banner unit id.
     */
    public String getBannerUnitID() {
        Log.d("gearpackEngine", "### getBannerUnitID");
        String result = null;
        try {
            JSONObject object = new JSONObject(this.getAppConfig());
            JSONObject infos = object.getJSONObject("message").getJSONObject("config");
            JSONObject sdk = infos.getJSONObject("sdk");
            JSONArray gma = sdk.getJSONObject("gma").getJSONArray("google");

            if (gma.length() > 1) {
                result = gma.getString(1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  result;
    }

    /**
     * Index 5 of the same list: the native ad unit id.
     */
    public String getNativeAdUnitID() {
        Log.d("gearpackEngine", "### getNativeAdUnitID");
        String result = null;
        try {
            JSONObject object = new JSONObject(this.getAppConfig());
            JSONObject infos = object.getJSONObject("message").getJSONObject("config");
            JSONObject sdk = infos.getJSONObject("sdk");
            JSONArray gma = sdk.getJSONObject("gma").getJSONArray("google");

            if (gma.length() > 1) {
                result = gma.getString(5);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  result;
    }

    /**
     * Copies user, device and version facts into session variables that UI expressions read.
     */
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
        // Screen diagonal in inches from pixels and dpi: 1080 × 1920 at 480 dpi is 2.25 × 4
        // inches, a 4.59-inch diagonal, below 6.5 and so 'smartphone'.
        float yInches= metrics.heightPixels/metrics.ydpi;
        float xInches= metrics.widthPixels/metrics.xdpi;
        double diagonalInches = Math.sqrt(xInches*xInches + yInches*yInches);
        if (diagonalInches>=6.5){
            // 6.5inch device or bigger
            setVariable("session.system_device_family", "tablet");
        }else{
            // smaller device
            setVariable("session.system_device_family", "smartphone");
        }
    }
    
    /**
     * Schedules four alarms 1, 3, 5 and 7 days ahead, at 08:00, 12:00, 21:00 and 18:00, each under
     * its day as request code. The message passed is a variable name, whose evaluated text is
     * stored in preferences below.
     */
    private void setupNotifications()
    {
        Log.d("gearpackEngine", "### setupNotifications");
        registerNotification(this.getParentActivity(), "notification_1_days", 1, 8, 0, "session.system_notification_1_days");
        registerNotification(this.getParentActivity(), "notification_7_days", 3, 12, 0, "session.system_notification_7_days");
        registerNotification(this.getParentActivity(), "notification_20_days", 5, 21, 0, "session.system_notification_20_days");
        registerNotification(this.getParentActivity(), "notification_40_days", 7, 18, 0, "session.system_notification_40_days");
        // The texts of the whole chain are kept evaluated, in this start's language, for the receiver, which fires
        // when the app and its config are gone.
        SharedPreferences.Editor texts = PreferenceManager.getDefaultSharedPreferences(getParentActivity()).edit();
        for (String days : new String[] {"1", "7", "20", "40", "60", "90", "120"}) {
            String key = "session.system_notification_" + days + "_days";
            texts.putString(key, gpJNIInterface.ConfigEvalExpression(key));
        }
        texts.apply();
    }

    /**
     * Cancels the alarm and notification with the same request code first, then sets an RTC_WAKEUP
     * alarm for the receiver. FLAG_UPDATE_CURRENT makes a matching pending intent take the new
     * extras.
     */
    private void registerNotification(Activity activity, String identifier, int day, int hour, int minute, String message)
    {
        cancelNotification(activity, day);
        Intent intent = new Intent(activity, gpAlarmManagerReceiver.class);
        intent.putExtra("content_text", message);
        intent.putExtra("requestCode", day);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, day, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

        /* 스케줄링 이벤트 시작 시간 설정: 오늘 hour:minute 기준으로 day일 후 */
        Calendar calendar = Calendar.getInstance();
        // Only date, hour and minute are set, so seconds and milliseconds keep their current
        // values: at 15:30:42 with hour 12 and day 3, the alarm falls three days later at
        // 12:00:42.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), hour, minute);
        calendar.add(Calendar.DATE, day);

        long startTimeMillis = calendar.getTimeInMillis();

        // From KitKat on, set may be deferred by the system, while setExact keeps the chosen time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, startTimeMillis, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, startTimeMillis, pendingIntent);
        }
    }


    /**
     * Logs the calendar's year, month (Calendar.MONTH counts from 0, hence + 1), day, hour and
     * minute.
     */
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


    /**
     * A PendingIntent with the same component and request code matches the registered one, since
     * extras are ignored when matching, so cancel removes that alarm; the shown notification with
     * that id is removed too.
     */
    private void cancelNotification(Activity activity, int notificationId) {
        try {
            Intent intent = new Intent(activity, gpAlarmManagerReceiver.class);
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
            // A cancel matches only a broadcast PendingIntent of the same request code, and the alarms
            // are registered under their day: 1, 3, 5 and 7 at start-up, then the receiver's chain.
            for (int day : new int[] {1, 3, 5, 7, 20, 40, 60, 90, 120}) {
                PendingIntent pendingUpdateIntent = PendingIntent.getBroadcast(activity, day, updateServiceIntent, 0);
                alarmManager.cancel(pendingUpdateIntent);
            }
        } catch (Exception e) {
            Log.e("gearpackEngine", "Error cancelling all notifications: " + e.getMessage());
        }
    }

    /**
     * Builds the pages at once, then every popup except main.xml in runnables posted to the UI
     * thread's looper; popups marked preload are added invisibly to the parent view.
     */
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
                JSONObject uiFile = popups.getJSONObject(i);
                String fileName = uiFile.getString("name");

                if (!TextUtils.equals(fileName, "main.xml"))
                {
                    // Each popup load runs in its own posted runnable, in posting order; fileName
                    // is captured per loop pass.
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
                            // A file that gives no popup is skipped.
                            if (popupView == null) {
                                return;
                            }
                            try {
                                JSONObject jsonObject = new JSONObject(popupView.getPageJson());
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
            // The label shows 0% while the popups load, and the dots stop.
            stopLoadingAnimation();
            updateLoadingStatus(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the popup in _popupList as {json, view}, the pair that showPopup, hidePopup, the
     * back key and the timers look up by id. Returns null when the native side gives no JSON or
     * creation fails.
     */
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
                    _popupList.put(popupId, dict);

                    return controller;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Creates a controller for every page the native config reports and adds it to the page
     * container; a page that fails is skipped with its stack trace.
     */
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

    /**
     * Waits until setupUI's popups stop appearing, then removes the preload views, resets the
     * native data sources and starts Play Games, billing and bootstrap. Messages on one looper run
     * in due-time order, so the popup loads that setupUI posted with a 1 ms delay run before
     * startBootstrap's 100 ms check.
     */
    private void preLoadPopupView() {

        Log.d("gearpackEngine", "MainThread: " + isCurrentMainThread());

            float totalCount = _popupList.size();
            float percentPerPopup = 100.f / totalCount;
            final Handler timer = new Handler();
            timer.postDelayed(new Runnable() {
                public void run() {
                    // Each 1 ms check counts ids not seen before, and the first check with none
                    // new ends the wait: with 12 popups, the first check counts 12 and posts
                    // again, the next finds 12 equal to 12 and finishes.
                    if (_popupList.size() == _preLoadCount) {
                        Log.d("gearpackEngine", "###### finished preLoad!");
                        removePreView();
                        gpJNIInterface.ConfigSetDataSourceRow(-1);
                        // Every popup is built by now, so the data sources are whole again after
                        // their lists' datasearches.
                        gpJNIInterface.ConfigResetDataSource();
                        gpJNIInterface.ConfigResetDataSearch();
                        gearpackEngine.this.setupGooglePlayGameServices();
                        gearpackEngine.this.setupBilling();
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

        /**
         * Adds the popup root invisibly; unlike GONE, an INVISIBLE view is still measured and laid
         * out, so its layout is done before it first shows. removePreView restores and removes it
         * later.
         */
        private void preLoadView(final gearPopupViewController popupView) {
        popupView.resetViewTransform();
        popupView.resetVisibility();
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

    /**
     * Runs for every registered popup, preloaded or not; removeView of a view that is not a child
     * does nothing, so the others just get their transform and visibility restored.
     */
    private void removePreView()
    {
        for (Map.Entry<String, HashMap<String, Object>> entry : _popupList.entrySet()) {
            gearPopupViewController popupView = (gearPopupViewController)entry.getValue().get("view");
            popupView.setViewTransform();
            popupView.setVisibility();
            getParentView().removeView(popupView.getRootView());
        }
    }
    
    /**
     * Reloads every font listed in the config; the map is cleared first, so a second call starts
     * from empty.
     */
    private void setupFonts()
    {
        Log.d("gearpackEngine", "### setupFonts");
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
                JSONObject fontFile = fontList.getJSONObject(i);
                String fontName = fontFile.getString("name");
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
        // An empty path means the native config does not know the file, and the font is skipped;
        // createFromFile errors are logged and skipped too.
        String path = gpJNIInterface.ConfigGetPathForFileName(fontName);
        if(!TextUtils.isEmpty(path))
        {
            try{
                Typeface tf = Typeface.createFromFile(path);
                _fonts.put(fontName, tf);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        
    }

    /**
     * Null for a font that was not loaded; throws before init, since the map is created there.
     */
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

            // All five sdk sections must exist: a missing one throws here, before any ads or
            // analytics start and before the availability flags below are set.
            JSONArray gma = sdk.getJSONObject("gma").getJSONArray("google");
            JSONArray flurry = sdk.getJSONObject("flurry").getJSONArray("google");
            JSONArray game_analytics = sdk.getJSONObject("gameanalytics").getJSONArray("google");
            JSONArray google_analytics = sdk.getJSONObject("googleanalytics").getJSONArray("google");
            JSONArray partytrack = sdk.getJSONObject("partytrack").getJSONArray("google");

            setVariable("session.system_video_ads_available", "false", false);
            setVariable("session.system_interstitial_ads_available", "false", false);
            setVariable("session.system_reward_ads_available", "false", false);

            // Mediation needs at least two gma entries and a non-empty app id; otherwise
            // gearAdNetwork gets the whole sdk section as JSON.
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

            // PartyTrack's app id has to be numeric, since it is parsed as an int.
            if (partytrack.length() == 2) {
                String appId = partytrack.getString(0);
                String appKey = partytrack.getString(1);

                Log.d("gearpackEngine", "Initializing PartyTrack: " + appId);

                // App Id and App Key per application( NumberType )
                if( !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appKey) ) {
                    Track.start(this.getParentActivity(), Integer.parseInt(appId), appKey);
                }
            }


            //Flurry 초기화
            if(flurry.length() == 1) {
                // Flurry is set up only when its list holds exactly one key.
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

                // GameAnalytics gets the template version as build and the saved user id before it
                // initializes.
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

    /**
     * May run before any config is loaded, e.g. on an early connectivity change; the saved config
     * is tried then, and with none nothing loads. getLocalConfig here also sets _download to
     * false. Index 2 is the interstitial unit, index 3 the video interstitial.
     */
    public void loadInterstitial() {
        Log.d("gearpackEngine", "### loadInterstitial");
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

    /**
     * Same fallback as loadInterstitial; index 4 is the rewarded video unit.
     */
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
            if (gma.length() > 4) {
                gpAdMobManager.initRewardVideo(gma.getString(4));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by hidePopup once the popup is gone and the view below shows, before any fade-out.
     */
    public interface OnPopupCallback {
        void onHide();
    }

    /**
     * Final start-up step: saves user data, then acts on the native app mode. Managed shows the
     * main page under the splash, fades the splash out in 400 ms, plays the page's appear
     * animation, starts the page's first action and tells the plugin it is ready. Unmanaged or
     * None tell the plugin at once and go straight to the game, removing the splash. Other modes
     * do neither.
     */
    private void bootstrap() {
        Log.d("gearpackEngine", "### bootstrap");
        saveUserData();
        int appMode = gpJNIInterface.ConfigGetMode();
        if ((appMode != gpEnums.GearAppMode.Unmanaged.ordinal()) && (appMode != gpEnums.GearAppMode.None.ordinal())) {
            if (appMode == gpEnums.GearAppMode.Managed.ordinal()) {
                showPages();
                getParentView().bringChildToFront(getSplashView());
                AnimatorSet alphaAnimator = new AnimatorSet();
                alphaAnimator.playTogether(
                        ObjectAnimator.ofFloat(getSplashView(), "alpha", 1.0f, 0.0f)
                );
                alphaAnimator.setDuration(400);
                alphaAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        getParentView().removeView(getSplashView());
                        getParentView().removeView(getOverlayRectView());
                        releaseSplashView();
                        releaseOverlayRectView();
                        gearViewController pageView = currentUI();
                        if (pageView != null) {
                            pageView.updateBanners(_useMediation);
                            pageView.startAnimation("appear", null, new gearAnimation.gearAnimationListener() {
                                @Override
                                public void onAnimationEnd() {
                                    // Starts the action at path 'page|0' once the page has
                                    // appeared, then reports ready.
                                    gpJNIInterface.GearStartAction("page|0", "action");
                                    gearpackPlugin.notifyReady();
                                }
                            });
                        }
                    }
                });
                alphaAnimator.start();
            }
        } else {
            gearpackPlugin.notifyReady();
            startGame(true);
        }
    }

    /**
     * The bitmap reference is cleared before the view is dropped.
     */
    private void releaseSplashView() {
        if( _splashView != null ) {
            _splashView.setImageBitmap(null);
            _splashView = null;
        }
    }

    private void releaseOverlayRectView() {
        if (_overlayRectView != null) {
            if (_splashLabelProgression != null) {
                _splashLabelProgression = null;
            }
            _overlayRectView.setBackground(null);
            _overlayRectView.removeAllViews();
            _overlayRectView = null;
        }
    }

    private void releaseLoadingView() {
        if (_loadingView != null) {
            _loadingView.setImageBitmap(null);
            _loadingView = null;
        }
    }

    /**
     * Locks the UI and clears pending actions, then fades the loading view in over everything in
     * 400 ms. Once covered, all popups are removed, the splash too when asked, and the game starts
     * as an HTML5 web view or through the plugin with the music stopped. Nothing happens beyond
     * the lock while a game already runs; gameStarted later unlocks and fades the cover away.
     */
    private void startGame(final boolean removeSplash) {
        Log.d("gearpackEngine", "### startGame");
        _interfaceLocked = true;
        gpJNIInterface.GearClearAction();
        if ( ! _gameRunning) {
            getLoadingView().clearAnimation();
            getLoadingView().setAlpha(0.0f);
            // The loading view is moved to the top of the parent view even if already added, so it
            // covers pages and popups.
            if (getLoadingView().getParent() != null) {
                ((ViewGroup) getLoadingView().getParent()).removeView(getLoadingView());
            }
            getParentView().addView(getLoadingView());
            AnimatorSet alphaAnimator = new AnimatorSet();
            alphaAnimator.playTogether(
                    ObjectAnimator.ofFloat(getLoadingView(), "alpha", 0.0f, 1.0f)
            );
            alphaAnimator.setDuration(400);
            alphaAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // get rid of popup view(s)
                    for (int i=0; i<getPopupController().getPopupCount(); i++) {
                        gearPopupViewController popupView = getPopupController().getPopupViewController(i);
                        if (popupView != null) {
                            getParentView().removeView(popupView.getRootView());
                        }
                    }
                    getPopupController().removeAllPopupViewController();
                    if (removeSplash && getSplashView() != null) {
                        getParentView().removeView(getOverlayRectView());
                        getParentView().removeView(getSplashView());
                        releaseSplashView();
                        releaseOverlayRectView();
                    }
                    // start game
                    int appTarget = gpJNIInterface.ConfigGetTarget();
                    if (appTarget == gpEnums.GearAppTarget.Html5.ordinal()) {
                        startHtml5Game();
                    } else {
                        stopBGM();
                        gearpackPlugin.notifyStartGame();
                    }
                }
            });
            alphaAnimator.start();
        }
    }

    /**
     * E.g. 'Android OS 9 / API-28'.
     */
    private String getOSVersion() {
        return ("Android OS "+Build.VERSION.RELEASE+" / API-"+Build.VERSION.SDK_INT);
    }

    private String getDeviceName() {
        return Build.MODEL;
    }

    /**
     * Empty string when the package info cannot be read.
     */
    private String getVersionName() {
        String appVersionName = "";
        try {
            PackageInfo pInfo = getParentActivity().getPackageManager().getPackageInfo(getParentActivity().getPackageName(), 0);
            appVersionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersionName;
    }

    /**
     * versionCode as text, e.g. '12'; empty when the package info cannot be read.
     */
    private String getVersionCode() {
        String appVersionCode = "";
        try {
            PackageInfo pInfo = getParentActivity().getPackageManager().getPackageInfo(getParentActivity().getPackageName(), 0);
            appVersionCode = String.valueOf(pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersionCode;
    }

    /********************************************
    ** UI MANAGEMENT
    *********************************************/

    public void showPages() {
        // Adds the first page, index 0, as a fragment; bootstrap calls it in managed mode.
        Log.d("gearpackEngine", "### showPages");

        if (getParentActivity() != null) {
            // SHOW MAIN PAGE (0)
            gearPageViewController pageView = _pageController.getPageViewController(0);
            if (pageView != null) {
                _pageController.addPageFragment(pageView);
            }
        }
    }

    /**
     * Shows a registered popup over the current UI. modal gives a dim background and modal touch
     * handling; hide hides the previous popup once the new one appears, but never the page; fade
     * covers the change with the black view; switchUI removes the previous popup instead. An
     * unknown id or missing view completes the command at once.
     */
    public void showPopup(final String popupId, final boolean modal, final boolean hide, final boolean fade, final boolean switchUI) {
        Log.d("gearpackEngine", "### showPopup");
        Log.d("gearpackEngine", "popupId = " + popupId);
        Log.d("gearpackEngine", "modal = " + modal);
        try {
            HashMap<String, Object> infos = _popupList.get(popupId);
            if (infos != null) {
                String popup = (String) infos.get("json");
                final JSONObject jsonObj = new JSONObject(popup);
                final gearPopupViewController popupView = (gearPopupViewController) infos.get("view");
                boolean hideTemporary = hide;
                if (popupView != null) {
                    final gearViewController prevPopupView = currentUI();
                    popupView.updateBanners(_useMediation);
                    if (switchUI) {
                        // commandSwitchUI only switches when a popup is on top, which makes this
                        // cast hold; the previous popup leaves the stack first, so currentUI no
                        // longer returns it.
                        getPopupController().removePopupViewController((gearPopupViewController) prevPopupView);
                        getPopupController().removePopupViewControllerForKey(prevPopupView.getPageId());
                    }
                    else if ((prevPopupView == getPageController().getCurrentPageViewController()) && hideTemporary) {
                        hideTemporary = false;
                    } else if (popupView != getPopupController().getLastPopupViewController()) {
                        runSafelyOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                popupView.resetAnimation();
                            }
                        });
                    }
                    Map<String, String> params = new HashMap<>();
                    params.put("name", popupId);
                    params.put("from", prevPopupView.getPageId());
                    gearAnalytics.trackEvent("page_view", params);
                    // Pushed before its view is added, so from here currentUI returns the new
                    // popup.
                    getPopupController().addPopupViewController(popupView, popupId);
                    final boolean finalHideTemporary = hideTemporary;
                    runSafelyOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            popupView.setModal(modal);
                            // 0xAA000000 is black at alpha 170 of 255, about 67% opacity, behind a
                            // modal popup.
                            popupView.getRootView().setBackgroundColor(modal ? 0xAA000000 : Color.TRANSPARENT);
                            popupView.setTouchListener();
                            if (fade) {
                                fadeInPopup(popupView, prevPopupView, jsonObj, finalHideTemporary, switchUI);
                            } else {
                                presentPopup(popupView, prevPopupView, jsonObj, finalHideTemporary, switchUI);
                            }
                        }
                    });
                } else {
                    gpJNIInterface.GearCommandCompleted();
                }
            } else {
                gpJNIInterface.GearCommandCompleted();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fades the black view in over 400 ms, presents the popup behind it, brings the fade view back
     * on top, then fades it out over 400 ms and removes it; a switch also removes the previous UI
     * while covered.
     */
    private void fadeInPopup(final gearPopupViewController targetView, final gearViewController prevView, final JSONObject infos, final boolean hideTemporary, final boolean switchUI) {
        Log.d("gearpackEngine", "### fadeInPopup");
        runSafelyOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getFadeView().getParent() != null) {
                    ((ViewGroup) getFadeView().getParent()).removeView(getFadeView());
                }
                getParentView().addView(getFadeView());
                AnimatorSet fadeInAnimator = new AnimatorSet();
                fadeInAnimator.playTogether(
                        ObjectAnimator.ofFloat(getFadeView(), "alpha", 0.0f, 1.0f)
                );
                fadeInAnimator.setDuration(400);
                fadeInAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        presentPopup(targetView, prevView, infos, hideTemporary, switchUI);
                        getParentView().bringChildToFront(getFadeView());
                        if (switchUI) {
                            getParentView().removeView(prevView.getRootView());
                        }
                        AnimatorSet fadeOutAnimator = new AnimatorSet();
                        fadeOutAnimator.playTogether(
                                ObjectAnimator.ofFloat(getFadeView(), "alpha", 1.0f, 0.0f)
                        );
                        fadeOutAnimator.setDuration(400);
                        fadeOutAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                getParentView().removeView(getFadeView());
                            }
                        });
                        fadeOutAnimator.start();
                    }
                });
                fadeInAnimator.start();
            }
        });
    }

    /**
     * Adds the popup root on top, after detaching it from any old parent since a view can have
     * only one, keeps the loading view above it and plays 'appear' or 'switchAppear'. When the
     * animation ends, the previous UI is removed or hidden, the command completes and the popup's
     * own action runs at its path.
     */
    private void presentPopup(final gearPopupViewController targetView, final gearViewController prevView, final JSONObject infos, final boolean hideTemporary, final boolean switchUI) {
        Log.d("gearpackEngine", "### presentPopup");
        runSafelyOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateContent(targetView);
                if (targetView.getRootView().getParent() != null) {
                    ((ViewGroup) targetView.getRootView().getParent()).removeView(targetView.getRootView());
                }
                getParentView().addView(targetView.getRootView());
                // Keeps the loading cover above popups during game transitions.
                getParentView().bringChildToFront(getLoadingView());
                String state = ( switchUI ? "switchAppear" : "appear" );
                targetView.startAnimation(state, null, new gearAnimation.gearAnimationListener() {
                    @Override
                    public void onAnimationEnd() {
                        if (switchUI) {
                            getParentView().removeView(prevView.getRootView());
                        } else if (hideTemporary) {
                            prevView.getRootView().setVisibility(View.INVISIBLE);
                        }
                        try {
                            gpJNIInterface.GearCommandCompleted();
                            gpJNIInterface.GearStartAction(infos.getString("path"), "action");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Plays 'disappear', then covers with the fade view, pops the popup, shows and refreshes the
     * UI below and calls the callback; with fade, the cover then fades out. The id has to be
     * registered in _popupList.
     */
    private void hidePopup(final String popupId, final boolean temporary, final boolean fade, final OnPopupCallback onPopupCallback) {
        Log.d("gearpackEngine", "### hidePopup");
        final gearPopupViewController viewToHide = (gearPopupViewController)_popupList.get(popupId).get("view");
        runSafelyOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewToHide.startAnimation("disappear", null,  new gearAnimation.gearAnimationListener() {
                    @Override
                    public void onAnimationEnd() {
                        float maxDuration = fade ? GPCONST_FADE_DELAY : 0.0f;
                        if (getFadeView().getParent() != null) {
                            ((ViewGroup)getFadeView().getParent()).removeView(getFadeView());
                        }
                        // 0.4 s becomes 400 ms. Without fade the duration is 0 and the fade view
                        // is never added, but the zero-length animator still reaches its end
                        // listener.
                        long duration = (long)(1000 * maxDuration);
                        if (duration > 0) {
                            getParentView().addView(getFadeView());
                        }
                        AnimatorSet fadeInAnimator = new AnimatorSet();
                        fadeInAnimator.playTogether(
                                ObjectAnimator.ofFloat(getFadeView(), "alpha", 0.0f, 1.0f)
                        );
                        fadeInAnimator.setDuration(duration);
                        fadeInAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                getPopupController().removePopupViewController(viewToHide);
                                getPopupController().removePopupViewControllerForKey(popupId);
                                gearViewController viewToShow = currentUI();
                                Map<String, String> params = new HashMap<>();
                                // With no UI left, the page view is tracked with an empty name.
                                params.put("name", viewToShow != null ? viewToShow.getPageId() : "");
                                params.put("from", viewToHide.getPageId());
                                gearAnalytics.trackEvent("page_view", params);
                                if (viewToShow != null) {
                                    viewToShow.updateBanners(_useMediation);
                                    updateContent(viewToShow);
                                    viewToShow.getRootView().setVisibility(View.VISIBLE);
                                    getParentView().removeView(viewToHide.getRootView());
                                }
                                if (onPopupCallback != null) {
                                    onPopupCallback.onHide();
                                }
                                if (duration > 0) {
                                    getParentView().bringChildToFront(getFadeView());
                                    AnimatorSet fadeOutAnimator = new AnimatorSet();
                                    fadeOutAnimator.playTogether(
                                            ObjectAnimator.ofFloat(getFadeView(), "alpha", 1.0f, 0.0f)
                                    );
                                    fadeOutAnimator.setDuration(duration);
                                    fadeOutAnimator.addListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            super.onAnimationEnd(animation);
                                            getParentView().removeView(getFadeView());
                                        }
                                    });
                                    fadeOutAnimator.start();
                                }
                            }
                        });
                        fadeInAnimator.start();
                    }
                });
            }
        });
    }

    /**
     * Removes the loading cover left by commandExitGame: runs once per exit, fading it out in 400
     * ms and updating the banners of the UI below.
     */
    public void fadeIn() {
        if (_exitFade) {
            _exitFade = false;
            runSafelyOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AnimatorSet alphaAnimator = new AnimatorSet();
                    alphaAnimator.playTogether(
                            ObjectAnimator.ofFloat(getLoadingView(), "alpha", 1.0f, 0.0f)
                    );
                    alphaAnimator.setDuration(400);
                    alphaAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            getParentView().removeView(getLoadingView());
                            gearViewController pageView = currentUI();
                            if (pageView != null) {
                                pageView.updateBanners(_useMediation);
                            }
                        }
                    });
                    alphaAnimator.start();
                }
            });
        }
    }

    private gearPageViewController createPage(String json) {
        return gearPageViewController.newInstance(json);
    }

    private gearPopupViewController createPopup(String json) {
        return gearPopupViewController.newInstance(json);
    }

    public View createChildView(String json) {
        return gearView.createView(getApplicationContext(), json, null, null, null);
    }

    /**
     * Only the first init creates the container and adds it as a fragment; debugMenuRestart sets
     * it to null, so the next init does so again.
     */
    private void createPageContainer() {
        if (_pageController == null) {
            _pageController = gearPageController.newInstance();
            setGearPage(_pageController);
        }
    }

    private void createPopupController() {
        if (_popupController == null) {
            _popupController = gearPopupController.newInstance();
        }
    }

    /**
     * Adds the fragment into the content view's container and pushes the transaction on the back
     * stack; without a parent view nothing is added.
     */
    public void setGearPage(BaseFragment fragment) {
        Log.d("gearpackEngine", "### setGearPage");
        ViewGroup rootView = _parentView;
        if ( rootView != null ) {
            FragmentTransaction fragmentTransaction = getParentActivity().getFragmentManager().beginTransaction();
            fragmentTransaction.add(rootView.getId(), fragment);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

    /**
     * If another thread changed the counter between get and compareAndSet, the loop retries with
     * the new value; ids come out as 1, 2, 3 and so on.
     */
    public static int generateViewId() {
        for (;;) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue))
                return result;
        }
    }

    /********************************************
    ** ENGINE UTILITIES
    *********************************************/

    public static String getLanguage() {
        // Device default language code such as 'en' or 'ja'; setupLocale compares it with the
        // config's supported codes.
        Log.d("gearpackEngine", "### getLanguage");
        return Locale.getDefault().getLanguage();
    }

    /**
     * Refreshes tracked gears only while a game runs; before that, writes are quiet.
     */
    public void setVariable(String var, String value) {
        boolean update = false;

        if ( _gameRunning ) {
            update = true;
        }

        setVariable(var, value, update);
    }

    /**
     * Writes var when the evaluated new value differs from the stored text; an empty var or value
     * writes nothing. With update, every gear tracked on the variables the native side reports for
     * var is refreshed, and the screen is redrawn while a game runs.
     */
    public void setVariable(String var, String value, boolean update) {
        if (!TextUtils.isEmpty(var) && !TextUtils.isEmpty(value)) {
            String oldValue = gpJNIInterface.ConfigGetVariable(var);
            String newValue = gpJNIInterface.ConfigEvalVariable(value);
            // The stored text is compared with the evaluated value, while the raw value is what
            // gets stored. A missing variable reads back as its own name, so a first write goes
            // through unless the value equals that name.
            if (newValue.compareTo(oldValue) != 0) {
                gpJNIInterface.ConfigSetVariable(var, value);
                if (update) {
                    String stringValue = gpJNIInterface.ConfigGetVariableName(var);
                    // The native side reports the affected variable names as one comma-separated
                    // string.
                    String[] vars = stringValue.split(",");
                    updateGearTrackingList(vars);
                    if (_gameRunning) {
                        currentUI().updateContent();
                    }
                }
            }
        }
    }

    public String getVariable(String key) {
        Log.d("gearpackEngine", "### getVariable");
        return gpJNIInterface.ConfigEvalVariable(key);
    }

    public String getDictionary(String key) {
        Log.d("gearpackEngine", "### getDictionary");
        return gpJNIInterface.ConfigGetDictionary(key);
    }

    public int getDictionaryItemsCount(String key) {
        Log.d("gearpackEngine", "### getDictionaryItemsCount");
        return gpJNIInterface.ConfigGetDictionaryItemCount(key);
    }

    public void search(String source, String field, String value, boolean ordered) {
        Log.d("gearpackEngine", "### search");
        gpJNIInterface.ConfigSearch(source, field, value, ordered);
    }

    /**
     * Marks the game running, shows the game view, hides the page root and fades the loading cover
     * out in 400 ms; afterwards the UI is refreshed and the interface unlocked.
     */
    public void gameStarted() {
        Log.d("gearpackEngine", "### gameStarted");
        runSafelyOnUiThread(new Runnable() {
            @Override
            public void run() {
                _gameRunning = true;
                setVariable("session.system_game_running", "true", false);
                if (_gameView != null) {
                    _gameView.setVisibility(View.VISIBLE);
                }
                getPageController().getRootView().setVisibility(View.INVISIBLE);
                AnimatorSet alphaAnimator = new AnimatorSet();
                alphaAnimator.playTogether(
                        ObjectAnimator.ofFloat(getLoadingView(), "alpha", 1.0f, 0.0f)
                );
                alphaAnimator.setDuration(400);
                alphaAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        updateContent(null);
                        _interfaceLocked = false;
                        _parentView.removeView(getLoadingView());
                    }
                });
                alphaAnimator.start();
            }
        });
    }

    public void showUI(String popupId, String mode, boolean hide, boolean fade) {
        Log.d("gearpackEngine", "### showUI");
        // Mode 'popup' means modal; any other mode shows without the modal background. A popup
        // opened here never switches UI.
        showPopup(popupId, TextUtils.equals(mode, "popup"), hide, fade, false);
    }

    public void hideUI(String pageId, boolean temporary, boolean fade, final  OnPopupCallback popupCallback) {
        Log.d("gearpackEngine", "### hideUI");
        hidePopup(pageId, temporary, fade, popupCallback);
    }

    /**
     * Only while a game runs: wraps the page id as the id parameter, so commandExitGame can open
     * that popup after leaving the game.
     */
    public void exitGame(String pageId) {
        Log.d("gearpackEngine", "### exitGame");
        try {
            if (_gameRunning) {
                JSONObject params = new JSONObject();
                if (TextUtils.isEmpty(pageId)) {
                    params.put("id", "");
                } else {
                    params.put("id", pageId);
                }
                commandExitGame(params);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the callback name to the plugin or, when there is none, the message evaluated by the
     * native config; with neither, nothing is sent.
     */
    public void actionCallback(JSONObject params) {
        Log.d("gearpackEngine", "### actionCallback");

        try {
            if (params != null) {
                String callback = params.isNull("callback") ? "" : params.getString("callback");
                if (!TextUtils.isEmpty(callback))
                    gearpackPlugin.notifyActionCallback(callback);
                else
                {
                    String message = params.isNull("message") ? "" : params.getString("message");
                    if (!TextUtils.isEmpty(message))
                    {
                        String newMessage = gpJNIInterface.ConfigEvalVariable(message);
                        gearpackPlugin.notifyActionCallback(newMessage);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point for native commands: commandID is a GearCommand ordinal and sParameter its JSON.
     * The action is marked running first; a null or 'null' parameter dispatches nothing, and an
     * unparsable one is logged. Handlers answer with GearCommandCompleted or GearGoToAction, some
     * at once and some from a later callback.
     */
    public void gearObjCCommandCallback(int commandID, String sParameter) {
        Log.d("gearpackEngine", "### gearObjCCommandCallback");
        Log.d("gearpackEngine", "commandID = " + commandID);

        gpJNIInterface.GearSetActionRunning(true);

        if (sParameter != null && !TextUtils.equals(sParameter, "null")) {
            try {
                final JSONObject params = new JSONObject(sParameter);

                if (commandID == gpEnums.GearCommand.UI_SHOW.ordinal()) {
                    // While the debug list shows a popup, UI commands are acknowledged without
                    // changing the screen.
                    if (getDebugIsShowPopup() == true) {
                        gpJNIInterface.GearCommandCompleted();
                    } else {
                        commandShowUI(params);
                    }
                } else if (commandID == gpEnums.GearCommand.UI_HIDE.ordinal()) {
                    commandHideUI(params);
                } else if (commandID == gpEnums.GearCommand.AD_SHOW.ordinal()) {
                    commandShowAd(params);
                } else if (commandID == gpEnums.GearCommand.SHARE.ordinal()) {
                    commandShare(params);
                } else if (commandID == gpEnums.GearCommand.REVIEW.ordinal()) {
                    commandReview(params);
                } else if (commandID == gpEnums.GearCommand.GOTO_STORE.ordinal()) {
                    commandGoToStore(params);
                } else if (commandID == gpEnums.GearCommand.START_GAME.ordinal()) {
                    commandStartGame(params);
                } else if (commandID == gpEnums.GearCommand.EXIT_GAME.ordinal()) {
                    commandExitGame(params);
                } else if (commandID == gpEnums.GearCommand.PURCHASE.ordinal()) {
                    commandPurchase(params);
                } else if (commandID == gpEnums.GearCommand.RESTORE_PURCHASE.ordinal()) {
                    commandRestorePurchase(params);
                } else if (commandID == gpEnums.GearCommand.SET_VAR.ordinal()) {
                    commandSetVar(params);
                } else if (commandID == gpEnums.GearCommand.GET_VAR.ordinal()) {
                    commandGetVar(params);
                } else if (commandID == gpEnums.GearCommand.INCR_VAR.ordinal()) {
                    commandIncrVar(params);
                } else if (commandID == gpEnums.GearCommand.DECR_VAR.ordinal()) {
                    commandDecrVar(params);
                } else if (commandID == gpEnums.GearCommand.DOES_VAR_EXIST.ordinal()) {
                    commandDoesVarExist(params);
                } else if (commandID == gpEnums.GearCommand.GAME_STARTED.ordinal()) {
                    if (getDebugIsShowPopup() == true) {
                        gpJNIInterface.GearCommandCompleted();
                    } else {
                        commandGameStarted(params);
                    }
                } else if (commandID == gpEnums.GearCommand.SAVE_USERDATA.ordinal()) {
                    commandSaveUserData(params);
                } else if (commandID == gpEnums.GearCommand.SET_LANGUAGE.ordinal()) {
                    commandSetLanguage(params);
                } else if (commandID == gpEnums.GearCommand.OPEN_URL.ordinal()) {
                    commandOpenUrl(params);
                } else if (commandID == gpEnums.GearCommand.SHOW_GC.ordinal()) {
                    commandShowGC(params);
                } else if (commandID == gpEnums.GearCommand.UPDATE.ordinal()) {
                    commandUpdate(params);
                } else if (commandID == gpEnums.GearCommand.UPDATE_ALL.ordinal()) {
                    commandUpdateAll(params);
                } else if (commandID == gpEnums.GearCommand.ACTION_IF.ordinal()) {
                    commandActionIf(params);
                } else if (commandID == gpEnums.GearCommand.ACTION_RANDOM.ordinal()) {
                    commandActionRandom(params);
                } else if (commandID == gpEnums.GearCommand.SEARCH.ordinal()) {
                    commandSearch(params);
                } else if (commandID == gpEnums.GearCommand.PLAY_SFX.ordinal()) {
                    commandPlaySFX(params);
                } else if (commandID == gpEnums.GearCommand.PLAY_MUSIC.ordinal()) {
                    commandPlayMusic(params);
                } else if (commandID == gpEnums.GearCommand.STOP_MUSIC.ordinal()) {
                    commandStopMusic(params);
                } else if (commandID == gpEnums.GearCommand.TOGGLE_SFX.ordinal()) {
                    commandToggleSFX(params);
                } else if (commandID == gpEnums.GearCommand.TOGGLE_MUSIC.ordinal()) {
                    commandToggleMusic(params);
                } else if (commandID == gpEnums.GearCommand.RESTART_GAME.ordinal()) {
                    commandRestartGame(params);
                } else if (commandID == gpEnums.GearCommand.FACEBOOK_LOGIN.ordinal()) {
                    commandFacebookLogin(params);
                } else if (commandID == gpEnums.GearCommand.FACEBOOK_LOGOUT.ordinal()) {
                    commandFacebookLogout(params);
                } else if (commandID == gpEnums.GearCommand.UPDATE_LEADERBOARD.ordinal()) {
                    commandUpdateLeaderboard(params);
                } else if (commandID == gpEnums.GearCommand.START_TIMER.ordinal()) {
                    commandStartTimer(params);
                } else if (commandID == gpEnums.GearCommand.RESTART_TIMER.ordinal()) {
                    commandRestartTimer(params);
                } else if (commandID == gpEnums.GearCommand.STOP_TIMER.ordinal()) {
                    commandStopTimer(params);
                } else if (commandID == gpEnums.GearCommand.REMOVE_TIMER.ordinal()) {
                    commandRemoveTimer(params);
                } else if (commandID == gpEnums.GearCommand.GAME_MESSAGE.ordinal()) {
                    commandGameMessage(params);
                } else if (commandID == gpEnums.GearCommand.RANDOM_INT.ordinal()) {
                    commandRandomInt(params);
                } else if (commandID == gpEnums.GearCommand.RANDOM_FLOAT.ordinal()) {
                    commandRandomFloat(params);
                } else if (commandID == gpEnums.GearCommand.UI_SWITCH.ordinal()) {
                    commandSwitchUI(params);
                } else if (commandID == gpEnums.GearCommand.START_ANIMATION.ordinal()) {
                    commandStartAnimation(params);
                } else if (commandID == gpEnums.GearCommand.PAUSE_TIMER.ordinal()) {
                    commandPauseTimer(params);
                } else if (commandID == gpEnums.GearCommand.RESUME_TIMER.ordinal()) {
                    commandResumeTimer(params);
                } else if (commandID == gpEnums.GearCommand.START_ACTION.ordinal()) {
                    commandStartAction(params);
                } else if (commandID == gpEnums.GearCommand.WAIT.ordinal()) {
                    commandWait(params);
                } else if (commandID == gpEnums.GearCommand.TRACK_EVENT.ordinal()) {
                    commandTrackEvent(params);
                } else if (commandID == gpEnums.GearCommand.SET_DATASOURCE_OFFSET.ordinal()) {
                    commandSetDatasourceOffset(params);
                } else if (commandID == gpEnums.GearCommand.SEND_EMAIL.ordinal()) {
                    commandSendEmail(params);
                } else if (commandID == gpEnums.GearCommand.FINISH_GAME.ordinal()) {
                    commandFinishGame(params);
                }else if (commandID == gpEnums.GearCommand.GET_TIME.ordinal()) {
                    commandGetTime(params);
                } else if (commandID == gpEnums.GearCommand.UPDATE_IMAGE.ordinal()) {
                    commandUpdateImage(params);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Redraws the given controller, or the current UI when null, on the UI thread.
     */
    public void updateContent(final gearViewController parentView)
    {
        Log.d("gearpackEngine", "### updateContent");

        runSafelyOnUiThread(new Runnable() {
            @Override
            public void run() {
                gearViewController viewController =
                        parentView == null ? currentUI() : parentView;
                if (viewController != null) {
                    viewController.updateContent();
                }
            }
        });
    }
    /**
     * True when no popup is open, that is when a page is on top.
     */
    public boolean IsCurrentUIMain()
    {
        Log.d("gearpackEngine", "### IsCurrentUIMain");

        gearViewController theCurrentUI =
                getPopupController() != null ?
                        getPopupController().getLastPopupViewController() : null;
        return theCurrentUI == null;
    }

    /**
     * The top popup, else the current page, else null before the controllers exist.
     */
    public gearViewController currentUI()
    {
        Log.d("gearpackEngine", "### currentUI");

        gearViewController theCurrentUI =
                getPopupController() != null ?
                        getPopupController().getLastPopupViewController() : null;
        if (theCurrentUI == null)
        {
            theCurrentUI =  getPageController() != null ?
                    getPageController().getCurrentPageViewController() : null;
        }
        return theCurrentUI;
    }

    private void commandShowUI(JSONObject params) {
        Log.d("gearpackEngine", "### commandShowUI");

        try {
            if (params != null) {
                String popup_mode = gpJNIInterface.CommandGetModeName(gpEnums.GearParams.PARAM_UI_MODE_POPUP.ordinal());
                String overlay_mode = gpJNIInterface.CommandGetModeName(gpEnums.GearParams.PARAM_UI_MODE_OVERLAY.ordinal());

                String mode = params.isNull("mode") ? "" : params.getString("mode");
                String hide_previous_ui = params.isNull("hide_previous_ui") ? "" : params.getString("hide_previous_ui");

                // The mode resolves to the native popup name when empty or equal to it, and to
                // overlay for anything else: '' gives popup and 'banner' gives overlay.
                String uiMode = !TextUtils.isEmpty(mode) && !mode.equals(popup_mode) ? overlay_mode : popup_mode;
                // The previous UI is hidden unless hide_previous_ui is given and is not 'true'; a
                // fade happens only on 'true'.
                boolean hidePrevious = (!TextUtils.isEmpty(hide_previous_ui) && !hide_previous_ui.equals("true")) ? false : true;
                boolean fade = params.isNull("fade") || !params.getString("fade").equals("true") ? false : true;

                showUI(params.getString("id"), uiMode, hidePrevious, fade);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The command completes only after the popup is gone, from the hide callback, once its
     * callback or message has been sent.
     */
    private void commandHideUI(final JSONObject params) {
        Log.d("gearpackEngine", "### commandHideUI");

        if (params != null) {
            try {
                boolean fade = params.isNull("fade") || !params.getString("fade").equals("true") ? false : true;

                hideUI(params.getString("id"), false, fade, new OnPopupCallback() {
                    @Override
                    public void onHide() {
                        actionCallback(params);
                        gpJNIInterface.GearCommandCompleted();
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies the per-page frequency, then shows an ad through mediation or gearAdNetwork; a
     * skipped request completes at once.
     */
    private void commandShowAd(JSONObject params)
    {
        Log.d("gearpackEngine", "### commandShowAd");

        try {
            String frequency = params.isNull("frequency") ? "" : params.getString("frequency");

            final gearViewController currentVC = currentUI();
            int count = 0;

            if (!TextUtils.isEmpty(frequency)) {
                int remaining = 0;
                // A non-numeric frequency is treated as 1.
                int currentFreq = isNumber(frequency) ? Integer.parseInt(frequency) : 1;

                if (currentFreq == 0)
                    currentFreq = 1;

                final String pageId = currentVC.getPageId();

                // Per-page countdown: frequency 3 skips the first two requests (stored 2, then 1)
                // and shows on the third (reset to 3), then every third after that; frequency 1 or
                // 0 shows every time. One count serves every ad type shown from that page.
                if (!_adFrequency.containsKey(pageId)) {
                    count = currentFreq - 1;
                    if (currentFreq == 1) {
                        _adFrequency.put(pageId, currentFreq);
                    } else {
                        _adFrequency.put(pageId, currentFreq - 1);
                    }
                } else {
                    remaining = _adFrequency.get(pageId) - 1;
                    count = remaining;
                    if (remaining == 0) {
                        _adFrequency.put(pageId, currentFreq);
                    } else {
                        _adFrequency.put(pageId, remaining);
                    }
                }
            }

            // With no frequency given, count stays 0 and the ad is shown on every request; a skipped
            // request completes at once.
            if (count == 0) {
                if (_useMediation)
                    showMediationAd(params);
                else
                    showNetworkAd(params);
            } else {
                gpJNIInterface.GearCommandCompleted();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows an ad through gearAdNetwork. A ready ad is shown and the command is not completed
     * here; one not ready starts loading and completes at once. With music enabled it is paused
     * before a video, and the flag is passed on for resuming.
     */
    private void showNetworkAd(JSONObject params) {
        Log.d("gearpackEngine", "### showNetworkAd");

        if (params != null) {
            try {
                final String type = params.getString("type");
                final String adInterstitial =
                        gpJNIInterface.CommandGetModeName(gpEnums.GearParams.PARAM_AD_TYPE_INTERSTITIAL.ordinal());
                final String adVideo =
                        gpJNIInterface.CommandGetModeName(gpEnums.GearParams.PARAM_AD_TYPE_VIDEO.ordinal());
                final String adRewardVideo =
                        gpJNIInterface.CommandGetModeName(gpEnums.GearParams.PARAM_AD_TYPE_REWARDVIDEO.ordinal());

                boolean isMusicRunning = false;
                if (gpJNIInterface.ConfigGetVariable("userdata.system_music_enabled").equals("true"))
                    isMusicRunning = true;

                _resumeMusic = false;
                // The interstitial flag is cleared even when no ad was ready.
                if (TextUtils.equals(type, adInterstitial)) {
                    setVariable("session.system_interstitial_ads_available", "false", true);

                    if (getGearAdNetwork().isInterstitialReady()) {

                        // Analytics
                        Map<String, String> parameters = new HashMap<String, String>();
                        parameters.put("type","interstitial_static");
                        parameters.put("network","");
                        gearAnalytics.trackEvent("showAd", parameters);

                        getGearAdNetwork().showInterstitial();
                    }
                    else {
                        getGearAdNetwork().loadInterstitial();
                        gpJNIInterface.GearCommandCompleted();
                    }
                } else if (TextUtils.equals(type, adVideo)) {
                    if (getGearAdNetwork().isInterstitialVideoReady()) {
                        setVariable("session.system_video_ads_available", "false", true);

                        boolean resumeMusic = false;
                        if (isMusicRunning) {
                            pauseMusic();
                            resumeMusic = true;
                        }

                        // Analytics
                        Map<String, String> parameters = new HashMap<String, String>();
                        parameters.put("type","interstitial_video");
                        parameters.put("network","");
                        gearAnalytics.trackEvent("showAd", parameters);

                        getGearAdNetwork().showInterstitialVideo(resumeMusic);
                    }
                    else {
                        getGearAdNetwork().loadInterstitialVideo();
                        gpJNIInterface.GearCommandCompleted();
                    }
                } else if (TextUtils.equals(type, adRewardVideo)) {

                    if (getGearAdNetwork().isRewardVideoReady()) {
                        setVariable("session.system_reward_ads_available", "false", true);

                        boolean resumeMusic = false;
                        if (isMusicRunning) {
                            pauseMusic();
                            resumeMusic = true;
                        }

                        // Analytics
                        Map<String, String> parameters = new HashMap<String, String>();
                        parameters.put("type","reward_video");
                        parameters.put("network","");
                        gearAnalytics.trackEvent("showAd", parameters);

                        // With no success action the command completes when the video closes.
                        getGearAdNetwork().showRewardVideo(params.isNull("success") ? "" : params.getString("success"), resumeMusic);
                    }
                    else {
                        getGearAdNetwork().loadRewardVideo();
                        gpJNIInterface.GearCommandCompleted();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same three types through gpAdMobManager; only a loaded ad is shown, otherwise the command
     * completes at once or runs the failed action.
     */
    private void showMediationAd(JSONObject params) {
        Log.d("gearpackEngine", "### showMediationAd");

        if (params != null) {
            try {
                final String type = params.getString("type");
                final String adInterstitial = gpJNIInterface.CommandGetModeName(gpEnums.GearParams.PARAM_AD_TYPE_INTERSTITIAL.ordinal());
                final String adVideo = gpJNIInterface.CommandGetModeName(gpEnums.GearParams.PARAM_AD_TYPE_VIDEO.ordinal());
                final String adRewardVideo = gpJNIInterface.CommandGetModeName(gpEnums.GearParams.PARAM_AD_TYPE_REWARDVIDEO.ordinal());

                currentUI();

                boolean isMusicRunning = false;
                if (gpJNIInterface.ConfigGetVariable("userdata.system_music_enabled").equals("true"))
                    isMusicRunning = true;

                _resumeMusic = false;
                if (TextUtils.equals(type, adInterstitial)) {

                    if (gpAdMobManager.getInterstitial() != null && gpAdMobManager.getInterstitial().isLoaded()) {
                        setVariable("session.system_interstitial_ads_available", "false", true);

                        // The manager sends the show to analytics.
                        gpAdMobManager.showInterstitial();
                    } else {
                        gpJNIInterface.GearCommandCompleted();
                    }

                } else if (TextUtils.equals(type, adVideo)) {

                    if (gpAdMobManager.getInterstitialVideo() != null && gpAdMobManager.getInterstitialVideo().isLoaded()) {
                        setVariable("session.system_video_ads_available", "false", true);

                        if (isMusicRunning)
                            pauseMusic();

                        // The manager sends the show to analytics.
                        gpAdMobManager.showInterstitialVideo();
                    } else {
                        gpJNIInterface.GearCommandCompleted();
                    }

                } else if (TextUtils.equals(type, adRewardVideo)) {

                    if (gpAdMobManager.getRewardVideo() != null && gpAdMobManager.getRewardVideo().isLoaded()) {
                        // Success and failed actions are kept on the engine for the rewarded
                        // video's outcome.
                        _rewardAction = params.isNull("success") ? "" : params.getString("success");
                        _rewardFailed = params.isNull("failed") ? "" : params.getString("failed");
                        setVariable("session.system_reward_ads_available", "false", true);

                        if (isMusicRunning)
                            pauseMusic();

                        // The manager sends the show to analytics.
                        gpAdMobManager.showRewardVideo();
                    } else {
                        // Not loaded: the failed action runs right away and is cleared; with none,
                        // the command completes.
                        _rewardFailed = params.isNull("failed") ? "" : params.getString("failed");
                        setVariable("session.system_reward_ads_available", "false", true);

                        if (!TextUtils.isEmpty(_rewardFailed)) {
                            gpJNIInterface.GearGoToAction(_rewardFailed);
                            this.setRewardFailed(null);
                        } else {
                            gpJNIInterface.GearCommandCompleted();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * Outcome of a Facebook share; commandShare completes the command, or jumps to the no-service
	 * action, from it.
	 */
	public interface OnFBShareCallback {
		void onSuccess();
		void onCancel();
		void onError();
	}


	// ------------------------------------------------------------------------------------
	private void commandShare(final JSONObject params) {
		// Evaluates message and url through native variables, then shares by type: the system
		// chooser, a Facebook post, or the app named by TWITTER_PACKAGE_NAME when installed. An
		// image from the config makes it an image share.
		Log.d("gearpackEngine", "### commandShare");

		try {
			if (params != null) {

				String imagefile = getValueFromJson("image", params);
				String imagepath = "";
				if (imagefile == null) {
					imagepath = "";
				} else {
					imagepath = gpJNIInterface.ConfigGetPathForFileName(imagefile);
				}
				final String msg;
				String message = getValueFromJson("message", params);
				if (message == null) {
					msg = "";
				} else {
					msg = gpJNIInterface.ConfigEvalVariable(message);
				}

				String messageTitle = getValueFromJson("title", params);
				if (messageTitle != null) {
					gpJNIInterface.ConfigEvalVariable(messageTitle);
				}

				String sharedurl = getValueFromJson("url", params);
				final String url;
				if (sharedurl == null) {
					url = "";
				} else {
					url = gpJNIInterface.ConfigEvalVariable(sharedurl);
				}

				final String shareSystem = gpJNIInterface.CommandGetModeName(gpEnums.GearParams.PARAM_SHARE_SYSTEM.ordinal());
				final String shareFacebookPost = gpJNIInterface.CommandGetModeName(gpEnums.GearParams.PARAM_SHARE_FACEBOOK_POST.ordinal());
				final String shareTwitterPost = gpJNIInterface.CommandGetModeName(gpEnums.GearParams.PARAM_SHARE_TWITTER_POST.ordinal());
				final String shareFailedNoService = gpJNIInterface.CommandGetModeName(gpEnums.GearParams.PARAM_SHARE_ERROR_NOSERVICE.ordinal());

				if (!params.isNull("type")) {
					if (TextUtils.equals(params.getString("type"), shareSystem)) {
						Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
						final Uri uri;
						// Image shares pass the resolved file path as a URI in EXTRA_STREAM;
						// without an image the share is plain text.
						if ( !TextUtils.isEmpty(imagepath) ) {
							uri = Uri.parse(imagepath);
							sendIntent.setType("image/PNG");
							sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
						} else {
							sendIntent.setType("text/plain");
						}

						sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
						sendIntent.putExtra(Intent.EXTRA_SUBJECT, "");
						Intent shareIntentChooser = Intent.createChooser(sendIntent, "");
						getParentActivity().startActivity(shareIntentChooser);

					} else if ( TextUtils.equals(params.getString("type"), shareFacebookPost) ) {

						gpFacebookManager.getInstance().share(msg,imagepath,url, new OnFBShareCallback() {
							@Override
							public void onSuccess() {
								gpJNIInterface.GearCommandCompleted();
							}

							@Override
							public void onCancel() {
								gpJNIInterface.GearCommandCompleted();
							}

							@Override
							public void onError() {
								try {
									String actionname;
									// The no-service action is looked up under the key name that
									// the native PARAM_SHARE_ERROR_NOSERVICE mode gives.
									String action = getValueFromJson(shareFailedNoService, params);
									if ( action == null) {
										actionname = "";
									} else {
										actionname = params.getString(shareFailedNoService);
									}

									if ( TextUtils.isEmpty(actionname) ) {
										gpJNIInterface.GearCommandCompleted();
									} else {
										gpJNIInterface.GearGoToAction(actionname);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
						// The share's outcome completes the command.
						return;
					} else if ( TextUtils.equals(params.getString("type"), shareTwitterPost) ) {
						String TWITTER_PACKAGE_NAME = "com.twitter.android";
						if ( appInstalled(TWITTER_PACKAGE_NAME) ) {
							Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setPackage(TWITTER_PACKAGE_NAME);

							final Uri uri;
							if (!TextUtils.isEmpty(imagepath)) {
								uri = Uri.parse(imagepath);
								shareIntent.setType("image/PNG");
								shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
							} else {
								shareIntent.setType("text/plain");
							}

							// Text and url are joined with a space in one text extra.
							shareIntent.putExtra(Intent.EXTRA_TEXT,msg+" " + url);
							shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");

							Intent shareIntentChooser = Intent.createChooser(shareIntent, "");
							getParentActivity().startActivity(shareIntentChooser);
						} else  {
							try {
								String action = getValueFromJson(shareFailedNoService, params);
								String actionname;
								if ( action == null) {
									actionname = "";
								} else {
									actionname = params.getString(shareFailedNoService);
								}

								if ( TextUtils.isEmpty(actionname) ) {
									gpJNIInterface.GearCommandCompleted();
								} else {
									gpJNIInterface.GearGoToAction(actionname);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

					}
				}

				// This runs after every branch but the asynchronous Facebook one.
				gpJNIInterface.GearCommandCompleted();
			} else {
				gpJNIInterface.GearCommandCompleted();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Any installed package name resolves; NameNotFoundException means it is absent.
	 */
	private boolean appInstalled(String packageName) {
		PackageManager pm = getParentActivity().getPackageManager();
		boolean app_installed = false;
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	//------------------------------------------------------------------------------------
	private void commandReview(final JSONObject params) {
		// Opens this package's store page through a market: URI; the command completes right away.
		Log.d("gearpackEngine", "### commandReview");

		String appUrl = "market://details?id=";
		String pckName = getParentActivity().getPackageName();

		getParentActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl + pckName)));
		gpJNIInterface.GearCommandCompleted();
	}

	//------------------------------------------------------------------------------------
	private void commandGoToStore(final JSONObject params) {
		// appid is an expression evaluated natively into the full URI that is opened; empty means
		// nothing to open. Failures to start an activity are logged, and the command completes
		// either way.
		Log.d("gearpackEngine", "### commandGoToStore");
		if (params != null) {
			try {
				String appid;
				String value = getValueFromJson("appid", params);
				if (value == null) {
					appid = "";
				} else {
					appid = gpJNIInterface.ConfigEvalExpression(value);
				}

				if (!appid.isEmpty()) {
					getParentActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appid)));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		gpJNIInterface.GearCommandCompleted();
	}

	//------------------------------------------------------------------------------------
	private void commandStartGame(final JSONObject json) {
		// Completes first, so the action ends before the loading cover and the game take over.
		Log.d("gearpackEngine", "### commandStartGame");

		gpJNIInterface.GearCommandCompleted();
		startGame(false);
	}

	//------------------------------------------------------------------------------------
	// exit game (from game to app)
	private void commandExitGame(final JSONObject params) {
		// Leaves a game for the app: covers it with the loading view, removes popups, stops a
		// native game or destroys the web view, then opens the popup named by id or fades the
		// cover away, and saves user data.
		Log.d("gearpackEngine", "### commandExitGame");

		// Locked until the cover is fully in and the popups are gone.
		_interfaceLocked = true;

		gpJNIInterface.GearCommandCompleted();

		gpJNIInterface.GearClearAction();

		runSafelyOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (params == null) {
					gpJNIInterface.GearCommandCompleted();
					return;
				}

				getLoadingView().clearAnimation();
				getLoadingView().setAlpha(0.0f);
				if (getLoadingView().getParent() != null) {
					((ViewGroup)getLoadingView().getParent()).removeView(getLoadingView());
				}
				getParentView().addView(getLoadingView());
				getLoadingView().bringToFront();

				// The callback or message goes to the game while the cover fades in.
				actionCallback(params);

				AnimatorSet fadeInAnimator = new AnimatorSet();
				fadeInAnimator.playTogether(
					ObjectAnimator.ofFloat(getLoadingView(), "alpha", 0.0f, 1.0f));
				fadeInAnimator.setDuration(400);
				fadeInAnimator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);


						// Lets the next fadeIn remove the cover.
						_exitFade = true;

						int target = gpJNIInterface.ConfigGetTarget();

						// remove popups
						gearPopupViewController popupViewController;
						for (int i = 0; i < getPopupController().getPopupCount(); ++i) {
							popupViewController = getPopupController().getPopupViewController(i);
							if (popupViewController != null) {
								getParentView().removeView(popupViewController.getRootView());
							}
						}

						getPopupController().removeAllPopupViewController();

						_interfaceLocked = false;

						// HTML5 games live in the web-view popup, which is destroyed; native games
						// are told to stop, and the page root shows again.
						if (target == gpEnums.GearAppTarget.Html5.ordinal()) {
							gearPopupViewController webViewController = getPopupController().getPopupWebViewController();
							if ( webViewController != null ) {
								// remove common popup webview
								webViewController.webViewDestroy();
								getParentView().removeView(webViewController.getRootView());
							}
						} else if (target == gpEnums.GearAppTarget.Native.ordinal()) {
							gearpackPlugin.notifyStopGame();

							_gameRunning = false;
							setVariable("session.system_game_running", "false", false);

							// remove game view
							if (_gameView != null) {
								_gameView.setVisibility(View.INVISIBLE);
							}

							getPageController().getRootView().setVisibility(View.VISIBLE);

						}

						try {
							// popup 옵션을 받았을 때 해당 팝업을 보여준다.
							if (!TextUtils.isEmpty(params.getString("id"))) {
								params.put("hide_previous_ui", "false");
								params.put("mode", "popup");

								JSONObject command = new JSONObject();
								command.put("name", "show_ui");
								command.put("parameters", params);

								gpJNIInterface.GearExecuteCommand(command.toString());
							} else {
								fadeIn();
							}

							saveUserData();
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});
				fadeInAnimator.start();
			}
		});
	}


	//-------------------------------------------------------
	private void commandPurchase(final JSONObject params) {
		// Starts a billing purchase of the product whose id is the value of the given variable;
		// the params are kept for the result callbacks.
		Log.d("gearpackEngine", "### commandPurchase");

		try {
			if (params != null) {
				String pID = "";
				if(!params.isNull("product_id")) pID = gpJNIInterface.ConfigGetVariable(params.getString("product_id"));

				Map<String, String> event = new HashMap<String, String>();

				event.put("name", pID);
				event.put("time", gpJNIInterface.RestAPIGetUTCTimeAsString());
				gearAnalytics.trackEvent("start_purchase", event);

				Log.d("gearpackEngine", "productId: " + pID);

				//현재 상품을 담아둔다.
				_iapParams.put(pID, params);

				String developerPayload = getDeveloperPayload();
				// Payload: 'consume_' or 'nonconsume_' by the config flag, then the SHA-256 of app
				// id, key and user id.
				String payload = _iapConsumable.get(pID) ? "consume_" : "nonconsume_";
				payload += developerPayload;

				gpIABManager.getInstance().purchaseProduct(pID, payload);

			} else {
				gpJNIInterface.GearCommandCompleted();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	private void commandRestorePurchase(final JSONObject params) {
		Log.d("gearpackEngine", "### commandRestorePurchase");

		gpJNIInterface.GearCommandCompleted();
	}

	/**
	 * Grants each reward of the matching config item through ConfigReward, refreshes gears
	 * tracking those names, sends analytics and saves user data, then jumps to the stored success
	 * action or completes.
	 */
	public void purchaseSuccess(String productId) {
		Log.d("gearpackEngine", "### purchaseSuccess: " + productId);

		try {
			JSONObject config = new JSONObject(getAppConfig());
			JSONObject iap = null;
			JSONArray iaps = config.getJSONObject("message").getJSONObject("config").getJSONObject("iap")
					.getJSONObject("google")
					.getJSONArray("items");
			String tempId = "";
			for (int j = 0; j < iaps.length(); j++) {
				tempId = iaps.getJSONObject(j).getString("id");
				if ( TextUtils.equals(tempId, productId) ) {
					iap = iaps.getJSONObject(j);
					break;
				}
			}

			if ( iap != null ) {
				JSONArray itemlist = iap.getJSONArray("reward");
				for (int i = 0; i < itemlist.length(); i++) {
					String name = itemlist.getJSONObject(i).getString("name");
					String count = itemlist.getJSONObject(i).getString("count");

					gpJNIInterface.ConfigReward(name, count);
					updateGearTrackingList(new String[]{name});
				}
			}

			if ( iap != null ) {
				Map<String, String> event = new HashMap<String, String>();
				event.put("price", _appCurrencyCode.get("price"));
				event.put("currency", _appCurrencyCode.get("currency"));
				event.put("name", iap.getString("name"));
				event.put("productID", tempId);
				event.put("time", gpJNIInterface.RestAPIGetUTCTimeAsString());

				gearAnalytics.trackPurchaseEvent("purchase_completed", event);
			}

			saveUserData();

			// success action
			String actionname = _iapParams.get(productId).getString("success");
			if ( TextUtils.isEmpty(actionname) ) {
				gpJNIInterface.GearCommandCompleted();
			} else {
				gpJNIInterface.GearGoToAction(actionname);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Jumps to the stored error action or completes, then tracks the failure.
	 */
	public void purchaseFailed(String productId) {
		Log.d("gearpackEngine", "### purchaseFailed: " + productId);

		try {
			String actionname = _iapParams.get(productId).getString("error");
			if ( TextUtils.isEmpty(actionname) ) {
				gpJNIInterface.GearCommandCompleted();
			} else {
				gpJNIInterface.GearGoToAction(actionname);
			}

			Map<String, String> event = new HashMap<String, String>();
			event.put("name", productId);
			event.put("time", gpJNIInterface.RestAPIGetUTCTimeAsString());
			gearAnalytics.trackEvent("failed_purchase", event);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void purchaseCanceled(String productId) {
		Log.d("gearpackEngine", "### purchaseCanceled: " + productId);

		gpJNIInterface.GearCommandCompleted();
	}

	//------------------------------------------------------------------------------------
	private void commandSetVar(final JSONObject params) {
		// A missing var or value becomes '', which setVariable ignores; otherwise the value is
		// stored with a refresh.
		Log.d("gearpackEngine", "### commandSetVar");

		if (params != null) {
			try {
				String key = "";
				if (!params.isNull("var")) key = params.getString("var");
				String value = "";
				if (!params.isNull("value")) value = params.getString("value");

				setVariable(key, value, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		gpJNIInterface.GearCommandCompleted();
	}


	//------------------------------------------------------------------------------------
	private void commandGetVar(final JSONObject params) {
		Log.d("gearpackEngine", "### commandGetVar");
		if (params != null) {
			gpJNIInterface.GearCommandCompleted();
		}
	}


	//------------------------------------------------------------------------------------
	private void commandIncrVar(final JSONObject params) {
		// Adds and clamps at the limit. A non-integer value or current value is treated as 0, and a
		// non-integer limit sets no limit; e.g. current 8, value 5, limit 10 stores 10.
		Log.d("gearpackEngine", "### commandIncrVar");
		if (params != null) {
			try {
				String key = params.getString("var");
				String inc = params.getString("value");
				String max = params.getString("limit");

				long inc_count = 0;
				long cur_count = 0;
				long max_count = Long.MAX_VALUE;

				String inc_value = gpJNIInterface.ConfigEvalVariable(inc);
				String cur_value = gpJNIInterface.ConfigEvalVariable(key);
				String max_value = gpJNIInterface.ConfigEvalVariable(max);

				if (gpJNIInterface.UtilIsInteger(inc_value)) {
					inc_count = Integer.parseInt(inc_value);
				}

				if (gpJNIInterface.UtilIsInteger(cur_value)) {
					cur_count = Integer.parseInt(cur_value);
				}

				if (gpJNIInterface.UtilIsInteger(max_value)) {
					max_count = Integer.parseInt(max_value);
				}

				// increase counter 구현
				long count = cur_count;
				// Sums in long, so neither the clamp compare nor the sum can overflow for int
				// inputs.
				if ((cur_count + inc_count) >= max_count) {
					count = max_count;
				} else {
					count = (cur_count + inc_count);
				}

				setVariable(key, String.valueOf(count), true);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		gpJNIInterface.GearCommandCompleted();
	}

	//------------------------------------------------------------------------------------
	private void commandDecrVar(final JSONObject params) {
		// Subtracts and clamps at the limit: current 5, value 3, limit 0 stores 2; current 2
		// stores 0. Any non-integer among value, current and limit leaves the variable as it is.
		Log.d("gearpackEngine", "### commandDecrVar");

		if (params != null) {
			try {
				String key = params.getString("var");
				String dec = params.getString("value");
				String min = params.getString("limit");

				// decrease counter 구현
				String dec_value = gpJNIInterface.ConfigEvalVariable(dec);
				String cur_value = gpJNIInterface.ConfigEvalVariable(key);
				String min_value = gpJNIInterface.ConfigEvalVariable(min);

				if (!gpJNIInterface.UtilIsInteger(dec_value) || !gpJNIInterface.UtilIsInteger(cur_value)) {
					gpJNIInterface.GearCommandCompleted();
					return;
				} else if (!gpJNIInterface.UtilIsInteger(min_value)) {
					gpJNIInterface.GearCommandCompleted();
					return;
				}

				int dec_count = Integer.parseInt(dec_value);
				int cur_count = Integer.parseInt(cur_value);
				int min_count = Integer.parseInt(min_value);

				int count = cur_count;
				if ((cur_count - dec_count) <= min_count) {
					count = min_count;
				} else {
					count = (cur_count - dec_count);
				}

				setVariable(key, String.valueOf(count), true);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}


		gpJNIInterface.GearCommandCompleted();
	}

	//------------------------------------------------------------------------------------
	private void commandDoesVarExist(final JSONObject params) {
		// Jumps to the true action when the variable exists, else to the false action if one is
		// given; the command is then also completed.
		Log.d("gearpackEngine", "### commandDoesVarExist");

		if (params != null) {
			try {
				String key = params.getString("var");
				String valueTrue = params.getString("true");
				String valueFalse = params.getString("false");

				boolean ret = gpJNIInterface.ConfigIsVariableExist(key);
				if (ret == true) {
					// true이면 해당 id로 이동.
					gpJNIInterface.GearGoToAction(valueTrue);
				} else if (!TextUtils.isEmpty(valueFalse)) {
					gpJNIInterface.GearGoToAction(valueFalse);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		gpJNIInterface.GearCommandCompleted();
	}


	//------------------------------------------------------------------------------------
	private void commandGameStarted(final JSONObject params) {
		Log.d("gearpackEngine", "### commandGameStarted");


		// Removes the loading view shown during start-up once the game reports it has started
		// (on the HTML5 target it lies over the web page, in the web-view popup).
		if (getLoadingView() != null && getLoadingView().getParent() != null) {
			((ViewGroup) getLoadingView().getParent()).removeView(getLoadingView());
		}

		gpJNIInterface.GearCommandCompleted();
	}


	//------------------------------------------------------------------------------------
	private void commandSaveUserData(final JSONObject params) {
		Log.d("gearpackEngine", "### commandSaveUserData");

		saveUserData();

		gpJNIInterface.GearCommandCompleted();
	}


	//------------------------------------------------------------------------------------
	private void commandSetLanguage(final JSONObject params) {
		// Only a language in the config's supported list is applied: it is saved as
		// userdata.system_language, stored, and the UI redrawn. setupLocale keeps that list in
		// _appConfig for this.
		Log.d("gearpackEngine", "### commandSetLanguage");

		if (params != null) {
			try {
				String lang = params.getString("language");

				JSONObject config = new JSONObject(getAppConfig());
				JSONArray langs = config.getJSONObject("message").getJSONObject("locale").getJSONArray("supported");
				boolean found = false;
				for (int i = 0; i < langs.length(); ++i) {
					if ( TextUtils.equals(langs.getString(i), lang) ) {
						found = true;
					}
				}

				if ( found == true ) {
					gpJNIInterface.LocaleSetLanguage(lang);

					// _userdata 저장
					setVariable("userdata.system_language", lang, true);
					saveUserData();
					updateContent(null);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		gpJNIInterface.GearCommandCompleted();
	}



	//------------------------------------------------------------------------------------
	private void commandOpenUrl(final JSONObject params) {
		// url is an expression evaluated into the address opened with ACTION_VIEW; an empty result
		// opens nothing.
		Log.d("gearpackEngine", "### commandOpenUrl");

		if (params != null) {
			try {
				String value = getValueFromJson("url", params);
				String url;
				if (value == null) {
					url = "";
				} else {
					url = gpJNIInterface.ConfigEvalExpression(value);
				}

				if (!url.isEmpty()) {
					getParentActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		gpJNIInterface.GearCommandCompleted();
	}


	//------------------------------------------------------------------------------------
	private void commandShowGC(final JSONObject params) {
		// Signed in: 'achievement' shows achievements and anything else leaderboards. Not signed
		// in: sign-in starts instead of either.
		Log.d("gearpackEngine", "### commandShowGC");

		try {
			String target = params.getString("default");
			if (gpPlayGameServices.getInstance().isSignedIn()) {
				if (!TextUtils.isEmpty(target)
						&& TextUtils.equals(target, "achievement")) {
					gpPlayGameServices.getInstance().showAchievements();
				} else {
					gpPlayGameServices.getInstance().showLeaderboards();
				}
			} else {
				gpPlayGameServices.getInstance().init();
				gpPlayGameServices.getInstance().authenticate();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		gpJNIInterface.GearCommandCompleted();
	}

	//------------------------------------------------------------------------------------
	// Updates the given gear only inside the popup named by "popupid".
	private void commandUpdate(final JSONObject params) {
		Log.d("gearpackEngine", "### commandUpdate");
		if (params != null) {
			try {
				String gearID = params.getString("id");

				String popupID = params.getString("popupid");

				if (!TextUtils.isEmpty(gearID)) {
					gearViewController viewController = null;

					// Without a popup id, the whole current UI is redrawn instead.
					if (TextUtils.isEmpty(popupID)) {
						currentUI().updateContent();
					} else {

						String json = "";
						HashMap<String, Object> obj = _popupList.get(popupID);
						if ( obj != null ) {
							json = (String)obj.get("json");
							new JSONObject(json);
							viewController = (gearViewController) obj.get("view");
						}

						if (viewController != null)
							viewController.updateGear(gearID);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		gpJNIInterface.GearCommandCompleted();
	}

    /**
     * Outcome of a Facebook login; commandFacebookLogin maps each to its action or a completion.
     */
    public interface OnFBLoginCallback {
        void onSuccess();
        void onCancel();
        void onError();
    }
    private void commandUpdateAll(JSONObject params) {
        Log.d("gearpackEngine", "### commandUpdateAll");
        updateContent(null);
        gpJNIInterface.GearCommandCompleted();
    }

    /**
     * Builds {statement, parameters: {first, second, true, false}} for the native evaluator, which
     * returns the name of the action to jump to; a missing condition means 'equal'.
     */
    private void commandActionIf(JSONObject params) {
        Log.d("gearpackEngine", "### commandActionIf");
        try {
            if (params != null) {
                JSONObject dict = null;
                String statement = (params.isNull("condition") ? "" : params.getString("condition"));
                if (TextUtils.isEmpty(statement)) {
                    statement = "equal";
                }

                JSONObject dictParam = new JSONObject();
                dictParam.put("first", params.getString("param1"));
                dictParam.put("second", params.getString("param2"));
                dictParam.put("true", params.getString("result1"));
                dictParam.put("false", params.getString("result2"));

                dict = new JSONObject();
                dict.put("statement", statement);
                dict.put("parameters", dictParam);

                String result = gpJNIInterface.ConfigEvalExpression(dict.toString());
                gpJNIInterface.GearGoToAction(result);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            gpJNIInterface.GearCommandCompleted();
        }

    }

    /**
     * Jumps to one of the comma-separated actions, each equally likely ('a,b,c' gives 1 in 3), on
     * every request or, with a frequency, on every n-th request from the same page, counted like
     * ad frequency.
     */
    private void commandActionRandom(JSONObject params) {
        Log.d("gearpackEngine", "### commandActionRandom");
        try {
            if (params != null) {
                String actionlist = params.getString("actions");
                String frequency = params.getString("frequency");
                int frequencyCount = 0;
                gearViewController controller = this.currentUI();
                if (TextUtils.isEmpty(frequency) == false) {
                    int frequencyMax = isNumber(frequency) ? Integer.parseInt(frequency) : 1;
                    if (frequencyMax <= 0)
                        frequencyMax = 1;
                    String pageId = controller.getPageId();
                    if (_actionFrequency.containsKey(pageId) == false) {
                        frequencyCount = frequencyMax - 1;
                        if (frequencyMax == 1)
                            _actionFrequency.put(pageId, frequencyMax);
                        else
                            _actionFrequency.put(pageId, frequencyMax - 1);
                    } else {
                        frequencyCount = _actionFrequency.get(pageId) - 1;
                        if (frequencyCount == 0)
                            _actionFrequency.put(pageId, frequencyMax);
                        else
                            _actionFrequency.put(pageId, frequencyCount);
                    }
                }
                if (frequencyCount == 0 && TextUtils.isEmpty(actionlist) == false) {
                    String[] actionArray = actionlist.split(",");
                    if (actionArray.length > 0) {
                        Random random = new Random();
                        int nextActionID = random.nextInt(actionArray.length);
                        if (nextActionID < 0)
                            nextActionID = 0;
                        gpJNIInterface.GearGoToAction(actionArray[nextActionID]);
                    } else {
                        gpJNIInterface.GearCommandCompleted();
                    }
                } else {
                    gpJNIInterface.GearCommandCompleted();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            gpJNIInterface.GearCommandCompleted();
        }

    }

    /**
     * source is evaluated natively; results are ordered unless 'ordered' is given and is not
     * 'true'.
     */
    private void commandSearch(JSONObject params) {
        Log.d("gearpackEngine", "### commandSearch");
        if (params != null) {

            try {
                String source = gpJNIInterface.ConfigEvalVariable(params.getString("source"));
                String field = params.getString("field");
                String value = params.getString("value");
                String ordered = (params.isNull("ordered") ? "" : params.getString("ordered"));

                gpJNIInterface.ConfigSearch(source, field, value, (ordered.equals("true") || TextUtils.isEmpty(ordered)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        gpJNIInterface.GearCommandCompleted();
    }

    /**
     * Plays only when userdata.system_sfx_enabled is 'true'; session.system_sfx_volume sets the
     * volume, 1.0 when it is not a number.
     */
    private void commandPlaySFX(JSONObject params) {
        Log.d("gearpackEngine", "### commandPlaySFX");
        if (params != null) {
            try {
                String file = params.getString("file");
                String result = gpJNIInterface.ConfigGetVariable("userdata.system_sfx_enabled");
                if (!TextUtils.isEmpty(file) && result.compareTo("true") == 0) {
                    String path = gpJNIInterface.ConfigGetPathForFileName(file);
                    String volumeStr = gpJNIInterface.ConfigGetVariable("session.system_sfx_volume");
                    float volume = 1.0f;
                    if (isFloatNumber(volumeStr))
                        volume = Float.parseFloat(volumeStr);
                    getSoundManager().playSounds(path, volume);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        gpJNIInterface.GearCommandCompleted();

    }

    /**
     * Loops unless loop is exactly 'false'; the file name is resolved to its path first.
     */
    private void commandPlayMusic(JSONObject params) {
        Log.d("gearpackEngine", "### commandPlayMusic");
        if (params != null) {
            try {
                String file = params.getString("file");
                String loopValue = (params.isNull("loop") ? "" : params.getString("loop"));
                boolean loop = true;
                if (!TextUtils.isEmpty(loopValue) && loopValue.equals("false")) {
                    loop = false;
                }

                if (!TextUtils.isEmpty(file)) {
                    String bgmFile = gpJNIInterface.ConfigGetPathForFileName(file);
                    startBGM(bgmFile, loop);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        gpJNIInterface.GearCommandCompleted();
    }

    private void commandStopMusic(JSONObject params) {
        Log.d("gearpackEngine", "### commandStopMusic");
        stopBGM();
        gpJNIInterface.GearCommandCompleted();
    }

    /**
     * A stored 'true' becomes 'false'; any other value becomes 'true'.
     */
    private void commandToggleSFX(JSONObject params) {
        Log.d("gearpackEngine", "### commandToggleSFX");
        String result = gpJNIInterface.ConfigGetVariable("userdata.system_sfx_enabled");
        if (result.compareTo("true") == 0) {
            setVariable("userdata.system_sfx_enabled", "false", true);
        } else {
            setVariable("userdata.system_sfx_enabled", "true", true);
        }
        gpJNIInterface.GearCommandCompleted();
    }

    /**
     * Switching on starts the last music file again.
     */
    private void commandToggleMusic(JSONObject params) {
        Log.d("gearpackEngine", "### commandToggleMusic");
        String result = gpJNIInterface.ConfigGetVariable("userdata.system_music_enabled");
        if (result.compareTo("true") == 0) {
            setVariable("userdata.system_music_enabled", "false", true);
            stopBGM();
        } else {
            setVariable("userdata.system_music_enabled", "true", true);
            startBGM(_bgmFilename, true);
        }
        gpJNIInterface.GearCommandCompleted();
    }

    /**
     * User data is saved before the plugin restarts the game.
     */
    private void commandRestartGame(JSONObject params) {
        Log.d("gearpackEngine", "### commandRestartGame");
        saveUserData();
        gearpackPlugin.notifyRestartGame();
        gpJNIInterface.GearCommandCompleted();
    }

    /**
     * Each outcome jumps to its action when one is given, else completes the command.
     */
    private void commandFacebookLogin(JSONObject params) {
        Log.d("gearpackEngine", "### commandFacebookLogin");
        try {
            if (params != null) {
                final String errorAction = (params.isNull("error") ? "" : params.getString("error"));
                final String cancelAction = (params.isNull("cancel") ? "" : params.getString("cancel"));
                final String loggedCb = (params.isNull("login") ? "" : params.getString("login"));

                gpFacebookManager.getInstance().login(new OnFBLoginCallback() {
                    @Override
                    public void onSuccess() {
                        if (!TextUtils.isEmpty(loggedCb)) {
                            gpJNIInterface.GearGoToAction(loggedCb);
                        } else {
                            gpJNIInterface.GearCommandCompleted();
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (!TextUtils.isEmpty(cancelAction)) {

                            gpJNIInterface.GearGoToAction(cancelAction);
                        } else {
                            gpJNIInterface.GearCommandCompleted();
                        }
                    }

                    @Override
                    public void onError() {
                        if (!TextUtils.isEmpty(errorAction)) {
                            gpJNIInterface.GearGoToAction(errorAction);
                        } else {
                            gpJNIInterface.GearCommandCompleted();
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    private void commandFacebookLogout(JSONObject params) {
        Log.d("gearpackEngine", "### commandFacebookLogout");
        gpFacebookManager.getInstance().logout();
        gpJNIInterface.GearCommandCompleted();
    }

    /**
     * 'system' submits to Play Games when enabled, with a non-numeric value counted as 0;
     * 'gearpack' goes to the native ranking.
     */
    private void commandUpdateLeaderboard(JSONObject params) {
        Log.d("gearpackEngine", "### commandUpdateLeaderboard");
        if (params != null) {
            String type, lbid, value;
            try {
                type = params.getString("type");
                lbid = params.getString("id");
                value = params.getString("value");

                if (TextUtils.isEmpty(type) == false && TextUtils.isEmpty(lbid) == false && TextUtils.isEmpty(value) == false) {
                    final String type_system = "system";
                    final String type_gearpack = "gearpack";
                    if (TextUtils.equals(type, type_system) == true && _playGameServicesEnabled == true) {

                        long score = 0; // initialize score from value (check if long)
                        if (isLongNumber(value)) {
                            score = Long.parseLong(value);
                        }
                        gpPlayGameServices.getInstance().submitScore(lbid, score);
                    } else if (TextUtils.equals(type, type_gearpack)) {
                        gpJNIInterface.ConfigUpdateRanking(lbid, value);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        gpJNIInterface.GearCommandCompleted();
    }

    /**
     * Starts or resumes a countdown or stopwatch shown in var. Three companion variables hold its
     * state: var_timersystem the base seconds, var_timerserver the UTC start time, var_timerpaused
     * the pause stamp. addTimer registers the ticking handler and completes the command, so the
     * timer branches return without completing here.
     */
    private void commandStartTimer(JSONObject params) {
        Log.d("gearpackEngine", "### commandStartTimer");
        if (params != null) {
            try {
                String var = params.getString("var");
                String varsystem = String.format("%s_timersystem", var);
                String varserver = String.format("%s_timerserver", var);
                String varpause = String.format("%s_timerpaused", var);
                String type = params.getString("type");

                String format = params.isNull("format") ? gpJNIInterface.CommandGetModeName(gpEnums.GearParams.PARAM_TIMER_FORMAT_HHMMSS.ordinal()) : params.getString("format");
                String action = params.getString("action");
                String time = gpJNIInterface.ConfigEvalVariable(params.getString("time"));
                String min = (params.isNull("min") ? null : gpJNIInterface.ConfigEvalVariable(params.getString("min")));
                String alert = (params.isNull("alert") ? null : gpJNIInterface.ConfigEvalVariable(params.getString("alert")));
                String scale_value = (params.isNull("alert_scale") ? null : gpJNIInterface.ConfigEvalVariable(params.getString("alert_scale")));
                String gear_value = getValueFromJson("alert_gear", params);
                // An existing variable means the timer was started before, even in an earlier
                // session, and continues from its saved start time.
                boolean updateTimer = gpJNIInterface.ConfigIsVariableExist(var);

                HashMap<String, Object> userInfos = new HashMap<>();
                userInfos.put("var", var);
                userInfos.put("varsystem", varsystem);
                userInfos.put("varserver", varserver);
                userInfos.put("format", format);
                userInfos.put("action", action);
                userInfos.put("type", type);
                userInfos.put("time", time);
                userInfos.put("min", min == null ? "0" : min);
                userInfos.put("alert_scale", scale_value == null ? "2.0" : scale_value);
                if (alert != null)
                    userInfos.put("alert", alert);

                if (gear_value != null)
                    userInfos.put("alert_gear", gear_value);


                double curtime = gpJNIInterface.RestAPIGetUTCTime();
                int timevalue = time == null ? 0 : Integer.valueOf(time).intValue();

                String servertime = gpJNIInterface.ConfigGetVariable(varpause);
                double pausedTime = 0;
                if (gpJNIInterface.UtilIsInteger(servertime)) {
                    pausedTime = Double.parseDouble(servertime);

                }
                servertime = gpJNIInterface.ConfigGetVariable(varserver);
                double initialtime = 0.0;
                if (isFloatNumber(servertime)) {
                    initialtime = Double.parseDouble(servertime);
                }
                // Seconds since the saved start; with no start saved, the difference is taken from
                // 0.
                double diff = curtime - initialtime;
                String typeTimer = gpJNIInterface.CommandGetModeName(gpEnums.GearParams.PARAM_TIMER_TYPE_TIMER.ordinal());
                String typeStopWatch = gpJNIInterface.CommandGetModeName(gpEnums.GearParams.PARAM_TIMER_TYPE_STOPWATCH.ordinal());
                String typeClock = gpJNIInterface.CommandGetModeName(gpEnums.GearParams.PARAM_TIMER_TYPE_CLOCK.ordinal());
                if (type.equals(typeTimer)) {
                    if (updateTimer) {
                        // Countdown resumed: time 60 started 20 s ago gives 40; past the end gives
                        // 0, and the start and base are zeroed.
                        timevalue = timevalue - diff <= 0 ? 0 : (int) (timevalue - diff);

                        if (timevalue != 0) {
                            servertime = gpJNIInterface.TimeSecondToFormat(timevalue, format);
                            setVariable(varsystem, time);
                            setVariable(var, servertime, true);
                        } else {
                            servertime = gpJNIInterface.TimeSecondToFormat(timevalue, format);
                            setVariable(varserver, "0", true);
                            setVariable(varsystem, "0", true);
                            setVariable(var, servertime, true);

                        }
                        addTimer(userInfos);
                        return;

                    } else {
                        // New countdown: start is now and base is the given time; the state is
                        // saved at once.
                        String serverTime = String.valueOf(curtime);
                        String timeFormat = gpJNIInterface.TimeSecondToFormat(timevalue, format);

                        setVariable(varserver, serverTime);
                        setVariable(varsystem, time);
                        setVariable(var, timeFormat, true);
                        addTimer(userInfos);
                        saveUserData();
                        return;

                    }
                } else if (type.equals(typeStopWatch)) {
                    if (updateTimer) {
                        // Running stopwatch: base plus the time since start.
                        if (pausedTime == 0) {
                            timevalue = (int) (timevalue + diff);
                        } else {
                            // Paused stopwatch: elapsed = (base + pause stamp) − start; then the
                            // start moves so that now − start equals that elapsed, and the pause
                            // stamp becomes now. Base 0, start 100, paused at 130 shows 30.
                            HashMap<String, Object> registered = _varTimer.get(var);
                            if (registered != null) {
                                userInfos = registered;
                            }
                            pausedTime = timevalue + pausedTime;
                            timevalue = (int) (pausedTime - initialtime);
                            pausedTime = curtime;
                            setVariable(varserver, String.valueOf(pausedTime - timevalue));
                            setVariable(varpause, String.valueOf(pausedTime));
                            userInfos.put("pausedTime", pausedTime);
                        }

                        if (timevalue != 0) {
                            servertime = gpJNIInterface.TimeSecondToFormat(timevalue, format);
                            setVariable(varsystem, time);
                            setVariable(var, servertime, true);
                        } else {
                            servertime = gpJNIInterface.TimeSecondToFormat(timevalue, format);
                            setVariable(varserver, "0", true);
                            setVariable(varsystem, "0", true);
                            setVariable(varpause, "0", true);
                            setVariable(var, servertime, true);

                        }


                        addTimer(userInfos);
                        return;

                    } else {
                        String serverTime = String.valueOf(curtime);
                        String timeFormat = gpJNIInterface.TimeSecondToFormat(timevalue, format);

                        setVariable(varserver, serverTime);
                        setVariable(varsystem, time);
                        setVariable(varpause, "0");
                        setVariable(var, timeFormat, true);
                        addTimer(userInfos);
                        saveUserData();
                        return;

                    }
                } else if (type.equals(typeClock)) {

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        gpJNIInterface.GearCommandCompleted();
    }

    /**
     * Restarts a registered countdown or stopwatch from its configured time: start becomes now,
     * base the original time, the display is reset, the ticking handler replaced and the state
     * saved. var is resolved to its variable name first.
     */
    private void commandRestartTimer(JSONObject params) {
        Log.d("gearpackEngine", "### commandRestartTimer");
        if (params != null) {
            try {
                String var = gpJNIInterface.ConfigGetVariableName(params.getString("var"));
                HashMap<String, Object> infos = _varTimer.get(var);

                if (infos != null) {
                    String type = (String) (infos.get("type"));
                    String format = (String) (infos.get("format"));
                    String time = (String) (infos.get("time"));
                    String varsystem = (String) (infos.get("varsystem"));
                    String varserver = (String) (infos.get("varserver"));
                    double curtime = gpJNIInterface.RestAPIGetUTCTime();

                    int timevalue = TextUtils.isEmpty(time) ? 0 : Integer.valueOf(time).intValue();
                    String servertime = String.valueOf(curtime);
                    String timeFormat = gpJNIInterface.TimeSecondToFormat(timevalue, format);
                    if (gpJNIInterface.ConfigIsVariableExist(var) && !TextUtils.isEmpty(time)) {
                        String typeTimer = gpJNIInterface.CommandGetModeName(gpEnums.GearParams.PARAM_TIMER_TYPE_TIMER.ordinal());
                        String typeStopWatch = gpJNIInterface.CommandGetModeName(gpEnums.GearParams.PARAM_TIMER_TYPE_STOPWATCH.ordinal());
                        String typeClock = gpJNIInterface.CommandGetModeName(gpEnums.GearParams.PARAM_TIMER_TYPE_CLOCK.ordinal());
                        if (type.equals(typeTimer) || type.equals(typeStopWatch)) {
                            setVariable(varserver, servertime, true);
                            setVariable(varsystem, time, true);
                            setVariable(var, timeFormat, true);
                            restartTimer(var);
                            saveUserData();
                        } else if (type.equals(typeClock)) {

                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        gpJNIInterface.GearCommandCompleted();
    }

    /**
     * Stops ticking and zeroes the start and base, keeping the timer's entry and its display.
     */
    private void commandStopTimer(JSONObject params) {
        Log.d("gearpackEngine", "### commandStopTimer");
        if (params != null) {
            try {
                String var = params.getString("var");
                stopTimer(var);
                currentUI().updateContent();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        gpJNIInterface.GearCommandCompleted();
    }

    /**
     * Removes the variable and the entry, so a later start registers the timer anew.
     */
    private void commandRemoveTimer(JSONObject params) {
        Log.d("gearpackEngine", "### commandRemoveTimer");
        if (params != null) {
            try {
                String var = params.getString("var");

                if (gpJNIInterface.ConfigIsVariableExist(var)) {
                    stopTimer(var);
                    gpJNIInterface.ConfigRemoveVariable(var);
                    _varTimer.remove(var);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        gpJNIInterface.GearCommandCompleted();
    }

    private void commandGameMessage(JSONObject params) {
        Log.d("gearpackEngine", "### commandGameMessage");
        actionCallback(params);
        gpJNIInterface.GearCommandCompleted();
    }

    /**
     * Inclusive range: min 1 and max 6 give nextInt(6) + 1, so 1 to 6; a non-numeric bound counts
     * as 0.
     */
    private void commandRandomInt(JSONObject params) {
        Log.d("gearpackEngine", "### commandRandomInt");
        try {
            String var = params.isNull("var") ? "" : params.getString("var");
            String minNumberStr = params.isNull("min") ? "" : params.getString("min");
            String maxNumberStr = params.isNull("max") ? "" : params.getString("max");
            int min = 0, max = 0;
            min = isNumber(minNumberStr) ? Integer.parseInt(minNumberStr) : 0;
            max = isNumber(maxNumberStr) ? Integer.parseInt(maxNumberStr) : 0;
            int length = max - min + 1;
            Random random = new Random();
            int randomNumber = random.nextInt(length) + min;
            setVariable(var, String.valueOf(randomNumber), true);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        gpJNIInterface.GearCommandCompleted();
    }

    private void commandRandomFloat(JSONObject params) {
        Log.d("gearpackEngine", "### commandRandomFloat");
        try {
            String var = params.isNull("var") ? "" : params.getString("var");
            String minNumberStr = params.isNull("min") ? "" : params.getString("min");
            String maxNumberStr = params.isNull("max") ? "" : params.getString("max");
            float min = 0.0f, max = 0.0f;
            min = isFloatNumber(minNumberStr) ? Float.parseFloat(minNumberStr) : 0.0f;
            max = isFloatNumber(maxNumberStr) ? Float.parseFloat(maxNumberStr) : 0.0f;
            // Min 2 and max 5 give values in [2, 5), because nextFloat returns a value in [0, 1).
            float length = max - min;
            Random random = new Random();
            float randomNumber = random.nextFloat() * length + min;
            setVariable(var, String.valueOf(randomNumber), true);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        gpJNIInterface.GearCommandCompleted();
    }

    /**
     * Swaps the top popup for another: the current one plays 'switchDisappear', then showPopup
     * shows the new one as modal with switchUI. With only a page on top, nothing switches and the
     * command completes.
     */
    private void commandSwitchUI(JSONObject params) {
        Log.d("gearpackEngine", "### commandSwitchUI");
        try {
            final String newPopupId = params.getString("id");
            boolean fade = false;
            if (params.isNull("fade") == false) {
                String param = params.getString("fade");
                if (param.equals("true"))
                    fade = true;
            }
            final gearViewController pageView = currentUI();
            if (pageView == getPageController().getCurrentPageViewController()) {
                gpJNIInterface.GearCommandCompleted();
                return;
            }
            final boolean finalFade = fade;
            runSafelyOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pageView.startAnimation("switchDisappear", null, new gearAnimation.gearAnimationListener() {
                        @Override
                        public void onAnimationEnd() {
                            showPopup(newPopupId, true, false, finalFade, true);
                        }
                    });
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


/*
* EVENT HANDLER (INTERNAL)
*/
    /**
     * Command: COMMAND_START_ANIMATION
     * Description: Inicia en la pantalla actual la animacion indicada y notifica al SDK cuando termina.
     * Params:
     * - type = Tipo de animacion.
     * - tag = Variable que se evalua para obtener la etiqueta de la animacion.
     *
     * @param params
     */
    private void commandStartAnimation(JSONObject params) {
        // The command stays open until the current UI's animation of this type ends.
        Log.d("gearpackEngine", "### commandStartAnimation");
        String type = "";
        String tag = "";
        try {
            if (!params.isNull("type")) {
                type = params.getString("type");
            }
            if (!params.isNull("tag")) {
                tag = gpJNIInterface.ConfigEvalVariable(params.getString("tag"));
            }

            if (!TextUtils.isEmpty(type)) {
                final String finalType = type;
                final String finalTag = tag;
                runSafelyOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        currentUI().startAnimation(finalType, finalTag, new gearAnimation.gearAnimationListener() {
                            @Override
                            public void onAnimationEnd() {
                                //Se indica al SDK que el comando se ha completado.
                                gpJNIInterface.GearCommandCompleted();
                            }
                        });
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Commnad: COMMAND_PAUSE_TIMER.
     * Description: Pausa el temporizador indicado guardando el momento en que se pauso.
     * @param params
     */
    private void commandPauseTimer(JSONObject params) {
        Log.d("gearpackEngine", "### commandPauseTimer");
        String var = "";
        if (params != null) {
            try {
                //convierte json
                if (params.isNull("var")) {
                    var = "";
                } else {
                    var = params.getString("var");
                }

                if (!TextUtils.isEmpty(var)) {
                    HashMap<String, Object> userInfos = _varTimer.get(var);
                    if (userInfos != null && !userInfos.isEmpty()){
                        Object pausedTime = userInfos.get("pausedTime");
                        // Only the first pause is recorded; a second pause keeps the earlier
                        // stamp. updateTimer skips a timer while this key exists.
                        if (pausedTime == null) {
                            double timevalue = gpJNIInterface.RestAPIGetDeviceUTCTime();
                            userInfos.put("pausedTime", timevalue);
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        //Se indica al SDK que el comando se ha completado.
        gpJNIInterface.GearCommandCompleted();
    }

    /**
     * Commnad: COMMAND_RESUME_TIMER.
     * Description: Reanuda el temporizador indicado desplazando su tiempo inicial por el tiempo que estuvo
     *              pausado y pone la variable *_timerpaused con valor 0.
     * @param params
     */
    private void commandResumeTimer(JSONObject params) {
        Log.d("gearpackEngine", "### commandResumeTimer");
        String var = "";
        String varpause = "";
        if (params != null) {
            try {
                //convierte json
                if (params.isNull("var")) {
                    var = "";
                } else {
                    var = params.getString("var");
                }

                if (!TextUtils.isEmpty(var)) {
                    HashMap<String, Object> userInfos = _varTimer.get(var);
                    if (userInfos != null && !userInfos.isEmpty()){
                        String sVarServer = (String)userInfos.get("varserver");
                        Object pausedTime = userInfos.get("pausedTime");
                        if (!TextUtils.isEmpty(sVarServer) && pausedTime != null) {
                            String stringTimeserver = gpJNIInterface.ConfigGetVariable(sVarServer);
                            double timeserver = Double.valueOf(stringTimeserver).doubleValue();
                            double timeResume = (Double)pausedTime;
                            // The start moves forward by the paused time: start 100, paused at
                            // 130, resumed at 200 gives a new start of 170, so the 30 s before the
                            // pause still count as elapsed.
                            timeserver = timeResume - timeserver;
                            double timevalue = gpJNIInterface.RestAPIGetDeviceUTCTime();
                            timevalue = timevalue - timeserver;
                            userInfos.remove("pausedTime");

                            //No necesitamos limpiar handler anterior.  Actualizar variables y continuar.
                            String timeResumeNew = String.valueOf(timevalue);
                            setVariable(sVarServer, timeResumeNew);
                            varpause = String.format("%s_timerpaused", var);
                            setVariable(varpause, "0");
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        //Se indica al SDK que el comando se ha completado.
        gpJNIInterface.GearCommandCompleted();
    }

    /**
     * Commnad: COMMAND_START_ACTION
     * Description: Ejecuta accion en proyecto.
     * Params:
     * - name = Nombre de la accion a ejecutar en el popup de la pantalla actual.
     *
     * @param params
     */
    private void commandStartAction(JSONObject params) {
        Log.d("gearpackEngine", "### commandStartAction");
        //Notifica al SDK que el comando se ha completado.
        gpJNIInterface.GearCommandCompleted();

        String previewaction = "";
        String path = "";
        if (params != null) {
            try {
                //Obtiene el nombre de la accion.
                previewaction = params.getString("name");

                if (!TextUtils.isEmpty(previewaction)) {
                    gearViewController pageView = currentUI();
                    if (pageView != null) {
                        // Only popups carry a path in _popupList; with a page on top, nothing
                        // starts.
                        HashMap<String, Object> infos = _popupList.get(pageView.getPageId());
                        if (infos != null && !infos.isEmpty()){
                            String popup = (String)infos.get("json");
                            JSONObject jsonObj = new JSONObject(popup);
                            try {
                                //Ejecuta la accion.
                                path = jsonObj.getString("path");
                                gpJNIInterface.GearStartAction(path, previewaction);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Commnad: COMMAND_WAIT.
     * Description: Delay establecido en segundos que esperara antes de indicar al SDK que continue su ejecucion.
     * - delay = Segundos a esperar.
     * @param params
     */
    private void commandWait(JSONObject params) {
        Log.d("gearpackEngine", "### commandWait");
        if (params != null) {
            try {
                //convierte json
                String delay = params.getString("delay");
                if (!TextUtils.isEmpty(delay)) {
                    //Delay convertido a milisegundos.
                    float fDelay = Float.parseFloat(delay);
                    // '1.5' waits 1500 ms on this thread's looper before completing.
                    long lDelay = (long) (1000 * fDelay);

                    Handler timer = new Handler();
                    //Una vez alcanzado el tiempo objetivo se ejecuta el runable.
                    timer.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //Se indica al SDK que el comando se ha completado.
                            gpJNIInterface.GearCommandCompleted();
                        }
                    }, lDelay);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Commnad: COMMAND_TRACK_EVENT.
     * Description: Publica un evento de analitica, junto con los parametros adicionales recibidos.
     * Params:
     * - event = Nombre del evento.
     * - Todos los demas parametros se envian como atributos del evento.
     * @param params
     */
    private void commandTrackEvent(JSONObject params) {
        Log.d("gearpackEngine", "### commandTrackEvent");
        if (params != null) {
            try {
                //Notifica que el comando se ha completado.
                gpJNIInterface.GearCommandCompleted();

                //Obtiene los atributos.
                Map<String, String> dict = new HashMap<>();
                Iterator<String> allKeys = params.keys();
                while (allKeys.hasNext()) {
                    String key = allKeys.next();
                    if (!key.equals("event")) {
                        // Every key other than 'event' becomes an event attribute, as text.
                        dict.put(key, params.getString(key));
                    }
                }

                //Registra el evento.
                gearAnalytics.trackEvent(params.getString("event"), dict);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Esta sin funcion por el momento.
     * @param params
     */
    private void commandSetDatasourceOffset(JSONObject params) {
        Log.d("gearpackEngine", "### commandSetDatasourceOffset");
        gpJNIInterface.GearCommandCompleted();
    }

    /**
     * Commnad: COMMAND_SEND_EMAIL.
     * Description: Crea un email en funcion de los campos recibidos.
     * Params:
     * - title = Es el asunto del correo.
     * - message = Es el contenido del correo.
     * - email = Es el correo del destinatario.
     * - fail = Expresion que se evalua si esta presente.
     * @param params
     */
    private void commandSendEmail(JSONObject params) {
        Log.d("gearpackEngine", "### commandSendEmail");

        if (params != null) {
            String title = "";
            String message = "";
            String email = "";

            try {
                // Obtiene el titulo del mensaje.
                String titleProp = getValueFromJson("title", params);
                if (titleProp == null) {
                    title = "";
                } else {
                    title = gpJNIInterface.ConfigEvalExpression(titleProp);
                }

                // Obtiene el valor del campo "message".
                String messageProp = getValueFromJson("message", params);
                if (messageProp == null) {
                    message = "";
                } else {
                    message = gpJNIInterface.ConfigEvalExpression(messageProp);
                }

                // Obtiene el valor del campo "email".
                String emailProp = getValueFromJson("email", params);
                if (emailProp == null) {
                    email = "";
                } else {
                    email = gpJNIInterface.ConfigEvalExpression(emailProp);
                }

                // Obtiene el valor del campo "fail".
                String failProp = getValueFromJson("fail", params);
                if (failProp != null) {
                    gpJNIInterface.ConfigEvalExpression(failProp);
                }

                Intent emailIntent = new Intent();
                emailIntent.setAction(Intent.ACTION_SENDTO);
                // mailto: followed by the evaluated address.
                emailIntent.setData(Uri.parse("mailto:"+email));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                emailIntent.putExtra(Intent.EXTRA_TEXT, message);

                getParentActivity().startActivity(emailIntent);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
            
        //Se indica al engine que el comando ha finalizado.
        gpJNIInterface.GearCommandCompleted();
    }

    /**
     * Commnad: COMMAND_FINISH_GAME.
     * Description: Termina la ejecucion del projecto siguiente a nivel SDK para salir del proyecto que se este
     * ejecutando.
     * Params:
     * @param params
     */
    private void commandFinishGame(JSONObject params) {
        // From Lollipop on, the task is also removed from the recent-apps list.
        Log.d("gearpackEngine", "### commandFinishGame");
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getParentActivity().finishAndRemoveTask();
        }
        else {
            getParentActivity().finish();
        }
    }

    /**
     * Commnad: COMMAND_GET_TIME.
     * Description: Obtiene el tiempo de cierto temporizador para mostrarlo en pantalla.
     * Params:
     * - timer = Temporizador a evaluar.
     * - var = Variable donde se guarda el resultado.
     * - textformat = "true" si el resultado debe tener el formato de tiempo del temporizador.
     * @param params
     */
    private void commandGetTime(JSONObject params) {
        Log.d("gearpackEngine", "### commandGetTime");

        if (params != null) {
            String timerName = "";
            String varName = "";
            String textFormatString = "";
            boolean textFormat = false;


            try {
                // Obtiene el valor de la propiedad timer que es el temporizador a consultar.
                if (params.isNull("timer")) {
                    timerName = "";
                } else {
                    timerName = params.getString("timer");
                }

                // Obtiene el valor de la propiedad var que es la variable resultado a modificar.
                if (params.isNull("var")) {
                    varName = "";
                } else {
                    varName = params.getString("var");
                }
                // Obtiene el valor del campo "textFormat" que indica que si el resultado debe tener formato de tiempo.
                if (params.isNull("textformat")) {
                    textFormatString = "";
                } else {
                    textFormatString = params.getString("textformat");
                }
                if (!TextUtils.isEmpty(textFormatString) && textFormatString.equals("true")) {
                    textFormat = true;
                }

                if (!timerName.equals("") && !varName.equals("")) {
                    HashMap<String, Object> userInfos = _varTimer.get(timerName);
                    if (userInfos != null) {
                        String varserver = (String)userInfos.get("varserver");
                        String varsystem = (String)userInfos.get("varsystem");
                        String format = (String)userInfos.get("format");

                        // Elapsed seconds since the server start time, up to the pause while paused.
                        // With formatting, a countdown takes that value from the system base value
                        // and a stopwatch adds it, before conversion; without it, the raw
                        // difference is written with six decimals.
                        Object pausedTime = userInfos.get("pausedTime");
                        double timevalue = pausedTime != null ? (Double) pausedTime : gpJNIInterface.RestAPIGetUTCTime();
                        String stringTimeserver = gpJNIInterface.ConfigGetVariable(varserver);
                        double timeserver = Double.parseDouble(stringTimeserver);

                        timevalue = timevalue - timeserver;
                        if (textFormat) {
                            String stringTimesystem = gpJNIInterface.ConfigGetVariable(varsystem);
                            double timesystem = Double.parseDouble(stringTimesystem);
                            boolean countdown = TextUtils.equals((String) userInfos.get("type"),
                                    gpJNIInterface.CommandGetModeName(gpEnums.GearParams.PARAM_TIMER_TYPE_TIMER.ordinal()));
                            // A countdown with base 60 started 15 s ago gives 45; a stopwatch with
                            // base 10 gives 25.
                            timesystem = countdown ? timesystem - timevalue : timesystem + timevalue;
                            String timeFormat = gpJNIInterface.TimeSecondToFormat((int)(timesystem), format);
                            setVariable(varName, timeFormat);
                        }
                        else {
                            String timeFormat = String.format("%f", timevalue);
                            setVariable(varName, timeFormat);
                        }
                    }
                }
            } catch (JSONException e) {
                Log.d("gearpackEngine", "### Exception occured in [commandGetTime]: " + e);
            }
        }

        //Notifica al motor sobre la terminacion.
        gpJNIInterface.GearCommandCompleted();
    }

    /**
     * Comando: COMMAND_UPDATE_IMAGE.
     * Description: Aun sin implementar.
     * @param params
     */
    private void commandUpdateImage(JSONObject params) {
        Log.d("gearpackEngine", "### commandUpdateImage");
        Log.d("gearpackEngine", "### TO BE IMPLEMENTED");
    }
    //endregion

    //region Timer Commands

    /**
     * Actualiza el tiempo del temporizador especificado y sus variables derivadas
     * @param timer
     * @param userInfos HashMap contenedor de toda la informacion del timer.
     */
    private void updateTimer(final Handler timer, final HashMap<String, Object> userInfos) {
        String var = (String)userInfos.get("var");
        String varsystem = (String)userInfos.get("varsystem");
        String varserver = (String)userInfos.get("varserver");
        String action = (String)userInfos.get("action");
        String format = (String)userInfos.get("format");
        String type = (String)userInfos.get("type");
        String alert = (String)userInfos.get("alert");
        String alertGear = (String)userInfos.get("alert_gear");
        String min = (String)userInfos.get("min");
        String scale = (String)userInfos.get("alert_scale");
        Object pausedTime = userInfos.get("pausedTime");

        // Paused timers are skipped entirely, so their display stays frozen.
        if (!TextUtils.isEmpty(var) && !TextUtils.isEmpty(varsystem) && !TextUtils.isEmpty(varserver) &&
                !TextUtils.isEmpty(format) && pausedTime == null) {
            Log.d("gearpackEngine", "### Running updateTimer");
            //Obtiene el tiempo actual (del servidor), el tiempo del sistema y el tiempo del servidor.
            double curtime = gpJNIInterface.RestAPIGetUTCTime();
            String stringTimesystem = gpJNIInterface.ConfigGetVariable(varsystem);
            double timevalue = Double.parseDouble(stringTimesystem);
            String stringTimeserver = gpJNIInterface.ConfigGetVariable(varserver);
            double timeserver = Double.parseDouble(stringTimeserver);

            //Calcula la diferencia entre el tiempo actual y el del servidor.
            double diff = curtime - timeserver;

            String timerStrTimer = gpJNIInterface.CommandGetModeName(gpEnums.GearParams.PARAM_TIMER_TYPE_TIMER.ordinal());
            String timerStopWatch = gpJNIInterface.CommandGetModeName(gpEnums.GearParams.PARAM_TIMER_TYPE_STOPWATCH.ordinal());

            //Si es timer se resta la diferencia.
            if (type.equals(timerStrTimer)) {
                // Countdown: base 30 started 25 s ago gives 5; with alert 10 the gear pulses on
                // every tick from 10 down.
                timevalue = timevalue - diff;
                float endValue;
                //Valor minimo en el que termina el timer.
                if (min != null) {
                    endValue = Float.valueOf(min);
                } else {
                    endValue = 0;
                }

                if (alertGear != null && alert != null) {
                    //Verfica si se necesita activar.
                    if (timevalue <= Float.valueOf(alert)) {
                        //Se actualiza la vista en el UI Thread.
                        runSafelyOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                gpView gear = currentUI().getGear(alertGear);

                                //Se activa la animacion.
                                userInfos.put("animating", "true");
                                // Scales up to alert_scale, 2.0 by default from commandStartTimer,
                                // and back to 1 in 100 ms.
                                float floatScale = Float.valueOf(scale);
                                gear.setScaleX(floatScale);
                                gear.setScaleY(floatScale);
                                AnimatorSet animator = new AnimatorSet();
                                animator.playTogether(ObjectAnimator.ofFloat(gear, "scaleX", floatScale, 1),
                                        ObjectAnimator.ofFloat(gear, "scaleY", floatScale, 1));
                                animator.setDuration(100);
                                animator.addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                    }
                                });
                                animator.start();
                            }
                        });
                    }
                }

                // At or below min, 0 by default, the value is clamped, the plugin gets the
                // variable name, ticking stops and the timer's action runs at the current popup's
                // path.
                if (timevalue <= endValue) {
                    timevalue = endValue;
                    userInfos.remove("animating");
                    //Se indica al SDK que el timer ha concluido su ejecucion.
                    gearpackPlugin.notifyActionCallback(var);
                    stopTimer(var);
                    //Si se ha definido una accion para mandar a llamar al finalizar el timer
                    if (action != null) {
                        gearViewController pageView = currentUI();
                        if (pageView != null) {
                            HashMap<String, Object> infos = _popupList.get(pageView.getPageId());
                            if (infos != null && !infos.isEmpty()) {
                                try {
                                    //Se obtiene el json para ejecutar la accion desde ahi.
                                    String popup = (String) infos.get("json");
                                    JSONObject jsonObj = new JSONObject(popup);
                                    gpJNIInterface.GearStartAction(jsonObj.getString("path"), action);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                }
            }
            //Si es stopwatch se suma la diferencia.
            else if (type.equals(timerStopWatch)) {
                timevalue = timevalue + diff;
            }

            //Actualiza la variable de la interface.
            String timeFormat = gpJNIInterface.TimeSecondToFormat((int)timevalue, format);
            setVariable(var, timeFormat, true);
            // The raw seconds also go to session.<name>_value, where name is var without its first
            // 9 characters: 'userdata.clock' gives session.clock_value.
            String varname = String.format("session.%s_value", var.substring(9));
            String varvalue = String.valueOf(timevalue);
            setVariable(varname, varvalue, true);

            //Actualiza la interfaz.
            currentUI().updateContent();
        }
    }

    /**
     * Obtiene el objeto a partir de la llave especificada en el objeto JSON
     * @param key
     * @param object
     * @return String contenedor del valor formando por el objeto json.
     */
    private String getValueFromJson(String key, JSONObject object) {
        // Null for a missing or JSON-null key; any present value is returned as text.
        String value = null;
        if (object != null) {
            try {
                if (!object.isNull(key)) {
                    value = object.getString(key);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Agrega un nuevo timer en funcion de los datos proporcionados.
     * @param userInfos
     */
    private void addTimer(final HashMap<String, Object> userInfos) {
        // Registers a timer once: a var already in _varTimer only completes the command. Ticking
        // starts only when the saved base or start is non-zero; each tick runs updateTimer and
        // reposts after 1000 ms while the entry still holds its handler, which stopTimer clears.
        Log.d("gearpackEngine", "### addTimer");
        String stringTimesystem;
        String stringTimeserver;

        String var = (String)userInfos.get("var");
        if (!TextUtils.isEmpty(var)) {
            HashMap<String, Object> infos = _varTimer.get(var);

            String varsystem = (String) userInfos.get("varsystem");
            String varserver = (String) userInfos.get("varserver");

            if (infos == null) {
                stringTimesystem = gpJNIInterface.ConfigGetVariable(varsystem);
                stringTimeserver = gpJNIInterface.ConfigGetVariable(varserver);

                // Both companion values are parsed as floats.
                float timesystem = Float.parseFloat(stringTimesystem);
                float timeserver = Float.parseFloat(stringTimeserver);

                stringTimeserver = gpJNIInterface.ConfigGetVariable(varserver);  //Variable donde se guarda el tiempo del servidor.
                if (timeserver != 0 || timesystem != 0) {
                    final Handler timer = new Handler();
                    timer.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //Verifica si cancelo el timer.
                            Handler timer = (Handler)userInfos.get("timerObject");
                            if (timer != null) {
                                //Actualiza el timer.
                                updateTimer(timer, userInfos);
                                timer.postDelayed(this, 1000);
                            }

                        }
                    }, 1000);
                    //Guarda el handler una vez creado.
                    userInfos.put("timerObject", timer);
                }

                _varTimer.put(var, userInfos);
                gpJNIInterface.GearCommandCompleted();
            } else {
                gpJNIInterface.GearCommandCompleted();
            }
        }
    }

    /**
     * Reinicia el timer en funcion del identificador proporcionado.
     * @param var
     */
    private void restartTimer(String var) {
        // Replaces any pending ticks of the timer with a new loop that runs updateTimer every
        // second, reusing the handler when one exists.
        Log.d("gearpackEngine", "### restartTimer");
        if (!TextUtils.isEmpty(var) && !_varTimer.isEmpty()) {
            //Obtiene el handler actual del timer.
            final HashMap<String, Object> infos = _varTimer.get(var);

            Handler timer = null;
            if (infos != null) {
                timer = (Handler) infos.get("timerObject");
            }

            //Verifica si se encontro el handler.
            if (timer != null) {
                //Limpia el handler.
                timer.removeCallbacksAndMessages(null);
            }

            //Actualiza o crea la variable final con el nuevo handler creado.
            if (timer == null) {
                timer = new Handler();
            }
            final Handler finalTimer = timer;
            finalTimer.postDelayed(new Runnable() {
                @Override

                public void run() {
                    if (infos != null) {
                        //Obtiene el handler.
                        Handler timer = (Handler)infos.get("timerObject");

                        //Valida que no este desactivo.
                        if (timer != null) {
                            //Actualiza el tiempo restante.
                            updateTimer(finalTimer, infos);
                            finalTimer.postDelayed(this, 1000);
                        }
                    }
                }
            }, 1000);

            //Guarda el nuevo timer.
            if (infos != null) {
                infos.put("timerObject", finalTimer);
            }
        }
    }

    /**
     * Detiene el timer especificado en funcion del identificador proporcionado.
     * @param var
     */
    private void stopTimer(String var) {
        // Removes queued ticks and clears the handler, which ends the ticking loop at its next
        // check; start and base become 0 and user data is saved. The entry stays in _varTimer.
        Log.d("gearpackEngine", "### stopTimer");
        if (!TextUtils.isEmpty(var) && !_varTimer.isEmpty()) {
            HashMap<String, Object> userInfos = _varTimer.get(var);
            if (userInfos != null) {
                String varsystem = (String)userInfos.get("varsystem");
                String varserver = (String)userInfos.get("varserver");

                //Obtiene el handler del timer.
                Handler timer = (Handler)userInfos.get("timerObject");

                //Verifica si se encontro el handler.
                if (timer != null) {
                    //Limpia el handler.
                    timer.removeCallbacksAndMessages(null);
                    userInfos.put("timerObject", null);
                }

                //Actualiza las variables relacionadas al temporizador.
                setVariable(varserver, "0", true);
                setVariable(varsystem, "0", true);

                //Guarda los datos del usuario.
                saveUserData();
            }
        }
    }

    /**
     * Cancel all the timers and clean up.
     */
    private void resetVarTimer() {
        Log.d("gearpackEngine", "### resetVarTimer");
        //Recorre las variables registradas y cancela sus timers.
        for(String key : _varTimer.keySet()) {
            HashMap<String, Object> infos = _varTimer.get(key);
            if (infos != null && !infos.isEmpty()) {
                //Obtiene el handler.
                Handler timer = (Handler)infos.get("timerObject");
                if (timer != null) {
                    //Cancela el timer.
                    timer.removeCallbacksAndMessages(null);
                }
            }
        }

        //Limpia el listado de timers.
        _varTimer.clear();
        _varTimer = null;
    }
    //endregion

    //region IMPLEMENTACION DE CONTROL DE GEARS Y SUS VARIABLES
    public void untrackGear(final gpView gearToRemove) {
        // Removes the gear, by identifier, from every variable it was tracked under.
        Log.d("gearpackEngine", "### untrackGear");
        HashMap<String, gpView> varList;
        for (String key : _variables.keySet()) {
            varList = _variables.get(key);
            if (varList != null) {
                gpView existingGear = varList.get(gearToRemove.getIdentifier());
                if (existingGear != null) {
                    varList.remove(gearToRemove.getIdentifier());
                }
            }
        }
    }

    /**
     * Links a gear to a variable; an id already present keeps its first gear object. Before init
     * the map is null and nothing is tracked.
     */
    public void trackGear(gpView gear, String variable) {
        if (_variables != null) {
            HashMap<String, gpView> varList = _variables.get(variable);
            if (varList == null) {
                varList = new HashMap<>();
                _variables.put(variable, varList);
            }

            //Validar si ya se encuentra agregado el gear.
            gpView existingGear = varList.get(gear.getIdentifier());
            if (existingGear == null) {
                varList.put(gear.getIdentifier(), gear);
            }
        }
    }

    /**
     * For every reported variable, each tracked gear is refreshed through its controller, or
     * flagged to be tracked when it has none yet.
     */
    private void updateGearTrackingList(final String[] vars) {
        Log.d("gearpackEngine", "### updateGearTrackingList");
        if (vars != null && vars.length > 0) {
            for (String variable : vars) {
                if (!TextUtils.equals(variable, GPCONST_NOT_VARIABLE) && _variables != null) {
                    HashMap<String, gpView> varList = _variables.get(variable);
                    if (varList != null) {
                        for (String key : varList.keySet()) {
                            gpView gear = varList.get(key);
                            if (gear.getGearViewController() != null) {
                                gear.getGearViewController().trackGear(gear);
                            } else {
                                gear.setIsTrackGear(true);
                            }
                        }
                    }
                }
            }
        }
    }
    //endregion

    //region Audio
    //Inicia la musica de fondo si la musica esta habilitada en los datos del usuario.
    private void startBGM(String bgmFile, boolean loop) {
        Log.d("gearpackEngine", "### startBGM");
        if (!TextUtils.isEmpty(bgmFile)) {
            if (getSoundManager().getMediaPlayer() != null) {
                // A different file replaces the loaded music: any fade is cancelled and the old
                // player unloaded.
                if (!_bgmFilename.isEmpty() && !bgmFile.equals(_bgmFilename)) {
                    //Cancela el timer del desvanecimiento de la musica.
                    if (_musicTimer != null) {
                        _musicTimer.removeCallbacksAndMessages(null);
                    }
                    //Desecha el audio anterior.
                    getSoundManager().unloadMusic();
                }
            }
            _bgmFilename = bgmFile;

            boolean musicEnabled = false;
            //Lee el userdata.system_music_enabled.
            String result = gpJNIInterface.ConfigGetVariable("userdata.system_music_enabled");
            String volume = gpJNIInterface.ConfigGetVariable("session.system_music_volume");
            float music_volume = 1;
            if (isFloatNumber(volume)) {
                music_volume = Float.parseFloat(volume);
            }

            // Music plays only when userdata.system_music_enabled is 'true'; the file name is kept
            // either way for a later toggle.
            if (result.compareTo("true") == 0) {
                musicEnabled = true;
            }

            if (musicEnabled) {
                if (getSoundManager() != null) {
                    // A fade still running from stopBGM would lower and then unload this music.
                    if (_musicTimer != null) {
                        _musicTimer.removeCallbacksAndMessages(null);
                        _musicTimer = null;
                    }
                    getSoundManager().createMediaPlayer(_bgmFilename, music_volume);
                    //Carga el sonido.
                    getSoundManager().setLoopMusic(loop);
                    getSoundManager().playMusic();
                }
            }
        }
    }

    /**
     * Unloads the music, then runs a fade loop every 100 ms that lowers the stored volume by 0.1
     * until it falls under 0.1; from 1.0 that takes about ten steps, roughly one second.
     */
    private void stopBGM() {
        Log.d("gearpackEngine", "### stopBGM");
        if (getSoundManager() != null) {
            getSoundManager().unloadMusic();
        }
        _musicTimer = new Handler();
        _musicTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                fadeVolumeDown();
                if (_musicTimer != null) {
                    _musicTimer.postDelayed(this, 100);
                }
            }
        }, 100);
    }

    private void fadeVolumeDown() {
        Log.d("gearpackEngine", "### fadeVolumeDown");
        float volume = getSoundManager().getCurrentVolume();
        volume -= 0.1f;
        getSoundManager().setCurrentVolume(volume);
        getSoundManager().setVolume();
        //Libera el reproductor y detiene el timer cuando el volumen llega al minimo.
        if (volume < 0.1f) {
            getSoundManager().unloadMusic();
            _musicTimer.removeCallbacksAndMessages(null);
            _musicTimer = null;
        }
    }

    /**
     * In a game, the game is asked to pause its own music through the 'system_pause_music'
     * callback; otherwise the engine's music pauses and is marked for resume.
     */
    public void pauseMusic() {
        if (_gameRunning) {
            try {
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("callback", "system_pause_music");
                actionCallback(jsonParam);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            _resumeMusic = true;
            //Pausa la musica pues ya no se encuentra en el articulo.
            getSoundManager().pauseMusic();
        }
    }

    /**
     * Mirror of pauseMusic; outside a game, only music that pauseMusic marked is resumed.
     */
    public void resumeMusic() {
        Log.d("gearpackEngine", "### resumeMusic");
        if (_gameRunning) {
            try {
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("callback", "system_resume_music");
                actionCallback(jsonParam);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (getResumeMusic() == true) {
            getSoundManager().resumeMusic();
        }
    }
    //endregion


    /////////////////////////////////////////////////////////////////////

    public void saveUserData() {
        // Stamps userdata.system_last_saved with the server UTC time, stores every userdata
        // variable as JSON in gpUserData and, when the network was up at the last check, uploads
        // it. cbRestAPIGetUserData compares this stamp to choose between the server and local
        // copies.
        Log.d("gearpackEngine", "### saveUserData");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        String userId = sp.getString("gpUserID", null);
        double utcTime = gpJNIInterface.RestAPIGetUTCTime();

        gpJNIInterface.ConfigSetVariable("userdata.system_last_saved", String.valueOf(utcTime));

        String userdata = gpJNIInterface.ConfigDumpVariable("userdata");

        sp.edit().putString("gpUserData", userdata).apply();

        // _internetAvailable is refreshed only by updateInitialInternetConnection, at each
        // startGearpack.
        if (_internetAvailable) {
            gpJNIInterface.RestAPIUpdateUserData(userId, userdata);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // HTML5

    private void startHtml5Game() {
        // Creates a popup with no JSON as the web view, registers it under ID_POPUP_WEBVIEW and
        // adds it on top.
        Log.d("gearpackEngine", "### startHtml5Game");
        final gearPopupViewController webViewController = createPopup(null);
        // TODO move all code to popupViewController.
        if (webViewController != null) {
            webViewController.setPageId(ID_POPUP_WEBVIEW);
            getPopupController().addPopupViewController(webViewController, ID_POPUP_WEBVIEW);
            runSafelyOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _parentView.addView(webViewController.getRootView());
                }
            });
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // HELPERS

    public String getDeveloperPayload() {
        // SHA-256 of app id, key and user id concatenated, as 64 lowercase hex characters.
        Log.d("gearpackEngine", "### getDeveloperPayload");

        final String gpAppID = _appCurrentID;
        final String gpAppKey = _appCurrentKey;
        final String gpUserId = PreferenceManager.getDefaultSharedPreferences(getParentActivity()).getString("gpUserID", "");
        final String data = gpAppID + gpAppKey + gpUserId;
        return toEncryptedHashValue("SHA-256", data);
    }

    /**
     * Hex-encodes the digest two characters per byte ('%02x' gives 0a for 10 and ff for -1); an
     * unknown algorithm gives ''. getBytes uses the platform default charset.
     */
    private String toEncryptedHashValue(String algo, String data) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance(algo);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        if (md == null) {
            return "";
        } else {
            md.update(data.getBytes());

            byte byteData[] = md.digest();

            StringBuilder sb = new StringBuilder();
            for (byte aByteData : byteData) {
                String s = String.format("%02x", aByteData);
                sb.append(s);
            }
            return sb.toString();
        }
    }

    /**
     * True when the text parses as a JSON object or array: '[]' and '{}' pass, 'abc' fails.
     */
    public boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    /**
     * When the saved app id belongs to another app, the saved id is cleared and the downloaded
     * files deleted.
     */
    private void checkDeletePackage() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String appid = sp.getString("gpAppID", "");

        //check app id
        if (!TextUtils.equals(_appCurrentID, appid)) {
            //reset app id to empty.
            sp.edit().putString("gpAppID", "").apply();

            //delete folder
            deleteDownloadedFiles();
        }
    }

    private void deleteDownloadedFiles() {
        Log.d("gearpackEngine", "### deleteDownloadedFiles");
        // Deletes every top-level entry in the app files directory except "instant-run";
        // File.delete does not remove non-empty directories, and failures are ignored. The stored
        // app id goes too, so the next start downloads the files again instead of unzipping them.
        PreferenceManager.getDefaultSharedPreferences(getParentActivity()).edit().putString("gpAppID", "").apply();
        File[] fileNames = getParentActivity().getFilesDir().listFiles();
        for (File file : fileNames) {
            if (file != null && !TextUtils.equals(file.getName(), "instant-run")) {
                Log.d("gearpackEngine", "FileName:" + file.getName());
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // DEBUG MENU

    public gpAppInfoData getAppInfo() {
        // Placeholders stand in for a missing name or version in the debug info.
        Log.d("gearpackEngine", "### getAppInfo");

        gpAppInfoData appinfo = new gpAppInfoData();
        appinfo.setAppName(TextUtils.isEmpty(_appName) ? "empty app" : _appName);
        appinfo.setAppVersion(TextUtils.isEmpty(_appCurrentVersion) ? "empty version" : _appCurrentVersion);

        return appinfo;
    }

    public void debugMenuInfos() {
        gpAppInfoData appinfo = getAppInfo();
        String appName = appinfo.getAppName();
        String appVersion = appinfo.getAppVersion();

        String message = "App Name: " + appName + "\nApp Version: " + appVersion;

        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());

        builder.setTitle("Infos");
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog alert = builder.create();
        // FLAG_NOT_FOCUSABLE keeps the dialog window from taking focus from the activity window.
        alert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        alert.show();
    }

    /**
     * Refused while the popup list shows. Otherwise flags a restart in preferences, clears the
     * native config and downloaded files, tears down views and controllers, and runs init again
     * with the same id, key and game view.
     */
    public void debugMenuRestart() {
        Log.d("gearpackEngine", "### debugMenuRestart");

        if (getDebugIsShowPopup()) {
            Toast.makeText(getParentActivity(),
                    "Error: Please close popup list.",
                    Toast.LENGTH_SHORT).show();
        } else {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getParentActivity());
            sp.edit().putBoolean("gpRestartGearpack", true).apply();

            // reset gpc.
            gpJNIInterface.ConfigReset();

            // delete files.
            deleteDownloadedFiles();

            // destroy old popup and page view controllers; the game view that setContentView put there stays.
            if (_parentView != null) {
                _parentView.removeAllViews();
                if (_gameView != null) {
                    _parentView.addView(_gameView);
                }
                _parentView = null;
            }
            // destroy loading views
            releaseSplashView();
            releaseOverlayRectView();
            releaseLoadingView();

            if (getPageController() != null) {
                getPageController().reset();
                getParentActivity().getFragmentManager().beginTransaction().remove(getPageController()).commit();
                _pageController = null;
            }

            if (getPopupController() != null) {
                getPopupController().reset();
                _popupController = null;
            }

            gpBitmapCache.getInstance().onDestroy();

            // init receives the same id and key; files were already deleted above.
            init(_appCurrentID, _appCurrentKey, getParentActivity(), _gameView);
        }
    }

    /**
     * Flags a restart, deletes the files and finishes the activity.
     */
    public void debugMenuBackToMenu() {
        Log.d("gearpackEngine", "### debugMenuBackToMenu");
        if (getDebugIsShowPopup()) {
            Toast.makeText(getParentActivity(),
                    "Error: Please close popup list.",
                    Toast.LENGTH_SHORT).show();
        } else {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getParentActivity());
            sp.edit().putBoolean("gpRestartGearpack", true).apply();

            // delete files.
            deleteDownloadedFiles();

            getParentActivity().finish();
        }
    }

    /**
     * Full-screen list of every popup id from the native config, comma-separated there. Tapping
     * one shows it over the list and sets the debug flags that hold back UI_SHOW and GAME_STARTED;
     * Close removes the list, clears the flag and completes the pending command.
     */
    public void debugMenuPopupList() {
        Log.d("gearpackEngine", "### debugMenuPopupList");

        if (getDebugIsShowPopup()) {
            Toast.makeText(getParentActivity(),
                    "Error: Already opened popup list.",
                    Toast.LENGTH_SHORT).show();
        } else {
            if (getPopupController() != null) {
                getPopupController().reset();
            }

            _debugPopupListContainerView = new LinearLayout(getParentActivity());
            _debugPopupListContainerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            _debugPopupListContainerView.setOrientation(LinearLayout.VERTICAL);
            _debugPopupListContainerView.setBackgroundColor(Color.WHITE);

            String popupIds = gpJNIInterface.ConfigGetAllPopupID();
            final String[] popupIdArray = popupIds.split(",");

            ListView dynamicList = new ListView(getParentActivity());
            dynamicList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));

            ArrayAdapter<String> itemsAdapter = new ArrayAdapter<>(getParentActivity(), android.R.layout.simple_expandable_list_item_1, popupIdArray);
            dynamicList.setAdapter(itemsAdapter);
            dynamicList.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final String selectedMenu = popupIdArray[position];
                    Log.d("gearpackEngine", "selectedMenu: " + selectedMenu);
                    setDebugIsShowPopup(true);
                    setDebugShowedPopupId(selectedMenu);
                    showUI(selectedMenu, "popup", false, false);
                }
            });
            _debugPopupListContainerView.addView(dynamicList);

            Button closeButton = new Button(getParentActivity());
            closeButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
            closeButton.setText("Close");
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setDebugIsShowPopup(false);
                    _debugPopupListContainerView.setVisibility(View.INVISIBLE);
                    _debugPopupListContainerView.removeAllViews();
                    _parentView.removeView(_debugPopupListContainerView);
                    _debugPopupListContainerView = null;
                    gpJNIInterface.GearCommandCompleted();
                }
            });
            _debugPopupListContainerView.addView(closeButton);

            _parentView.addView(_debugPopupListContainerView);
        }
    }

    /**
     * Shows the native dump of all dictionaries as text, with a close button that works like the
     * popup list's.
     */
    public void debugMenuSaveData() {
        Log.d("gearpackEngine", "### debugMenuSaveData");

        // get all config variable.
        String allDictionary = gpJNIInterface.ConfigGetAllDictionary();
        Log.d("gearpackEngine", "allDictionary: " + allDictionary);

        _debugPopupListContainerView = new LinearLayout(getParentActivity());
        _debugPopupListContainerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        _debugPopupListContainerView.setOrientation(LinearLayout.VERTICAL);
        _debugPopupListContainerView.setBackgroundColor(Color.WHITE);

        TextView dictionaryView = new TextView(getApplicationContext());
        dictionaryView.setText(allDictionary);
        _debugPopupListContainerView.addView(dictionaryView);

        Button closeButton = new Button(getParentActivity());
        closeButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
        closeButton.setText("Close");
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDebugIsShowPopup(false);
                _debugPopupListContainerView.setVisibility(View.INVISIBLE);
                _debugPopupListContainerView.removeAllViews();
                _parentView.removeView(_debugPopupListContainerView);
                _debugPopupListContainerView = null;
                gpJNIInterface.GearCommandCompleted();
            }
        });
        _debugPopupListContainerView.addView(closeButton);

        _parentView.addView(_debugPopupListContainerView);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // HELPERS2

    private String getCommandId(int id) {
        // Name of the GearCommand with this ordinal, for logs; an unknown id gives 'Not found
        // cmd!'.
        for (gpEnums.GearCommand cmd : gpEnums.GearCommand.values()) {
            if (id == cmd.ordinal()) {
                return cmd.toString();
            }
        }
        return "Not found cmd!";
    }
}
