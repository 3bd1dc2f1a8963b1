package com.ralvevia.gearpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.TextView;

import com.ralvevia.gearpack.plugins.gearpackPlugin;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.Arrays;

/**
 * Job 17: the timer of popup_data (30 s, format mmss, alert at 5 s on its label, end action timer_end), a stopwatch,
 * and the timer arithmetic. The native clock follows the looper's, so each second run is a second counted.
 */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    private GearpackRun run;

    @Before
    public void framesFollowTheLooper() {
        // Otherwise Robolectric's choreographer moves the clock on at each frame, and a tick may count a second early.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() throws Exception {
        if (run != null) {
            run.stop();
        }
    }

    private String text(String id) {
        return ((TextView) run.gear(id).getNativeView()).getText().toString();
    }

    private static double now() {
        // Seconds, with a fractional part, as the arithmetic below uses.
        return gpJNIInterface.RestAPIGetUTCTime();
    }

    @Test
    public void theTimerCountsDownPausesResumesAndStops() {
        run = GearpackRun.start();
        run.tap("btn_data");
        assertEquals("00:30", text("lbl_data_timer"));
        run.tap("btn_data_start");
        // A tap runs 1.5 s: 30 − 1.5 = 28.5 left shows 00:29, so part seconds round up.
        assertEquals("00:29", text("lbl_data_timer"));
        // The first start is saved with the user data.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("gpUserData", "").contains("data_timer_timerserver"));
        run.run(3000);
        // 28.5 − 3 = 25.5 left shows 00:26.
        assertEquals("00:26", text("lbl_data_timer"));
        run.tap("btn_data_pause");
        run.run(3500);
        assertEquals("00:26", text("lbl_data_timer"));
        // Five seconds paused are not counted.
        run.tap("btn_data_resume");
        // The pause spans the pause tap's 1.5 s and 3.5 s run, 5 s in all. The resume tap's 1.5 s
        // leaves 25.5 − 1.5 = 24.0.
        assertEquals("00:24", text("lbl_data_timer"));
        assertEquals("24.0", GearpackRun.var("session.data_timer_value"));
        run.tap("btn_data_stop");
        String stopped = text("lbl_data_timer");
        run.run(3000);
        assertEquals(stopped, text("lbl_data_timer"));
        // Stopping resets the stored start to "0".
        assertEquals("0", GearpackRun.var("userdata.data_timer_timerserver"));
    }

    @Test
    public void atTheEndTheAlertGearHasPulsedAndTheEndActionRuns() {
        run = GearpackRun.start();
        run.tap("btn_data");
        run.tap("btn_data_start");
        run.run(22000);
        // 1.5 + 22 = 23.5 s gone, 6.5 left, shown as 00:07.
        assertEquals("00:07", text("lbl_data_timer"));
        float largest = 1;
        for (int i = 0; i < 20; i++) {
            // Sampled every 50 ms so a short pulse is not missed; the unscaled size counts as 1.
            run.run(50);
            largest = Math.max(largest, run.gear("lbl_data_timer").getScaleX());
        }
        // One more second: 5.5 left shows 00:06, and there is no pulse yet.
        assertEquals("00:06", text("lbl_data_timer"));
        assertEquals(1f, largest, 0);
        for (int i = 0; i < 20; i++) {
            run.run(50);
            largest = Math.max(largest, run.gear("lbl_data_timer").getScaleX());
        }
        assertEquals("00:05", text("lbl_data_timer"));
        // At 4.5 left, 00:05 is shown and the alert has scaled the label up.
        assertTrue("no pulse at 5 s", largest > 1.1f);
        run.run(6000);
        assertEquals("00:00", text("lbl_data_timer"));
        // Unity is told the timer's name, then the popup's timer_end action sends its message.
        assertEquals(Arrays.asList("Welcome!", "userdata.data_timer", "Time's up!"),
                GearpackRun.messages("OnGearpackActionCallback"));
        // Start again: REMOVE_TIMER first makes a fresh timer of it.
        run.tap("btn_data_start");
        // After the end the timer starts again from the full 30 s, and the tap's 1.5 s shows
        // 00:29.
        assertEquals("00:29", text("lbl_data_timer"));
    }

    @Test
    public void aStopwatchCountsUpAndGetTimeReadsIt() throws Exception {
        run = GearpackRun.start();
        exec("start_timer", "{\"var\":\"userdata.sw\",\"type\":\"stopwatch\",\"format\":\"mmss\",\"action\":\"\",\"time\":\"0\"}", 1000);
        assertEquals("00:01", GearpackRun.var("userdata.sw"));
        run.run(2000);
        assertEquals("00:03", GearpackRun.var("userdata.sw"));
        exec("get_time", "{\"timer\":\"userdata.sw\",\"var\":\"session.t\",\"textformat\":\"true\"}", 1000);
        assertEquals("00:03", GearpackRun.var("session.t"));
        exec("get_time", "{\"timer\":\"userdata.sw\",\"var\":\"session.t\"}", 1000);
        // Without textformat, the time is in seconds with six decimals: 1 + 2 + 1 = 4.
        assertEquals("4.000000", GearpackRun.var("session.t"));
        exec("pause_timer", "{\"var\":\"userdata.sw\"}", 2000);
        // Paused at 5 s, so the 2 s run adds nothing.
        assertEquals("00:05", GearpackRun.var("userdata.sw"));
        // Two seconds paused are not counted.
        exec("resume_timer", "{\"var\":\"userdata.sw\"}", 1000);
        assertEquals("00:06", GearpackRun.var("userdata.sw"));
        // RESTART_TIMER begins again from the start time; REMOVE_TIMER drops the variable and the ticks.
        exec("restart_timer", "{\"var\":\"userdata.sw\"}", 1000);
        // The restart begins from 0, and the 1 s run shows 00:01.
        assertEquals("00:01", GearpackRun.var("userdata.sw"));
        exec("remove_timer", "{\"var\":\"userdata.sw\"}", 2000);
        assertFalse(gpJNIInterface.ConfigIsVariableExist("userdata.sw"));
    }

    @Test
    public void getTimeOnACountdownGivesTheTimeLeft() throws Exception {
        run = GearpackRun.start();
        exec("start_timer", TIMER, 3000);
        // 60 − 3 = 57.
        assertEquals("00:57", GearpackRun.var("userdata.t"));
        exec("get_time", "{\"timer\":\"userdata.t\",\"var\":\"session.t\",\"textformat\":\"true\"}", 50);
        assertEquals("00:57", GearpackRun.var("session.t"));
    }

    @Test
    public void getTimeOnAPausedTimerGivesTheTimeAtThePause() throws Exception {
        run = GearpackRun.start();
        exec("start_timer", TIMER, 3000);
        exec("pause_timer", "{\"var\":\"userdata.t\"}", 3000);
        exec("get_time", "{\"timer\":\"userdata.t\",\"var\":\"session.t\",\"textformat\":\"true\"}", 50);
        // Paused at 57 s left; the 3 s paused are not taken off.
        assertEquals("00:57", GearpackRun.var("session.t"));
    }

    @Test
    public void startingAnExistingTimerGoesOnFromItsStoredStart() throws Exception {
        run = GearpackRun.start();
        // As an earlier session left it: started 10.5 s ago for 60 s, the start kept as the decimal Java writes.
        gearpackPlugin.setVariable("userdata.t", "01:00");
        gearpackPlugin.setVariable("userdata.t_timerserver", String.valueOf(now() - 10.5));
        exec("start_timer", TIMER, 50);
        assertEquals("00:49", GearpackRun.var("userdata.t"));
        // One that ran out meanwhile shows zero and its stored times are cleared.
        gearpackPlugin.setVariable("userdata.u", "00:10");
        gearpackPlugin.setVariable("userdata.u_timerserver", String.valueOf(now() - 100));
        exec("start_timer", TIMER.replace("userdata.t", "userdata.u"), 50);
        assertEquals("00:00", GearpackRun.var("userdata.u"));
        // A 10 s timer started 100 s ago has run out.
        assertEquals("0", GearpackRun.var("userdata.u_timerserver"));
    }

    @Test
    public void aTimerStartedBeforeARestartGoesOnAfterIt() throws Exception {
        run = GearpackRun.start();
        exec("start_timer", TIMER, 1000);
        assertEquals("00:59", GearpackRun.var("userdata.t"));
        run.stop();
        run = GearpackRun.start();
        JSONObject saved = new JSONObject(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("gpUserData", "{}"));
        // The elapsed time is taken from the start saved before the restart, in whole seconds.
        int elapsed = (int) (now() - saved.getDouble("t_timerserver"));
        exec("start_timer", TIMER, 50);
        assertEquals(String.format("00:%02d", 60 - elapsed), GearpackRun.var("userdata.t"));
    }

    /**
     * A 60 s countdown on userdata.t with no end action.
     */
    private static final String TIMER = "{\"var\":\"userdata.t\",\"type\":\"timer\",\"format\":\"mmss\",\"action\":\"\",\"time\":\"60\"}";

    /** Runs one command at once, then the looper for that long. */
    private void exec(String name, String parameters, long millis) throws Exception {
        // Run directly rather than by a tap, so only the given time passes and not the tap's 1.5
        // s.
        gpJNIInterface.GearExecuteCommand(new JSONObject().put("name", name).put("parameters", new JSONObject(parameters)).toString());
        run.run(millis);
    }
}
