// Stand-in for the Azoft carousel's CarouselLayoutManager: lays the items out in a horizontal row around the centre and reports the centred item.
package com.azoft.carousellayoutmanager;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;

public class CarouselLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = 0;

    public interface OnCenterItemSelectionListener {
        void onCenterItemChanged(int adapterPosition);
    }

    private final boolean mCircleLayout;
    private final ArrayList<OnCenterItemSelectionListener> mListeners = new ArrayList<OnCenterItemSelectionListener>();
    // How far the row has moved left, in pixels: item i is centred when it is i item widths.
    private int mScrollOffset = 0;
    // The centred item last reported; the row starts with item 0 in the centre.
    private int mCenterItem = 0;

    /**
     * Only the horizontal row is laid out, the one orientation the code asks for. With
     * circleLayout the row wraps round, so the first item follows the last.
     */
    public CarouselLayoutManager(int orientation, boolean circleLayout) {
        mCircleLayout = circleLayout;
    }

    public void addOnItemSelectionListener(OnCenterItemSelectionListener listener) {
        mListeners.add(listener);
    }

    // The items are all built from the same gear, so they share the first one's width.
    private static int itemWidth(RecyclerView recyclerView) {
        return (recyclerView.getChildCount() == 0) ? 0 : recyclerView.getChildAt(0).getMeasuredWidth();
    }

    @Override
    public void onLayoutChildren(RecyclerView recyclerView) {
        int count = recyclerView.getChildCount();
        int step = itemWidth(recyclerView);
        for (int i = 0; i < count; i++) {
            View child = recyclerView.getChildAt(i);
            // Distance of this item's centre from the middle of the RecyclerView.
            int x = i * step - mScrollOffset;
            if (mCircleLayout && step > 0) {
                int total = count * step;
                x = Math.floorMod(x + total / 2, total) - total / 2;
            }
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            int left = recyclerView.getWidth() / 2 + x - width / 2;
            int top = (recyclerView.getHeight() - height) / 2;
            child.layout(left, top, left + width, top + height);
        }
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView recyclerView) {
        int count = recyclerView.getChildCount();
        int step = itemWidth(recyclerView);
        if (count == 0 || step == 0) {
            return 0;
        }
        int consumed;
        if (mCircleLayout) {
            consumed = dx;
            mScrollOffset = Math.floorMod(mScrollOffset + dx, count * step);
        } else {
            int offset = Math.max(0, Math.min((count - 1) * step, mScrollOffset + dx));
            consumed = offset - mScrollOffset;
            mScrollOffset = offset;
        }
        onLayoutChildren(recyclerView);
        // While a finger drags, the centre is reported only once the row comes to rest.
        if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
            reportCenterItem(recyclerView);
        }
        return consumed;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int state) {
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            reportCenterItem(recyclerView);
        }
    }

    /**
     * Pixels to scroll so that the item nearest the centre sits exactly in it.
     */
    int getOffsetToCenter(RecyclerView recyclerView) {
        int step = itemWidth(recyclerView);
        if (step == 0) {
            return 0;
        }
        return Math.round((float) mScrollOffset / step) * step - mScrollOffset;
    }

    private void reportCenterItem(RecyclerView recyclerView) {
        int count = recyclerView.getChildCount();
        int step = itemWidth(recyclerView);
        if (count == 0 || step == 0) {
            return;
        }
        int center = Math.floorMod(Math.round((float) mScrollOffset / step), count);
        if (center != mCenterItem) {
            mCenterItem = center;
            for (OnCenterItemSelectionListener listener : new ArrayList<OnCenterItemSelectionListener>(mListeners)) {
                listener.onCenterItemChanged(center);
            }
        }
    }
}
