/*
 * Robolectric tests of the services popup's sharing and login buttons. The system share must open
 * a chooser around a send intent; the other shares and the logins end in messages the test reads
 * from AdsTest.said(). LoginManager.setNextLogin chooses the profile the next login returns, and
 * GearpackRun.setOnline(false) takes the network away before a tap.
 */
package com.ralvevia.gearpack;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.facebook.login.LoginManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Job 25: SHARE as system, Facebook and Twitter; FACEBOOK_LOGIN and FACEBOOK_LOGOUT through the Facebook stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    private GearpackRun run;

    @After
    public void tearDown() throws Exception {
        if (run != null) {
            run.stop();
        }
    }

    @Test
    public void theSystemShareOpensTheChooserAndTheOthersFallBackToNoService() throws Exception {
        run = GearpackRun.start();
        run.tap("btn_services");
        run.tap("btn_share");
        Intent chooser = shadowOf(run.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share is started wrapped in a chooser, so the send intent is the chooser's
        // EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Gearpack Example", send.getStringExtra(Intent.EXTRA_TEXT));

        // Nobody is signed in to Facebook and no Twitter app is installed.
        run.tap("btn_facebook");
        run.tap("btn_twitter");
        // Skipping entry 0, the two taps give the same message, in tap order.
        assertEquals(Arrays.asList("no service", "no service"), AdsTest.said().subList(1, 3));
    }

    @Test
    public void aLoginEndsCancelledOrWithoutTheNetworkInError() throws Exception {
        run = GearpackRun.start();
        assertEquals("false", GearpackRun.var("session.system_facebook_logged_in"));
        run.tap("btn_services");
        // With no setNextLogin, this login ends cancelled.
        run.tap("btn_fb_login");
        GearpackRun.setOnline(false);
        // Offline, the same tap ends failed instead.
        run.tap("btn_fb_login");
        // Logout reports logged out even though neither login succeeded.
        run.tap("btn_fb_logout");
        assertEquals(Arrays.asList("login cancelled", "login failed", "logged out"), AdsTest.said().subList(1, 4));
    }

    @Test
    public void aLoginLoadsTheProfileOfWhoeverSignsIn() throws Exception {
        run = GearpackRun.start();
        run.tap("btn_services");
        LoginManager.setNextLogin(new JSONObject().put("id", "1").put("name", "Ann Lee").put("first_name", "Ann").put("last_name", "Lee"));
        run.tap("btn_fb_login");
        run.tap("btn_fb_logout");
        // Another account signs in after the logout.
        LoginManager.setNextLogin(new JSONObject().put("id", "2").put("name", "Bo Kim").put("first_name", "Bo").put("last_name", "Kim"));
        run.tap("btn_fb_login");
        run.tap("btn_fb_logout");
        assertEquals(Arrays.asList("logged in", "logged out", "logged in", "logged out"), AdsTest.said().subList(1, 5));
        // The session holds the second account's names, so a later login replaces the earlier
        // profile.
        assertEquals("Bo Kim", GearpackRun.var("session.system_facebook_user_name"));
        assertEquals("Bo", GearpackRun.var("session.system_facebook_user_firstname"));
        assertEquals("Kim", GearpackRun.var("session.system_facebook_user_lastname"));
    }
}
