/*
 * Tracks open popup controllers in two separate collections: a list in insertion order and a map
 * by popup id. removePopupViewController drops an entry only from the list and
 * removePopupViewControllerForKey only from the map, so fully removing a popup takes both calls.
 * reset detaches each listed controller's root view from the engine's parent view and then empties
 * both collections.
 */
package com.ralvevia.gearpack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class gearPopupController {

	public static final String TAG = "gearPopupController";
	
	private ArrayList<gearPopupViewController> _popupStack = new ArrayList<gearPopupViewController>();
	private Map<String, gearPopupViewController> _popupsById = new HashMap<String, gearPopupViewController>();
	
	public static gearPopupController newInstance() {	
		return new gearPopupController();
	}
	
	public void addPopupViewController(gearPopupViewController controller, String popupId) {
		// A repeated id replaces the map entry, but the list keeps both controllers.
		_popupStack.add(controller);
		_popupsById.put(popupId, controller);
	}
	
	public int getPopupCount() {
		return _popupStack.size();
	}
	
	public gearPopupViewController getPopupViewController(int index) {
		// An index outside 0 to size minus one throws IndexOutOfBoundsException.
		return _popupStack.get(index);
	}
	
	public gearPopupViewController getPopupViewController(String popupId) {
		return _popupsById.get(popupId);
	}
	
	public gearPopupViewController getLastPopupViewController() {
		int index = _popupStack.size() - 1;
		// Returns the most recently added controller, or null when the list is empty.
		return index >= 0 ? _popupStack.get(index) : null;
	}
	
	public gearPopupViewController getPopupWebViewController() {
		gearPopupViewController webViewController = null;
		// Returns the first web-view popup in insertion order, or null if there is none.
		for (gearPopupViewController controller : _popupStack) {
			if (controller.getIsWebView()) {
				webViewController = controller;
				break;
			}
		}
		return webViewController;
	}
	
	public void removePopupViewController(gearPopupViewController controller) {
		_popupStack.remove(controller);
	}
	
	public void removePopupViewControllerForKey(String controllerId) {
		_popupsById.remove(controllerId);
	}
	
	public void removeAllPopupViewController() {
		_popupStack.clear();
		_popupsById.clear();
	}
	
	public void reset() {
		for (gearPopupViewController controller : _popupStack) {
			if (null != controller) {
				if (gearpackEngine.getInstance().getParentView() != null && controller.getRootView() != null ) {				
					gearpackEngine.getInstance().getParentView().removeView(controller.getRootView());
				}	
			}
		}
		removeAllPopupViewController();
	}
}
