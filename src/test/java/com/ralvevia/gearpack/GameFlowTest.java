/*
 * Checks the game's life cycle as the engine drives it. The play button fades in the loading view
 * and sends OnGearpackStartGame, and gearpackPlugin.gameStarted swaps the UI for the game view.
 * exitGame or the exit_game command brings back a page or popup and sends OnGearpackStopGame. The
 * tests play Unity's side by calling gearpackPlugin directly, and read the results back through
 * GearpackRun.messages and var, the views and shared preferences. play() is the common start for
 * tests that need a running game.
 */
package com.ralvevia.gearpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;

import com.ralvevia.gearpack.plugins.gearpackPlugin;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Jobs 20 and 21: start the game (managed and unmanaged), leave it, restart it, message it, finish. */
@RunWith(RobolectricTestRunner.class)
public class GameFlowTest {
    private GearpackRun run;

    @After
    public void tearDown() throws Exception {
        // run is still null when a test fails before start, for example in app(), and the check
        // keeps tearDown from adding a second failure.
        if (run != null) {
            run.stop();
        }
    }

    private static gearpackEngine engine() {
        return gearpackEngine.getInstance();
    }

    /** Play on the main page, and Unity answers OnGearpackStartGame as a game does. */
    private void play() {
        run = GearpackRun.start();
        run.tap("btn_play");
        // This plays Unity's confirmation that the game runs. The 1000 ms run that follows lets
        // the game view be shown before the test goes on.
        gearpackPlugin.gameStarted();
        run.run(1000);
    }

    @Test
    public void playStartsTheGameAndGameStartedShowsIt() {
        run = GearpackRun.start();
        // A popup is opened first, so the test can check that starting the game empties the popup
        // stack.
        run.tap("btn_options");
        run.tap("btn_play");
        // The loading view has faded in over the UI, the popups went, and Unity was told.
        assertSame(engine().getParentView(), engine().getLoadingView().getParent());
        assertEquals(1.0f, engine().getLoadingView().getAlpha(), 0);
        assertEquals(0, engine().getPopupController().getPopupCount());
        assertEquals("id_page_main", run.ui().getPageId());
        // Exactly one OnGearpackStartGame is expected, and its payload is empty.
        assertEquals(Collections.singletonList(""), GearpackRun.messages("OnGearpackStartGame"));
        assertEquals("1", GearpackRun.var("session.level"));
        // Until Unity confirms, the interface stays locked and the game view stays GONE.
        assertTrue(engine().isInterfaceLocked());
        assertEquals(View.GONE, engine().getGameView().getVisibility());

        gearpackPlugin.gameStarted();
        run.run(1000);
        // After gameStarted, the game view is visible, the page root is INVISIBLE, the lock is
        // released, the loading view is detached and session.system_game_running reads "true".
        assertEquals(View.VISIBLE, engine().getGameView().getVisibility());
        assertEquals(View.INVISIBLE, engine().getPageController().getRootView().getVisibility());
        assertFalse(engine().isInterfaceLocked());
        assertNull(engine().getLoadingView().getParent());
        assertEquals("true", GearpackRun.var("session.system_game_running"));
    }

    @Test
    public void theUnmanagedStartStartsTheGameFromTheSplash() throws Exception {
        // app() serves a copy of the example whose config has mode set to unmanaged. No tap is
        // needed, and OnGearpackStartGame comes straight after OnGearpackIsReady with the splash
        // already gone.
        GearpackRun.app(c -> c.getJSONObject("config").put("mode", "unmanaged"));
        run = GearpackRun.start();
        assertTrue(run.runUntil("OnGearpackStartGame", 5000));
        assertEquals(Arrays.asList("OnGearpackInit", "OnGearpackIsReady", "OnGearpackStartGame"), GearpackRun.methods());
        assertNull(engine().getSplashView());
        assertSame(engine().getParentView(), engine().getLoadingView().getParent());
        gearpackPlugin.gameStarted();
        run.run(1000);
        assertEquals(View.VISIBLE, engine().getGameView().getVisibility());
        assertNull(engine().getLoadingView().getParent());
    }

    @Test
    public void theGameStartedCommandOnlyRemovesTheLoadingView() throws Exception {
        run = GearpackRun.start();
        run.tap("btn_play");
        // Unlike gameStarted, this command only detaches the loading view. The game view stays
        // GONE and the interface stays locked.
        run.command("game_started", "{}");
        assertNull(engine().getLoadingView().getParent());
        assertEquals(View.GONE, engine().getGameView().getVisibility());
        assertTrue(engine().isInterfaceLocked());
    }

