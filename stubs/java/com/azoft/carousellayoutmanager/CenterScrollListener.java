// Stand-in for the Azoft carousel's CenterScrollListener: when scrolling stops, moves the nearest item into the centre.
package com.azoft.carousellayoutmanager;

import android.support.v7.widget.RecyclerView;

public class CenterScrollListener extends RecyclerView.OnScrollListener {

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            CarouselLayoutManager layoutManager = (CarouselLayoutManager) recyclerView.getLayoutManager();
            // Jumps into place; the real listener scrolls smoothly.
            recyclerView.scrollBy(layoutManager.getOffsetToCenter(recyclerView), 0);
        }
    }
}
