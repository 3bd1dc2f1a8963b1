/*
 * Callback contract between a page and its gears: gearView and gearViewHelper hand the same
 * controller to every gear they create, so each gear reaches the page's JSON, views, banners and
 * animation state through it.
 */
package com.ralvevia.gearpack;

import android.view.View;

import com.ralvevia.gearpack.ads.admob.Banner;
import com.ralvevia.gearpack.animations.gearAnimation;
import com.ralvevia.gearpack.ui.gpView;

import java.util.ArrayList;

public interface gearViewController {
	public String getPageJson();
	public String getPageId();
	public View getRootView();
	public ArrayList<gpView> getViews();
	public void updateContent();
	public gpView getGear(String path);
	public void updateGear(String gearId);
	public void addGearView(gpView view, String json);
	public void updateBanners(boolean useMediation);
	public Banner getBanner(boolean isTop, gpView gear);
	public void trackGear(gpView gear);
	public void resetAnimation();
	public void startAnimation(String state, String tag, gearAnimation.gearAnimationListener listener);
	public void setBannerHost(boolean isTop, gpView gear);
	public String getAnimState();
}
