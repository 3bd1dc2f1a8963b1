package com.ralvevia.gearpack;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvevia.gearpack.plugins.gearpackPlugin;
import com.ralvevia.gearpack.ui.gpView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 18: SEARCH and SET_DATASOURCE_OFFSET from popup_data's buttons, a list's datasearch, and Unity's search(). */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private GearpackRun run;

    @After
    public void tearDown() throws Exception {
        if (run != null) {
            run.stop();
        }
    }

    /** The texts of the shown gears with that id (the rows of a list), in screen order. */
    private List<String> texts(String id) {
        List<String> out = new ArrayList<>();
        collect(run.ui().getRootView(), id, out);
        return out;
    }

    private static void collect(View v, String id, List<String> out) {
        // Hidden gears are skipped, so only rows on screen count; the depth-first walk gives tree
        // order.
        if (v instanceof gpView && id.equals(((gpView) v).gpGetId()) && v.isShown()) {
            out.add(((TextView) ((gpView) v).getNativeView()).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), id, out);
            }
        }
    }

    private static List<String> names(String dictionary) throws Exception {
        // getDictionary returns the data source as a JSON array of rows, each with a "name".
        JSONArray rows = new JSONArray(gearpackPlugin.getDictionary(dictionary));
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            out.add(rows.getJSONObject(i).getString("name"));
        }
        return out;
    }

    @Test
    public void theSearchButtonsNarrowTheListAndADatasearchItsOwn() throws Exception {
        run = GearpackRun.start();
        run.tap("btn_data");
        // The list shows two rows, although the basket holds four.
        assertEquals(Arrays.asList("Apple", "Banana"), texts("lbl_data_fruit"));
        // The garden list keeps only the green rows its datasearch asks for.
        assertEquals(Arrays.asList("Pea", "Leek"), texts("lbl_data_veggie"));
        run.tap("btn_data_red");
        assertEquals(Arrays.asList("Apple", "Cherry"), texts("lbl_data_fruit"));
        // A search narrows the data source itself, not just what the list shows.
        assertEquals(2, gearpackPlugin.getDictionaryItemsCount("basket"));
        // "All" clears the search; SET_DATASOURCE_OFFSET completes and the redraw after it runs.
        run.tap("btn_data_all");
        assertEquals(Arrays.asList("Apple", "Banana"), texts("lbl_data_fruit"));
        assertEquals(4, gearpackPlugin.getDictionaryItemsCount("basket"));
    }

    @Test
    public void theDataSourcesAreWholeAfterStartUp() throws Exception {
        run = GearpackRun.start();
        // A list's datasearch filters only what it shows; the garden source keeps all three rows.
        assertEquals(Arrays.asList("Pea", "Carrot", "Leek"), names("garden"));
        run.tap("btn_data");
        assertEquals(Arrays.asList("Pea", "Leek"), texts("lbl_data_veggie"));
    }

    @Test
    public void aSearchMatchesWholeValuesUnlessUnordered() throws Exception {
        run = GearpackRun.start();
        // Unity's search goes to the native side as it is given.
        gearpackPlugin.search("basket", "color", "green", true);
        // A search with true as its last argument matches "green" only as a whole value: Lime.
        assertEquals(Arrays.asList("Lime"), names("basket"));
        // The command evaluates its source; "ordered" is on unless given as something else than "true".
        gearpackPlugin.setVariable("session.source", "basket");
        run.command("search", "{\"source\":\"session.source\",\"field\":\"color\",\"value\":\"re\"}");
        // Ordered, "re" equals no colour as a whole, so nothing is left.
        assertEquals(0, gearpackPlugin.getDictionaryItemsCount("basket"));
        run.command("search", "{\"source\":\"session.source\",\"field\":\"color\",\"value\":\"re\",\"ordered\":\"no\"}");
        // Unordered, "re" matches inside a value. All three rows come back, so each search runs on
        // the whole source, not on the last result.
        assertEquals(Arrays.asList("Apple", "Cherry", "Lime"), names("basket"));
    }
}
