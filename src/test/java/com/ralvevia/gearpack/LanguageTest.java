package com.ralvevia.gearpack;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/** Job 11: the language picked at start-up, SET_LANGUAGE from popup_gears' switch, and the saved choice. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    /**
     * Captured per instance so tearDown can restore it; Locale's default is JVM-wide and would
     * carry into other tests.
     */
    private final Locale device = Locale.getDefault();
    private GearpackRun run;

    @After
    public void tearDown() throws Exception {
        Locale.setDefault(device);
        if (run != null) {
            run.stop();
        }
    }

    private String text(String id) {
        return ((TextView) run.gear(id).getNativeView()).getText().toString();
    }

    @Test
    public void theSwitchChangesTheTextsAndIsSavedForTheNextStart() throws Exception {
        Locale.setDefault(Locale.US);
        run = GearpackRun.start();
        assertEquals("en", GearpackRun.var("userdata.system_language"));
        // A language the app does not support changes nothing, and the command completes.
        run.command("set_language", "{\"language\":\"de\"}");
        run.tap("btn_gears");
        assertEquals("Gears", text("lbl_gears_title"));

        // The switch toggles between the two supported languages, here from English to French.
        run.tap("btn_gears_language");
        assertEquals("Engrenages", text("lbl_gears_title"));
        assertEquals("English", text("btn_gears_language"));
        assertEquals("fr", GearpackRun.var("userdata.system_language"));
        // The choice is kept as JSON under "gpUserData"; "{}" stands in for an empty store so the
        // parse below still works.
        String saved = PreferenceManager.getDefaultSharedPreferences(run.activity).getString("gpUserData", "{}");
        assertEquals("fr", new JSONObject(saved).getString("system_language"));
        // The page under the popup follows once the popup goes.
        run.tap("btn_gears_close");
        assertEquals("Exemple Gearpack", text("lbl_title"));

        // The saved language wins over the device's at the next start; the switch leads back.
        run.stop();
        // Preferences are not cleared between the stop and this start, so the saved "fr" applies
        // though the device is still US.
        run = GearpackRun.start();
        assertEquals("Exemple Gearpack", text("lbl_title"));
        run.tap("btn_gears");
        run.tap("btn_gears_language");
        assertEquals("Gears", text("lbl_gears_title"));
    }

    @Test
    public void startUpPicksTheDeviceLanguageOrElseTheFirstSupported() throws Exception {
        Locale.setDefault(Locale.FRANCE);
        run = GearpackRun.start();
        assertEquals("fr", GearpackRun.var("userdata.system_language"));
        assertEquals("Exemple Gearpack", text("lbl_title"));
        run.stop();

        // A fresh install on a German device: German is not supported, English is first.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        Locale.setDefault(Locale.GERMANY);
        run = GearpackRun.start();
        assertEquals("en", GearpackRun.var("userdata.system_language"));
        assertEquals("Gearpack Example", text("lbl_title"));
    }
}
