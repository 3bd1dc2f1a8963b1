/*
 * Robolectric tests of the reminder chain: start-up schedules alarms whose request codes match
 * their day counts, and each fired alarm posts a notification and may schedule the next alarm of
 * the chain. The helpers read Robolectric's shadow alarm manager. alarm() and codes() find
 * scheduled alarms by the request code of their PendingIntent. assertAlarm() checks one alarm's
 * receiver, text key and trigger time. fire() fires one alarm and returns the notification posted
 * under the same code.
 */
package com.ralvevia.gearpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ralvevia.gearpack.plugins.gpUnityPlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Job 30: start-up schedules four reminders; a fired one is shown and schedules the next of the chain. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private GearpackRun run;

    @After
    public void tearDown() throws Exception {
        if (run != null) {
            run.stop();
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Returns the first alarm whose PendingIntent has this request code, or null when none is
     * scheduled, which assertAlarm turns into a failure.
     */
    private static ScheduledAlarm alarm(int code) {
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) {
            if (shadowOf(a.operation).getRequestCode() == code) {
                return a;
            }
        }
        return null;
    }

    private static List<Integer> codes() {
        List<Integer> codes = new ArrayList<>();
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) {
            codes.add(shadowOf(a.operation).getRequestCode());
        }
        // Sorted so the list can be compared to List.of(...) whatever order the alarm manager
        // keeps.
        codes.sort(null);
        return codes;
    }

    /** The alarm of that code fires in that many days at that time, for the receiver, with the text key of that day. */
    private static void assertAlarm(int code, int days, int hour, int minute, String key) {
        ScheduledAlarm a = alarm(code);
        assertNotNull("alarm " + code, a);
        assertEquals(AlarmManager.RTC_WAKEUP, a.type);
        Intent intent = shadowOf(a.operation).getSavedIntent();
        assertEquals(gpAlarmManagerReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals(key, intent.getStringExtra("content_text"));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(a.triggerAtTime);
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, at.get(Calendar.MINUTE));
        // Going back the given days must land on today. For code 3 (3 days, 12:00), a trigger
        // three days ahead at noon minus 3 days gives today's day of the year.
        at.add(Calendar.DATE, -days);
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
    }

    private static Notification fire(int code) {
        alarms().fireAlarm(alarm(code));
        // Idling the main looper lets the receiver run and post its notification before it is
        // looked up by the alarm's code.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(code);
    }

    @Test
    public void startUpSchedulesFourReminders() {
        run = GearpackRun.start();
        assertEquals(List.of(1, 3, 5, 7), codes());
        assertAlarm(1, 1, 8, 0, "session.system_notification_1_days");
        assertAlarm(3, 3, 12, 0, "session.system_notification_7_days");
        assertAlarm(5, 5, 21, 0, "session.system_notification_20_days");
        assertAlarm(7, 7, 18, 0, "session.system_notification_40_days");
        // Cancelling all must clear every scheduled alarm, not only notifications already shown.
        gearpackEngine.getInstance().cancelAllNotifications(run.activity);
        assertEquals(List.of(), codes());
    }

    @Test
    public void aFiredReminderShowsItsTextOpensTheAppAndSchedulesTheNext() throws Exception {
        run = GearpackRun.start();
        Notification n = fire(7);
        assertEquals("gearpack", shadowOf(n).getContentTitle().toString());
        assertEquals("Your counter is still waiting for you.", shadowOf(n).getContentText().toString());
        assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // Sending the content intent does what a tap on the notification does; the started
        // activity is read back from the application's shadow.
        n.contentIntent.send();
        assertEquals(gpUnityPlayerActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertAlarm(20, 20, 12, 40, "session.system_notification_20_days");
    }

    @Test
    public void aReminderFiredWithTheAppClosedShowsItsText() throws Exception {
        run = GearpackRun.start();
        // With the run stopped and cleared, the receiver must still build the notification and
        // schedule the next alarm.
        run.stop();
        run = null;
        assertEquals("Your counter is still waiting for you.", shadowOf(fire(7)).getContentText().toString());
        assertAlarm(20, 20, 12, 40, "session.system_notification_20_days");
    }

    @Test
    public void theChainGoesRoundAndOtherRemindersEndIt() {
        run = GearpackRun.start();
        assertEquals("Your game is waiting for you!", shadowOf(fire(1)).getContentText().toString());
        // Reminder 1 removes only its own alarm and schedules nothing, so 3, 5 and 7 stay.
        assertEquals(List.of(3, 5, 7), codes());
        // Firing 7 starts the chain by scheduling alarm 20.
        fire(7);
        // Each step: the alarm that fires, the next one, and its time.
        int[][] steps = {{20, 40, 22, 0}, {40, 60, 18, 0}, {60, 90, 8, 30}, {90, 120, 23, 0}, {120, 7, 21, 0}};
        for (int[] s : steps) {
            // The shown text must equal the session variable of the fired day, so the text comes
            // from the app's variables.
            assertEquals(GearpackRun.var("session.system_notification_" + s[0] + "_days"), shadowOf(fire(s[0])).getContentText().toString());
            // In the first step, alarm 20 fires and alarm 40 must be set 40 days on at 22:00. The
            // last step sends 120 back to code 7, so the chain goes round.
            assertAlarm(s[1], s[1], s[2], s[3], "session.system_notification_" + s[1] + "_days");
        }
    }
}
