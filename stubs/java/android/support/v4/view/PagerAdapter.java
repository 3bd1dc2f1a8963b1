// Stand-in for the support library's PagerAdapter: supplies the pages a ViewPager shows.
package android.support.v4.view;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * instantiateItem and destroyItem are abstract here; the library's throw only when not overridden.
 */
public abstract class PagerAdapter {
    private final DataSetObservable mObservable = new DataSetObservable();

    public abstract int getCount();

    /**
     * Puts the page at position into the container and returns the object that stands for it.
     */
    public abstract Object instantiateItem(ViewGroup container, int position);

    /**
     * Takes the page that instantiateItem gave as object out of the container.
     */
    public abstract void destroyItem(ViewGroup container, int position, Object object);

    /**
     * Tells whether view is the page view of the object instantiateItem returned.
     */
    public abstract boolean isViewFromObject(View view, Object object);

    public void notifyDataSetChanged() {
        mObservable.notifyChanged();
    }

    void registerDataSetObserver(DataSetObserver observer) {
        mObservable.registerObserver(observer);
    }

    void unregisterDataSetObserver(DataSetObserver observer) {
        mObservable.unregisterObserver(observer);
    }
}
