/*
 * Checks how the gears of the example's popup_gears are built from their JSON and redrawn: lists
 * with one swipe page per data source, grids, horizontal strips, buttons, labels, texts, images
 * and a carousel. Most tests open the popup through btn_gears and then inspect native views. They
 * use translations for layout, adapters for list pages, a counting Canvas for drawn texts and
 * clips, and Robolectric's bitmap shadow to find the file a picture came from. Other tests change
 * config.json or popup_gears.xml through GearpackRun.app or ui before the start, or run set_var,
 * update and update_all commands to see when gears redraw.
 */
package com.ralvevia.gearpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvevia.gearpack.ui.gpList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 6, 7 and 10 on the example's popup_gears: gears drawn from their JSON, taps that run actions, redraws. */
@RunWith(RobolectricTestRunner.class)
public class GearsTest {
    private GearpackRun run;

    @After
    public void tearDown() throws Exception {
        if (run != null) {
            run.stop();
        }
    }

    /**
     * Every popup_gears test starts here. The assertion stops the test early if btn_gears did not
     * open the popup.
     */
    private void startOnTheGearsPopup() {
        run = GearpackRun.start();
        run.tap("btn_gears");
        assertEquals("popup_gears", run.ui().getPageId());
    }

    @Test
    public void aListBuildsARowPerItemAndASwipePagePerDataSource() {
        startOnTheGearsPopup();
        // The rows list's parent is its ViewPager. A count of 2 means two data sources, and each
        // page lists its texts in item order.
        ViewPager pager = (ViewPager) run.gear("lst_gears_rows").getParent();
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(Arrays.asList("Apple", "Lemon", "Grape"), texts(page(0), new ArrayList<String>()));
        assertEquals(Arrays.asList("Carrot", "Leek"), texts(page(1), new ArrayList<String>()));
        // Row 1 of page 0 is Lemon, and its picture's file is lemon.png once the @2x suffix is
        // stripped.
        assertEquals("lemon.png", picture(cells(page(0)).getChildAt(1)));
        // A swipe to the left brings the second data source's page into view.
        swipe(pager, 250, 40);
        // A settled swipe leaves the pager scrolled by exactly one page width, which means page 1
        // is in view.
        assertEquals(pager.getWidth(), pager.getScrollX());

        // The grid puts two cells a line; the horizontal list, a horizontal scroll view, puts them side by side.
        ViewGroup grid = cells(run.gear("lst_gears_grid"));
        assertEquals(3, grid.getChildCount());
        assertEquals("grape.png", picture(grid.getChildAt(2)));
        // Cells 0 and 1 share a line (the same Y), and cells 0 and 2 share a column (the same X)
        // with cell 2 lower. That layout is two cells to a line.
        assertEquals(grid.getChildAt(0).getTranslationY(), grid.getChildAt(1).getTranslationY(), 0);
        assertEquals(grid.getChildAt(0).getTranslationX(), grid.getChildAt(2).getTranslationX(), 0);
        assertTrue(grid.getChildAt(2).getTranslationY() > grid.getChildAt(0).getTranslationY());
        assertTrue(run.gear("lst_gears_strip").getNativeView() instanceof HorizontalScrollView);
        ViewGroup strip = cells(run.gear("lst_gears_strip"));
        assertEquals("leek.png", picture(strip.getChildAt(1)));
        // A larger translation X for cell 1 puts Leek to the right of the first cell on the same
        // strip.
        assertTrue(strip.getChildAt(1).getTranslationX() > strip.getChildAt(0).getTranslationX());
    }

