/*
 * Robolectric tests of the sound popup: effects through the sound manager's SoundPool, music
 * through its MediaPlayer, the two switches kept in userdata, and the music paused and brought
 * back around a video ad. sound() reaches the engine's private sound manager by reflection, so the
 * tests read the same pool and player the app uses. music() gives null while no player is held.
 * Each test opens the popup with startInSoundPopup() and uses run.run() or single looper tasks to
 * let fades and ad callbacks happen.
 */
package com.ralvevia.gearpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.TextView;

import jp.maio.sdk.android.MaioAds;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;

/** Job 29: the sound popup's effect and music, the two switches, and the music around a video ad. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    private GearpackRun run;

    @After
    public void tearDown() throws Exception {
        if (run != null) {
            run.stop();
        }
    }

    static gpSoundManager sound(gearpackEngine engine) throws Exception {
        // Reflection on the private field means that renaming _gpSoundManager makes every test
        // here fail with NoSuchFieldException.
        Field f = gearpackEngine.class.getDeclaredField("_gpSoundManager");
        f.setAccessible(true);
        return (gpSoundManager) f.get(engine);
    }

    static MediaPlayer music() throws Exception {
        return sound(gearpackEngine.getInstance()).getMediaPlayer();
    }

    /** Options, then Sound, as a person taps them. */
    static GearpackRun startInSoundPopup() {
        GearpackRun run = GearpackRun.start();
        run.tap("btn_options");
        run.tap("btn_sound");
        return run;
    }

    private String path(String file) {
        // The pool is keyed by full path, so effect files are named as they sit in the app's files
        // directory.
        return run.activity.getFilesDir().getPath() + "/" + file;
    }

    @Test
    public void anEffectPlaysOnceLoadedAtTheSessionVolume() throws Exception {
        run = startInSoundPopup();
        run.tap("btn_sfx");
        ShadowSoundPool pool = shadowOf(sound(gearpackEngine.getInstance()).getSoundPool());
        // The tap only asks for a load. Nothing plays until the load is reported, and then it
        // plays at the session volume, 1.0 here.
        assertFalse(pool.wasPathPlayed(path("beep.wav")));
        pool.notifyPathLoaded(path("beep.wav"), true);
        assertEquals(1.0f, pool.getPathPlaybacks(path("beep.wav")).get(0).leftVolume, 0);
        // A loaded effect plays at once, at the volume the session holds then.
        run.command("set_var", "{\"var\":\"session.system_sfx_volume\",\"value\":\"0.5\"}");
        run.tap("btn_sfx");
        // The effect is already loaded, so the second tap plays at once, making two playbacks.
        assertEquals(2, pool.getPathPlaybacks(path("beep.wav")).size());
        assertEquals(0.5f, pool.getPathPlaybacks(path("beep.wav")).get(1).leftVolume, 0);
    }

    @Test
    public void musicLoopsOrPlaysOnceAndStops() throws Exception {
        run = startInSoundPopup();
        // The tune lasts 1 s; a tap runs 1.5 s.
        run.tap("btn_music_loop");
        assertTrue(music().isPlaying());
        assertTrue(music().isLooping());
        assertEquals(0.8f, shadowOf(music()).getLeftVolume(), 0);
        // Clicked directly so only the 300 ms below run, not a tap's 1.5 s; within that time the
        // stop has released the player.
        run.gear("btn_music_stop").getNativeView().performClick();
        run.run(300);
        assertNull(music());
        // Started right after a stop, the tune is not caught by the stop's fade: it plays to its end at its volume.
        run.tap("btn_music_once");
        assertFalse(music().isPlaying());
        // The 1 s tune fits in the tap's 1.5 s, so it has completed and is still at 0.8.
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(music()).getState());
        assertEquals(0.8f, shadowOf(music()).getLeftVolume(), 0);
    }

    @Test
    public void theSwitchesAreHonouredAndShown() throws Exception {
        run = startInSoundPopup();
        run.tap("btn_music_loop");
        run.tap("btn_music_toggle");
        assertEquals("false", GearpackRun.var("userdata.system_music_enabled"));
        assertEquals("false", ((TextView) run.gear("lbl_music_on").getNativeView()).getText().toString());
        assertNull(music());
        // Switched off, the tune is remembered but not played; switched on, it comes back, looping.
        run.tap("btn_music_once");
        assertNull(music());
        run.tap("btn_music_toggle");
        assertEquals("true", GearpackRun.var("userdata.system_music_enabled"));
        assertTrue(music().isPlaying());
        assertTrue(music().isLooping());

        // A loaded effect plays at once, unless effects are switched off.
        run.tap("btn_sfx");
        ShadowSoundPool pool = shadowOf(sound(gearpackEngine.getInstance()).getSoundPool());
        pool.notifyPathLoaded(path("beep.wav"), true);
        run.tap("btn_sfx_toggle");
        assertEquals("false", GearpackRun.var("userdata.system_sfx_enabled"));
        assertEquals("false", ((TextView) run.gear("lbl_sfx_on").getNativeView()).getText().toString());
        run.tap("btn_sfx");
        // Still one: the playback from the load, and none from the tap made with effects off.
        assertEquals(1, pool.getPathPlaybacks(path("beep.wav")).size());
        run.tap("btn_sfx_toggle");
        run.tap("btn_sfx");
        assertEquals(2, pool.getPathPlaybacks(path("beep.wav")).size());

        // Saved with the user data, a switch holds at the next start.
        run.tap("btn_music_toggle");
        // Saved before the stop, so the next start reads the music switch as off.
        run.command("save_userdata", "{}");
        run.stop();
        run = startInSoundPopup();
        assertEquals("false", GearpackRun.var("userdata.system_music_enabled"));
        run.tap("btn_music_loop");
        assertNull(music());
    }

    @Test
    public void musicPausesForARewardVideoAndComesBack() throws Exception {
        // The config gets a maio entry before start, and setZones makes the same media and zone
        // available when the ad is shown.
        GearpackRun.app(c -> c.getJSONObject("config").getJSONObject("sdk")
                .put("maio", new JSONObject().put("google", new JSONArray().put("media").put("").put("zone_reward"))));
        MaioAds.setZones("media", "zone_reward");
        run = startInSoundPopup();
        run.tap("btn_music_loop");
        gpJNIInterface.GearExecuteCommand("{\"name\":\"ad_show\",\"parameters\":{\"type\":\"rewardvideo\",\"success\":\"\"}}");
        boolean paused = false;
        // Runs main-looper tasks one at a time, at most 20, and stops at the first after which the
        // music is not playing, since a longer run could let it resume before the check.
        for (int i = 0; i < 20 && !paused; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            paused = !music().isPlaying();
        }
        assertTrue(paused);
        // After the ad's callbacks run for 500 ms, the same player must be playing again.
        run.run(500);
        assertTrue(music().isPlaying());
    }

    @Test
    public void musicComesBackAfterAnInterstitialVideo() throws Exception {
        GearpackRun.app(c -> c.getJSONObject("config").getJSONObject("sdk")
                .put("maio", new JSONObject().put("google", new JSONArray().put("media").put("zone_video"))));
        MaioAds.setZones("media", "zone_video");
        run = startInSoundPopup();
        run.tap("btn_music_loop");
        gpJNIInterface.GearExecuteCommand("{\"name\":\"ad_show\",\"parameters\":{\"type\":\"video\"}}");
        // No pause is checked for the interstitial, only that music plays after it.
        run.run(500);
        assertTrue(music().isPlaying());
    }
}
