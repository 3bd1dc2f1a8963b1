/*
 * Runs the app under Robolectric and checks where user data ends up: the device copy is the JSON
 * under gpUserData in the default preferences, and the server copy is the "data" member of a
 * per-user JSON file. Each test starts the app with GearpackRun, changes data through
 * gearpackPlugin, taps or commands, then reads both copies back. Stopping and starting again plays
 * the next app start. serverSaved edits the server file between runs to act as another device.
 */
package com.ralvevia.gearpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.preference.PreferenceManager;

import com.ralvevia.gearpack.plugins.gearpackPlugin;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Job 19: user data on the device and on the server, the newer copy at the next start, the day's launches, system variables. */
@RunWith(RobolectricTestRunner.class)
public class UserDataTest {
    /**
     * The current run, kept here so tearDown can stop whichever run a test leaves going.
     */
    private GearpackRun run;

    @After
    public void tearDown() throws Exception {
        if (run != null) {
            run.stop();
        }
    }

    /**
     * Both copies are found through these preferences: the device data under gpUserData and the
     * user id, which names the server file, under gpUserID.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * A missing entry parses as an empty object, so a getString on it then throws JSONException
     * rather than returning null.
     */
    private static JSONObject deviceCopy() throws Exception {
        return new JSONObject(prefs().getString("gpUserData", "{}"));
    }

    /** The user's file kept by the server replacement. */
    private static File serverFile() {
        // The base folder comes from the gearpack.server.data system property, defaulting to the
        // relative target/gearpack-server; with no gpUserID stored, the name becomes just ".json".
        return new File(System.getProperty("gearpack.server.data", "target/gearpack-server"),
                "gpexample/users/" + prefs().getString("gpUserID", "") + ".json");
    }

    private static JSONObject serverCopy() throws Exception {
        // The file holds an object whose "data" member is the user data; only that member is
        // returned.
        return new JSONObject(new String(Files.readAllBytes(serverFile().toPath()), "UTF-8")).getJSONObject("data");
    }

    /** Plays another device that saved this user's data: the server's copy is replaced. */
    private static void serverSaved(JSONObject data) throws Exception {
        // The file must already exist, since readAllBytes throws otherwise, so this is only called
        // after a save has written it.
        JSONObject user = new JSONObject(new String(Files.readAllBytes(serverFile().toPath()), "UTF-8"));
        // put replaces only "data", so the file's other members are written back unchanged.
        Files.write(serverFile().toPath(), user.put("data", data).toString().getBytes("UTF-8"));
    }

    @Test
    public void savingKeepsACopyOnTheDeviceAndOnTheServer() throws Exception {
        run = GearpackRun.start();
        gearpackPlugin.setVariable("userdata.data_counter", "3");
        gearpackPlugin.saveUserData();
        assertEquals("3", deviceCopy().getString("data_counter"));
        // The delta is 0, so the stored stamp must equal exactly what RestAPIGetUTCTime gives when
        // asserted.
        assertEquals(gpJNIInterface.RestAPIGetUTCTime(), deviceCopy().getDouble("system_last_saved"), 0);
        // Comparing the serialised text requires the two copies to hold the same members and
        // values.
        assertEquals(deviceCopy().toString(), serverCopy().toString());
        // The command does the same.
        run.tap("btn_data");
        run.tap("btn_data_incr");
        // The popup takes the counter from 3 to 4, and the command saves it, so the server sees
        // "4".
        run.command("save_userdata", "{}");
        assertEquals("4", serverCopy().getString("data_counter"));
    }

    @Test
    public void theNewerCopyWinsAtTheNextStart() throws Exception {
        run = GearpackRun.start();
        gearpackPlugin.setVariable("userdata.data_counter", "3");
        gearpackPlugin.saveUserData();
        double saved = deviceCopy().getDouble("system_last_saved");
        run.stop();
        // Saved later elsewhere, and on another day: the server's copy is taken, and the day is a new one.
        serverSaved(deviceCopy().put("data_counter", "7").put("system_last_saved", String.valueOf(saved + 100))
                .put("system_last_launch", "2000-01-01"));
        run = GearpackRun.start();
        assertEquals("7", GearpackRun.var("userdata.data_counter"));
        assertEquals("true", GearpackRun.var("session.system_first_launch_today"));
        assertEquals("1", GearpackRun.var("session.system_today_launch_count"));
        assertEquals(gpJNIInterface.RestAPIGetLocalData(), GearpackRun.var("userdata.system_last_launch"));
        run.stop();
        // Older than the device's copy, which the start saved: the device's is kept, and the day is the same.
        serverSaved(serverCopy().put("data_counter", "9").put("system_last_saved", String.valueOf(saved - 100)));
        run = GearpackRun.start();
        assertEquals("7", GearpackRun.var("userdata.data_counter"));
        assertEquals("false", GearpackRun.var("session.system_first_launch_today"));
        run.stop();
        // Without the network the device's copy is used.
        serverSaved(serverCopy().put("data_counter", "11").put("system_last_saved", String.valueOf(saved + 1000)));
        // start(false) runs without the network, so the server copy is ignored even though its
        // stamp is 1000 newer.
        run = GearpackRun.start(false);
        assertEquals("7", GearpackRun.var("userdata.data_counter"));
    }

    @Test
    public void theLaunchesOfADayAreCounted() throws Exception {
        // Three starts on one day give counts 1, 2 and 3, each read before its run stops.
        for (String count : new String[] {"1", "2", "3"}) {
            run = GearpackRun.start();
            assertEquals(count, GearpackRun.var("session.system_today_launch_count"));
            run.stop();
        }
        // The last run is already stopped; null keeps tearDown from stopping it again.
        run = null;
    }

    @Test
    public void theSystemVariablesDescribeTheUserTheDeviceAndTheApp() throws Exception {
        run = GearpackRun.start();
        assertEquals(prefs().getString("gpUserID", null), GearpackRun.var("session.system_user_id"));
        assertTrue(GearpackRun.var("session.system_user_public_id").matches("[0-9]{15}"));
        assertEquals("Android OS " + Build.VERSION.RELEASE + " / API-" + Build.VERSION.SDK_INT,
                GearpackRun.var("session.system_os_version"));
        assertEquals(Build.MODEL, GearpackRun.var("session.system_device_name"));
        // The expected versions are read from the package manager of the running activity.
        PackageInfo app = run.activity.getPackageManager().getPackageInfo(run.activity.getPackageName(), 0);
        assertEquals(app.versionName, GearpackRun.var("session.system_app_version"));
        assertEquals(String.valueOf(app.versionCode), GearpackRun.var("session.system_app_build_version"));
        // The template version is the host's APP_VERSION.
        assertEquals("1.0.0", GearpackRun.var("session.system_template_version"));
        assertEquals("smartphone", GearpackRun.var("session.system_device_family"));
        assertEquals("true", GearpackRun.var("session.system_internet_available"));
    }
}
