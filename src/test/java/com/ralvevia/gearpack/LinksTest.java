/*
 * Checks that each link button in the example's services popup starts the expected Intent. The
 * test taps btn_count once, which matches the "1" the mail body carries. It then opens the
 * services popup and taps each link in turn, reading the intent that was started.
 */
package com.ralvevia.gearpack;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 26: REVIEW, GOTO_STORE, OPEN_URL and SEND_EMAIL start their Intents. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    private GearpackRun run;

    @After
    public void tearDown() throws Exception {
        if (run != null) {
            run.stop();
        }
    }

    /**
     * getNextStartedActivity takes the intent off the shadow's queue, so each call returns what
     * its own tap started, or null if nothing was started.
     */
    private Intent tapped(String button) {
        run.tap(button);
        return shadowOf(run.activity).getNextStartedActivity();
    }

    @Test
    public void eachLinkStartsItsIntent() throws Exception {
        run = GearpackRun.start();
        run.tap("btn_count");
        run.tap("btn_services");
        Intent review = tapped("btn_review");
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        // The review link is built from the running activity's package name, not a fixed id.
        assertEquals("market://details?id=" + run.activity.getPackageName(), review.getDataString());
        assertEquals("market://search?q=pub:Ralvevia", tapped("btn_store").getDataString());
        assertEquals("https://example.com/gearpack", tapped("btn_web").getDataString());
        Intent mail = tapped("btn_mail");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@example.com", mail.getDataString());
        assertEquals("Gearpack Example", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("1", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
