package com.ralvevia.gearpack;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A pager adapter of plain views, one page per list data source. The pages are kept here, so
 * getView reaches a page even when it is not in the pager.
 */
public class gearListAdapter extends PagerAdapter {
    private ArrayList<View> _views = new ArrayList<View>();

    /**
     * The context is not kept.
     */
    public gearListAdapter(Context context) {
        super();
    }

    /**
     * Positions follow the order of adding. The pager sees a new page only after the adapter's
     * notifyDataSetChanged.
     */
    public void addView(View page) {
        _views.add(page);
    }

    public View getView(int position) {
        return _views.get(position);
    }

    @Override
    public int getCount() {
        return _views.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = _views.get(position);
        // The page must have no parent here, or addView throws IllegalStateException.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page view itself is the key object of its position.
        return view == object;
    }
}