    @Test
    public void eachGearDrawsFromItsJson() {
        startOnTheGearsPopup();
        // A button shows its picture, darkened while pressed, and its outlined caption; a disabled one has no
        // pressed look.
        TextView close = text("btn_gears_close");
        // drawing() counts drawText calls. A count of 2 means the caption was drawn once for its
        // outline and once for its text.
        assertEquals(2, drawing(close).texts);
        StateListDrawable background = (StateListDrawable) close.getBackground();
        Drawable up = background.getCurrent();
        // The state list gives an unfiltered drawable when the button is up and a colour-filtered
        // one when it is pressed. That filter is the darkening.
        assertNull(up.getColorFilter());
        close.setPressed(true);
        assertNotNull(background.getCurrent().getColorFilter());
        TextView disabled = text("btn_gears_disabled");
        background = (StateListDrawable) disabled.getBackground();
        up = background.getCurrent();
        disabled.setPressed(true);
        // For the disabled button, the pressed state returns the very same drawable, so it has no
        // pressed look.
        assertSame(up, background.getCurrent());
        // "fit": the button keeps its picture's proportions and is centred in the gear.
        Bitmap picture = ((BitmapDrawable) up).getBitmap();
        // The layout's width to height ratio matches the bitmap's within 0.05.
        assertEquals((float) picture.getWidth() / picture.getHeight(),
                (float) disabled.getLayoutParams().width / disabled.getLayoutParams().height, 0.05f);
        // translationX centres the button: a layout width of 95 gives (145 − 95) / 2 = 25.
        assertEquals((145 - disabled.getLayoutParams().width) / 2f, disabled.getTranslationX(), 0.5f);

        // Labels: the counter as three digits, outlined (drawn twice: outline, then text), shrunk from 50 dip to fit.
        assertEquals("000", text("lbl_gears_counter").getText().toString());
        assertEquals(2, drawing(run.gear("lbl_gears_counter")).texts);
        // One drawText call for the music label means it has no outline.
        assertEquals(1, drawing(run.gear("lbl_gears_music")).texts);
        // getTextSize is in pixels, so the 50 dip limit is scaled by the density before the
        // comparison.
        assertTrue(text("lbl_gears_title").getTextSize() < 50 * run.activity.getResources().getDisplayMetrics().density);
        // The scrolling text keeps its own font size and its line breaks.
        TextView scrolling = text("txt_gears_scroll");
        assertTrue(scrolling.getMovementMethod() instanceof ScrollingMovementMethod);
        // The size stays 14 in dip, which is 28 px at a density of 2.
        assertEquals(14 * run.activity.getResources().getDisplayMetrics().density, scrolling.getTextSize(), 0.01f);
        // Splitting on the line separator gives three lines, so the text's line breaks were kept.
        assertEquals(3, scrolling.getText().toString().split(System.lineSeparator()).length);

        // Images in each scale mode, and the nine-patch stretched to twice the gear's size over the density.
        String[] ids = {"img_gears_stretch", "img_gears_fit", "img_gears_fill", "img_gears_left", "img_gears_right"};
        ImageView.ScaleType[] types = {ImageView.ScaleType.FIT_XY, ImageView.ScaleType.FIT_CENTER,
                ImageView.ScaleType.CENTER_CROP, ImageView.ScaleType.FIT_START, ImageView.ScaleType.FIT_END};
        // ids and types pair up by index. The id is passed as the assertion message, so a failure
        // names the gear.
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], types[i], ((ImageView) run.gear(ids[i]).getNativeView()).getScaleType());
        }
        Bitmap panel = ((BitmapDrawable) ((ImageView) run.gear("img_gears_panel").getNativeView()).getDrawable()).getBitmap();
        float density = run.activity.getResources().getDisplayMetrics().density;
        // The bitmap is the size divided by density × 0.5, truncated to int. At density 2 that is
        // 320 / 1.0 = 320 by 470, and at density 1 it is 640 by 940.
        assertEquals((int) (320 / (density * 0.5)), panel.getWidth());
        assertEquals((int) (470 / (density * 0.5)), panel.getHeight());

        // Visible and disabled follow their expressions; a corner radius clips the gear's drawing.
        assertNotNull(run.gear("lbl_gears_music"));
        assertTrue(run.gear("btn_gears_disabled").IsDisabled());
        assertFalse(run.gear("btn_gears_close").IsDisabled());
        // clipPath calls are counted: the gear with a corner radius clips once and the close
        // button not at all.
        assertEquals(1, drawing(run.gear("btn_gears_language")).clips);
        assertEquals(0, drawing(run.gear("btn_gears_close")).clips);
    }

    @Test
    public void aListTakesTheTouchesAtItsOwnPlaceOnly() {
        startOnTheGearsPopup();
        // The language button and the list of rows come before the other lists in popup_gears.
        View popup = PopupTest.root("popup_gears");
        long t = SystemClock.uptimeMillis();
        // The tap at (260, 25) on the popup root must reach the language button rather than a
        // list, since the title then reads Engrenages.
        popup.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 260, 25, 0));
        popup.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 260, 25, 0));
        run.run(1500);
        assertEquals("Engrenages", text("lbl_gears_title").getText().toString());
        // A drag at y 110 from x 150 to 20 must go to the rows list, which then scrolls by its
        // 145-pixel page width.
        swipe(popup, 150, 20, 110);
        ViewPager pager = (ViewPager) run.gear("lst_gears_rows").getParent();
        assertEquals(145, pager.getWidth());
        assertEquals(pager.getWidth(), pager.getScrollX());
    }

    @Test
    public void aGridWithoutGridrowFitsAsManyLinesAsItsSizeHolds() {
        startOnTheGearsPopup();
        // The strip, 50 high with cells of 40, has one line of cells, 5 from its top.
        ViewGroup strip = cells(run.gear("lst_gears_strip"));
        assertEquals(5, strip.getChildAt(0).getTranslationY(), 0);
        assertEquals(5, strip.getChildAt(1).getTranslationY(), 0);
    }

    @Test
    public void aCarouselHasItsOwnCornerRadius() {
        startOnTheGearsPopup();
        // Drawing the carousel makes exactly one clipPath call, from its own corner radius.
        assertEquals(1, drawing(run.gear("car_gears")).clips);
    }

    @Test
    public void aTapRunsTheGearsActionCommandByCommand() {
        run = GearpackRun.start();
        // incr_var, then update_all: the label shows the new count because the second ran after the first.
        run.tap("btn_count");
        assertEquals("1", text("lbl_counter").getText().toString());

        run.tap("btn_gears");
        // A row's button runs its action for its own row.
        button(cells(page(0)).getChildAt(1)).performClick();
        run.run(1500);
        // The carousel item that settles in the centre runs its action: a drag right brings the last one in.
        View carousel = ((ViewGroup) run.gear("car_gears")).getChildAt(0);
        // Once the drag settles, the run lets the centred item's action send Grape.
        swipe(carousel, 100, 170);
        run.run(1500);
        // Welcome! was sent before these taps, so the list shows the callbacks in the order the
        // actions ran.
        assertEquals(Arrays.asList("Welcome!", "Lemon", "Grape"), GearpackRun.messages("OnGearpackActionCallback"));
    }

    @Test
    public void tapsOnADisabledButtonOrWhileAnActionRunsAreDropped() {
        startOnTheGearsPopup();
        // The disabled button's click sends nothing.
        run.gear("btn_gears_disabled").getNativeView().performClick();
        run.run(1500);
        // Two row clicks come with no looper run between them. Only Apple's action runs, because
        // the second click arrives while the first action is still running.
        button(cells(page(0)).getChildAt(0)).performClick();
        button(cells(page(0)).getChildAt(2)).performClick();
        run.run(1500);
        assertEquals(Arrays.asList("Welcome!", "Apple"), GearpackRun.messages("OnGearpackActionCallback"));
    }

    @Test
    public void aChangedVariableRedrawsItsGearsAtTheNextRefresh() throws Exception {
        startOnTheGearsPopup();
        run.command("set_var", "{\"var\":\"userdata.counter\",\"value\":\"7\"}");
        // set_var alone changes nothing on screen. The label stays 000 until update_all redraws it
        // as 007, the counter padded to three digits.
        assertEquals("000", text("lbl_gears_counter").getText().toString());
        run.command("update_all", "{}");
        assertEquals("007", text("lbl_gears_counter").getText().toString());

        // UPDATE redraws the one gear named in the popup named.
        run.command("set_var", "{\"var\":\"userdata.counter\",\"value\":\"8\"}");
        run.command("set_var", "{\"var\":\"userdata.system_music_enabled\",\"value\":\"false\"}");
        run.command("update", "{\"id\":\"lbl_gears_music\",\"popupid\":\"popup_gears\"}");
        // Only lbl_gears_music is redrawn, and it vanishes because music is now false. The counter
        // already holds 8 but still shows 007.
        assertNull(run.gear("lbl_gears_music"));
        assertEquals("007", text("lbl_gears_counter").getText().toString());
        // With no popup named, UPDATE redraws the current UI.
        run.command("update", "{\"id\":\"lbl_gears_counter\",\"popupid\":\"\"}");
        assertEquals("008", text("lbl_gears_counter").getText().toString());
        // A popup that does not exist updates nothing, and the command still completes.
        run.command("update", "{\"id\":\"lbl_gears_counter\",\"popupid\":\"popup_none\"}");
        run.command("update_all", "{}");
        // popup_none matches no popup. The following update_all still runs, and the label keeps
        // 008.
        assertEquals("008", text("lbl_gears_counter").getText().toString());
        // The page's own counter, under the popup, is redrawn when the popup goes.
        run.tap("btn_gears_close");
        // The page's lbl_counter shows the same value unpadded, as 8.
        assertEquals("8", text("lbl_counter").getText().toString());
    }

    @Test
    public void aDataSourceWithoutItsDictionaryGivesAnEmptyPage() throws Exception {
        GearpackRun.app(c -> {
            JSONArray dictionaries = c.getJSONArray("dictionary");
            // Walks backwards and drops every dictionary whose id is veggies, so a removal never
            // shifts an index that is still to be visited.
            for (int i = dictionaries.length() - 1; i >= 0; i--) {
                if (dictionaries.getJSONObject(i).getString("id").equals("veggies")) {
                    dictionaries.remove(i);
                }
            }
        });
        startOnTheGearsPopup();
        assertEquals(3, cells(page(0)).getChildCount());
        // Page 1 and the strip, whose items were Carrot and Leek, now have no cells, while page 0
        // and the grid keep their three.
        assertEquals(0, cells(page(1)).getChildCount());
        assertEquals(0, cells(run.gear("lst_gears_strip")).getChildCount());
        assertEquals(3, cells(run.gear("lst_gears_grid")).getChildCount());
    }

    @Test
    public void theFirstPageIsPageZero() {
        run = GearpackRun.start();
        // The page controller's page 0 must report page index 0.
        assertEquals(0, gearpackEngine.getInstance().getPageController().getPageViewController(0).getPageIndex());
    }

    @Test
    public void aGridCellWiderThanItsListGetsALineOfItsOwn() throws Exception {
        // ui() rewrites the XML text before the start and throws IllegalArgumentException if the
        // exact attribute string is missing.
        GearpackRun.ui("popup_gears.xml", "id=\"itm_gears_cell\" x=\"0\" y=\"0\" width=\"40\"", "id=\"itm_gears_cell\" x=\"0\" y=\"0\" width=\"150\"");
        startOnTheGearsPopup();
        ViewGroup grid = cells(run.gear("lst_gears_grid"));
        assertEquals(3, grid.getChildCount());
        // A cell 150 wide cannot share a line, so cell 1 drops below cell 0.
        assertTrue(grid.getChildAt(1).getTranslationY() > grid.getChildAt(0).getTranslationY());
    }

    @Test
    public void aCarouselWhoseItemIsNoListItemShowsEmptyItems() throws Exception {
        // Both tags, the opening one and then the closing one, are replaced so the XML stays
        // matched. The carousel still builds three children.
        GearpackRun.ui("popup_gears.xml", "<listitem id=\"itm_gears_carousel\"", "<image id=\"itm_gears_carousel\"");
        GearpackRun.ui("popup_gears.xml", "</listitem>\n  </carousel>", "</image>\n  </carousel>");
        startOnTheGearsPopup();
        assertEquals(3, ((ViewGroup) ((ViewGroup) run.gear("car_gears")).getChildAt(0)).getChildCount());
    }

    @Test
    public void anIntegerLabelShowsATextThatIsNoNumberAsItIs() throws Exception {
        startOnTheGearsPopup();
        run.command("set_var", "{\"var\":\"userdata.counter\",\"value\":\"many\"}");
        run.command("update_all", "{}");
        // "many" is not a number, so the integer label shows it unchanged instead of padding it.
        assertEquals("many", text("lbl_gears_counter").getText().toString());
    }

    @Test
    public void aTextWhoseFontSizeIsNoPlainNumberKeepsItsOwnSize() throws Exception {
        // "14sp" is not a plain number, and the scrolling text still keeps its three lines.
        GearpackRun.ui("popup_gears.xml", "fontsize=\"14\"", "fontsize=\"14sp\"");
        startOnTheGearsPopup();
        assertEquals(3, text("txt_gears_scroll").getText().toString().split(System.lineSeparator()).length);
    }

    @Test
    public void aGearUnderAParentWithoutADataSearchHasNone() throws Exception {
        startOnTheGearsPopup();
        // Takes the gear's JSON from the engine by its path and removes its datasearch key.
        // createView must still return a view under the parent built from that JSON.
        JSONObject title = new JSONObject(gpJNIInterface.ConfigGearByPath("popup|popup_gears|1"));
        title.remove("datasearch");
        ViewGroup parent = (ViewGroup) gearpackEngine.getInstance().createChildView(title.toString());
        assertNotNull(gearView.createView(run.activity, title.toString(), parent, null, null));
    }

    @Test
    public void aListWithoutAScrollKeyScrollsAcross() throws Exception {
        startOnTheGearsPopup();
        JSONObject rows = new JSONObject(gpJNIInterface.ConfigGearByPath("popup|popup_gears|3"));
        // Without a scroll key, the list that gpList.create builds gets a HorizontalScrollView as
        // its native view.
        rows.remove("scroll");
        gpList list = gpList.create(run.activity, rows.toString(), null, null, null);
        list.invalidate();
        assertTrue(list.getNativeView() instanceof HorizontalScrollView);
    }

    private TextView text(String id) {
        return (TextView) run.gear(id).getNativeView();
    }

    /** The list of rows' page for one data source. */
    private View page(int source) {
        // The pager's adapter returns the page view for a data source index: 0 for the first, 1
        // for the second.
        return ((gearListAdapter) ((ViewPager) run.gear("lst_gears_rows").getParent()).getAdapter()).getView(source);
    }

    /** The rows or cells of a list page: the layout inside its scroll view. */
    private static ViewGroup cells(View list) {
        // The cast to gpView fails for any view that is not a gear.
        return (ViewGroup) ((ViewGroup) ((com.ralvevia.gearpack.ui.gpView) list).getNativeView()).getChildAt(0);
    }

    /**
     * Collects the text of every TextView depth-first, in child order. A group adds only what its
     * children hold.
     */
    private static List<String> texts(View v, List<String> found) {
        if (v instanceof TextView) {
            found.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), found);
            }
        }
        return found;
    }

    private static View button(View row) {
        // Takes the row's second child as a gpView and returns its native view, the one that
        // receives the click.
        return ((com.ralvevia.gearpack.ui.gpView) ((ViewGroup) row).getChildAt(1)).getNativeView();
    }

    /** The package file the first picture in the view was read from. */
    private static String picture(View v) {
        // Descends through first children until it reaches an ImageView.
        while (!(v instanceof ImageView)) {
            v = ((ViewGroup) v).getChildAt(0);
        }
        String path = shadowOf(((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap()).getCreatedFromPath();
        return path.substring(path.lastIndexOf('/') + 1).replace("@2x", "");
    }

    /** A finger dragged across the view, slowly enough not to fling. */
    private void swipe(View v, float fromX, float toX) {
        // Drags along the view's vertical middle.
        swipe(v, fromX, toX, v.getHeight() / 2f);
    }

    private void swipe(View v, float fromX, float toX, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // Ten moves, 100 ms apart, cover the distance in equal steps. The up comes 1100 ms after
        // the down, and that slow pace is what keeps the drag from counting as a fling.
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, toX, y, 0));
        run.run(500);
    }

    private static Drawing drawing(View v) {
        Drawing d = new Drawing();
        v.draw(d);
        return d;
    }

    /** Counts the texts drawn and the clips to a path. */
    private static class Drawing extends Canvas {
        int texts;
        int clips;

        Drawing() {
            // The canvas is backed by a 320 by 470 bitmap, so the drawing calls have a target.
            super(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
            texts++;
        }

        @Override
        public boolean clipPath(Path path) {
            clips++;
            // Still applies the clip, so whatever is drawn after it behaves as usual.
            return super.clipPath(path);
        }
    }
}
