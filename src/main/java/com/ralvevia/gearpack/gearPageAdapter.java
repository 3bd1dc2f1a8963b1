package com.ralvevia.gearpack;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A pager adapter of page fragments. A page is put into the pager through the activity's
 * FragmentManager, with the pager as its container, so the fragment's view becomes the page; a
 * page leaving the pager is detached and comes back by attaching it again.
 */
public class gearPageAdapter extends PagerAdapter {
    private FragmentManager _fragmentManager;
    private ArrayList<Fragment> _pages = new ArrayList<Fragment>();

    public gearPageAdapter(FragmentManager fm) {
        super();
        _fragmentManager = fm;
    }

    public void addPage(Fragment page) {
        _pages.add(page);
    }

    @Override
    public int getCount() {
        return _pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment page = _pages.get(position);
        // Committed now, so the page's state is known to the next call. The container needs an
        // id the activity can find.
        if (page.isDetached()) {
            // A page seen before is attached again rather than added a second time, which rebuilds
            // its view.
            _fragmentManager.beginTransaction().attach(page).commitNowAllowingStateLoss();
        } else {
            // AllowingStateLoss commits even after the activity saved its state; such a change may
            // be lost on restore.
            _fragmentManager.beginTransaction().add(container.getId(), page).commitNowAllowingStateLoss();
        }
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Detaching keeps the fragment in the manager and drops only its view, so instantiateItem
        // can attach it again.
        _fragmentManager.beginTransaction().detach((Fragment) object).commitNowAllowingStateLoss();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Before the fragment's view exists, getView() is null and matches no view.
        return ((Fragment) object).getView() == view;
    }
}
