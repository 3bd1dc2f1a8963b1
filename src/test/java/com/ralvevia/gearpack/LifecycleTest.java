/*
 * Drives gpUnityPlayerActivity through Robolectric's ActivityController and checks what each
 * lifecycle step does to the engine: the splash, music pause and resume, EventBus registration,
 * releasing sound and config on destroy, and forwarding activity results. Most tests start through
 * GearpackRun.start or SoundTest.startInSoundPopup. The splash test builds the activity by hand,
 * because setDefaultSplash must be called before initGearpack. tearDown stops the run unless a
 * test has already stopped it and set it to null.
 */
package com.ralvevia.gearpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.widget.ImageView;

import com.ralvevia.gearpack.plugins.gearpackPlugin;
import com.ralvevia.gearpack.plugins.gpUnityPlayerActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

/** Jobs 3 and 4: Unity's default splash, and the activity's lifecycle as it reaches the engine. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    private GearpackRun run;

    @After
    public void tearDown() throws Exception {
        if (run != null) {
            run.stop();
        }
    }

    @Test
    public void unitysDefaultSplashReplacesTheEmbeddedOne() {
        // Built by hand instead of with GearpackRun.start, so the splash can be set before the
        // engine is initialised.
        run = new GearpackRun();
        run.controller = Robolectric.buildActivity(gpUnityPlayerActivity.class).setup();
        run.activity = run.controller.get();
        // A name the game has no drawable for changes nothing.
        run.activity.setDefaultSplash("no_such_drawable");
        // No splash view exists yet: the unknown name set none, and the engine is not initialised.
        assertNull(gearpackEngine.getInstance().getSplashView());
        run.activity.setDefaultSplash("example_splash");
        run.activity.initGearpack();
        ImageView splash = gearpackEngine.getInstance().getSplashView();
        Bitmap shown = ((BitmapDrawable) splash.getDrawable()).getBitmap();
        assertEquals(48, shown.getWidth());
        assertEquals(80, shown.getHeight());
        // Shown at once: a quick start-up may fade it out within the looper's next moments.
        assertSame(gearpackEngine.getInstance().getParentView(), splash.getParent());
        // Waits up to 30000 ms for OnGearpackIsReady, so the start-up finishes while the splash is
        // up.
        assertTrue(run.runUntil("OnGearpackIsReady", 30000));
    }

    @Test
    public void pauseAndResumePauseAndResumeTheMusic() throws Exception {
        run = SoundTest.startInSoundPopup();
        run.tap("btn_music_loop");
        // Pausing the controller pauses the looping music player, and resuming plays it again.
        run.controller.pause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(SoundTest.music()).getState());
        run.controller.resume();
        assertTrue(SoundTest.music().isPlaying());
    }

    @Test
    public void whileTheGameRunsUnityIsAskedToPauseAndResumeItsMusic() {
        run = GearpackRun.start();
        run.tap("btn_play");
        assertTrue(run.runUntil("OnGearpackStartGame", 5000));
        // Tells the engine that the game has started. From then on, pause and resume are passed on
        // as callback messages instead.
        gearpackPlugin.gameStarted();
        run.run(1000);
        run.controller.pause();
        run.controller.resume();
        run.run(200);
        List<String> callbacks = GearpackRun.messages("OnGearpackActionCallback");
        // Only the last two callbacks are compared, because earlier messages from start-up and
        // play come before them.
        assertEquals(List.of("system_pause_music", "system_resume_music"), callbacks.subList(callbacks.size() - 2, callbacks.size()));
    }

    @Test
    public void stopAndStartTheEnginesEvents() {
        run = GearpackRun.start();
        gearpackEngine engine = gearpackEngine.getInstance();
        // pause then stop unregisters the engine from EventBus, and start then resume registers it
        // again.
        run.controller.pause().stop();
        assertFalse(EventBus.getDefault().isRegistered(engine));
        run.controller.start().resume();
        assertTrue(EventBus.getDefault().isRegistered(engine));
    }

    @Test
    public void destroyReleasesTheSoundAndTheConfig() throws Exception {
        run = SoundTest.startInSoundPopup();
        run.tap("btn_music_loop");
        MediaPlayer music = SoundTest.music();
        gpSoundManager sound = SoundTest.sound(gearpackEngine.getInstance());
        run.stop();
        // Cleared so that tearDown does not stop the same run a second time.
        run = null;
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
        assertNull(sound.getMediaPlayer());
        assertNull(sound.getSoundPool());
        // With the config released, var gives back the key itself, not a value.
        assertEquals("userdata.system_music_enabled", GearpackRun.var("userdata.system_music_enabled"));
    }

    @Test
    public void anActivityResultReachesTheEngine() {
        run = GearpackRun.start();
        Intent signIn = new Intent("sign-in");
        // The intent and the request code 9001 only need to match receiveResult, which delivers
        // the result to the activity's onActivityResult.
        run.activity.startActivityForResult(signIn, 9001);
        shadowOf(run.activity).receiveResult(signIn, Activity.RESULT_CANCELED, new Intent());
        boolean reached = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(gearpackEngine.TAG)) {
            // An OR, so any one matching log line under the engine's tag is enough.
            reached |= item.msg.equals("### onActivityResult");
        }
        assertTrue(reached);
    }
}
