/*
 * Robolectric tests that open popup_anim and check gear scales, page ids and callback messages at
 * chosen times while animations run. run.run(ms) moves the clock forward, so a test can read a
 * scale part of the way through an animation. Commands go in through run.command, or straight
 * through execute, which builds the command JSON for gpJNIInterface.GearExecuteCommand.
 * GearIsActionRunning then tells whether the command has completed.
 */
package com.ralvevia.gearpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.animation.ScaleAnimation;

import com.ralvevia.gearpack.animations.gearAnimation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Job 9: the appear, idle, disappear and switch states of popup_anim's gears, and START_ANIMATION with a tag. Frames
 * follow the looper's clock here, so an animation can be seen half-way.
 */
@RunWith(RobolectricTestRunner.class)
public class AnimationTest {
    private GearpackRun run;

    @Before
    public void setUp() {
        // Paused before the run starts, so even the app's first frames wait for run.run to move
        // the clock.
        ShadowChoreographer.setPaused(true);
        run = GearpackRun.start();
        run.tap("btn_anim");
        // The 1000 ms let the popup's showup finish, which is why thePopupAppears finds the panel
        // at scale 1.
        run.run(1000);
    }

    @After
    public void tearDown() throws Exception {
        run.stop();
    }

    private static void execute(String name, String parameters) {
        // The parameters must already be a JSON object string; the name is placed in quotes as it
        // is, without escaping.
        gpJNIInterface.GearExecuteCommand("{\"name\":\"" + name + "\",\"parameters\":" + parameters + "}");
    }

    @Test
    public void startAnimationPlaysTheGearTaggedSoAndTheActionGoesOnWhenItEnds() {
        run.gear("btn_shake").getNativeView().performClick();
        run.run(250);
        // The stamp shrinks btn_shake from 1.3; btn_switch's "shake" has another tag and stays still.
        float scale = run.gear("btn_shake").getScaleX();
        assertTrue(scale > 1.1f && scale < 1.3f);
        assertEquals(1f, run.gear("btn_switch").getScaleX(), 0f);
        assertFalse(GearpackRun.messages("OnGearpackActionCallback").contains("shake_done"));
        // At 950 ms the stamp has ended, the scale is back to 1 and the action has gone on to send
        // shake_done.
        run.run(700);
        assertEquals(1f, run.gear("btn_shake").getScaleX(), 0.001f);
        assertTrue(GearpackRun.messages("OnGearpackActionCallback").contains("shake_done"));
    }

    @Test
    public void theTagIsAnExpressionAndNothingToPlayCompletesAtOnce() throws Exception {
        // The tag parameter names this variable, so its value "bounce" selects btn_shake; this
        // shows the tag is read as an expression.
        run.command("set_var", "{\"var\":\"session.anim_tag\",\"value\":\"bounce\"}");
        execute("start_animation", "{\"type\":\"shake\",\"tag\":\"session.anim_tag\"}");
        run.run(250);
        assertTrue(run.gear("btn_shake").getScaleX() > 1.1f);
        run.run(700);
        assertFalse(gpJNIInterface.GearIsActionRunning());
        // A tag no gear has, or a state no gear has: nothing moves and the command completes.
        execute("start_animation", "{\"type\":\"shake\",\"tag\":\"none\"}");
        run.run(100);
        assertFalse(gpJNIInterface.GearIsActionRunning());
        execute("start_animation", "{\"type\":\"wobble\"}");
        run.run(100);
        assertFalse(gpJNIInterface.GearIsActionRunning());
        // A delta of 0 means btn_shake did not move at all.
        assertEquals(1f, run.gear("btn_shake").getScaleX(), 0f);
    }

