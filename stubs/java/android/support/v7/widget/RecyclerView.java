// Stand-in for the support library's RecyclerView: a plain ViewGroup holding one view holder per adapter item, laid out and scrolled by its LayoutManager.
package android.support.v7.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;

/**
 * Creates, binds and adds a view for every adapter item as soon as the adapter is set, unlike the
 * support library, which recycles views and builds only those on screen; scrolling and dragging
 * work only horizontally.
 */
public class RecyclerView extends ViewGroup {
    public static final int SCROLL_STATE_IDLE = 0;
    private static final int SCROLL_STATE_DRAGGING = 1;

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public int getItemViewType(int position) {
            return 0;
        }

        public abstract int getItemCount();
    }

    /**
     * Places the item views: child i of the RecyclerView is the view of adapter position i.
     */
    public abstract static class LayoutManager {
        public abstract void onLayoutChildren(RecyclerView recyclerView);

        /**
         * Moves the items dx pixels horizontally and returns how far they really moved.
         */
        public abstract int scrollHorizontallyBy(int dx, RecyclerView recyclerView);

        public void onScrollStateChanged(RecyclerView recyclerView, int state) {
        }
    }

    public abstract static class OnScrollListener {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }
    }

    private LayoutManager mLayout;
    private final ArrayList<OnScrollListener> mScrollListeners = new ArrayList<OnScrollListener>();
    private int mScrollState = SCROLL_STATE_IDLE;

    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private float mLastX;
    private boolean mDragging;

    public RecyclerView(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setLayoutManager(LayoutManager layout) {
        mLayout = layout;
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return mLayout;
    }

    public void setHasFixedSize(boolean hasFixedSize) {
        // The size here never depends on the adapter's contents, so there is nothing to change.
    }

    /**
     * Asks the adapter for a view holder for every item, binds each and adds its view.
     */
    public void setAdapter(Adapter<?> adapter) {
        removeAllViews();
        if (adapter != null) {
            addItems(adapter);
        }
        requestLayout();
    }

    private <VH extends ViewHolder> void addItems(Adapter<VH> adapter) {
        int count = adapter.getItemCount();
        for (int position = 0; position < count; position++) {
            VH holder = adapter.onCreateViewHolder(this, adapter.getItemViewType(position));
            adapter.onBindViewHolder(holder, position);
            addView(holder.itemView);
        }
    }

    public void addOnScrollListener(OnScrollListener listener) {
        mScrollListeners.add(listener);
    }

    public int getScrollState() {
        return mScrollState;
    }

    /**
     * Scrolls the items through the layout manager (jumps; there is no animation).
     */
    @Override
    public void scrollBy(int x, int y) {
        // The y argument is ignored here, whereas the library also scrolls vertically when its
        // layout manager can.
        if (mLayout != null) {
            mLayout.scrollHorizontallyBy(x, this);
        }
    }

    private void setScrollState(int state) {
        if (mScrollState == state) {
            return;
        }
        mScrollState = state;
        if (mLayout != null) {
            mLayout.onScrollStateChanged(this, state);
        }
        for (OnScrollListener listener : new ArrayList<OnScrollListener>(mScrollListeners)) {
            listener.onScrollStateChanged(this, state);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mLayout != null) {
            mLayout.onLayoutChildren(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    startDragPastSlop(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endTouch();
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    startDragPastSlop(ev);
                }
                if (mDragging) {
                    int dx = (int) (mLastX - ev.getX());
                    mLastX -= dx;
                    scrollBy(dx, 0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endTouch();
                break;
        }
        return true;
    }

    private void startTouch(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mLastX = mDownX;
        mDragging = false;
    }

    private void startDragPastSlop(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        // A drag starts here only when the move is mostly horizontal, whereas the library starts
        // one on any axis its layout manager can scroll once that axis passes the slop.
        if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
            mDragging = true;
            mLastX = ev.getX();
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
            setScrollState(SCROLL_STATE_DRAGGING);
        }
    }

    /**
     * Lifting the finger goes straight to idle: there is no fling or settling state, unlike the
     * library.
     */
    private void endTouch() {
        mDragging = false;
        setScrollState(SCROLL_STATE_IDLE);
    }
}
