/*
 * Hosts a native-express or rectangle ad inside the layout. When the engine's ad network exists
 * and is initialized, the constructor passes this view to its rectangle setup. Otherwise the view
 * builds its own NativeExpress ad, sized to the view, attaches the ad view and adds it to
 * gpAdMobManager's queue. Both a successful load and a failed load then ask the manager to load
 * from its queue. updateContent refreshes visibility and disabled state between the base prepare
 * and update calls.
 */
package com.ralvevia.gearpack.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;
import com.ralvevia.gearpack.ads.admob.NativeExpress;
import com.ralvevia.gearpack.ads.admob.NativeExpressAdListener;
import com.ralvevia.gearpack.ads.gpAdMobManager;
import com.ralvevia.gearpack.gearDataSourceContext;
import com.ralvevia.gearpack.gearViewController;
import com.ralvevia.gearpack.gearViewHelper;
import com.ralvevia.gearpack.gearpackEngine;

/**
 * Ad view
 * 
 */
public class gpAdNative extends gpView {
	public static final String TAG = "gpAdNative";
	
	////////////////////////////////////////////////////////////////////////////
	// Static
	////////////////////////////////////////////////////////////////////////////
	public static gpAdNative create(final Context context, final String properties, final ViewGroup parentLayout, final gearViewController viewController, final gearDataSourceContext dataSourceContext) {
		return new gpAdNative(context, properties, parentLayout, viewController, dataSourceContext);
	}
	

	////////////////////////////////////////////////////////////////////////////
	// Object declare
	////////////////////////////////////////////////////////////////////////////
	private NativeExpress _nativeExpress;


	////////////////////////////////////////////////////////////////////////////
	// Custom override
	////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Constructor
	 * 
	 * @param context Context context
	 */
	public gpAdNative(Context context) {
		super(context);
		
	}
	
	/**
	 * Constructor
	 * 
	 * @param context Context context
	 */
	public gpAdNative(final Context context, final String properties, final ViewGroup parentLayout, final gearViewController viewController, final gearDataSourceContext dataSourceContext) {
		super(context, properties, parentLayout, viewController, dataSourceContext);

		super.setupViewPrepare();

		setNativeView(this);
		
		if (gearpackEngine.getInstance().getGearAdNetwork() != null && gearpackEngine.getInstance().getGearAdNetwork().isInitialized()) {
			gearpackEngine.getInstance().getGearAdNetwork().setupRectangle(this);
		} else {
			initAdNative();
		}
		
		setupView();
	}

	
	////////////////////////////////////////////////////////////////////////////
	// Native ads
	////////////////////////////////////////////////////////////////////////////
	/**
	 * Init native ads
	 */
	private void initAdNative() {
		// The listener only logs open, close and leave-application events; load success and load
		// failure both call loadAdFromQueue, so the queue gets the same follow-up either way.
		_nativeExpress = new NativeExpress(gearpackEngine.getInstance().getParentActivity(), new NativeExpressAdListener() {
			@Override
			public void onAdLoaded() {
				Log.d(TAG, "### onAdLoaded");
				
				gpAdMobManager.loadAdFromQueue();
			}
			
			@Override
			public void onAdFailedToLoad(String errorReason) {
				Log.w(TAG, "### onAdFailedToLoad: " + errorReason);
				
				gpAdMobManager.loadAdFromQueue();
			}
			
			@Override
			public void onAdOpened() {
				Log.d(TAG, "### onAdOpened");
				
			}
			
			@Override
			public void onAdClosed() {
				Log.d(TAG, "### onAdClosed");
				
			}
			
			@Override
			public void onAdLeftApplication() {
				Log.d(TAG, "### onAdLeftApplication");
				
			}
		});
		
		String unitId = gearpackEngine.getInstance().getNativeAdUnitID();
		
		// With a null or empty unit ID, the ad is never created, sized, attached or queued, and
		// the NativeExpress stays unused.
		if (!TextUtils.isEmpty(unitId)) {
			// The view's pixel size is converted to dp and truncated to ints for AdSize: if
			// conversion gives 320.7 by 50.4 dp, the ad is requested at 320 by 50.
			float dpW = gearViewHelper.convertPx2Dp((int)gpGetWidth(), gearpackEngine.getInstance().getParentActivity());
			float dpH = gearViewHelper.convertPx2Dp((int)gpGetHeight(), gearpackEngine.getInstance().getParentActivity());
			
			AdSize adsize = new AdSize((int)dpW, (int)dpH);
			
			_nativeExpress.create(unitId, adsize);
			
			// The ad view is attached only when create produced one, but the NativeExpress is
			// queued either way.
			if (_nativeExpress.getAdView() != null) {
				addView(_nativeExpress.getAdView());
			}
			
			gpAdMobManager.addQueue(_nativeExpress);
		}
	}
	
	/**
	 * Returns null when the engine's ad network handled setup, because initAdNative never ran in
	 * that case.
	 */
	public NativeExpress getNativeExpress() {
		return _nativeExpress;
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
		
		updateVisible();
		updateDisabled();
		
		super.updateContent();
	}

}