    @Test
    public void exitGameShowsTheNamedPopupAndSavesTheUserData() {
        play();
        gearpackPlugin.setVariable("userdata.counter", "7");
        gearpackPlugin.exitGame("popup_game");
        run.run(2000);
        assertEquals(Collections.singletonList(""), GearpackRun.messages("OnGearpackStopGame"));
        assertEquals("popup_game", run.ui().getPageId());
        assertEquals(View.VISIBLE, engine().getPageController().getRootView().getVisibility());
        assertEquals(View.INVISIBLE, engine().getGameView().getVisibility());
        assertNull(engine().getLoadingView().getParent());
        assertFalse(engine().isInterfaceLocked());
        assertEquals("false", GearpackRun.var("session.system_game_running"));
        // The userdata variable set during the game is expected in the gpUserData JSON string, as
        // "counter":"7", once the game has exited.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(run.activity).getString("gpUserData", "")
                .contains("\"counter\":\"7\""));
        // The popup's close button hides it and hands its callback to Unity.
        run.tap("btn_game_close");
        assertEquals("id_page_main", run.ui().getPageId());
        assertEquals("game_closed", last("OnGearpackActionCallback"));
    }

    @Test
    public void theExitGameCommandGoesBackToThePageWithItsCallback() throws Exception {
        play();
        // An empty id names no popup, so the main page comes back. The callback value is sent to
        // Unity as OnGearpackActionCallback.
        run.command("exit_game", "{\"id\":\"\",\"callback\":\"game_left\"}");
        run.run(1000);
        assertEquals("game_left", last("OnGearpackActionCallback"));
        assertTrue(GearpackRun.received("OnGearpackStopGame"));
        assertEquals("id_page_main", run.ui().getPageId());
        assertNull(engine().getLoadingView().getParent());
    }

    @Test
    public void aRelaunchAfterTheActivityEndedMidGameIsReady() {
        play();
        // Android ends the activity mid-game, and the app is opened again in the same process.
        run.controller.pause().stop().destroy();
        run = GearpackRun.start();
        assertTrue(GearpackRun.received("OnGearpackIsReady"));
        assertEquals("id_page_main", run.ui().getPageId());
        run.tap("btn_options");
        assertEquals("popup_options", run.ui().getPageId());
    }

    @Test
    public void exitGameOutsideTheGameDoesNothing() {
        run = GearpackRun.start();
        // With no game running, exitGame sends no OnGearpackStopGame and leaves the main page as
        // it was.
        gearpackPlugin.exitGame("popup_game");
        run.run(1000);
        assertFalse(GearpackRun.received("OnGearpackStopGame"));
        assertEquals("id_page_main", run.ui().getPageId());
    }

    @Test
    public void playAgainRestartsTheGame() {
        play();
        gearpackPlugin.exitGame("popup_game");
        run.run(2000);
        // Here btn_restart on popup_game sends one OnGearpackRestartGame with an empty payload and
        // returns to the main page.
        run.tap("btn_restart");
        assertEquals(Collections.singletonList(""), GearpackRun.messages("OnGearpackRestartGame"));
        assertEquals("id_page_main", run.ui().getPageId());
    }

    @Test
    public void gameMessagesReachUnity() throws Exception {
        play();
        gearpackPlugin.exitGame("popup_game");
        run.run(2000);
        run.tap("btn_scores");
        // A message is evaluated; a callback is sent as it is and wins over a message; with neither nothing is sent.
        run.command("game_message", "{\"message\":\"txt_play\"}");
        run.command("game_message", "{\"callback\":\"bonus\",\"message\":\"txt_play\"}");
        run.command("game_message", "{}");
        // Welcome! and show_scores were sent before these commands. txt_play evaluates to Play,
        // the second command sends only bonus, and the empty one adds nothing.
        assertEquals(Arrays.asList("Welcome!", "show_scores", "Play", "bonus"), GearpackRun.messages("OnGearpackActionCallback"));
    }

    @Test
    public void quitFinishesTheActivity() {
        play();
        gearpackPlugin.exitGame("popup_game");
        run.run(2000);
        // btn_leave on popup_game finishes the activity.
        run.tap("btn_leave");
        assertTrue(run.activity.isFinishing());
    }

    private static String last(String unityMethod) {
        List<String> m = GearpackRun.messages(unityMethod);
        // Returns the last payload sent for that Unity method, or null if none was sent.
        return m.isEmpty() ? null : m.get(m.size() - 1);
    }
}
