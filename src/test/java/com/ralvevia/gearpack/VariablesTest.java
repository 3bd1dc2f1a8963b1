package com.ralvevia.gearpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.ralvevia.gearpack.plugins.gearpackPlugin;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Jobs 14 to 16: variables from Unity, the variable commands and the flow commands, on the example's popup_data. */
@RunWith(RobolectricTestRunner.class)
public class VariablesTest {
    private GearpackRun run;

    @After
    public void tearDown() throws Exception {
        if (run != null) {
            run.stop();
        }
    }

    /**
     * Works only for gears whose native view is a TextView; any other view fails the cast.
     */
    private String text(String id) {
        return ((TextView) run.gear(id).getNativeView()).getText().toString();
    }

    /** A command as the native action runner hands it to the engine, for commands run many times over. */
    private static void call(gpEnums.GearCommand command, String parameters) {
        // The command goes by its ordinal, as the native action runner passes it.
        gearpackEngine.getInstance().gearObjCCommandCallback(command.ordinal(), parameters);
    }

    @Test
    public void unityReadsAndWritesVariablesAndDictionaries() throws Exception {
        run = GearpackRun.start();
        gearpackPlugin.setVariable("userdata.data_counter", "4");
        // Gives the engine time to take in the set before it is read back.
        run.run(100);
        assertEquals("4", gearpackPlugin.getVariable("userdata.data_counter"));
        // Unity's reads are evaluated: a locale key gives its text; an empty name is not asked for.
        assertEquals("Gearpack Example", gearpackPlugin.getVariable("txt_title"));
        assertNull(gearpackPlugin.getVariable(""));
        assertEquals(4, gearpackPlugin.getDictionaryItemsCount("basket"));
        // Index 1 is the second item of the example's "basket", which holds 4 items.
        assertEquals("Banana", new JSONArray(gearpackPlugin.getDictionary("basket")).getJSONObject(1).getString("name"));
        // The popup's counter goes on from Unity's value.
        run.tap("btn_data");
        run.tap("btn_data_incr");
        // Unity's 4 plus one tap gives 5.
        assertEquals("5", text("lbl_data_counter"));
    }

    @Test
    public void theCounterButtonsStepWithinTheirLimits() {
        run = GearpackRun.start();
        run.tap("btn_data");
        assertEquals("0", text("lbl_data_counter"));
        // Six taps from 0 stop at 5, so the upper limit is 5.
        for (int i = 0; i < 6; i++) {
            run.tap("btn_data_incr");
        }
        assertEquals("5", text("lbl_data_counter"));
        run.tap("btn_data_decr");
        assertEquals("4", text("lbl_data_counter"));
        // Five taps from 4 stop at 0, the lower limit.
        for (int i = 0; i < 5; i++) {
            run.tap("btn_data_decr");
        }
        assertEquals("0", text("lbl_data_counter"));
    }

    @Test
    public void incrAndDecrClampAtLimitsThatMayBeVariables() {
        run = GearpackRun.start();
        call(gpEnums.GearCommand.SET_VAR, "{\"var\":\"session.top\",\"value\":\"10\"}");
        call(gpEnums.GearCommand.SET_VAR, "{\"var\":\"session.n\",\"value\":\"8\"}");
        // 8 + 5 = 13 is clamped to the 10 held in session.top.
        call(gpEnums.GearCommand.INCR_VAR, "{\"var\":\"session.n\",\"value\":\"5\",\"limit\":\"session.top\"}");
        assertEquals("10", GearpackRun.var("session.n"));
        // 10 - 9 = 1 is clamped up to the limit 2.
        call(gpEnums.GearCommand.DECR_VAR, "{\"var\":\"session.n\",\"value\":\"9\",\"limit\":\"2\"}");
        assertEquals("2", GearpackRun.var("session.n"));
        // An operand that is not a whole number leaves the variable as it was.
        call(gpEnums.GearCommand.DECR_VAR, "{\"var\":\"session.n\",\"value\":\"1.5\",\"limit\":\"0\"}");
        assertEquals("2", GearpackRun.var("session.n"));
        // An empty value is not written.
        call(gpEnums.GearCommand.SET_VAR, "{\"var\":\"session.n\",\"value\":\"\"}");
        assertEquals("2", GearpackRun.var("session.n"));
        // No limit: the variable grows.
        call(gpEnums.GearCommand.INCR_VAR, "{\"var\":\"session.n\",\"value\":\"5\",\"limit\":\"\"}");
        assertEquals("7", GearpackRun.var("session.n"));
    }

