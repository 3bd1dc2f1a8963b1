/*
 * Robolectric tests of the app's start-up. They cover a managed start online, one with an extra UI
 * file, a start from the stored copy without the network, a first start offline that asks to
 * retry, and a server that does not know the app. Each test reads what Unity was sent through
 * GearpackRun's recorded methods and messages, the shown page and session variables, and the
 * latest alert dialog when start-up stops.
 */
package com.ralvevia.gearpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.util.Arrays;

/** Job 1 and 2: the managed start (the unmanaged one is in GameFlowTest), the offline start, and the server's refusal. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private GearpackRun run;

    @After
    public void tearDown() throws Exception {
        if (run != null) {
            run.stop();
        }
    }

    @Test
    public void managedStartShowsTheMainPageAndTellsUnity() {
        run = GearpackRun.start();
        // Init comes before IsReady, and these are the first two calls Unity gets.
        assertEquals(Arrays.asList("OnGearpackInit", "OnGearpackIsReady"), GearpackRun.methods().subList(0, 2));
        assertEquals("id_page_main", run.ui().getPageId());
        assertEquals("Gearpack Example", ((android.widget.TextView) run.gear("lbl_title").getNativeView()).getText().toString());
        // The page's own action runs once the page has appeared.
        assertEquals(Arrays.asList("Welcome!"), GearpackRun.messages("OnGearpackActionCallback"));
        // A managed start does not send StartGame.
        assertFalse(GearpackRun.received("OnGearpackStartGame"));
        // The user was created on the server and the system variables were set.
        assertFalse(GearpackRun.var("session.system_user_id").isEmpty());
        assertTrue(GearpackRun.var("session.system_os_version").startsWith("Android OS"));
    }

    @Test
    public void aUIFileThatGivesNoPopupIsSkipped() throws Exception {
        // A ui entry naming a file that gives no popup: start-up must still reach ready, and the
        // options popup must still open.
        GearpackRun.app(c -> c.getJSONObject("config").getJSONObject("files").getJSONArray("ui")
                .put(new org.json.JSONObject().put("name", "popup_missing.xml")));
        run = GearpackRun.start();
        assertTrue(GearpackRun.received("OnGearpackIsReady"));
        run.tap("btn_options");
        assertEquals("popup_options", run.ui().getPageId());
    }

    @Test
    public void aStoredCopyStartsWithoutTheNetwork() throws Exception {
        // The online start leaves a stored copy that the offline start below reads.
        run = GearpackRun.start(true);
        run.stop();
        run = GearpackRun.start(false);
        assertTrue(GearpackRun.received("OnGearpackIsReady"));
        assertEquals("id_page_main", run.ui().getPageId());
        assertEquals("false", GearpackRun.var("session.system_internet_available"));
    }

    @Test
    public void aFirstStartWithoutTheNetworkAsksToRetry() throws Exception {
        // With no stored copy and no network, start-up stops before ready and shows the retry
        // dialog.
        run = GearpackRun.start(false);
        assertFalse(GearpackRun.received("OnGearpackIsReady"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No internet connection", shadowOf(dialog).getTitle().toString());
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // With the network back, Retry starts again.
        GearpackRun.setOnline(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // runUntil runs the looper for up to 30 s and is true once IsReady is received.
        assertTrue(run.runUntil("OnGearpackIsReady", 30000));
    }

    @Test
    public void anAppTheServerDoesNotHaveShowsItsMessage() throws Exception {
        // Pointing the server at a new, empty directory leaves no app for this id, so start-up
        // stops with the server's message.
        System.setProperty("gearpack.server", Files.createTempDirectory("no-apps").toString());
        run = GearpackRun.start();
        assertFalse(GearpackRun.received("OnGearpackIsReady"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Unknown app id: gpexample"));
    }
}
