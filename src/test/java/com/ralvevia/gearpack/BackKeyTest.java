/*
 * Drives the app's Back handling through a GearpackRun: each test starts the example app, presses
 * Back through either the activity's onBackPressed or its pressedBackKey, and lets the main looper
 * run. It then checks which page or popup the engine's current UI shows. The shared run is stopped
 * after every test, and stopping resets the engine singleton for the next test.
 */
package com.ralvevia.gearpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: the Back key, from Android and from Unity's pressedBackKey. */
@RunWith(RobolectricTestRunner.class)
public class BackKeyTest {
    private GearpackRun run;

    @After
    public void tearDown() throws Exception {
        run.stop();
    }

    @Test
    public void backOnTheMainPageShowsItsBackkeyPopupAndBackThereRunsItsBackkeyGear() {
        run = GearpackRun.start();
        run.activity.onBackPressed();
        // 1500 ms of looper time lets the Back action that was queued complete before the current
        // UI is read.
        run.run(1500);
        // The main page's backkey names popup_quit; the activity stays.
        assertEquals("popup_quit", run.ui().getPageId());
        assertFalse(run.activity.isFinishing());
        // popup_quit's backkey names btn_no, whose action hides it.
        run.activity.pressedBackKey();
        run.run(1500);
        assertEquals("id_page_main", run.ui().getPageId());
    }

    @Test
    public void backActsOnTheTopPopupOnly() {
        run = GearpackRun.start();
        run.tap("btn_options");
        run.tap("btn_about");
        // btn_options and then btn_about stack two popups. The first Back closes only popup_about
        // and leaves popup_options on top, and the second Back empties the popup stack, as the
        // count of 0 shows.
        run.activity.onBackPressed();
        run.run(1500);
        assertEquals("popup_options", run.ui().getPageId());
        run.activity.onBackPressed();
        run.run(1500);
        assertEquals("id_page_main", run.ui().getPageId());
        assertEquals(0, gearpackEngine.getInstance().getPopupController().getPopupCount());
    }
}
