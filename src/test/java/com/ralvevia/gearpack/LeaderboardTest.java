package com.ralvevia.gearpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.ralvevia.gearpack.gpgs.gpPlayGameServices;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 28: SHOW_GC and UPDATE_LEADERBOARD; Play Games sign-in fails here, "gearpack" scores reach the app's ranking. */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {
    private GearpackRun run;

    @After
    public void tearDown() throws Exception {
        if (run != null) {
            run.stop();
        }
    }

    @Test
    public void signInFailsAndTheScoreReachesTheAppsRanking() throws Exception {
        run = GearpackRun.start();
        // Two taps make the count 2, the score that later reaches leaderboard.best.
        run.tap("btn_count");
        run.tap("btn_count");
        run.tap("btn_services");
        // Not signed in: SHOW_GC tries to sign in again, shows no Play Games screen and completes.
        run.tap("btn_ranking");
        assertFalse(gpPlayGameServices.getInstance().isSignedIn());
        assertNull(shadowOf(run.activity).getNextStartedActivity());
        // The "system" score is not submitted; the "gearpack" one reaches the ranking.
        run.tap("btn_score");
        // The 2 comes from the two btn_count taps.
        assertEquals("2", GearpackRun.var("leaderboard.best"));
    }
}
