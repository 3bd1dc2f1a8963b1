/*
 * Places an ad banner view in the layout and decides whether it acts as a top or a bottom banner.
 * The constructor builds the view and registers it as its own native view. It then either hands
 * itself to the engine's ad network, when that network exists and is initialized, or otherwise
 * asks the view controller for a Banner object. In both paths, top versus bottom comes from
 * comparing the view's Y position with half the configured container height.
 */
package com.ralvevia.gearpack.ui;

import android.content.Context;
import android.view.ViewGroup;

import com.ralvevia.gearpack.ads.admob.Banner;
import com.ralvevia.gearpack.gearDataSourceContext;
import com.ralvevia.gearpack.gearViewController;
import com.ralvevia.gearpack.gearpackEngine;
import com.ralvevia.gearpack.gpJNIInterface;

/**
 * Ad view
 * 
 */
public class gpAdBanner extends gpView {
	public static final String TAG = "gpAdBanner";
	
	////////////////////////////////////////////////////////////////////////////
	// Static
	////////////////////////////////////////////////////////////////////////////
	public static gpAdBanner create(final Context context, final String properties, final ViewGroup parentLayout, final gearViewController viewController, final gearDataSourceContext dataSourceContext) {
		return new gpAdBanner(context, properties, parentLayout, viewController, dataSourceContext);
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	// Object declare
	////////////////////////////////////////////////////////////////////////////
	private Banner _banner;


	////////////////////////////////////////////////////////////////////////////
	// Custom override
	////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Constructor
	 * 
	 * @param context Context context
	 */
	public gpAdBanner(Context context) {
		super(context);
		
	}
	
	/**
	 * Constructor
	 * 
	 * @param context Context context
	 */
	public gpAdBanner(final Context context, final String properties, final ViewGroup parentLayout, final gearViewController viewController, final gearDataSourceContext dataSourceContext) {
		super(context, properties, parentLayout, viewController, dataSourceContext);

		super.setupViewPrepare();

		setNativeView(this);

		if (gearpackEngine.getInstance().getGearAdNetwork() != null && gearpackEngine.getInstance().getGearAdNetwork().isInitialized()) {
			// A Y position above half the container height means top (true): with a container 1000
			// high, Y 300 is a top banner and Y 600 a bottom one.
			if (gpGetY() < gpJNIInterface.ConfigContainerHeight() / 2) {
				if (getGearViewController() != null) {
					// The controller is told which slot this view hosts before the ad network sets
					// up the banner in it; with no controller, neither call is made.
					getGearViewController().setBannerHost(true, this);
					gearpackEngine.getInstance().getGearAdNetwork().setupBanner(true, this);
				}
			} else {
				if (getGearViewController() != null) {
					getGearViewController().setBannerHost(false, this);
					gearpackEngine.getInstance().getGearAdNetwork().setupBanner(false, this);
				}
			}
		} else {
			// Without a ready ad network, the controller supplies a Banner kept in _banner; with
			// no controller, _banner stays null.
			if (getGearViewController() != null) {
				if (gpGetY() < gpJNIInterface.ConfigContainerHeight() / 2) {
					_banner = getGearViewController().getBanner(true, this);
				} else {
					_banner = getGearViewController().getBanner(false, this);
				}
			}
		}
		
		setupView();
	}


	////////////////////////////////////////////////////////////////////////////
	// View manager
	////////////////////////////////////////////////////////////////////////////	
	/**
	 * Update view
	 */
	@Override
	public void updateContent() {
		
		super.updateContentPrepare();
		
		// Visibility and disabled state are applied after the base prepare step and before the
		// base update, matching the other ad views.
		updateVisible();
		updateDisabled();
		
		super.updateContent();
	}

}
