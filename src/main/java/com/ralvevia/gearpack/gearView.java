/*
 * Builds a native Android view tree from gear descriptions in JSON, looking up each child's JSON
 * by path through gpJNIInterface. setup makes a gpRootView for a page and builds each top-level
 * child with createView. createView asks gearViewHelper for the gear's own view and then fills it:
 * a list gear becomes a ViewPager with one page per data source, map and carousel gears get no
 * children, and other groups get their children through Runnables posted to the shared _handler.
 * The native data-source row is global state, so each child is built right after its row is set,
 * and the row is set back to -1 afterwards. gearpackEngine counts the gears created for the
 * loading progress and tracks how many posts are still pending.
 */
package com.ralvevia.gearpack;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.ralvevia.gearpack.animations.gearAnimation;
import com.ralvevia.gearpack.ui.gpList;
import com.ralvevia.gearpack.ui.gpRootView;
import com.ralvevia.gearpack.ui.gpView;

import org.json.JSONException;
import org.json.JSONObject;

public class gearView {
	public static final String TAG = "gearView";
	
	/**
	 * Static and created when the class is initialised, so it posts to the looper of that thread;
	 * the deferred child builds from createView run there one after another.
	 */
	static Handler _handler = new Handler();
	
	/**
	 * Builds exactly as setup does: both pass a null parent ViewGroup to the private overload.
	 */
	public static View setupPopup(Context context, String json, gearViewController controller) {
		return setup(context, json, null, controller);
	}

	public static View setup(Context context, String json, gearViewController controller) {
		return setup(context, json, null, controller);
	}

