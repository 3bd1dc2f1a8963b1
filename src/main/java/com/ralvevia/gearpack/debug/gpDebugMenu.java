/*
 * Builds a sliding debug drawer on the left edge and adds it to a given root view. attachView
 * creates the layer first, then fills it with a logo strip, a fixed list of debug actions and a
 * hidden "Hide Popup" button. The layer has to exist before the menu is built, because the menu is
 * added to it and the list closes it. Each action is passed to the engine singleton. The engine's
 * popup-shown flag decides when the hide button appears, and its stored popup ID decides which
 * popup the button hides.
 */
package com.ralvevia.gearpack.debug;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralvevia.gearpack.gearpackEngine;
import com.ralvevia.gearpack.gpJNIInterface;
import com.ralvevia.gearpack.slidinglayer.SlidingLayer;
import com.ralvevia.gearpack.utils.gpBitmapCache;

public class gpDebugMenu {
	public static final String TAG = "gpDebugMenu";

	private Activity _activity = null;
	private SlidingLayer _slidingLayer = null;
	private Button _hideUIButton = null;

	public gpDebugMenu(Activity activity) {
		_activity = activity;
	}

	/**
	 * A null view is ignored. Otherwise the view must be a ViewGroup, because the layer is added
	 * to it as a child. Each call builds a new layer and menu and replaces the references held
	 * here.
	 */
	public void attachView(View view) {
		if (view != null) {
			createSlidingLayer();
			createDebugMenu();

	    	ViewGroup rootMainView = (ViewGroup)view;
	    	rootMainView.addView(_slidingLayer);
		}
	}

	private void createSlidingLayer() {
		_slidingLayer = new SlidingLayer(_activity);
        // 280 dp wide, converted to pixels for this screen, and as tall as its parent.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(convertDpToPx(280), LinearLayout.LayoutParams.MATCH_PARENT);
        _slidingLayer.setLayoutParams(layoutParams);
        _slidingLayer.setStickTo(SlidingLayer.STICK_TO_LEFT);

		_slidingLayer.setOnInteractListener(new SlidingLayer.OnInteractListener() {
			@Override
			public void onOpen() {
				// The hide button is shown on open only when the engine reports a popup on screen.
				// It is hidden again by its own click handler, not here.
				if(gearpackEngine.getInstance().getDebugIsShowPopup()) {
					setVisibleHideUIButton(true);
				}
			}
			
			@Override
			public void onShowPreview() {
			}
			
			@Override
			public void onClose() {
			}
			
			@Override
			public void onOpened() {
			}
			
			@Override
			public void onPreviewShowed() {
			}
			
			@Override
			public void onClosed() {
			}
		});
	}

	/**
	 * The three sections are stacked vertically in this order. createHideUIView must run here,
	 * before the layer can open, because onOpen uses the button it creates.
	 */
	private void createDebugMenu() {
	    LinearLayout rootView = new LinearLayout(_activity);
	    rootView.setBackgroundColor(Color.WHITE);
	        
	    LinearLayout rootMenuView = new LinearLayout(_activity);
	    rootMenuView.setOrientation(LinearLayout.VERTICAL);
	    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	    rootMenuView.setLayoutParams(layoutParams);

	    // create debug menu - app info
	    createAppInfoView(rootMenuView);
	    
	    // create debug menu - lists
	    createDebugListView(rootMenuView);
	    
	    // create debug menu - hide UI
	    createHideUIView(rootMenuView);
    
	    rootView.addView(rootMenuView);
	    
	    _slidingLayer.addView(rootView);
	}

	private void createAppInfoView(ViewGroup view) {
	    LinearLayout appInfoRootView = new LinearLayout(_activity);
	    appInfoRootView.setOrientation(LinearLayout.HORIZONTAL);
	    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, convertDpToPx(70));
	    appInfoRootView.setLayoutParams(layoutParams);
	    appInfoRootView.setBackgroundColor(Color.parseColor("#ff34b0d8"));
	    
