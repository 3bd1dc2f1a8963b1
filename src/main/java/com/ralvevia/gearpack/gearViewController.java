package com.ralvevia.gearpack;

import android.view.View;

import com.ralvevia.gearpack.ads.admob.Banner;
import com.ralvevia.gearpack.animations.gearAnimation;
import com.ralvevia.gearpack.ui.gpView;

import java.util.ArrayList;

/**
 * Callbacks a page gives to gears: page data, gear lookup and updates, banners, tracking and
 * animation.
 */
public interface gearViewController {
	public String getPageJson();
	public String getPageId();
	public View getRootView();
	public ArrayList<gpView> getViews();
	public void updateContent();
	public gpView getGear(String path);
	public void updateGear(String json);
	public void addGearView(gpView view, String update_type);
	public void updateBanners(boolean ad_free);
	public Banner getBanner(boolean adFree, gpView gear);
	public void trackGear(gpView gear);
	public void resetAnimation();
	public void startAnimation(String command, String option, gearAnimation.gearAnimationListener l);
	public void setBannerHost(boolean adFree, gpView gear);
	public String getAnimState();
}
