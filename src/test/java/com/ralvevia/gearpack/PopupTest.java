package com.ralvevia.gearpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.ralvevia.gearpack.plugins.gearpackPlugin;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.Arrays;

/** Job 8: UI_SHOW, UI_HIDE, UI_SWITCH and Unity's showUI; backdrop, fade, the previous UI, preloaded popups. */
@RunWith(RobolectricTestRunner.class)
public class PopupTest {
    private GearpackRun run;

    @After
    public void tearDown() throws Exception {
        if (run != null) {
            run.stop();
        }
    }

    static View root(String popupId) {
        // Each popup list entry is a map whose "view" holds the popup's controller.
        return ((gearPopupViewController) gearpackEngine.getInstance().getPopupList().get(popupId).get("view")).getRootView();
    }

    static int backdrop(String popupId) {
        // Assumes the backdrop is a plain ColorDrawable; any other background fails the cast.
        return ((ColorDrawable) root(popupId).getBackground()).getColor();
    }

    @Test
    public void aButtonShowsItsPopupThroughAFadeAndCloseHidesIt() {
        // Frames follow the looper's clock, so the fade can be seen half-way.
        ShadowChoreographer.setPaused(true);
        run = GearpackRun.start();
        View fade = gearpackEngine.getInstance().getFadeView();
        // A direct click, without tap(), so the looper has not yet run and the fade can be caught
        // mid-way.
        run.gear("btn_anim").getNativeView().performClick();
        run.run(250);
        assertSame(gearpackEngine.getInstance().getParentView(), fade.getParent());
        // Strictly between 0 and 1: the fade is under way, not finished.
        assertTrue(fade.getAlpha() > 0 && fade.getAlpha() < 1);
        // The popup is attached only once the fade is over.
        assertNull(root("popup_anim").getParent());
        run.run(2000);
        assertNull(fade.getParent());
        assertEquals("popup_anim", run.ui().getPageId());
        assertSame(gearpackEngine.getInstance().getParentView(), root("popup_anim").getParent());
        // Modal: a dark backdrop; the page stays visible behind it.
        assertEquals(0xAA000000, backdrop("popup_anim"));
        assertTrue(run.gear("btn_count").isShown());
        // The popup's own action runs once it has appeared.
        assertEquals(Arrays.asList("Welcome!", "anim_shown"), GearpackRun.messages("OnGearpackActionCallback"));

        run.tap("btn_anim_close");
        run.run(1000);
        assertNull(root("popup_anim").getParent());
        // Closing leads back to the main page.
        assertEquals("id_page_main", run.ui().getPageId());
    }

    @Test
    public void unityShowsAPopupModalOrOverlay() {
        run = GearpackRun.start();
        gearpackPlugin.showUI("popup_options", "overlay", "false");
        run.run(1000);
        assertEquals("popup_options", run.ui().getPageId());
        assertEquals(Color.TRANSPARENT, backdrop("popup_options"));
        // The third argument hides the popup underneath.
        gearpackPlugin.showUI("popup_about", "popup", "true");
        run.run(1000);
        assertEquals(0xAA000000, backdrop("popup_about"));
        // INVISIBLE, not GONE, so the hidden popup keeps its layout.
        assertEquals(View.INVISIBLE, root("popup_options").getVisibility());
        // Without a mode nothing is shown.
        gearpackPlugin.showUI("popup_quit", "", "false");
        run.run(500);
        assertEquals("popup_about", run.ui().getPageId());
    }

    @Test
    public void aPopupShownOverAnotherHidesItUnlessToldNotTo() throws Exception {
        run = GearpackRun.start();
        run.tap("btn_options");
        // popup_options' About button keeps it visible (hide_previous_ui="false").
        run.tap("btn_about");
        assertEquals(View.VISIBLE, root("popup_options").getVisibility());
        run.tap("btn_about_close");
        // By default the previous popup is hidden while the new one is up, and shown again when it goes.
        run.command("show_ui", "{\"id\":\"popup_about\"}");
        assertEquals("popup_about", run.ui().getPageId());
        assertEquals(View.INVISIBLE, root("popup_options").getVisibility());
        run.command("hide_ui", "{\"id\":\"popup_about\"}");
        assertEquals("popup_options", run.ui().getPageId());
        assertEquals(View.VISIBLE, root("popup_options").getVisibility());
        // An unknown popup completes the command and shows nothing.
        run.command("show_ui", "{\"id\":\"popup_none\"}");
        // No action still running means the command completed.
        assertFalse(gpJNIInterface.GearIsActionRunning());
        assertEquals("popup_options", run.ui().getPageId());
    }

    @Test
    public void switchReplacesThePopupOnlyFromAPopup() throws Exception {
        run = GearpackRun.start();
        // On the page, UI_SWITCH completes at once and shows nothing.
        run.command("ui_switch", "{\"id\":\"popup_preload\"}");
        assertFalse(gpJNIInterface.GearIsActionRunning());
        assertEquals("id_page_main", run.ui().getPageId());
        run.tap("btn_anim");
        run.tap("btn_switch");
        assertEquals("popup_preload", run.ui().getPageId());
        assertNull(root("popup_anim").getParent());
        // A switch replaces the popup, so the count stays at one rather than two.
        assertEquals(1, gearpackEngine.getInstance().getPopupController().getPopupCount());
        assertEquals(0xAA000000, backdrop("popup_preload"));
    }

    @Test
    public void aPreloadedPopupIsLaidOutUnseenAtStartUp() {
        run = GearpackRun.start();
        // Laid out and taken down again before the main page showed; an ordinary popup never was.
        assertNull(root("popup_preload").getParent());
        // Matching the content view's width shows it was laid out at start-up.
        assertEquals(run.activity.findViewById(android.R.id.content).getWidth(), root("popup_preload").getWidth());
        assertEquals(0, root("popup_about").getWidth());
        // Its gears are back in the pose they appear from.
        View panel = ((gearPopupViewController) gearpackEngine.getInstance().getPopupList().get("popup_preload").get("view"))
                .getGear("img_preload_panel");
        // Scale near zero is the pose its gears appear from.
        assertTrue(panel.getScaleX() < 0.01f);
    }
}
