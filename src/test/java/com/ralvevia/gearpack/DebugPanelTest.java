/*
 * Exercises the debug panel that slides out over the main page and over popups, and
 * PopupListActivity as well. The tests open the panel by dispatching a tap to its SlidingLayer and
 * pick menu entries from its ListView by their text. They then read the engine's current UI, the
 * top child of the parent view, toasts, alert dialogs and the messages sent to Unity. The popup
 * lists are compared with the ui files in the example app's config.json, read from the folder
 * named by the gearpack.server property.
 */
package com.ralvevia.gearpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.ralvevia.gearpack.debug.PopupListActivity;
import com.ralvevia.gearpack.plugins.gearpackPlugin;
import com.ralvevia.gearpack.slidinglayer.SlidingLayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 12: the slide-out debug panel on pages and popups, and PopupListActivity. */
@RunWith(RobolectricTestRunner.class)
public class DebugPanelTest {
    /** Every popup of the example app, in the order of its UI files: each file but main.xml, named as it. */
    private static List<String> popups() throws Exception {
        // Parses gpexample/config.json under the gearpack.server folder and takes the
        // config.files.ui array.
        JSONArray ui = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("gearpack.server"),
                "gpexample", "config.json")), "UTF-8")).getJSONObject("config").getJSONObject("files").getJSONArray("ui");
        List<String> ids = new ArrayList<>();
        // The loop starts at 1, so the first ui entry is left out. Each other name loses its .xml,
        // so popup_about.xml gives popup_about.
        for (int i = 1; i < ui.length(); i++) {
            ids.add(ui.getJSONObject(i).getString("name").replace(".xml", ""));
        }
        return ids;
    }
    private GearpackRun run;

    @After
    public void tearDown() throws Exception {
        run.stop();
    }

    /**
     * A depth-first search that returns v itself if it has the type, and otherwise the first match
     * among its children in child order. It returns null when nothing in the tree matches. The
     * loop condition guards the cast, so a leaf view simply ends the loop.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the panel's edge to open it, and returns the panel. */
    private SlidingLayer open(View container) {
        SlidingLayer layer = find(container, SlidingLayer.class);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap rather than a drag.
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 270, 100, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 270, 100, 0));
        // The 500 ms run lets the layer finish moving. A translation X of 0 is the open position,
        // and after Show UI the test expects it to be below 0 again.
        run.run(500);
        assertEquals(0f, layer.getTranslationX(), 0f);
        return layer;
    }

    /**
     * Clicks every adapter position whose item equals the text, passing the position as the id
     * too. It then gives the chosen action 1500 ms of looper time. An item that is not in the list
     * clicks nothing, but the looper still runs.
     */
    private void choose(ListView list, String item) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).equals(item)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        run.run(1500);
    }

    /**
     * Copies the adapter's items in order, so a whole list can be compared with assertEquals.
     */
    private static List<Object> items(ListView list) {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(list.getAdapter().getItem(i));
        }
        return out;
    }

    private View page() {
        return gearpackEngine.getInstance().getPageController().getRootView();
    }

    @Test
    public void showUiListsThePopupsAndHidePopupHidesTheOneShown() throws Exception {
        run = GearpackRun.start();
        SlidingLayer layer = open(page());
        ListView menu = find(layer, ListView.class);
        assertEquals(Arrays.asList("Infos", "Restart", "Show UI", "Back to menu"), items(menu));
        choose(menu, "Show UI");
        assertTrue(layer.getTranslationX() < 0);
        ViewGroup parent = gearpackEngine.getInstance().getParentView();
        // The popup list is expected to be the last child added to the engine's parent view, which
        // puts it on top of the page.
        ListView popups = find(parent.getChildAt(parent.getChildCount() - 1), ListView.class);
        assertEquals(popups(), items(popups));
        choose(popups, "popup_about");
        assertEquals("popup_about", run.ui().getPageId());
        // While it is up, UI_SHOW commands are acknowledged and not run.
        run.command("show_ui", "{\"id\":\"popup_quit\"}");
        assertEquals("popup_about", run.ui().getPageId());
        assertFalse(gpJNIInterface.GearIsActionRunning());
        // The popup's own panel offers Hide Popup.
        Button hide = find(open(PopupTest.root("popup_about")), Button.class);
        assertEquals(View.VISIBLE, hide.getVisibility());
        hide.performClick();
        run.run(1500);
        assertEquals("id_page_main", run.ui().getPageId());
        // The first Button under that top child closes the popup list. After that the ListView has
        // no parent, so it has left the view hierarchy.
        find(parent.getChildAt(parent.getChildCount() - 1), Button.class).performClick();
        run.run(500);
        assertNull(popups.getParent());
    }

    @Test
    public void infosShowsTheAppAndRestartIsRefusedWhileThePopupListIsOpen() {
        run = GearpackRun.start();
        choose(find(open(page()), ListView.class), "Infos");
        // Infos shows an AlertDialog, and Robolectric keeps the latest one so its title and
        // message can be read.
        AlertDialog infos = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Infos", shadowOf(infos).getTitle().toString());
        assertEquals("App Name: gearpack example\nApp Version: 1.0.0", shadowOf(infos).getMessage().toString());
        choose(find(open(page()), ListView.class), "Show UI");
        ViewGroup parent = gearpackEngine.getInstance().getParentView();
        choose(find(parent.getChildAt(parent.getChildCount() - 1), ListView.class), "popup_options");
        // Restart is chosen while the popup list opened above is still open.
        choose(find(open(page()), ListView.class), "Restart");
        assertEquals("Error: Please close popup list.", ShadowToast.getTextOfLatestToast());
        // Only the OnGearpackIsReady from the start has arrived, which shows that no restart took
        // place after the toast.
        assertEquals(1, GearpackRun.messages("OnGearpackIsReady").size());
    }

    @Test
    public void restartStartsAgainAndBackToMenuLeaves() throws Exception {
        run = GearpackRun.start();
        choose(find(open(page()), ListView.class), "Restart");
        // A restart completes asynchronously. The loop polls in 100 ms steps, at most 300 times
        // (30 s of looper time), until a second OnGearpackIsReady arrives.
        for (int i = 0; i < 300 && GearpackRun.messages("OnGearpackIsReady").size() < 2; i++) {
            run.run(100);
        }
        assertEquals(2, GearpackRun.messages("OnGearpackIsReady").size());
        assertEquals("id_page_main", run.ui().getPageId());
        assertNotNull(run.gear("btn_anim"));
        choose(find(open(page()), ListView.class), "Back to menu");
        assertTrue(run.activity.isFinishing());
        // Back to menu finishes the activity and stores gpRestartGearpack as true in the default
        // shared preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(run.activity).getBoolean("gpRestartGearpack", false));
        // Its files are gone, so the next launch downloads them again.
        run.stop();
        run = GearpackRun.start();
        assertEquals("id_page_main", run.ui().getPageId());
    }

    @Test
    public void aGameStartedAfterRestartIsShown() {
        run = GearpackRun.start();
        choose(find(open(page()), ListView.class), "Restart");
        for (int i = 0; i < 300 && GearpackRun.messages("OnGearpackIsReady").size() < 2; i++) {
            run.run(100);
        }
        run.tap("btn_play");
        gearpackPlugin.gameStarted();
        run.run(1000);
        View game = gearpackEngine.getInstance().getGameView();
        assertEquals(View.VISIBLE, game.getVisibility());
        assertSame(run.activity.findViewById(android.R.id.content), game.getParent());
    }

    @Test
    public void popupListActivityShowsTheTappedPopupAndCloses() throws Exception {
        run = GearpackRun.start();
        // The activity is built on its own, next to the running app, and its list must match
        // config.json.
        PopupListActivity list = Robolectric.buildActivity(PopupListActivity.class).setup().get();
        assertEquals(popups(), items(list.getListView()));
        ListView view = list.getListView();
        // Position 2 is the third popup from config.json, and the test expects it to be
        // popup_quit. The activity finishes itself after the click.
        view.performItemClick(view.getAdapter().getView(2, null, view), 2, 2);
        run.run(1500);
        assertEquals("popup_quit", run.ui().getPageId());
        assertTrue(list.isFinishing());
    }
}
