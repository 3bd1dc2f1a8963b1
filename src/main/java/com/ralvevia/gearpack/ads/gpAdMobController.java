/*
 * Declares the calls an ad object offers: create with a unit id and an optional size and
 * alignment, load from an AdRequest, attach a listener, show, hide and destroy.
 */
package com.ralvevia.gearpack.ads;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

public interface gpAdMobController
{
    public abstract void create(String adId);
    public abstract void create(String adId, AdSize adSize);
    public abstract void create(String adId, AdSize adSize, int align);
    public abstract void loadAd(AdRequest adRequest);
    public abstract void setAdListener(Object adListener);
    public abstract void show();
    public abstract void hide();
    public abstract void destroy();
}
