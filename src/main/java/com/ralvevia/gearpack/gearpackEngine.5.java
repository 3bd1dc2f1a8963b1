package com.ralvevia.gearpack;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.FragmentTransaction;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.ralvevia.gearpack.animations.gearAnimation;
import com.ralvevia.gearpack.plugins.gearpackPlugin;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONException;
import org.json.JSONObject;

public class gearpackEngine {
    public interface OnPopupCallback {
        void onHide();
    }

    private static final AtomicInteger sNextGeneratedId;
    private boolean _interfaceLocked = false;
    private ImageView _splashView = null;
    private ImageView _loadingView = null;
    private TextView _splashLabelProgression= null;
    private LinearLayout _overlayRectView = null;
    private ViewGroup _parentView = null;
    private ViewGroup _gameView = null;
    private gearPageController _pageController = null;
    private gearPopupController _popupController = null;
    private boolean _useMediation = true;
    private boolean _gameRunning = false;
    private Map<String, HashMap<String, Object>> _popupList;
    private boolean _exitFade;

    private void bootstrap() {
        Log.d("gearpackEngine", "### bootstrap");
        saveUserData();
        int appMode = gpJNIInterface.ConfigGetMode();
        // Unmanaged and None skip the UI pages and start the game straight away. Managed shows
        // page 0 under the splash and fades the splash out. Any other mode does nothing here.
        if ((appMode != gpEnums.GearAppMode.Unmanaged.ordinal()) && (appMode != gpEnums.GearAppMode.None.ordinal())) {
            if (appMode == gpEnums.GearAppMode.Managed.ordinal()) {
                showPages();
                // The splash is raised above the page fragment just added, so the page stays
                // hidden until the fade ends.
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
                                    // The main page's action starts and readiness is reported only
                                    // after its appear animation. In managed mode, notifyReady is
                                    // therefore not sent until the page is visible.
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

    private void startGame(final boolean removeSplash) {
        Log.d("gearpackEngine", "### startGame");
        // The interface stays locked from here until gameStarted finishes its fade-out.
        _interfaceLocked = true;
        gpJNIInterface.GearClearAction();
        // If the game is already running, the loading fade is skipped but the lock and action
        // clear still apply.
        if ( ! _gameRunning) {
            getLoadingView().clearAnimation();
            getLoadingView().setAlpha(0.0f);
            // The view is detached from any current parent first, because addView throws if the
            // view already has a parent.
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
                    // The splash is removed here only on the unmanaged path. In managed mode it
                    // has already been released, so getSplashView() is checked too.
                    if (removeSplash && getSplashView() != null) {
                        getParentView().removeView(getOverlayRectView());
                        getParentView().removeView(getSplashView());
                        releaseSplashView();
                        releaseOverlayRectView();
                    }
                    // start game
                    int appTarget = gpJNIInterface.ConfigGetTarget();
                    // The HTML5 target is started here directly. Other targets stop the background
                    // music and hand off to the plugin.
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

    private String getOSVersion() {
        return ("Android OS "+Build.VERSION.RELEASE+" / API-"+Build.VERSION.SDK_INT);
    }

    private String getDeviceName() {
        return Build.MODEL;
    }

    private String getVersionName() {
        String appVersionName = "";
        try {
            PackageInfo pInfo = getParentActivity().getPackageManager().getPackageInfo(getParentActivity().getPackageName(), 0);
            // If the package lookup fails, an empty string is returned.
            appVersionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersionName;
    }

    private String getVersionCode() {
        String appVersionCode = "";
        try {
            PackageInfo pInfo = getParentActivity().getPackageManager().getPackageInfo(getParentActivity().getPackageName(), 0);
            // versionCode is the int field, turned into a string. An empty string is returned if
            // the lookup fails.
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
        Log.d("gearpackEngine", "### showPages");

        if (getParentActivity() != null) {
            // SHOW MAIN PAGE (0)
            gearPageViewController pageView = _pageController.getPageViewController(0);
            if (pageView != null) {
                _pageController.addPageFragment(pageView);
            }
        }
    }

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
                    // When switching, the previous UI is dropped from the popup controller by both
                    // reference and key. Its view is removed from the parent only after the appear
                    // animation or the fade ends.
                    if (switchUI) {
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
                    getPopupController().addPopupViewController(popupView, popupId);
                    // hideTemporary may be changed above, so a final copy is needed for the
                    // Runnable.
                    final boolean finalHideTemporary = hideTemporary;
                    runSafelyOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            popupView.setModal(modal);
                            // Modal popups get a translucent black backdrop (alpha 0xAA);
                            // non-modal ones keep the page behind them fully visible.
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
                    // An unknown popup id, or an entry without a view, still reports the command
                    // as completed, so the native side is not left waiting.
                    gpJNIInterface.GearCommandCompleted();
                }
            } else {
                gpJNIInterface.GearCommandCompleted();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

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
                        // The popup is attached while the screen is fully covered, so the swap is
                        // never visible mid-way.
                        presentPopup(targetView, prevView, infos, hideTemporary, switchUI);
                        // presentPopup has just added the popup on top, so the fade view is raised
                        // again to keep covering it while it fades out.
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
                // The loading view is kept above any newly added popup, so a running load screen
                // is not covered.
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
                            // The command is reported complete only after the appear animation
                            // ends. The popup's own "path" action is started after that.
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

    private void hidePopup(final String popupId, final boolean temporary, final boolean fade, final OnPopupCallback onPopupCallback) {
        Log.d("gearpackEngine", "### hidePopup");
        final gearPopupViewController viewToHide = (gearPopupViewController)_popupList.get(popupId).get("view");
        runSafelyOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewToHide.startAnimation("disappear", null,  new gearAnimation.gearAnimationListener() {
                    @Override
                    public void onAnimationEnd() {
                        // With fade the overlay runs 0.4 s each way (400 ms); without it the
                        // duration is 0, the fade view is not added, and the removal logic still
                        // runs through the zero-length animator's end callback.
                        float maxDuration = fade ? 0.4f : 0.0f;
                        if (getFadeView().getParent() != null) {
                            ((ViewGroup)getFadeView().getParent()).removeView(getFadeView());
                        }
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
                                // currentUI() is read only after the hidden popup has been removed
                                // from the controller, so it returns whatever is now on top.
                                gearViewController viewToShow = currentUI();
                                Map<String, String> params = new HashMap<>();
                                // viewToShow is dereferenced here before the null check below, so
                                // a null current UI throws at this point rather than skipping the
                                // update.
                                params.put("name", viewToShow.getPageId());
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
                                // The fade-out only runs when the fade view was added above. With
                                // a zero duration there is nothing on screen to fade back out.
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

    public void fadeIn() {
        // This runs only once per set _exitFade; the flag is cleared before the fade so a repeat
        // call does nothing.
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

    private void createPageContainer() {
        // The page controller is created and attached only once; later calls keep the existing
        // one.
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

    public void setGearPage(BaseFragment fragment) {
        Log.d("gearpackEngine", "### setGearPage");
        ViewGroup rootView = _parentView;
        // Without a parent view the fragment is never added.
        if ( rootView != null ) {
            FragmentTransaction fragmentTransaction = getParentActivity().getFragmentManager().beginTransaction();
            fragmentTransaction.add(rootView.getId(), fragment);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // The page is put on the back stack, so Back pops the fragment.
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

    public static int generateViewId() {
        // Retries until compareAndSet succeeds, so two threads racing here never get the same ID.
        // The loser rereads the counter and tries again.
        for (;;) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            // Anything above 0x00FFFFFF restarts at 1, so every ID handed out lies in
            // 1..0x00FFFFFF and none is 0, which Android treats as no ID. For example, 0x00FFFFFF
            // is returned, and the next call returns 1.
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue))
                return result;
        }
    }

    /********************************************
    ** ENGINE UTILITIES
    *********************************************/

    public static String getLanguage() {
        Log.d("gearpackEngine", "### getLanguage");
        return Locale.getDefault().getLanguage();
    }

    public void setVariable(String var, String value) {
        boolean update = false;

        // Content is refreshed immediately only while the game is running.
        if ( _gameRunning ) {
            update = true;
        }

        setVariable(var, value, update);
    }

    public void setVariable(String var, String value, boolean update) {
        // An empty name or value is ignored, and so is an unchanged evaluated value. No native
        // write or refresh happens in either case.
        if (!TextUtils.isEmpty(var) && !TextUtils.isEmpty(value)) {
            String oldValue = gpJNIInterface.ConfigGetVariable(var);
            String newValue = gpJNIInterface.ConfigEvalVariable(value);
            // The evaluated new value is compared with the old one, but the raw expression is what
            // gets stored.
            if (newValue.compareTo(oldValue) != 0) {
                gpJNIInterface.ConfigSetVariable(var, value);
                if (update) {
                    String stringValue = gpJNIInterface.ConfigGetVariableName(var);
                    // The native side returns a comma-separated list of affected variable names.
                    // These are passed on to tracking updates.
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

    public int getDictonaryItemsCount(String key) {
        Log.d("gearpackEngine", "### getDictonaryItemsCount");
        return gpJNIInterface.ConfigGetDictionaryItemCount(key);
    }

    public void search(String type, String pattern, String kind, boolean all) {
        Log.d("gearpackEngine", "### search");
        gpJNIInterface.ConfigSearch(type, pattern, kind, all);
    }

    public void gameStarted() {
        Log.d("gearpackEngine", "### gameStarted");
        runSafelyOnUiThread(new Runnable() {
            @Override
            public void run() {
                _gameRunning = true;
                // update is false, so setting this flag triggers no content refresh. The refresh
                // happens once the loading fade ends.
                setVariable("session.system_game_running", "true", false);
                if (_gameView != null) {
                    _gameView.setVisibility(View.VISIBLE);
                }
                // The page UI is hidden, leaving the game view on screen.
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
                        // Unlocked only after the loading view has fully faded.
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
        // Only a mode exactly equal to "popup" is modal. TextUtils.equals treats null as not equal
        // here.
        showPopup(popupId, TextUtils.equals(mode, "popup"), hide, fade, false);
    }

    public void hideUI(String pageId, boolean temporary, boolean fade, final  OnPopupCallback popupCallback) {
        Log.d("gearpackEngine", "### hideUI");
        hidePopup(pageId, temporary, fade, popupCallback);
    }

    public void exitGame(String pageId) {
        Log.d("gearpackEngine", "### exitGame");
        try {
            // This does nothing unless the game is running. An empty or null page id is sent as
            // "".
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
}