    @Test
    public void thePopupAppearsIdlesAndDisappearsBeforeItGoes() {
        View panel = run.gear("img_anim_panel");
        assertEquals(1f, panel.getScaleX(), 0.001f);
        // After its showup the title pulses: the idle state.
        assertTrue(run.gear("lbl_anim").getAnimation() instanceof ScaleAnimation);
        // The message is sent only when the disappear animation ends.
        execute("hide_ui", "{\"id\":\"popup_anim\",\"message\":\"hidden\"}");
        run.run(300);
        // At 300 ms the panel is shrinking but popup_anim is still the page and the message is not
        // yet sent.
        assertTrue(panel.getScaleX() < 1f && panel.getScaleX() > 0f);
        assertEquals("popup_anim", run.ui().getPageId());
        assertFalse(GearpackRun.messages("OnGearpackActionCallback").contains("hidden"));
        // At 800 ms the panel is at 0, the main page is back and "hidden" has been sent.
        run.run(500);
        assertEquals(0f, panel.getScaleX(), 0f);
        assertEquals("id_page_main", run.ui().getPageId());
        assertTrue(GearpackRun.messages("OnGearpackActionCallback").contains("hidden"));
    }

    @Test
    public void aResetAnimationEndsAtOnceSoThePopupGoes() throws Exception {
        // A new fingerprint, so the started app downloads the changed package.
        run.stop();
        GearpackRun.app(c -> c.getJSONObject("config").put("fingerprint", "gpexample-2"));
        // Replaces the 0.4 s unpop disappear of popup_anim with a reset.
        GearpackRun.ui("popup_anim.xml", "\"disappear\":{\"type\":\"unpop\",\"parameters\":{\"duration\":\"0.4\",\"maxscale\":\"1.1\"}}",
                "\"disappear\":{\"type\":\"reset\",\"parameters\":{}}");
        // Starts a new run on the changed package and opens the popup again.
        setUp();
        execute("hide_ui", "{\"id\":\"popup_anim\",\"message\":\"hidden\"}");
        run.run(500);
        assertEquals("id_page_main", run.ui().getPageId());
        assertTrue(GearpackRun.messages("OnGearpackActionCallback").contains("hidden"));
    }

    @Test
    public void anEmptyStateEndsAtOnceOnAPageAndOnAPopup() {
        // An array lets the listener lambda change the count.
        final int[] ended = {0};
        gearAnimation.gearAnimationListener listener = () -> ended[0]++;
        run.ui().startAnimation("", null, listener);
        gearpackEngine.getInstance().getPageController().getPageViewController(0).startAnimation("", null, listener);
        // One call on the popup and one on page 0, each with an empty state, so the listener ran
        // twice at once.
        assertEquals(2, ended[0]);
    }

    @Test
    public void aSwitchPlaysSwitchDisappearThenSwitchAppear() {
        View panel = run.gear("img_anim_panel");
        run.gear("btn_switch").getNativeView().performClick();
        run.run(300);
        assertTrue(panel.getScaleX() < 1f && panel.getScaleX() > 0f);
        // At 300 ms the old panel is still shrinking and popup_preload is not yet shown.
        assertNull(run.gear("img_preload_panel"));
        run.run(300);
        assertEquals(0f, panel.getScaleX(), 0f);
        // At 600 ms the old panel is at 0 and the new panel is growing past scale 1.
        assertTrue(run.gear("img_preload_panel").getScaleX() > 1f);
        run.run(500);
        // At 1100 ms the new panel has settled at 1 and popup_preload is the page.
        assertEquals(1f, run.gear("img_preload_panel").getScaleX(), 0.001f);
        assertEquals("popup_preload", run.ui().getPageId());
    }

    @Test
    public void anAnimatedListShowsUpWholeAtItsPlaceEachTimeItsPopupOpens() {
        // Two passes check that closing and reopening the popup, with 1000 ms for each, puts the
        // pager back at 40, 270 and leaves the strip with no offset at scale 1.
        for (int shown = 0; shown < 2; shown++) {
            View strip = run.gear("lst_anim_strip");
            View pager = (View) strip.getParent();
            assertEquals(40f, pager.getTranslationX(), 0f);
            assertEquals(270f, pager.getTranslationY(), 0f);
            assertEquals(0f, strip.getTranslationX(), 0f);
            assertEquals(0f, strip.getTranslationY(), 0f);
            assertEquals(1f, strip.getScaleX(), 0.001f);
            run.tap("btn_anim_close");
            run.run(1000);
            run.tap("btn_anim");
            run.run(1000);
        }
    }
}