	    ImageView appImage = new ImageView(_activity);
	    LinearLayout.LayoutParams appImageLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    appImageLayoutParams.gravity = Gravity.CENTER;
	    appImage.setLayoutParams(appImageLayoutParams);

	    // The base64 logo text itself is the cache key, so decoding runs only on the first miss.
	    // If decoding gives no bitmap, nothing is cached and the image stays empty.
	    String logoData = gpJNIInterface.EmbeddedDataLogo();
		Bitmap bitmap = gpBitmapCache.getInstance().getBitmapFromMemCache(logoData);
		if (bitmap != null) {		
			appImage.setImageBitmap(bitmap);
		} else {
			byte[] decoded = Base64.decode(logoData, Base64.DEFAULT);
			bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
			if (bitmap != null) {		
				gpBitmapCache.getInstance().addBitmapToMemoryCache(logoData, bitmap);
				appImage.setImageBitmap(bitmap);
			}
		}
	    
	    appInfoRootView.addView(appImage);
	    view.addView(appInfoRootView);
	}
	
	private void createDebugListView(ViewGroup view) {
		// These labels feed both the adapter and the switch below. A renamed label needs its case
		// renamed too, or the tap falls through to default.
		final String[] debugMenuLists = {"Infos", "Restart", "Show UI", "Back to menu"};

		ListView debugListView = new ListView(_activity);
		LinearLayout.LayoutParams debugListLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		debugListView.setLayoutParams(debugListLayoutParams);
		
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(_activity, android.R.layout.simple_list_item_1, debugMenuLists);
	    debugListView.setAdapter(adapter);
	    debugListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        	// The position indexes the same array the adapter shows, so it maps back to the
	        	// tapped label.
	        	String selectedMenu = debugMenuLists[position];

	        	Log.d(TAG, "selectedMenu: " + selectedMenu);

	        	switch(selectedMenu) {
	        	case "Infos":
		    		// app info
	        		gearpackEngine.getInstance().debugMenuInfos();
	        		break;
	        		
	        	case "Restart":
		    		// restart
	        		gearpackEngine.getInstance().debugMenuRestart();
	        		break;
	        		
	        	case "Back to menu":
		    		// back to main
	        		gearpackEngine.getInstance().debugMenuBackToMenu();
	        		break;

	        	case "Show UI":
		    		// popup list
	        		gearpackEngine.getInstance().debugMenuPopupList();
	        		break;
	        		
	        	default:
	        		break;
	        	}
	        	
				// Every tap closes the drawer, including one that matched no case.
				_slidingLayer.closeLayer(true);
	        }
	    });

	    view.addView(debugListView);
	}
	
	private void createHideUIView(ViewGroup view) {
		_hideUIButton = new Button(_activity);
		_hideUIButton.setText("Hide Popup");
		_hideUIButton.setVisibility(View.GONE);
		_hideUIButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup ID is read here before it is cleared below. The flag and ID are then
				// reset, so the next open leaves the button hidden.
				gearpackEngine.getInstance().hideUI(gearpackEngine.getInstance().getDebugShowedPopupId(), false, false, null);
				
				gearpackEngine.getInstance().setDebugIsShowPopup(false);
				gearpackEngine.getInstance().setDebugShowedPopupId("");
				setVisibleHideUIButton(false);
			}
		});

		view.addView(_hideUIButton);
	}
	
	private void setVisibleHideUIButton(boolean isVisible) {
		_hideUIButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Inverse of convertDpToPx with the same rounding. For example, 184 px at density 2.625 is
	 * about 70.1; adding 0.5 and truncating gives 70 dp.
	 */
	private int convertPxToDp(int pxValue) {
		float scale = _activity.getResources().getDisplayMetrics().density;
		return (int) ((pxValue / scale) + 0.5);
	}
	
	/**
	 * Scales by screen density and adds 0.5 so the int cast rounds to the nearest value. For
	 * example, 70 dp at density 2.625 is 183.75; plus 0.5 is 184.25, which gives 184 px.
	 */
	private int convertDpToPx(int dpValue) {
		float scale = _activity.getResources().getDisplayMetrics().density;
		return (int) ((dpValue * scale) + 0.5);
	}
}
