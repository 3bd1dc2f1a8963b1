package com.ralvevia.gearpack;
import android.text.TextUtils;
import android.util.Log;
import com.ralvevia.gearpack.ads.gpAdMobManager;
import com.ralvevia.gearpack.plugins.gearpackPlugin;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class gearpackEngine {

    public interface OnPopupCallback {
        void onHide();
    }

    /**
     * Selects AdMob mediation over the direct ad network; true unless changed elsewhere.
     */
    private boolean _useMediation = true;
    private String _rewardAction;
    private String _rewardFailed;
    private boolean _resumeMusic;
    /**
     * Remaining-request countdown per page id, used by commandShowAd.
     */
    private Map<String, Integer> _adFrequency = null;

    public void actionCallback(JSONObject params) {
        Log.d("gearpackEngine", "### actionCallback");

        try {
            if (params != null) {
                // A non-empty callback takes priority; the message is used only when callback is
                // missing, null or empty, and is evaluated for variables before being passed on.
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

    public void gearObjCCommandCallback(int commandID, String sParameter) {
        Log.d("gearpackEngine", "### gearObjCCommandCallback");
        Log.d("gearpackEngine", "commandID = " + commandID);

        // The action is marked running before parsing; when sParameter is null, "null" or
        // unparseable, or the command ID matches no branch, nothing here calls
        // GearCommandCompleted.
        gpJNIInterface.GearSetActionRunning(true);

        // The literal string "null" is treated the same as a Java null and no command is run.
        if (sParameter != null && !TextUtils.equals(sParameter, "null")) {
            try {
                final JSONObject params = new JSONObject(sParameter);

                // Command IDs are compared against enum ordinals, so gpEnums.GearCommand must stay
                // in the same order as the IDs sent from native code.
                if (commandID == gpEnums.GearCommand.UI_SHOW.ordinal()) {
                    // While the debug popup is showing, UI_SHOW and GAME_STARTED are acknowledged
                    // without running so the command queue keeps moving.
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
     * Runs on the UI thread; a null parentView falls back to the top popup, or else the current
     * page.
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
     * True when no popup is open, including when there is no popup controller at all.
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
     * A popup on top of the stack takes precedence over the current page; returns null when
     * neither controller is available.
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

                // Any non-empty mode other than the popup mode name maps to the overlay mode; an
                // unknown mode never fails.
                String modal = !TextUtils.isEmpty(mode) && !mode.equals(popup_mode) ? overlay_mode : popup_mode;
                // Hiding the previous UI is the default: only an explicit value other than "true"
                // turns it off, so a missing or empty key means hide.
                boolean hidePrevious = (!TextUtils.isEmpty(hide_previous_ui) && !hide_previous_ui.equals("true")) ? false : true;
                // Fade is opt-in: only the exact string "true" enables it.
                boolean fade = params.isNull("fade") || !params.getString("fade").equals("true") ? false : true;

                // A missing id throws JSONException, so showUI is skipped and no completion is
                // sent from here.
                showUI(params.getString("id"), modal, hidePrevious, fade);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void commandHideUI(final JSONObject params) {
        Log.d("gearpackEngine", "### commandHideUI");

        if (params != null) {
            try {
                boolean fade = params.isNull("fade") || !params.getString("fade").equals("true") ? false : true;

                // Completion is deferred until the hide finishes, and the action callback runs
                // before the command is reported complete.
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

    private void commandShowAd(JSONObject params)
    {
        Log.d("gearpackEngine", "### commandShowAd");

        try {
            String frequency = params.isNull("frequency") ? "" : params.getString("frequency");

            final gearViewController currentVC = currentUI();
            int count = 0;

            if (!TextUtils.isEmpty(frequency)) {
                int freIndex = 0;
                // A non-numeric frequency throws NumberFormatException, which the JSONException
                // handler below does not catch.
                int currentFreq = Integer.parseInt(frequency);

                // A frequency of 0 is treated as 1, so the ad shows on every request instead of
                // never.
                if (currentFreq == 0)
                    currentFreq = 1;

                final String pageId = currentVC.getPageId();

                // The first request on a page never shows an ad unless frequency is 1: count
                // starts at frequency-1 and the stored value is the remaining countdown. Example
                // with frequency 3: first call stores 2 and skips, second call stores 1 and skips,
                // third call reaches 0, shows the ad and resets to 3. _adFrequency must be
                // non-null here, and currentVC must exist once a frequency is given.
                if (!_adFrequency.containsKey(pageId)) {
                    count = currentFreq - 1;
                    if (currentFreq == 1) {
                        _adFrequency.put(pageId, currentFreq);
                    } else {
                        _adFrequency.put(pageId, currentFreq - 1);
                    }
                } else {
                    freIndex = _adFrequency.get(pageId) - 1;
                    count = freIndex;
                    int freCount = freIndex;
                    if (freIndex == 0) {
                        _adFrequency.put(pageId, currentFreq);
                    } else {
                        _adFrequency.put(pageId, freCount);
                    }
                }
            }

            // With no frequency given, count stays 0 and the ad is shown on every request.
            if (count == 0) {
                if (_useMediation)
                    showMediationAd(params);
                else
                    showNetworkAd(params);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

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
                // Music counts as running only when the stored setting is exactly "true".
                if (gpJNIInterface.ConfigGetVariable("userdata.system_music_enabled").equals("true"))
                    isMusicRunning = true;

                // Resets the shared flag before each show; only the local resumeMusic value is
                // handed to the ad network.
                _resumeMusic = false;
                if (TextUtils.equals(type, adInterstitial)) {
                    // Marks interstitials unavailable even when none is ready and a load is only
                    // started.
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
                        // When no ad is ready, a load is started and the command completes at
                        // once, so the script never waits for the ad.
                        getGearAdNetwork().loadInterstitial();
                        gpJNIInterface.GearCommandCompleted();
                    }
                } else if (TextUtils.equals(type, adVideo)) {
                    if (getGearAdNetwork().isInterstitialVideoReady()) {
                        setVariable("session.system_video_ads_available", "false", true);

                        // Music is paused only if it was enabled, and the flag tells the video
                        // player whether to restart it afterwards.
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

                        // A missing success key throws JSONException after music was paused and
                        // the ad became unavailable, so no ad is shown and the command is not
                        // completed.
                        getGearAdNetwork().showRewardVideo(params.getString("success"), resumeMusic);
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

    private void showMediationAd(JSONObject params) {
        Log.d("gearpackEngine", "### showMediationAd");

        if (params != null) {
            try {
                final String type = params.getString("type");
                final String adInterstitial = gpJNIInterface.CommandGetModeName(gpEnums.GearParams.PARAM_AD_TYPE_INTERSTITIAL.ordinal());
                final String adVideo = gpJNIInterface.CommandGetModeName(gpEnums.GearParams.PARAM_AD_TYPE_VIDEO.ordinal());
                final String adRewardVideo = gpJNIInterface.CommandGetModeName(gpEnums.GearParams.PARAM_AD_TYPE_REWARDVIDEO.ordinal());

                // The return value is discarded; only the logging side effect happens.
                currentUI();

                boolean isMusicRunning = false;
                if (gpJNIInterface.ConfigGetVariable("userdata.system_music_enabled").equals("true"))
                    isMusicRunning = true;

                _resumeMusic = false;
                if (TextUtils.equals(type, adInterstitial)) {

                    // Both a non-null ad object and a loaded state are required before showing;
                    // otherwise the command completes immediately.
                    if (gpAdMobManager.getInterstitial() != null && gpAdMobManager.getInterstitial().isLoaded()) {
                        setVariable("session.system_interstitial_ads_available", "false", true);

                        // Analytics
                        Map<String, String> parameters = new HashMap<String, String>();
                        parameters.put("type","interstitial_static");
                        parameters.put("network",gpAdMobManager.getInterstitial().getAdNetworkClassName());
                        gearAnalytics.trackEvent("showAd", parameters);

                        gpAdMobManager.showInterstitial();
                    } else {
                        gpJNIInterface.GearCommandCompleted();
                    }

                } else if (TextUtils.equals(type, adVideo)) {

                    if (gpAdMobManager.getInterstitialVideo() != null && gpAdMobManager.getInterstitialVideo().isLoaded()) {
                        setVariable("session.system_video_ads_available", "false", true);

                        // In mediation mode nothing passes a resume flag, so resuming music is
                        // left to code outside this method.
                        if (isMusicRunning)
                            pauseMusic();

                        // Analytics
                        Map<String, String> parameters = new HashMap<String, String>();
                        parameters.put("type","interstitial_video");
                        // Reports the network class name of the interstitial object, not the video
                        // one.
                        parameters.put("network",gpAdMobManager.getInterstitial().getAdNetworkClassName());
                        gearAnalytics.trackEvent("showAd", parameters);

                        gpAdMobManager.showInterstitialVideo();
                    } else {
                        gpJNIInterface.GearCommandCompleted();
                    }

                } else if (TextUtils.equals(type, adRewardVideo)) {

                    if (gpAdMobManager.getRewardVideo() != null && gpAdMobManager.getRewardVideo().isLoaded()) {
                        // The success and failed actions are kept in fields so they can be run
                        // after the reward video closes.
                        _rewardAction = params.isNull("success") ? "" : params.getString("success");
                        _rewardFailed = params.isNull("failed") ? "" : params.getString("failed");
                        setVariable("session.system_reward_ads_available", "false", true);

                        if (isMusicRunning)
                            pauseMusic();

                        // Analytics
                        Map<String, String> parameters = new HashMap<String, String>();
                        parameters.put("type","reward_video");
                        parameters.put("network","");
                        gearAnalytics.trackEvent("showAd", parameters);

                        gpAdMobManager.showRewardVideo();
                    } else {
                        // With no reward video loaded, the failed action runs right away if one is
                        // given; otherwise the command just completes.
                        _rewardFailed = params.isNull("failed") ? "" : params.getString("failed");
                        setVariable("session.system_reward_ads_available", "false", true);

                        if (!TextUtils.isEmpty(_rewardFailed)) {
                            gpJNIInterface.GearGoToAction(_rewardFailed);
                            // Clears the failed action once used so it cannot be triggered a
                            // second time.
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
}