    @Test
    public void getVarCompletesAndRandomsStayInTheirRanges() throws Exception {
        run = GearpackRun.start();
        run.command("get_var", "{}");
        assertFalse(gpJNIInterface.GearIsActionRunning());
        Set<String> seen = new HashSet<>();
        // With 200 draws, each of 2 to 5 turns up in all but the rarest runs; the int's max is
        // drawn too.
        for (int i = 0; i < 200; i++) {
            call(gpEnums.GearCommand.RANDOM_INT, "{\"var\":\"session.r\",\"min\":\"2\",\"max\":\"5\"}");
            seen.add(GearpackRun.var("session.r"));
            call(gpEnums.GearCommand.RANDOM_FLOAT, "{\"var\":\"session.f\",\"min\":\"2\",\"max\":\"5\"}");
            float f = Float.parseFloat(GearpackRun.var("session.f"));
            // Unlike the int's, the float's range is not widened to take in max.
            assertTrue(f + " out of range", f >= 2 && f < 5);
        }
        assertEquals(new HashSet<>(Arrays.asList("2", "3", "4", "5")), seen);
    }

    @Test
    public void aFlowCommandMissingAFieldCompletes() throws Exception {
        run = GearpackRun.start();
        // result2 is left out; the action must still end so that nothing stays running.
        run.command("action_if", "{\"param1\":\"1\",\"param2\":\"1\",\"result1\":\"a\"}");
        assertFalse(gpJNIInterface.GearIsActionRunning());
        run.command("action_random", "{\"actions\":\"a,b\"}");
        assertFalse(gpJNIInterface.GearIsActionRunning());
    }

    @Test
    public void theRollPicksItsActionAndLuckComesEverySecondTap() {
        run = GearpackRun.start();
        run.tap("btn_data");
        // DOES_VAR_EXIST on the popup's own action: no roll yet, so its "false" action drew dashes.
        assertEquals("-", text("lbl_data_dice"));
        assertEquals("-", text("lbl_data_luck"));
        // ACTION_IF sends a roll of 4 or more to "high", the others to "low"; START_ACTION then redraws.
        Set<String> verdicts = new HashSet<>();
        // A roll of 4 or more is 3 chances in 6, so 20 rolls all giving one verdict has a chance
        // of 2 × 0.5^20, about 2 in a million.
        for (int i = 0; i < 20 && verdicts.size() < 2; i++) {
            run.tap("btn_data_roll");
            int dice = Integer.parseInt(text("lbl_data_dice"));
            assertTrue(dice >= 1 && dice <= 6);
            assertEquals(dice >= 4 ? "high" : "low", text("lbl_data_verdict"));
            verdicts.add(text("lbl_data_verdict"));
        }
        assertEquals(2, verdicts.size());
        // ACTION_RANDOM with frequency 2: the first tap does nothing, the second picks luck_a or luck_b, whose
        // redraw waits half a second.
        run.tap("btn_data_luck");
        assertEquals("-", GearpackRun.var("session.data_luck"));
        // Clicked directly, not through tap, so the clock moves only by the two runs below: at 300
        // ms the label is still "-", at 800 ms it shows the luck.
        run.gear("btn_data_luck").getNativeView().performClick();
        run.run(300);
        assertTrue(GearpackRun.var("session.data_luck").matches("[AB]"));
        assertEquals("-", text("lbl_data_luck"));
        run.run(500);
        assertEquals(GearpackRun.var("session.data_luck"), text("lbl_data_luck"));
        // Resetting the luck shows the count of two again: the first tap does nothing, the second
        // picks.
        gearpackPlugin.setVariable("session.data_luck", "-");
        run.tap("btn_data_luck");
        assertEquals("-", GearpackRun.var("session.data_luck"));
        run.tap("btn_data_luck");
        assertTrue(GearpackRun.var("session.data_luck").matches("[AB]"));
        // Shown again, the popup finds a roll and keeps it.
        run.tap("btn_data_close");
        run.tap("btn_data");
        assertTrue(text("lbl_data_dice").matches("[1-6]"));
    }
}
