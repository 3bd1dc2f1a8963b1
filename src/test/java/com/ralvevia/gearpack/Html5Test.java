/*
 * Tests the HTML5 target by rewriting the example app's config so that btn_play opens the web-view
 * popup on an inline data: page, then acting as that page by calling the engine's own chrome
 * client with alert() texts. ScriptedWebView records every script the engine evaluates in a static
 * list, so the tests can check what was pushed to the page. Setup starts the app and taps play
 * before each test, and tearDown stops the run afterwards. The tests cover the start-up variables,
 * the JSON commands sent by alert, and how back and exit_game behave around the game.
 */
package com.ralvevia.gearpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Job 22: the HTML5 target runs the game in the web-view popup, which talks to the engine through alert(). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Html5Test.ScriptedWebView.class)
public class Html5Test {
    /** The page of the example's HTML5 game; Robolectric runs no JavaScript, so the test plays its alert() calls. */
    private static final String GAME = "data:text/html,<script>function gpSetupVariables(n,v){}"
            + "function gpGetVariableCallback(id,v){}</script><p>game</p>";

    /** Keeps every script the engine evaluates in a web view. */
    @Implements(WebView.class)
    public static class ScriptedWebView extends ShadowWebView {
        /**
         * Static, so it is shared by all web views and kept between tests; it is cleared in setup
         * and again within a test.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Recorded before delegating, so the shadow's getLastEvaluatedJavascript still sees
            // the same script.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    private GearpackRun run;
    private WebView web;

    @Before
    public void playTheHtml5Game() throws Exception {
        // The lambda edits the config JSON before start. It adds a "levels" dictionary with one
        // item, which later reaches the page as gpSetupVariables("levels", [...]).
        GearpackRun.app(c -> {
            c.put("target", "html5");
            c.getJSONObject("config").put("contenturl", GAME);
            c.getJSONArray("dictionary").put(new JSONObject("{\"id\":\"levels\",\"parameters\":[\"name\",\"stars\"],"
                    + "\"items\":[{\"name\":\"forest\",\"stars\":\"3\"}]}"));
        });
        // Cleared before start so that only scripts from this run are checked.
        ScriptedWebView.scripts.clear();
        run = GearpackRun.start();
        run.tap("btn_play");
        // After play, the current UI is the web-view popup, as the first test asserts, so the cast
        // holds.
        web = ((gearPopupViewController) run.ui()).getWebView();
    }

    @After
    public void tearDown() throws Exception {
        run.stop();
    }

    /** What the page's alert(message) does: the engine's own chrome client takes it. */
    private boolean alert(String message) {
        // A one-element array, so that the anonymous receiver can set it. It turns true once the
        // engine finishes the JsResult; without that the page's alert would stay open.
        final boolean[] confirmed = {false};
        shadowOf(web).getWebChromeClient().onJsAlert(web, GAME, message, new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
                confirmed[0] = true;
            }
        }));
        // Lets the work the engine posts after the alert run before the caller checks anything.
        run.run(1000);
        return confirmed[0];
    }

    @Test
    public void theGameRunsInTheWebViewAndSendsCommandsByAlert() {
        assertEquals(gearpackEngine.ID_POPUP_WEBVIEW, run.ui().getPageId());
        assertEquals(GAME, shadowOf(web).getLastLoadedUrl());
        assertFalse(GearpackRun.received("OnGearpackStartGame"));
        // The loading view covers the page until the game says it started.
        assertSame(web.getParent(), gearpackEngine.getInstance().getLoadingView().getParent());

        // Robolectric does not finish the page itself, so the test calls onPageFinished; that is
        // when the engine pushes session.level "1" and the levels dictionary.
        shadowOf(web).getWebViewClient().onPageFinished(web, GAME);
        assertTrue(ScriptedWebView.scripts.contains("javascript:gpSetupVariables(\"session.level\", \"1\");"));
        assertTrue(ScriptedWebView.scripts.contains("javascript:gpSetupVariables(\"levels\", [{\"name\":\"forest\",\"stars\":\"3\"}]);"));

        assertTrue(alert("{\"name\":\"game_started\",\"parameters\":{}}"));
        assertNull(gearpackEngine.getInstance().getLoadingView().getParent());
        alert("{\"name\":\"game_message\",\"parameters\":{\"callback\":\"level_done\"}}");
        // Index 1, because one action callback was already sent before the game started; the next
        // test counts exactly one.
        assertEquals("level_done", GearpackRun.messages("OnGearpackActionCallback").get(1));
    }

    @Test
    public void getVarAnswersThePageAndShowAlertOnlyLogs() {
        // The answer carries the page's varid "v1" and the session value "1" back through
        // gpGetVariableCallback.
        assertTrue(alert("{\"name\":\"get_var\",\"parameters\":{\"scope\":\"session\",\"key\":\"level\",\"varid\":\"v1\"}}"));
        assertEquals("javascript:gpGetVariableCallback(\"v1\", \"1\");", shadowOf(web).getLastEvaluatedJavascript());
        // An unknown variable gets no answer; show_alert and a text that is not JSON run nothing.
        ScriptedWebView.scripts.clear();
        assertTrue(alert("{\"name\":\"get_var\",\"parameters\":{\"scope\":\"session\",\"key\":\"nothing\",\"varid\":\"v2\"}}"));
        assertTrue(alert("{\"name\":\"show_alert\",\"parameters\":{\"message\":\"hello\"}}"));
        assertTrue(alert("hello"));
        assertEquals(Collections.emptyList(), ScriptedWebView.scripts);
        // The count is still the single callback from start-up: none of these alerts sent a
        // message.
        assertEquals(1, GearpackRun.messages("OnGearpackActionCallback").size());
    }

    @Test
    public void tapsWorkAfterTheGameExits() {
        alert("{\"name\":\"game_started\",\"parameters\":{}}");
        // The empty id leaves the game and returns to the main page; the tap on btn_options then
        // shows that input still works.
        alert("{\"name\":\"exit_game\",\"parameters\":{\"id\":\"\"}}");
        run.run(1000);
        assertEquals("id_page_main", run.ui().getPageId());
        run.tap("btn_options");
        assertEquals("popup_options", run.ui().getPageId());
    }

    @Test
    public void backDuringTheGameLeavesItRunning() {
        // Back is swallowed while the game runs, and the web-view popup stays current.
        run.activity.onBackPressed();
        run.run(500);
        assertEquals(gearpackEngine.ID_POPUP_WEBVIEW, run.ui().getPageId());
    }
}
