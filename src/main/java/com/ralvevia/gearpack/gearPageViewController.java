/*
 * Runs one page as a fragment built from a JSON description. newInstance stores the JSON, reads
 * its "id" and builds the root view through gearView.setup, passing this controller along. Gears
 * handed to addGearView are numbered by arrival order, and those with an animation are kept for
 * startAnimation. trackGear queues gears by identifier, and updateContent refreshes the queue in
 * arrival order on the UI thread and then empties it. The banner methods record host gears for the
 * shared ad views and move those views into them.
 */
package com.ralvevia.gearpack;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvevia.gearpack.ads.admob.Banner;
import com.ralvevia.gearpack.ads.gpAdMobManager;
import com.ralvevia.gearpack.animations.gearAnimation;
import com.ralvevia.gearpack.ui.gpView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class gearPageViewController extends BaseFragment implements gearViewController {

	public static final String TAG = "gearPageViewController";
	
	private String _pageJson = null;
	private int _pageIndex = 0;
	private String _pageId = null;
	private View _rootView = null;
	
	/**
	 * Host gears for the top and bottom banner ad views; getBanner and setBannerHost set them, and
	 * updateBanners reads them.
	 */
	private gpView _topBannerHost = null;
	private gpView _bottomBannerHost = null;
	
	// all views
	private ArrayList<gpView> _views = new ArrayList<gpView>();
	
	// Contains the current refresh
	private HashMap<String,gpView> _gears = new HashMap<String, gpView>();
	
	// List of the views which have animations
	private String _animState = null;
	/**
	 * Count of gears whose animation has not yet reported its end; only states other than appear
	 * and switchAppear count it down.
	 */
	private int _gearToAnimate = 0;
	private ArrayList<gpView> _animations = new ArrayList<gpView>();
	
	public void addAnimations(gpView view) {
		_animations.add(view);
	}
	
	/**
	 * The order matters: setPageId parses _pageJson, so it must follow setPageJson, and createView
	 * builds the root view with the application context before the fragment is attached.
	 */
	static gearPageViewController newInstance(String pageJson) {
		gearPageViewController controller = new gearPageViewController();
		controller.setPageJson(pageJson);
		controller.setPageId();
		controller.createView();
		return controller;
	}
	
	@Override
	public View getRootView() {
		return _rootView;
	}
	
	public void setPageJson(String pageJson) {
		this._pageJson = pageJson;
	}
	
	@Override
	public String getPageJson() {
		return this._pageJson;
	}

	public void setPageIndex(int pageIndex) {
		this._pageIndex = pageIndex;
	}
	
	public int getPageIndex() {
		return this._pageIndex;
	}
	
	public void setPageId(String pageId) {
		this._pageId = pageId;
	}
	
	@Override
	public String getPageId() {
		return this._pageId;
	}
	
	private void setPageId() {
		try {
			JSONObject _json = new JSONObject(this._pageJson);
			// A missing or JSON-null "id" gives an empty id; malformed JSON leaves _pageId null
			// and only prints the stack trace.
			String _id = _json.isNull("id") ? "" : _json.getString("id");
			setPageId(_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public ArrayList<gpView> getViews() {
		return _views;
	}
	
	// Flattens the view hierarchy, including the pages of a ViewPager
	private ArrayList<View> getAllChildren(View v) {
		// A non-group view is a leaf and comes back as a one-element list.
		if (!(v instanceof ViewGroup)) {
	        ArrayList<View> viewArrayList = new ArrayList<View>();
	        viewArrayList.add(v);
	        return viewArrayList;
	    }

	    ArrayList<View> result = new ArrayList<View>();
	    
	    // Each child adds the parent v before its own descendants, so a group appears once per
	    // child and a childless group not at all; a group with leaf children a and b yields
	    // [group, a, group, b].
	    if (v instanceof ViewPager) {
	    	ViewPager vg = (ViewPager)v;
	    	// Pager pages are taken from the adapter by index rather than from getChildAt, and the
	    	// adapter must be a gearListAdapter or the cast throws.
	    	gearListAdapter adapter = (gearListAdapter)vg.getAdapter();
	    	for (int i=0; i<adapter.getCount(); i++) {
	    		View child = adapter.getView(i);
	    		ArrayList<View> viewArrayList = new ArrayList<View>();
	    		viewArrayList.add(v);
	    		viewArrayList.addAll(getAllChildren(child));
	    		result.addAll(viewArrayList);
	    	}
	    } else {
	    	ViewGroup vg = (ViewGroup)v;
	    	for (int i=0; i<vg.getChildCount(); i++) {
	    		View child = vg.getChildAt(i);
	    		ArrayList<View> viewArrayList = new ArrayList<View>();
	    		viewArrayList.add(v);
	    		viewArrayList.addAll(getAllChildren(child));
	    		result.addAll(viewArrayList);
	    	}
	    }
	    
	    return result;
	}
	
	public void createView() {
		_rootView = gearView.setup(gearpackEngine.getInstance().getApplicationContext(), _pageJson, this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "### onCreateView");
		
		// Reuses the view built by createView when newInstance ran; otherwise it builds one with
		// the activity context.
		return (_rootView == null) ? gearView.setup(this.getActivity(), this._pageJson, this) : _rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "### onActivityCreated");
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void addGearView(gpView view, String json) {
		try {
			if (null != view) {
				JSONObject _json = new JSONObject(json);
				// store the view for animations
				String _animation = (!_json.isNull("animation") && !_json.getString("animation").isEmpty()) ? _json.getString("animation") : "";
				if (null != _animation && !_animation.isEmpty()) {
					addAnimations(view);
				}
				
				// The refId is the view's index before it is added, so the first view gets 0; with
				// refId 7 and identifier "btn" the identifier becomes "007_btn". Malformed JSON
				// throws before this point, so the view is not registered at all.
				view.setRefID(_views.size());
				view.setIdentifier(String.format(Locale.US,"%03d_%s",view.getRefID(),view.getIdentifier()));
				
				// add the view
				_views.add(view);	
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void trackGear(gpView gear) {
		Log.d(TAG, "### trackGear");
		
		if (null != gear) {
			gpView theGear = _gears.get(gear.getIdentifier());
			// The first gear queued under an identifier wins; later ones with the same identifier
			// are ignored until updateContent clears the map.
			if (null == theGear) {
				_gears.put(gear.getIdentifier(), gear);
			}
		}
	}
	
	@Override
	public void updateContent() {
		Log.d(TAG, "### updateContent");
		if (!_gears.isEmpty()) {
			gearpackEngine.getInstance().runSafelyOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					// sort the dictionary by refid
					ArrayList<gpView> gears = new ArrayList<gpView>();
					
					// Collecting, sorting and clearing all happen inside the runnable.
					for (Object name: _gears.keySet()){
			            String key = name.toString();
			            gpView gear = _gears.get(key);
			            gears.add(gear);
			        } 
					
					// Sorting by refId refreshes gears in the order addGearView registered them.
					Collections.sort(gears, new Comparator<gpView>() {
						@Override
						public int compare(gpView lhs, gpView rhs) {
							return (lhs.getRefID() - rhs.getRefID());
						}
					});
					
					// refresh gears
					for (gpView gear : gears) {
						gear.updateContent();
					}
					
					// Clearing lets each identifier be queued again for the next refresh.
					_gears.clear();
				}
			});
		}
	}
	
	@Override
	public gpView getGear(String gearIdentifier) {	
		Log.d(TAG, "### getGear: " + gearIdentifier);
		// Matches on gpGetId, not on the numbered identifier set by addGearView, and returns the
		// first match in registration order, or null.
		for (gpView view : _views) {
			String id = view.gpGetId();
			if (null != id && id.equals(gearIdentifier)) {
				return view;
			}
		}
		return null;
	}
	
	@Override
	public void updateGear(String gearIdentifier) {
		Log.d(TAG, "### updateGear");
		
		// Searches the fragment's live view hierarchy rather than _views, and only the first
		// gpView with that id is refreshed; an empty id never matches.
		ArrayList<View> children = getAllChildren(getView());
		for (View view : children) {
			if (view instanceof gpView) {
				String theId = ((gpView)view).gpGetId();
				if (!TextUtils.isEmpty(theId) && TextUtils.equals(theId,gearIdentifier)) {
					((gpView)view).updateContent();
					break;
				}
			}
		}
	}

	@Override
	public void startAnimation(final String stateAnimation, final String tag, final gearAnimation.gearAnimationListener listener) {
		try {
			// Reset gear to animation count
			this._gearToAnimate = 0;
			
			// Update current animation state
			this._animState = stateAnimation;
			
			// Only if animation state is set
			final ArrayList<gpView> gearsToAnimate = new ArrayList<gpView>();
			
			// With an empty state there is nothing to play, and the listener is called at once.
			if (!TextUtils.isEmpty(stateAnimation)) {
				
				// A gear is selected only if its "animate" property, evaluated by
				// gpJNIInterface.ConfigEvalExpression, gives exactly "true" and it has animation
				// infos.
				for (gpView gear : _animations) {
					
					if (null != gear) {
						JSONObject _props = new JSONObject(gear.getProperties());
						String _animate = (!_props.isNull("animate") && !_props.getString("animate").isEmpty()) ? _props.getString("animate") : "";
						_animate = gpJNIInterface.ConfigEvalExpression(_animate);
						if (null != gear.getGearAnimation() && null != gear.getGearAnimation().getInfos()) {
							if (_animate.equals("true")) {
								// We have an animation that needs to be processed
								this._gearToAnimate++;
								
								// Store that gear
								gearsToAnimate.add(gear);
							}
						}
					}
				}
				
				// No gear to be animated
				if (this._gearToAnimate == 0) {
					// Nothing qualified, so the listener fires at once.
					if (null != listener) {
						listener.onAnimationEnd();
					}
				} else {
					// if state is appear process it now
					if (stateAnimation.equals("appear") || stateAnimation.equals("switchAppear")) {
						// Appear states play with no completion callback, and the listener fires
						// right after they have started.
						for (gpView gear : gearsToAnimate) {
							if (null != gear) {
								gear.getGearAnimation().play(stateAnimation, tag, null);
							}
						}
						if (null != listener) {
							listener.onAnimationEnd();
						}
					} else {
					
						// For other states the listener fires only when the last callback brings
						// _gearToAnimate to zero; with three gears it fires on the third callback.
						for (gpView gear : gearsToAnimate) {
							if (null != gear) {
								gear.getGearAnimation().play(stateAnimation, tag, new gearAnimation.gearAnimationListener() {					
									@Override
									public void onAnimationEnd() {
										--_gearToAnimate;
										if (_gearToAnimate == 0) {
											// Reset animation for the future
											gearsToAnimate.clear();
											if (null != listener) {
												listener.onAnimationEnd();
											}
										}
									}
								});
							}
						}
					}
				}
			} else if (null != listener) {
				listener.onAnimationEnd();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void resetAnimation() {
		// Only gears registered with an animation by addGearView are reset.
		for (gpView gear : _animations) {
			if (null != gear && null != gear.getGearAnimation()) {
				gear.getGearAnimation().reset();
			}
		}
	}
	
	@Override
	public String getAnimState() {
		return _animState;
	}
	
	@Override
	public void updateBanners(final boolean useMediation) {
		gearpackEngine.getInstance().runSafelyOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Banner views are shared between pages: if one is already attached elsewhere it
				// is detached and a new ad is requested before it is added to this page's host.
				// The mediation path uses the gpAdMobManager banners, and the other path uses the
				// engine's ad network views, where reloadBannerView gets true for the top banner.
				if (useMediation) {
					if (null != _topBannerHost) {
						if (gpAdMobManager.getTopBanner().getAdView().getParent() != null ) {
							((ViewGroup)gpAdMobManager.getTopBanner().getAdView().getParent()).removeView(gpAdMobManager.getTopBanner().getAdView());
							gpAdMobManager.getTopBanner().loadAd(gpAdMobManager.createAdRequest());
						}
						_topBannerHost.addView(gpAdMobManager.getTopBanner().getAdView());
					}
					if (null != _bottomBannerHost) {
						if (gpAdMobManager.getBottomBanner().getAdView().getParent() != null ) {
							((ViewGroup)gpAdMobManager.getBottomBanner().getAdView().getParent()).removeView(gpAdMobManager.getBottomBanner().getAdView());
							gpAdMobManager.getBottomBanner().loadAd(gpAdMobManager.createAdRequest());
						}
						_bottomBannerHost.addView(gpAdMobManager.getBottomBanner().getAdView());
					}
				} else {
					if (null != _topBannerHost) {
						if (gearpackEngine.getInstance().getGearAdNetwork().getTopBannerView().getParent() != null ) {
							((ViewGroup)gearpackEngine.getInstance().getGearAdNetwork().getTopBannerView().getParent()).removeView(gearpackEngine.getInstance().getGearAdNetwork().getTopBannerView());
							gearpackEngine.getInstance().getGearAdNetwork().reloadBannerView(true);
						}
						_topBannerHost.addView(gearpackEngine.getInstance().getGearAdNetwork().getTopBannerView());
					}
					if (null != _bottomBannerHost) {
						if (gearpackEngine.getInstance().getGearAdNetwork().getBottomBannerView().getParent() != null ) {
							((ViewGroup)gearpackEngine.getInstance().getGearAdNetwork().getBottomBannerView().getParent()).removeView(gearpackEngine.getInstance().getGearAdNetwork().getBottomBannerView());
							gearpackEngine.getInstance().getGearAdNetwork().reloadBannerView(false);
						}
						_bottomBannerHost.addView(gearpackEngine.getInstance().getGearAdNetwork().getBottomBannerView());
					}
				}
			}
		});	
	}
	
	@Override
	public Banner getBanner(boolean isTop, gpView gear) {
		Banner bannerView = null;
		
		if (isTop) {
			bannerView = gpAdMobManager.getTopBanner();
		} else {
			bannerView = gpAdMobManager.getBottomBanner();
		}
		
		// When no banner exists yet, it is initialised and the new banner is returned.
		if (null == bannerView) {
			String adUnitId = gearpackEngine.getInstance().getBannerUnitID();
			if (isTop) {
				gpAdMobManager.initTopBanner(gear, adUnitId);
			} else {
				gpAdMobManager.initBottomBanner(gear, adUnitId);
			}
			bannerView = isTop ? gpAdMobManager.getTopBanner() : gpAdMobManager.getBottomBanner();
		}
		
		// Store the gear
		if (isTop) {
			_topBannerHost = gear;
		} else {
			_bottomBannerHost = gear;
		}
		
		return bannerView;
	}
	
	@Override
	public void setBannerHost(boolean isTop, gpView gear) {
		// Records the host without creating or loading any banner.
		if (isTop) {
			_topBannerHost = gear;
		} else {
			_bottomBannerHost = gear;
		}
	}
}
