/*
 * Builds and drives one popup page: either a native view tree built by gearView from the popup
 * JSON, or, when no JSON is given, a full-screen WebView that loads the content URL from the app
 * config. newInstance stores the JSON, derives the page id and picks the mode before createView
 * builds the root, hooks the engine fade-in and attaches the debug menu. Gears built for the page
 * register through addGearView, which numbers them in build order. That number orders the batched
 * refreshes that trackGear queues and updateContent flushes on the UI thread. Animations run over
 * gears whose JSON declared one, and banner hosts recorded here receive the shared ad views in
 * updateBanners.
 */
package com.ralvevia.gearpack;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.ralvevia.gearpack.ads.admob.Banner;
import com.ralvevia.gearpack.ads.gpAdMobManager;
import com.ralvevia.gearpack.animations.gearAnimation;
import com.ralvevia.gearpack.debug.gpDebugMenu;
import com.ralvevia.gearpack.ui.gpView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class gearPopupViewController implements gearViewController {
    public static final String TAG = "gearPopupViewController";

    /**
     * Null marks a web view popup: newInstance switches to web view mode and setPageId skips
     * parsing.
     */
    private String _popupJson = null;
    private boolean _modal = false;

    private boolean _isWebView = false;
    private String _url = null;
    private WebView _webView = null;

    private View _rootView = null;

    private String _popupId = null;

    private gpDebugMenu _debugMenu = null;

    private gpView _topBannerHost = null;
    private gpView _bottomBannerHost = null;

    /**
     * Every gear passed to addGearView, in build order, so a gear's position here equals the ref
     * ID it was given.
     */
    private ArrayList<gpView> _views = new ArrayList<>();
    /**
     * Gears waiting for a content refresh, keyed by identifier, so a gear tracked twice before a
     * flush is queued once; updateContent empties it after each flush.
     */
    private HashMap<String, gpView> _gears = new HashMap<>();

    private String _animState = null;
    /**
     * Countdown of animations still running for the current non-appear state; each play's end
     * callback decrements it, and the caller's listener fires when it reaches zero.
     */
    private int _gearToAnimate = 0;
    /**
     * Gears whose JSON had a non-empty "animation" value; startAnimation and resetAnimation work
     * only over these.
     */
    private ArrayList<gpView> _animations = new ArrayList<>();

    public void addAnimations(gpView view) {
        _animations.add(view);
    }

    static gearPopupViewController newInstance(final String popupJson) {
        gearPopupViewController controller = new gearPopupViewController();
        // The JSON must be stored before the id is derived, because setPageId reads the stored
        // field.
        controller.setPageJson(popupJson);
        controller.setPageId();

        if (popupJson == null) {
            // The mode must be set before createView, which branches on it.
            controller.setIsWebView(true);
        }

        controller.createView();

        return controller;
    }

    @Override
    public String getPageJson() {
        return _popupJson;
    }

    public void setPageJson(String popupJson) {
        this._popupJson = popupJson;
    }

    public void setModal(boolean modal) {
        this._modal = modal;
    }
    public boolean getModal() {
        return this._modal;
    }

    public void setIsWebView(boolean isWebView) {
        this._isWebView = isWebView;
    }
    public boolean getIsWebView() {
        return this._isWebView;
    }
    public void setUrl(String url) {
        this._url = url;
    }
    public String getUrl() {
        return this._url;
    }
    public WebView getWebView() {
        return this._webView;
    }

    public void setPageId(String popupId) {
        this._popupId = popupId;
    }
    public String getPageId() {
        return this._popupId;
    }

    private void setPageId() {
        // web view popups have no page json
        if (_popupJson == null) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(_popupJson);
            // A missing or null "id" gives an empty id rather than leaving the id unset; malformed
            // JSON leaves the previous id in place and only prints the stack trace.
            setPageId(jsonObject.isNull("id") ? "" : jsonObject.getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<gpView> getViews() {
        return _views;
    }

    /**
     * Flattens the tree below v depth first. For each child, the list gets v again followed by the
     * child's subtree, so a group with three children appears three times and a group with no
     * children contributes nothing, not even itself.
     */
    private ArrayList<View> getAllChildren(View v) {
        if (!(v instanceof ViewGroup)) {
            ArrayList<View> viewArrayList = new ArrayList<View>();
            viewArrayList.add(v);
            return viewArrayList;
        }

        ArrayList<View> result = new ArrayList<View>();
        if (v instanceof ViewPager) {
            ViewPager vg = (ViewPager)v;
            // Pages of a ViewPager come from its adapter rather than from its attached children,
            // so pages not currently attached are still visited; this cast requires the adapter to
            // be a gearListAdapter.
            gearListAdapter adapter = (gearListAdapter)vg.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                View child = adapter.getView(i);

                ArrayList<View> viewArrayList = new ArrayList<View>();
                viewArrayList.add(v);
                viewArrayList.addAll(getAllChildren(child));

                result.addAll(viewArrayList);
            }
        } else {
            ViewGroup vg = (ViewGroup)v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);

                ArrayList<View> viewArrayList = new ArrayList<View>();
                viewArrayList.add(v);
                viewArrayList.addAll(getAllChildren(child));

                result.addAll(viewArrayList);
            }
        }
        return result;
    }

    public void createView() {

        if (_isWebView) {
            try {
                // The URL is read from message.config.contenturl in the engine's app config JSON.
                // If any of those keys is missing, the JSONException skips the whole branch and
                // the root stays unset.
                JSONObject jsonObject = new JSONObject(gearpackEngine.getInstance().getAppConfig());
                JSONObject contentObject = jsonObject.getJSONObject("message").getJSONObject("config");
                String url = contentObject.getString("contenturl");
                setUrl(url);

                View wrappedView = inlineFullWebViewShow(getUrl());

                if (gearpackEngine.getInstance().getLoadingView() != null) {
                    ViewGroup root = (ViewGroup)wrappedView;
                    // startGame has just faded the loading view in on the parent view: it moves over the page
                    if (gearpackEngine.getInstance().getLoadingView().getParent() != null) {
                        ((ViewGroup) gearpackEngine.getInstance().getLoadingView().getParent()).removeView(gearpackEngine.getInstance().getLoadingView());
                    }
                    root.addView(gearpackEngine.getInstance().getLoadingView());
                }

                _rootView = wrappedView;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Popup layout is tried first; when it yields no view, the same JSON is built as an
            // ordinary page.
            View rootView = gearView.setupPopup(gearpackEngine.getInstance().getApplicationContext(), getPageJson(), this);
            if (rootView == null) {
                rootView = gearView.setup(gearpackEngine.getInstance().getApplicationContext(), getPageJson(), this);
            }

            _rootView = rootView;
        }

        // Both run after either branch: the fade-in hook needs the finished root, and
        // setViewDidAppear does nothing if there is no root.
        setViewDidAppear();
        attachDebugMenu(_rootView);
    }

    public void setTouchListener() {
        if (_rootView != null) {
            _rootView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    boolean allow = true;
                    // While the engine locks the interface, the touch is left unconsumed before
                    // any child is examined.
                    if (gearpackEngine.getInstance().isInterfaceLocked()) {
                        return false;
                    }

                    // Only direct children of the root are checked, and the root must be a
                    // ViewGroup for these casts. Touch coordinates are compared with each child's
                    // native view bounds.
                    for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {

                        View child = ((ViewGroup) view).getChildAt(i);

                        if (child instanceof gpView) {
                            boolean isDisabled = ((gpView) child).IsDisabled();

                            int x = (int) ((gpView) child).getNativeView().getX();
                            int y = (int) ((gpView) child).getNativeView().getY();
                            int w = ((gpView) child).getNativeView().getWidth();
                            int h = ((gpView) child).getNativeView().getHeight();

                            int touchX = (int) motionEvent.getX();
                            int touchY = (int) motionEvent.getY();

                            // Rect.contains includes the left and top edges but excludes the right
                            // and bottom ones. A child at (10, 20) sized 100 by 50 gives the
                            // bounds (10,20)-(110,70), so a touch at (50, 40) on a disabled child
                            // makes the listener return false.
                            Rect rect = new Rect(x, y, x+w, y+h);

                            if (isDisabled && rect.contains(touchX, touchY)) {
                                allow = false;
                                break;
                            }
                        }
                    }

                    return allow;
                }
            });
        }
    }

    public void setViewDidAppear() {
        if (_rootView != null) {
            ViewTreeObserver obs = _rootView.getViewTreeObserver();
            // The listener is never removed and returns true so drawing proceeds, which means the
            // engine's fadeIn runs before every draw pass of the root's tree, not just the first.
            obs.addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {
                            gearpackEngine.getInstance().fadeIn();
                            return true;
                        }
                    }
            );
        }
    }

    private void attachDebugMenu(View view) {
        _debugMenu = new gpDebugMenu(gearpackEngine.getInstance().getParentActivity());
        _debugMenu.attachView(view);
    }

    public View inlineFullWebViewShow(final String url) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        _webView = gpWebViewActivity.createWebView(gearpackEngine.getInstance().getParentActivity());
        _webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String newUrl, Bitmap favicon) {
                super.onPageStarted(view, newUrl, favicon);

            }

            // Once a page finishes loading, every config variable and then every config dictionary
            // is pushed into it through gpSetupVariables, which the page must define. The name is
            // wrapped in quotes, but the value is inserted as written, so it is read as a
            // JavaScript expression such as a number or a JSON literal.
            public void onPageFinished(WebView view, String newUrl) {
                super.onPageFinished(view, newUrl);

                for (int i = 0; i < gpJNIInterface.ConfigGetVariableCount(); i++) {
                    final String name = gpJNIInterface.ConfigDumpVariableName(i);
                    final String variable = gpJNIInterface.ConfigDumpVariable2(i);
                    Log.d(TAG, "### name: " + name + ", ### variable: " + variable);

                    String javascript = String.format("javascript:gpSetupVariables(\"%s\", %s);", name, variable);
                    runJavascript(view, javascript);
                }

                for (int i = 0; i < gpJNIInterface.ConfigGetDictionaryCount(); i++) {
                    final String name = gpJNIInterface.ConfigDumpDictionaryName(i);
                    final String dictionary = gpJNIInterface.ConfigDumpDictionary(i);
                    Log.d(TAG, "### name: " + name + ", ### dictionary: " + dictionary);

                    String javascript = String.format("javascript:gpSetupVariables(\"%s\", %s);", name, dictionary);
                    runJavascript(view, javascript);
                }
            }
        });

        _webView.setWebChromeClient(new WebChromeClient() {
            // The page sends commands by calling alert() with a JSON message that carries "name"
            // and "parameters". Returning true suppresses the system dialog, and the finally block
            // always confirms, so the page's alert call returns even when parsing fails.
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                try {
                    Log.d(TAG, "url: " + url + ", message: " + message);

                    try {
                        JSONObject jsonObject = new JSONObject(message);
                        String commandName = jsonObject.getString("name");
                        // show_alert only logs its message; nothing is displayed.
                        if (TextUtils.equals(commandName, "show_alert")) {
                            String alertMsg = jsonObject.getJSONObject("parameters").getString("message");
                            Log.d(TAG, "=== alertMsg: " + alertMsg);
                        } else if (TextUtils.equals(commandName, "get_var")) {
                            JSONObject jsonParams = jsonObject.getJSONObject("parameters");
                            String scope = jsonParams.getString("scope");
                            String key = jsonParams.getString("key");
                            String varid = jsonParams.getString("varid");

                            // The config key is scope and key joined by a dot, so scope "user" and
                            // key "coins" look up "user.coins". If that key does not exist, no
                            // callback is made and the page never hears back for that varid.
                            String variableKey = String.format("%s.%s", scope, key);
                            if (gpJNIInterface.ConfigIsVariableExist(variableKey)) {
                                String variableValue = gpJNIInterface.ConfigGetVariable(String.format("%s.%s", scope, key));
                                // quote the values so they cannot break out of the string literals
                                String javascript = String.format("javascript:gpGetVariableCallback(%s, %s);", JSONObject.quote(varid), JSONObject.quote(variableValue));
                                runJavascript(view, javascript);
                            }
                        } else {
                            // Any other command name is passed whole, as re-serialized JSON, to
                            // the native command handler.
                            gpJNIInterface.GearExecuteCommand(jsonObject.toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } finally {
                    result.confirm();
                }

                return true;
            }
        });


        RelativeLayout webViewLayout = new RelativeLayout(gearpackEngine.getInstance().getParentActivity());
        _webView.setLayoutParams(layoutParams);
        webViewLayout.addView(_webView, layoutParams);

        // Loading starts only after both clients are installed, so the onPageFinished injection
        // cannot be missed.
        _webView.loadUrl(url);

        return webViewLayout;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void runJavascript(WebView webView, String javascript) {
        // API 19 is KitKat. Older devices run the script by loading the javascript: URL. Newer
        // ones evaluate the same string, where the leading "javascript:" parses as a statement
        // label, and the result is only logged.
        if (Build.VERSION.SDK_INT < 19) {
            webView.loadUrl(javascript);
        } else {
            webView.evaluateJavascript(javascript, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    Log.d(TAG, "=== onReceiveValue: " + value);
                }
            });
        }
    }

    public void webViewDestroy() {
        if (_webView != null) {
            // Loading is stopped and the view detached from its parent before destroy is called.
            _webView.stopLoading();

            ViewGroup webParent = (ViewGroup)_webView.getParent();
            if (webParent != null) {
                webParent.removeView(_webView);
            }

            _webView.destroy();
        }
    }

    @Override
    public void addGearView(final gpView gearView, final String gearJson) {
        if (gearView == null) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(gearJson);

            /* add animation gear */
            if (!jsonObject.isNull("animation")) {
                // Only gears with a non-empty "animation" value are registered for animation; a
                // JSON null or an empty string leaves the gear out.
                if (!jsonObject.getString("animation").isEmpty()) {
                    addAnimations(gearView);
                }
            }

            // The ref ID is taken before the gear is appended, so it equals the gear's index in
            // _views. Ref 7 on identifier "btn" gives "007_btn"; numbers above 999 keep all their
            // digits. Malformed gearJson skips numbering and registration entirely.
            gearView.setRefID(_views.size());
            gearView.setIdentifier(String.format(Locale.US, "%03d_%s", gearView.getRefID(), gearView.getIdentifier()));
            _views.add(gearView);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void trackGear(gpView view) {
        if (view == null) {
            return;
        }

        gpView foundView = _gears.get(view.getIdentifier());
        if (foundView == null) {
            // The first gear tracked under an identifier is kept; later ones with the same
            // identifier are dropped until the next flush.
            _gears.put(view.getIdentifier(), view);
        }
    }

    @Override
    public void updateContent() {
        // An empty queue posts nothing to the UI thread.
        if (_gears.isEmpty()) return;

        gearpackEngine.getInstance().runSafelyOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The map is read when the runnable runs, so gears tracked after posting but
                // before running are included in this flush and then cleared with it.
                ArrayList<gpView> sortedGear = new ArrayList<gpView>();
                for (String key : _gears.keySet()) {
                    gpView gearView = _gears.get(key);
                    sortedGear.add(gearView);
                }

                Collections.sort(sortedGear, new Comparator<gpView>() {
                    @Override
                    public int compare(gpView v1, gpView v2) {
                        int refId1 = v1.getRefID();
                        int refId2 = v2.getRefID();

                        // Ascending ref ID replays refreshes in build order: refs 5, 2 and 9
                        // update as 2, 5, 9.
                        return refId1 - refId2;
                    }
                });

                for (gpView gearView : sortedGear) {
                    gearView.updateContent();
                }

                _gears.clear();
            }
        });
    }

    @Override
    public gpView getGear(String alias) {
        gpView builtView = null;
        for (gpView gearBuilt : _views) {
            String gearId = gearBuilt.gpGetId();
            if (gearId != null && gearId.equals(alias)) {
                builtView = gearBuilt;
                break;
            }
        }

        return builtView;
    }

    @Override
    public void updateGear(final String id) {

        // Unlike getGear, this searches the live view tree, including ViewPager pages. Only the
        // first gpView whose non-empty id matches is refreshed, and the break keeps a view listed
        // more than once by getAllChildren from being updated twice.
        ArrayList<View> views = getAllChildren(getRootView());
        for (View view : views) {
            if (!(view instanceof gpView)) continue;

            String gearId = ((gpView)view).gpGetId();
            if (!TextUtils.isEmpty(gearId) && TextUtils.equals(gearId, id)) {
                ((gpView)view).updateContent();
                break;
            }
        }
    }

    @Override
    public View getRootView() {
        return _rootView;
    }

    @Override
    public void startAnimation(final String stateName, final String tag, final gearAnimation.gearAnimationListener listener) {
        try {
            // The counter and state are fields shared with the end callbacks of earlier plays, and
            // they are reset on every call.
            _gearToAnimate = 0;
            _animState = stateName;

            final ArrayList<gpView> availableAnim = new ArrayList<gpView>();
            if (!stateName.isEmpty()) {
                for (gpView view : _animations) {
                    if (view != null) {
                        JSONObject jobj = new JSONObject(view.getProperties());
                        // A gear qualifies only if its "animate" property, run through the config
                        // expression evaluator, gives exactly "true", and its animation infos
                        // contain an entry for this state; a missing "animate" evaluates the empty
                        // string.
                        String animatable = jobj.isNull("animate") ? "" : jobj.getString("animate");
                        animatable = gpJNIInterface.ConfigEvalExpression(animatable);
                        if (view.getGearAnimation() != null) {
                            JSONObject animInfos = new JSONObject(view.getGearAnimation().getInfos());
                            if (!animInfos.isNull(stateName) && animatable.equals("true")) {
                                _gearToAnimate += 1;
                                availableAnim.add(view);
                            }
                        }
                    }
                }

                // With no qualifying gear, the listener is told immediately so the caller's flow
                // continues.
                if (_gearToAnimate == 0) {
                    if (listener != null) {
                        listener.onAnimationEnd();
                    }
                } else if (getAnimState().equals("appear") || getAnimState().equals("switchAppear")) {

                    for (gpView v : availableAnim) {
                        if (v != null) {
                            v.getGearAnimation().play(stateName, tag, null);
                        }
                    }
                    availableAnim.clear();

                    if (listener != null) {
                        listener.onAnimationEnd();
                    }
                } else {
                    if (_gearToAnimate > 0) {
                        for (gpView view : availableAnim) {
                            if (view != null) {
                                // Other states wait for every play: with three qualifying gears
                                // the counter goes 3, 2, 1, 0, and only the callback that reaches
                                // zero clears the list and calls the listener once.
                                view.getGearAnimation().play(stateName, tag, new gearAnimation.gearAnimationListener() {
                                    @Override
                                    public void onAnimationEnd() {
                                        _gearToAnimate--;
                                        if (_gearToAnimate == 0) {
                                            availableAnim.clear();
                                            if (listener != null) {
                                                listener.onAnimationEnd();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            } else if (listener != null) {
                listener.onAnimationEnd();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void resetAnimation() {
        // Resets every registered animation regardless of which state last played.
        for (gpView view : _animations) {
            if (view != null && view.getGearAnimation() != null) {
                view.getGearAnimation().reset();
            }
        }
    }

    @Override
    public String getAnimState() {
        return _animState;
    }

    @Override
    public void updateBanners(final boolean useMediation) {
        gearpackEngine.getInstance().runSafelyOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (useMediation) {
                    if (_topBannerHost != null) {

                        if (gpAdMobManager.getTopBanner().getAdView().getParent() != null) {
                            ((ViewGroup) gpAdMobManager.getTopBanner().getAdView().getParent()).removeView(gpAdMobManager.getTopBanner().getAdView());
                            gpAdMobManager.getTopBanner().loadAd(gpAdMobManager.createAdRequest());
                        }

                        _topBannerHost.addView(gpAdMobManager.getTopBanner().getAdView());
                    }

                    if (_bottomBannerHost != null) {

                        if (gpAdMobManager.getBottomBanner().getAdView().getParent() != null) {
                            ((ViewGroup) gpAdMobManager.getBottomBanner().getAdView().getParent()).removeView(gpAdMobManager.getBottomBanner().getAdView());
                            gpAdMobManager.getBottomBanner().loadAd(gpAdMobManager.createAdRequest());
                        }

                        _bottomBannerHost.addView(gpAdMobManager.getBottomBanner().getAdView());
                    }
                } else {

                    if (_topBannerHost != null) {
                        if (gearpackEngine.getInstance().getGearAdNetwork().getTopBannerView().getParent() != null) {
                            ((ViewGroup)gearpackEngine.getInstance().getGearAdNetwork().getTopBannerView().getParent()).removeView(gearpackEngine.getInstance().getGearAdNetwork().getTopBannerView());
                            // true reloads the top banner and false the bottom one, matching the
                            // arguments used below.
                            gearpackEngine.getInstance().getGearAdNetwork().reloadBannerView(true);
                        }

                        _topBannerHost.addView(gearpackEngine.getInstance().getGearAdNetwork().getTopBannerView());

                    }

                    if (_bottomBannerHost != null) {
                        if (gearpackEngine.getInstance().getGearAdNetwork().getBottomBannerView().getParent() != null) {
                            ((ViewGroup)gearpackEngine.getInstance().getGearAdNetwork().getBottomBannerView().getParent()).removeView(gearpackEngine.getInstance().getGearAdNetwork().getBottomBannerView());
                            gearpackEngine.getInstance().getGearAdNetwork().reloadBannerView(false);
                        }

                        _bottomBannerHost.addView(gearpackEngine.getInstance().getGearAdNetwork().getBottomBannerView());
                    }

                }

            }
        });

    }

    @Override
    public Banner getBanner(final boolean topBanner, final gpView host) {

        Banner banner;

        if (topBanner) {
            banner = gpAdMobManager.getTopBanner();
        } else {
            banner = gpAdMobManager.getBottomBanner();
        }

        if (banner == null) {
            String unitId = gearpackEngine.getInstance().getBannerUnitID();
            if (topBanner) {
                gpAdMobManager.initTopBanner(host, unitId);
            } else {
                gpAdMobManager.initBottomBanner(host, unitId);
            }
            banner = topBanner ? gpAdMobManager.getTopBanner() : gpAdMobManager.getBottomBanner();
        }

        if (topBanner) {
            _topBannerHost = host;
        } else {
            _bottomBannerHost = host;
        }

        return banner;
    }

    @Override
    public void setBannerHost(boolean topBanner, gpView host) {
        // Records the host only; unlike getBanner, no banner is created.
        if (topBanner) {
            _topBannerHost = host;
        } else {
            _bottomBannerHost = host;
        }
    }

    public void resetViewTransform() {
        // Every gpView in the tree that has an animation is returned to its untransformed state.
        ArrayList<View> views = getAllChildren(getRootView());
        for (View view : views) {
            if (view instanceof gpView && ((gpView) view).getGearAnimation() != null) {
                ((gpView)view).getGearAnimation().resetTransform();
            }
        }
    }

    public void setViewTransform() {
        // Applies each animated gpView's transform across the whole tree, including ViewPager
        // pages.
        ArrayList<View> views = getAllChildren(getRootView());
        for (View view : views) {
            if (view instanceof gpView && ((gpView) view).getGearAnimation() != null) {
                ((gpView)view).getGearAnimation().setTransform();
            }
        }
    }

    public void resetVisibility() {
        ArrayList<View> views = getAllChildren(getRootView());
        for (View view : views) {
            if (view instanceof gpView) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setVisibility() {
        ArrayList<View> views = getAllChildren(getRootView());
        for (View view : views) {
            if (view instanceof gpView) {
                // Only the exact string "false" hides a gear; INVISIBLE keeps its layout space,
                // and null or any other value shows it.
                if (TextUtils.equals(((gpView)view).getVisible(), "false")) {
                    view.setVisibility(View.INVISIBLE);
                } else {
                    view.setVisibility(View.VISIBLE);
                }
            }
        }
    }

}