	/**
	 * Returns null for null JSON or on any exception while parsing or building, so callers get
	 * either a finished root or nothing. The top-level children get no data-source context, and
	 * the row is set to -1 before each one, so no row left by an earlier build carries into it.
	 */
	private static View setup(Context context, String json, ViewGroup viewGroup, gearViewController controller) {
		gpRootView rootView = null;
		if (json == null) {
			return null;
		}

		try {
			JSONObject jsonObject = new JSONObject(json);
			rootView = gpRootView.create(context, json, viewGroup, controller, null);
			
			// "child" is stored as a string; a page with path P and child 3 fetches P|0, P|1 and
			// P|2 from the native config.
			int childCount = Integer.parseInt(jsonObject.getString("child"));
			for (int i = 0; i < childCount; i++) {
				String path = jsonObject.getString("path") + "|" + String.valueOf(i);
				String childJson = gpJNIInterface.ConfigGearByPath(path);
				gpJNIInterface.ConfigSetDataSourceRow(-1);
				View v = createView(context, childJson, viewGroup, controller, null);
				
				// A null child, such as a spacer, is skipped rather than added.
				if (v != null) {
					rootView.addView(v);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;			
		}
		
		return rootView;
	}
	

	/**
	 * Returns the gear's view; for a list it returns a ViewPager that takes the list's place. It
	 * returns null for a spacer, for a gear that could not be built, or on a JSONException.
	 * dataSourceContext carries the list row that the gear belongs to and is handed down to the
	 * gear's deferred children.
	 */
	public static View createView(Context context, String json, ViewGroup viewGroup, gearViewController controller, gearDataSourceContext dataSourceContext) {
		gpView rootView = null;
		
		// Counted before building, so spacers and failed gears still move the loading progress
		// forward.
		gearpackEngine.getInstance().incrementTotalChildCount();
		
		try {
			
			rootView = gearViewHelper.createGearView(context, json, viewGroup, controller, dataSourceContext);
			
			if (rootView == null) {
				return null;
			}
			
			// Progress is a percentage of all gears in the configuration: the 25th of 200 gears
			// gives 25 / 200 * 100 = 12.5.
			double childCount = gearpackEngine.getInstance().getTotalChildCount();
			double target = gpJNIInterface.ConfigTotalChildCount();
			final double doubleProgress = childCount / target;
			final double currentProgress = doubleProgress * 100;

			// This Handler uses the calling thread's looper, so the status update runs later on
			// that thread, after the current build work returns.
			Handler loadingHandler = new Handler();
	    	loadingHandler.post(new Runnable() {
				@Override
				public void run() {
		    		gearpackEngine.getInstance().updateLoadingStatus(currentProgress);
				}
	    	});
			
			
			JSONObject jsonObject = new JSONObject(json);
			Float.parseFloat(jsonObject.getString("x"));
			Float.parseFloat(jsonObject.getString("y"));
			float gear_width = Float.parseFloat(jsonObject.getString("width"));
			float gear_height = Float.parseFloat(jsonObject.getString("height"));
			// For lists this is later replaced by the number of rows on the current data-source
			// page.
			int child_count = Integer.parseInt(jsonObject.getString("child"));
			String parent_type = jsonObject.getString("type");
			
			// Gears that are not groups are returned as built, with no children.
			if (rootView instanceof ViewGroup) {
				ViewGroup childViewGroup = (ViewGroup)rootView;
				
				if (TextUtils.equals(parent_type, "map") || TextUtils.equals(parent_type, "carousel")) {
					// map and carousel gears add no children here

				} else if (TextUtils.equals(parent_type, "list")) {
					String[] dicArray;
					boolean vertical = false;
										
					String datasource = jsonObject.getString("datasource");
					// The expression is evaluated natively and may yield several comma-separated
					// names; "a,b" gives two pages in the pager.
					datasource = gpJNIInterface.ConfigEvalExpression(datasource);					
					dicArray = datasource.split(",");
					
					// Appearance and order come back as ordinals and are compared with the
					// gpEnums.GearListAppearance and gpEnums.GearOrderType ordinals below.
					int appearance = gpJNIInterface.UtilGearListAppearance(jsonObject.getString("appearance"));
					int order = gpJNIInterface.UtilGearOrderType(jsonObject.getString("order"));	
					final int GRID_SPACE = 10;
					// gridrow is the number of cells per grid line: across for vertical scrolling,
					// down for horizontal. A positive value is checked against the list's size,
					// and -1 asks for automatic fit.
					int gridRow = jsonObject.getInt("gridrow");
					String pageIndex = jsonObject.getString("pageindex");
					String pageSize = jsonObject.getString("pagesize");
					String scrolltype = jsonObject.getString("scroll");
					vertical = TextUtils.equals(scrolltype, "vertical");
					
					//
					// Create ViewPager
					//
					ViewPager vp = new ViewPager(context);
					gearListAdapter adapter = new gearListAdapter(context);
					
					//
					// Create ScrollView for different DataSource
					//
					boolean rootViewUsed = false;
					// The first data source fills the list gear already built as rootView; each
					// later source gets a fresh gear built from the same JSON with no data-source
					// context.
					for (String ds : dicArray) {						
						int sx = 0, sy = 0;
						View sv = null;
						
						if (rootViewUsed) {
							sv = gearViewHelper.createGearView(context, json, viewGroup, controller, null);							
						}
						
						// Set before the page size is read below, which reports the rows for this
						// data source, page index and page size.
						gpJNIInterface.ConfigSetDataSource(ds);
						gpJNIInterface.ConfigSetDataSourcePageIndex(pageIndex);
						gpJNIInterface.ConfigSetDataSourcePageSize(pageSize);

						//
						// Get current rows from pageIndex and pageSize
						//
						child_count = gpJNIInterface.ConfigGetCurrentDataSourcePageSize();
														
						//
						// Get child type by path
						//
						String path = jsonObject.getString("path") + "|" + "0";						
						// Every row is built from the list's template child at index 0; if that
						// child is empty, the whole list yields null.
						String childJson = gpJNIInterface.ConfigGearByPath(path);					
						JSONObject childObject = new JSONObject(childJson);
						
						if (childObject.length() <= 0) {
							return null;
						}
						
						gpJNIInterface.UtilGearType(childObject.getString("type"));
						float child_x = Float.parseFloat(childObject.getString("x"));
						float child_y = Float.parseFloat(childObject.getString("y"));
						int child_spx = (int) child_x;
						int child_spy = (int) child_y;
						float gearWidth = Float.parseFloat(childObject.getString("width"));
						float gearHeight = Float.parseFloat(childObject.getString("height"));
						int left = childObject.getJSONObject("margin").getInt("left");
						int right = childObject.getJSONObject("margin").getInt("right");
						int top = childObject.getJSONObject("margin").getInt("top");
						int bottom = childObject.getJSONObject("margin").getInt("bottom");
						int stepX = 0, stepY = 0;
						
						// The scrolling axis starts at the template's own offset; in grid mode the
						// other axis starts at the grid step set below.
						if (vertical) {
							sy = child_spy;
						} else {
							sx = child_spx;
						}

						RelativeLayout contentLayout = new RelativeLayout(context);					

						if (appearance == gpEnums.GearListAppearance.List.ordinal()) {
							// Height reserves gearHeight + top + bottom per row, as the grid does.
							contentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ((int) gearHeight + top + bottom) * child_count));
						} else if (appearance == gpEnums.GearListAppearance.Grid.ordinal()) {							
							//
							// Re-layout
							//
							if (gridRow > 0) {
								// A fixed count is checked against the list's width: a 320-wide
								// list with 100-wide cells and gridrow 3 leaves a gap of (320 -
								// 300) / 4 = 5, so stepX is 5. A gap under 1 falls back to
								// automatic fit.
								if (vertical) {
									int widthAll = (int) gearWidth * gridRow;
									if ((gear_width - widthAll)/(gridRow +1) < 1) {
										gridRow = -1;
									} else {
										stepX = (int) ( (gear_width - widthAll)/(gridRow +1) );
									}
								} else {
									// Horizontal lists need at least GRID_SPACE per gap: 3 cells
									// of 100 in a 320-high list need 300 <= 320 - 40, which fails,
									// so the fit becomes automatic.
									int heightAll = (int) gearHeight * gridRow;
									if (heightAll > (gear_height - (gridRow +1) * GRID_SPACE)) {
										gridRow = -1;
									} else {
										stepY = (int) ( (gear_height - heightAll)/(gridRow +1) );
									}									
								}
							}
							
							// Automatic fit: as many cells as the list size holds, minus one if
							// the gaps would drop under GRID_SPACE, never below 1 (also when a cell
							// is larger than the list) so the divisions by gridRow below stay valid.
							if (gridRow == -1) {
								if (vertical) {
									// For example, a 320-wide list holds 3 cells of width 100, but
									// 300 > 320 - 4 * 10, so gridRow drops to 2 and stepX becomes
									// (320 - 200) / 3 = 40.
									gridRow = Math.max(1, (int) (gear_width / gearWidth));
									int widthAll = (int) gearWidth * gridRow;
									if (widthAll > (gear_width - (gridRow +1) * GRID_SPACE)) {
										gridRow = gridRow - 1 <= 0 ? 1 : --gridRow;
									}
									widthAll = (int) gearWidth * gridRow;
									stepX = (int) ( (gear_width - widthAll)/(gridRow +1) );
								} else {
									gridRow = Math.max(1, (int) (gear_height / gearHeight));
									int heightAll = (int) gearHeight * gridRow;
									if (heightAll > (gear_height - (gridRow +1) * GRID_SPACE)) {
										gridRow = gridRow - 1 <= 0 ? 1 : --gridRow;
									}
									heightAll = (int) gearHeight * gridRow;
									stepY = (int) ( (gear_height - heightAll)/(gridRow +1) );
								}
							}
							
							// a partly filled last row still needs its own space
							if (vertical) {
								sx = stepX;
								// The row count is child_count / gridRow rounded up: 7 cells at 3
								// per row give (7 + 2) / 3 = 3 rows, each gearHeight + top +
								// bottom high.
								contentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
										((child_count + gridRow - 1) / gridRow) * ((int) gearHeight + top + bottom)));		
							} else {
								sy = stepY;
								contentLayout.setLayoutParams(new ViewGroup.LayoutParams(((child_count + gridRow - 1) / gridRow) * ((int) gearWidth + right + left),
										ViewGroup.LayoutParams.MATCH_PARENT));								
							}
						}
																	
						for (int i = 0; i < child_count; i++) {
							int dsRow;
							// Normal order maps position i to row i, and any other order reverses
							// it, so with 5 rows position 0 shows row 4. The global row stays set
							// only while this child is built.
							if (order == gpEnums.GearOrderType.Normal.ordinal()) {
								gpJNIInterface.ConfigSetDataSourceRow(i);
								dsRow = i;
							} else {
								gpJNIInterface.ConfigSetDataSourceRow(child_count - i - 1);
								dsRow = child_count - i - 1;							
							}

							if (appearance == gpEnums.GearListAppearance.List.ordinal()) {
								// List mode stacks rows downward, gearHeight + bottom apart, and
								// keeps the template's x.
								child_spy = sy;
								sy += (gearHeight + bottom);
							} else if (appearance == gpEnums.GearListAppearance.Grid.ordinal()) {
								//
								// Create cells to scrollView
								//								
								
								if (vertical) {
								
									// A new grid line starts every gridRow cells: y moves down one
									// cell plus its margins, and x returns to stepX. With gridRow
									// 3, stepX 40 and 100-wide cells, cells 0 to 2 sit at x 40,
									// 180 and 320, and cell 3 starts the next line at 40.
									if ( i % gridRow == 0 ) {
										if (i>=gridRow) {
											sy += (gearHeight + top + bottom);
											sx = stepX;
										}
									}
									
									child_spx = sx;
									child_spy = sy;
									sx += (stepX + gearWidth);
								} else {
									
									// Horizontal grids mirror this: each column fills downward in
									// steps of stepY + gearHeight, then x moves on by one cell
									// width plus the side margins.
									if ( i % gridRow == 0 ) {
										if (i>=gridRow) {
											sx += (gearWidth + left+ right);
											sy = stepY;
										}
									}
									
									child_spx = sx;
									child_spy = sy;
									sy += (stepY + gearHeight);									
								}
								
							}
							
							// The same template object is rewritten for every row, so each cell
							// takes every field except x and y from the template.
							childObject.put("x", String.valueOf(child_spx));
							childObject.put("y", String.valueOf(child_spy));						
							childJson = childObject.toString();
							
							// Each cell gets its own context holding its data source, row, page
							// index and page size.
							gearDataSourceContext dc = new gearDataSourceContext(ds, dsRow, pageIndex, pageSize);
							View cv = gearView.createView(context, childJson, viewGroup, controller, dc);
							gpJNIInterface.ConfigSetDataSourceRow(-1);
							
							// Gears of type cell are built and counted but not added to the
							// content layout.
							if (cv != null && !TextUtils.equals(childObject.getString("type"), "cell") ) {	
								contentLayout.addView(cv);
							}
							
						}
						
						gpJNIInterface.ConfigSetDataSourceRow(-1);

						
						if (!rootViewUsed) {							
							// The list view must be a gpList; its native view scrolls vertically or horizontally.
							ViewGroup scrollView = (ViewGroup) ((gpList) childViewGroup).getNativeView();
							scrollView.addView(contentLayout);
							adapter.addView(childViewGroup);
							rootViewUsed = true;
						} else {
							ViewGroup scrollView = (ViewGroup) ((gpList) sv).getNativeView();
							scrollView.addView(contentLayout);
							adapter.addView(sv);					
						}
				
					}
	
					vp.setAdapter(adapter);

					// The pager takes the list's size and place, so the gears around it keep their
					// touches, and each page fills the pager. A page's animation takes its poses
					// again once the page stands at 0,0.
					vp.setLayoutParams(new RelativeLayout.LayoutParams(rootView.gpGetLayoutParams()));
					vp.setTranslationX(rootView.gpGetX());
					vp.setTranslationY(rootView.gpGetY());
					for (int i = 0; i < adapter.getCount(); i++) {
						gpView page = (gpView) adapter.getView(i);
						gearAnimation animation = page.getGearAnimation();
						if (animation != null) {
							animation.resetTransform();
						}
						page.setTranslationX(0);
						page.setTranslationY(0);
						if (animation != null) {
							animation.setup(page, animation.getInfos());
						}
					}
					
					// The pager is returned instead of rootView, so the caller adds the pager
					// where the list would go.
					return vp;
	
				} else {
					// Other groups defer their children: one Runnable per child is posted to
					// _handler and counted as pending, so these children appear after createView
					// returns, in index order.
					for (int i = 0; i < child_count; i++) {
						
						// Children are created later on the handler
						String path = jsonObject.getString("path") + "|" + String.valueOf(i);
						String childJson = gpJNIInterface.ConfigGearByPath(path);
						JSONObject childObject = new JSONObject(childJson);
						String childType = childObject.getString("type");
						
						// The child's type is read now so that the runnable can build a cell
						// without adding it.
						gpRunnable gpRun = new gpRunnable(context, childJson, childViewGroup, controller, dataSourceContext, childType);
						_handler.post(gpRun);
						gearpackEngine.getInstance().incrementHandlePostCount();	
	
					}
				}
			}
		
		} catch ( JSONException e) {
			// Only a JSONException is handled here; the gear built so far is dropped and null is
			// returned.
			e.printStackTrace();
			return null;			
		}
		
		return rootView;		
	}

	/**
	 * Deferred build of one child gear into a given parent ViewGroup, posted by createView for
	 * plain group gears.
	 */
	private static class gpRunnable implements Runnable {
	    Context _context;
	    String _gearJson;
	    ViewGroup _viewGroup;
	    gearViewController _controller;
	    gearDataSourceContext _dataSourceContext;
	    String _gearType = "";
	    
		public gpRunnable(Context context, String gearJson, ViewGroup viewGroup, gearViewController controller, gearDataSourceContext dataSourceContext, String gearType) {
			_context = context;
			_gearJson = gearJson;
			_viewGroup = viewGroup;
			_controller = controller;
			_dataSourceContext = dataSourceContext;
			_gearType = gearType;
		}							
		
		@Override
		public void run() {
			// Building through createView means this child's own children are deferred again in
			// turn.
			View v = gearView.createView(_context, _gearJson, _viewGroup, _controller, _dataSourceContext);
			if (v != null && !TextUtils.equals(_gearType, "cell")) {
				_viewGroup.addView(v);
			}
			
			// Decremented after every run, even when nothing was added, to balance the increment
			// made when the runnable was posted.
			gearpackEngine.getInstance().decrementHandlePostCount();			
		}	    
	}

}
