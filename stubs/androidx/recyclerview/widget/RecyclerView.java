// Stand-in for androidx.recyclerview (an AAR, not served as a jar): RecyclerView, a framework ViewGroup
// that makes a view holder for each adapter item, binds it, lays the item views out with its
// LayoutManager (a line or a grid) and scrolls over them by touch or by call.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecyclerView extends ViewGroup {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public static final int NO_POSITION = -1;
    public static final long NO_ID = -1;
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    private Adapter adapter;
    private LayoutManager layout;
    private final List<ViewHolder> holders = new ArrayList<>();
    private final List<ItemDecoration> decorations = new ArrayList<>();
    private final List<OnScrollListener> scrollListeners = new ArrayList<>();
    private final List<OnItemTouchListener> touchListeners = new ArrayList<>();
    private OnItemTouchListener activeTouchListener;
    /**
     * Stored and returned only: nothing here calls the animator, so adds, moves and removals show
     * at once, where the library animates them.
     */
    private ItemAnimator itemAnimator = new DefaultItemAnimator();
    private RecycledViewPool pool = new RecycledViewPool();
    private final State state = new State();
    private boolean dataChanged = true;
    private boolean layoutFrozen;
    private int scrollState = SCROLL_STATE_IDLE;
    private int contentWidth;
    private int contentHeight;
    private float lastX, lastY, downX, downY;
    private final int touchSlop;
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
            invalidate();
        }
    };

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    // --- adapter and layout ---

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterAdapterDataObserver(observer);
            this.adapter.onDetachedFromRecyclerView(this);
        }
        // Old holders are dropped without onViewRecycled and without going to the pool, unlike the
        // library, which recycles them when the adapter changes.
        removeAllViews();
        holders.clear();
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
            adapter.onAttachedToRecyclerView(this);
        }
        dataChanged = true;
        requestLayout();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * The flag is ignored and this acts as setAdapter, dropping every view, where the library can
     * keep the views and rebind them.
     */
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        setAdapter(adapter);
    }

    public void setLayoutManager(LayoutManager layout) {
        if (this.layout != null) this.layout.recyclerView = null;
        this.layout = layout;
        if (layout != null) layout.recyclerView = this;
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return layout;
    }

    public void setItemAnimator(ItemAnimator animator) {
        itemAnimator = animator;
    }

    public ItemAnimator getItemAnimator() {
        return itemAnimator;
    }

    public void setRecycledViewPool(RecycledViewPool pool) {
        this.pool = pool == null ? new RecycledViewPool() : pool;
    }

    public RecycledViewPool getRecycledViewPool() {
        return pool;
    }

    /**
     * Ignored here; a data change always requests a new layout.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    /**
     * Ignored here; with one view per item there is no cache to size.
     */
    public void setItemViewCacheSize(int size) {
    }

    public void setLayoutFrozen(boolean frozen) {
        // Freezing only stops holder rebuilds here, and touch scrolling still works, where the
        // library also stops scrolling while the layout is frozen.
        layoutFrozen = frozen;
        if (!frozen) requestLayout();
    }

    public boolean isLayoutFrozen() {
        return layoutFrozen;
    }

    public void addItemDecoration(ItemDecoration decor) {
        decorations.add(decor);
        requestLayout();
    }

    public void removeItemDecoration(ItemDecoration decor) {
        decorations.remove(decor);
        requestLayout();
    }

    public void invalidateItemDecorations() {
        requestLayout();
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    public void removeOnScrollListener(OnScrollListener listener) {
        scrollListeners.remove(listener);
    }

    public void clearOnScrollListeners() {
        scrollListeners.clear();
    }

    public void addOnItemTouchListener(OnItemTouchListener listener) {
        touchListeners.add(listener);
    }

    public void removeOnItemTouchListener(OnItemTouchListener listener) {
        touchListeners.remove(listener);
        if (activeTouchListener == listener) activeTouchListener = null;
    }

    // --- holders ---

    public ViewHolder getChildViewHolder(View child) {
        for (ViewHolder h : holders) if (h.itemView == child) return h;
        return null;
    }

    public int getChildAdapterPosition(View child) {
        ViewHolder h = getChildViewHolder(child);
        return h == null ? NO_POSITION : h.position;
    }

    public int getChildLayoutPosition(View child) {
        return getChildAdapterPosition(child);
    }

    public ViewHolder findViewHolderForAdapterPosition(int position) {
        // Every item has a holder here, so any position below the item count returns one even when
        // it is scrolled away, where the library returns null for views not laid out; the call
        // also rebuilds pending holders first.
        ensureHolders();
        return position >= 0 && position < holders.size() ? holders.get(position) : null;
    }

    public ViewHolder findViewHolderForLayoutPosition(int position) {
        return findViewHolderForAdapterPosition(position);
    }

    public View findChildViewUnder(float x, float y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View c = getChildAt(i);
            float cx = x + getScrollX(), cy = y + getScrollY();
            if (cx >= c.getLeft() + c.getTranslationX() && cx <= c.getRight() + c.getTranslationX()
                    && cy >= c.getTop() + c.getTranslationY() && cy <= c.getBottom() + c.getTranslationY()) {
                return c;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void ensureHolders() {
        if (!dataChanged || adapter == null || layoutFrozen) return;
        dataChanged = false;
        int count = adapter.getItemCount();
        List<ViewHolder> old = new ArrayList<>(holders);
        holders.clear();
        removeAllViewsInLayout();
        // A holder and a child view are made and bound for every adapter item, not only for those
        // on screen as in the library, so a long list keeps all its views.
        for (int pos = 0; pos < count; pos++) {
            int type = adapter.getItemViewType(pos);
            ViewHolder h = null;
            if (pos < old.size() && old.get(pos).viewType == type) {
                h = old.get(pos);
                old.set(pos, null);
            }
            if (h == null) h = pool.take(type);
            if (h == null) {
                h = adapter.onCreateViewHolder(this, type);
                h.viewType = type;
            }
            h.position = pos;
            h.owner = this;
            h.itemId = adapter.hasStableIds() ? adapter.getItemId(pos) : NO_ID;
            // The payload list is always empty, so a payload passed to notifyItemChanged never
            // reaches the adapter, unlike the library.
            adapter.onBindViewHolder(h, pos, Collections.emptyList());
            holders.add(h);
            LayoutParams lp = h.itemView.getLayoutParams();
            if (lp == null) lp = generateDefaultLayoutParams();
            else if (!checkLayoutParams(lp)) lp = generateLayoutParams(lp);
            addViewInLayout(h.itemView, -1, lp, true);
        }
        for (ViewHolder h : old) {
            if (h == null) continue;
            h.position = NO_POSITION;
            adapter.onViewRecycled(h);
            pool.putRecycledView(h);
        }
    }

    // --- measure and layout ---

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        ensureHolders();
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        // Without a layout manager this lays out a vertical list, where the library skips layout
        // and shows nothing.
        LayoutManager lm = layout != null ? layout : new LinearLayoutManager(getContext());
        boolean vertical = lm.canScrollVertically();
        int padH = getPaddingLeft() + getPaddingRight();
        int padV = getPaddingTop() + getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            LayoutParams lp = c.getLayoutParams();
            int span = lm.spanCount();
            int availW = vertical ? Math.max(0, (MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED ? 0 : width - padH) / span) : 0;
            int cw = vertical && availW > 0 ? getChildMeasureSpec(MeasureSpec.makeMeasureSpec(availW, MeasureSpec.EXACTLY), 0, lp.width)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            if (!vertical && lp.width >= 0) cw = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
            int availH = height - padV;
            int ch = !vertical && MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED
                    ? getChildMeasureSpec(MeasureSpec.makeMeasureSpec(Math.max(0, availH), MeasureSpec.EXACTLY), 0, lp.height)
                    : (lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            c.measure(cw, ch);
        }
        computeContent(lm, MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED ? 0 : width);
        int w = MeasureSpec.getMode(widthSpec) == MeasureSpec.EXACTLY ? width
                : Math.min(contentWidth + padH, MeasureSpec.getMode(widthSpec) == MeasureSpec.AT_MOST ? width : Integer.MAX_VALUE);
        int h = MeasureSpec.getMode(heightSpec) == MeasureSpec.EXACTLY ? height
                : Math.min(contentHeight + padV, MeasureSpec.getMode(heightSpec) == MeasureSpec.AT_MOST ? height : Integer.MAX_VALUE);
        setMeasuredDimension(w, h);
    }

    private final Rect offsets = new Rect();

    private Rect decorOffsets(View c) {
        Rect total = new Rect();
        for (ItemDecoration d : decorations) {
            offsets.setEmpty();
            d.getItemOffsets(offsets, c, this, state);
            total.left += offsets.left;
            total.top += offsets.top;
            total.right += offsets.right;
            total.bottom += offsets.bottom;
        }
        return total;
    }

    /** Places every child (or only computes the content size when place is false). */
    private void place(LayoutManager lm, int width, boolean place) {
        boolean vertical = lm.canScrollVertically();
        int span = lm.spanCount();
        int x = getPaddingLeft(), y = getPaddingTop();
        int rowExtent = 0, col = 0;
        int maxX = 0, maxY = 0;
        int cellW = span > 1 && width > 0 ? (width - getPaddingLeft() - getPaddingRight()) / span : 0;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (c.getVisibility() == GONE) continue;
            Rect d = decorOffsets(c);
            int cw = c.getMeasuredWidth(), ch = c.getMeasuredHeight();
            if (vertical) {
                int cx = span > 1 ? getPaddingLeft() + col * cellW : x;
                int l = cx + d.left, t = y + d.top;
                if (place) c.layout(l, t, l + cw, t + ch);
                rowExtent = Math.max(rowExtent, d.top + ch + d.bottom);
                maxX = Math.max(maxX, l + cw + d.right - getPaddingLeft());
                col++;
                if (col >= span) {
                    col = 0;
                    y += rowExtent;
                    rowExtent = 0;
                }
                maxY = Math.max(maxY, y + rowExtent - getPaddingTop());
            } else {
                int l = x + d.left, t = y + d.top;
                if (place) c.layout(l, t, l + cw, t + ch);
                x += d.left + cw + d.right;
                maxX = x - getPaddingLeft();
                maxY = Math.max(maxY, d.top + ch + d.bottom);
            }
        }
        contentWidth = maxX;
        contentHeight = maxY;
    }

    private void computeContent(LayoutManager lm, int width) {
        place(lm, width, false);
    }

    /** True while the list lays out its rows (added for the landscape organizer, host screens). */
    public boolean isComputingLayout() {
        return computingLayout;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        computingLayout = true;
        try {
            layoutRows(l, r);
        } finally {
            computingLayout = false;
        }
    }

    private boolean computingLayout;

    private void layoutRows(int l, int r) {
        ensureHolders();
        LayoutManager lm = layout != null ? layout : new LinearLayoutManager(getContext());
        place(lm, r - l, true);
        if (layout != null && layout.pendingPosition != NO_POSITION) {
            int p = layout.pendingPosition;
            int offset = layout.pendingOffset;
            layout.pendingPosition = NO_POSITION;
            View c = p < holders.size() ? holders.get(p).itemView : null;
            if (c != null) {
                if (lm.canScrollVertically()) scrollTo(0, c.getTop() - getPaddingTop() - offset);
                else scrollTo(c.getLeft() - getPaddingLeft() - offset, 0);
            }
        } else {
            scrollTo(getScrollX(), getScrollY());
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        boolean vertical = layout == null || layout.canScrollVertically();
        return new LayoutParams(vertical ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT,
                vertical ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    // --- drawing ---

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
        for (ItemDecoration d : decorations) d.onDraw(c, this, state);
    }

    @Override
    public void draw(Canvas c) {
        super.draw(c);
        for (ItemDecoration d : decorations) d.onDrawOver(c, this, state);
    }

    // --- scrolling ---

    private int maxScrollX() {
        return Math.max(0, contentWidth + getPaddingLeft() + getPaddingRight() - getWidth());
    }

    private int maxScrollY() {
        return Math.max(0, contentHeight + getPaddingTop() + getPaddingBottom() - getHeight());
    }

    @Override
    public void scrollTo(int x, int y) {
        int nx = Math.max(0, Math.min(x, maxScrollX()));
        int ny = Math.max(0, Math.min(y, maxScrollY()));
        int dx = nx - getScrollX(), dy = ny - getScrollY();
        super.scrollTo(nx, ny);
        if (dx != 0 || dy != 0) {
            for (OnScrollListener l : new ArrayList<>(scrollListeners)) l.onScrolled(this, dx, dy);
        }
    }

    @Override
    public void scrollBy(int x, int y) {
        scrollTo(getScrollX() + x, getScrollY() + y);
    }

    /**
     * This jumps at once, with no animation and no SETTLING state, unlike the library.
     */
    public void smoothScrollBy(int dx, int dy) {
        scrollBy(dx, dy);
    }

    public void scrollToPosition(int position) {
        if (layout != null) layout.scrollToPosition(position);
    }

    public void smoothScrollToPosition(int position) {
        scrollToPosition(position);
    }

    public void stopScroll() {
        setScrollState(SCROLL_STATE_IDLE);
    }

    public int getScrollState() {
        return scrollState;
    }

    private void setScrollState(int s) {
        if (s == scrollState) return;
        scrollState = s;
        for (OnScrollListener l : new ArrayList<>(scrollListeners)) l.onScrollStateChanged(this, s);
    }

    @Override
    public int computeVerticalScrollOffset() {
        return getScrollY();
    }

    @Override
    public int computeVerticalScrollRange() {
        return contentHeight;
    }

    @Override
    public int computeHorizontalScrollOffset() {
        return getScrollX();
    }

    @Override
    public int computeHorizontalScrollRange() {
        return contentWidth;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        if (layout != null && !layout.canScrollVertically()) return false;
        return direction < 0 ? getScrollY() > 0 : getScrollY() < maxScrollY();
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (layout == null || !layout.canScrollHorizontally()) return false;
        return direction < 0 ? getScrollX() > 0 : getScrollX() < maxScrollX();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) activeTouchListener = null;
        for (OnItemTouchListener l : new ArrayList<>(touchListeners)) {
            if (l.onInterceptTouchEvent(this, e)) {
                activeTouchListener = l;
                return true;
            }
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = e.getX();
                downY = lastY = e.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                boolean vertical = layout == null || layout.canScrollVertically();
                float d = vertical ? e.getY() - downY : e.getX() - downX;
                if (Math.abs(d) > touchSlop) {
                    setScrollState(SCROLL_STATE_DRAGGING);
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (activeTouchListener != null) {
            activeTouchListener.onTouchEvent(this, e);
            if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                activeTouchListener = null;
            }
            return true;
        }
        boolean vertical = layout == null || layout.canScrollVertically();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = e.getX();
                downY = lastY = e.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                setScrollState(SCROLL_STATE_DRAGGING);
                if (vertical) scrollBy(0, (int) (lastY - e.getY()));
                else scrollBy((int) (lastX - e.getX()), 0);
                lastX = e.getX();
                lastY = e.getY();
                return true;
            // A release just stops here, with no fling, where the library keeps scrolling at the
            // finger's speed.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setScrollState(SCROLL_STATE_IDLE);
                return true;
        }
        return false;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        for (OnItemTouchListener l : touchListeners) l.onRequestDisallowInterceptTouchEvent(disallow);
        super.requestDisallowInterceptTouchEvent(disallow);
    }

    // --- nested types ---

    public abstract static class AdapterDataObserver {
        public void onChanged() {
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private final List<AdapterDataObserver> observers = new ArrayList<>();
        private boolean stableIds;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public void onBindViewHolder(VH holder, int position, List<Object> payloads) {
            onBindViewHolder(holder, position);
        }

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return NO_ID;
        }

        public void setHasStableIds(boolean hasStableIds) {
            stableIds = hasStableIds;
        }

        public final boolean hasStableIds() {
            return stableIds;
        }

        public void onViewRecycled(VH holder) {
        }

        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        }

        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        }

        public void registerAdapterDataObserver(AdapterDataObserver observer) {
            if (!observers.contains(observer)) observers.add(observer);
        }

        public void unregisterAdapterDataObserver(AdapterDataObserver observer) {
            observers.remove(observer);
        }

        public final boolean hasObservers() {
            return !observers.isEmpty();
        }

        public final void notifyDataSetChanged() {
            for (AdapterDataObserver o : new ArrayList<>(observers)) o.onChanged();
        }

        /**
         * Every item notification here falls back to a full change: all items are rebound on the
         * next measure or layout, and no item animation runs.
         */
        public final void notifyItemChanged(int position) {
            notifyDataSetChanged();
        }

        public final void notifyItemChanged(int position, Object payload) {
            notifyDataSetChanged();
        }

        public final void notifyItemRangeChanged(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }

        public final void notifyItemRangeChanged(int positionStart, int itemCount, Object payload) {
            notifyDataSetChanged();
        }

        public final void notifyItemInserted(int position) {
            notifyDataSetChanged();
        }

        public final void notifyItemMoved(int fromPosition, int toPosition) {
            notifyDataSetChanged();
        }

        public final void notifyItemRangeInserted(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }

        public final void notifyItemRemoved(int position) {
            notifyDataSetChanged();
        }

        public final void notifyItemRangeRemoved(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;
        int viewType;
        long itemId = NO_ID;
        RecyclerView owner;
        private boolean recyclable = true;

        public ViewHolder(View itemView) {
            if (itemView == null) throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }

        /**
         * After a notify and before the next measure or layout, this still gives the old position,
         * where the library gives NO_POSITION while a full change is pending.
         */
        public final int getAdapterPosition() {
            return position;
        }

        public final int getBindingAdapterPosition() {
            return position;
        }

        public final int getAbsoluteAdapterPosition() {
            return position;
        }

        public final int getLayoutPosition() {
            return position;
        }

        public final int getPosition() {
            return position;
        }

        public final int getItemViewType() {
            return viewType;
        }

        public final long getItemId() {
            return itemId;
        }

        /**
         * This is a plain flag here; the library counts the calls, so each false needs a matching
         * true.
         */
        public final void setIsRecyclable(boolean recyclable) {
            this.recyclable = recyclable;
        }

        public final boolean isRecyclable() {
            return recyclable;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "{" + Integer.toHexString(hashCode()) + " position=" + position + "}";
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
        int pendingPosition = NO_POSITION;
        int pendingOffset;

        /** Lets the layout keep focus (return a view) or leave it to the default search (null). */
        public View onInterceptFocusSearch(View focused, int direction) {
            return null;
        }

        public abstract boolean canScrollVertically();

        public boolean canScrollHorizontally() {
            return !canScrollVertically();
        }

        int spanCount() {
            return 1;
        }

        public void scrollToPosition(int position) {
            pendingPosition = position;
            pendingOffset = 0;
            if (recyclerView != null) recyclerView.requestLayout();
        }

        public void scrollToPositionWithOffset(int position, int offset) {
            pendingPosition = position;
            pendingOffset = offset;
            if (recyclerView != null) recyclerView.requestLayout();
        }

        /**
         * This counts every item's view here, since all of them are children, where the library
         * counts only the views it has laid out.
         */
        public int getChildCount() {
            return recyclerView == null ? 0 : recyclerView.getChildCount();
        }

        public View getChildAt(int index) {
            return recyclerView == null ? null : recyclerView.getChildAt(index);
        }

        public int getItemCount() {
            return recyclerView == null || recyclerView.adapter == null ? 0 : recyclerView.adapter.getItemCount();
        }

        public View findViewByPosition(int position) {
            ViewHolder h = recyclerView == null ? null : recyclerView.findViewHolderForAdapterPosition(position);
            return h == null ? null : h.itemView;
        }

        public int getPosition(View view) {
            return recyclerView == null ? NO_POSITION : recyclerView.getChildAdapterPosition(view);
        }

        int findVisible(boolean first, boolean completely) {
            if (recyclerView == null) return NO_POSITION;
            RecyclerView rv = recyclerView;
            boolean vertical = canScrollVertically();
            int start = vertical ? rv.getScrollY() : rv.getScrollX();
            int end = start + (vertical ? rv.getHeight() : rv.getWidth());
            int found = NO_POSITION;
            for (ViewHolder h : rv.holders) {
                View v = h.itemView;
                int a = vertical ? v.getTop() : v.getLeft();
                int b = vertical ? v.getBottom() : v.getRight();
                boolean visible = completely ? a >= start && b <= end : b > start && a < end;
                if (visible) {
                    if (first) return h.position;
                    found = h.position;
                }
            }
            return found;
        }
    }

    public static class State {
        /**
         * This is always 0 here, and decorations get this same State, where the library gives the
         * adapter's item count at layout.
         */
        public int getItemCount() {
            return 0;
        }
    }

    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }

        public void onDraw(Canvas c, RecyclerView parent, State state) {
        }

        public void onDrawOver(Canvas c, RecyclerView parent, State state) {
        }
    }

    public abstract static class OnScrollListener {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    public interface OnItemTouchListener {
        boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e);

        void onTouchEvent(RecyclerView rv, MotionEvent e);

        void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept);
    }

    public abstract static class ItemAnimator {
        public void setAddDuration(long duration) {
        }

        public void setRemoveDuration(long duration) {
        }

        public void setChangeDuration(long duration) {
        }

        public void setMoveDuration(long duration) {
        }

        public boolean isRunning() {
            return false;
        }
    }

    public static class RecycledViewPool {
        private final SparseArray<ArrayList<ViewHolder>> scrap = new SparseArray<>();
        private final SparseArray<Integer> max = new SparseArray<>();

        public void setMaxRecycledViews(int viewType, int count) {
            max.put(viewType, count);
        }

        public void putRecycledView(ViewHolder h) {
            if (!h.isRecyclable()) return;
            ArrayList<ViewHolder> list = scrap.get(h.viewType);
            if (list == null) scrap.put(h.viewType, list = new ArrayList<>());
            if (list.size() < max.get(h.viewType, 5)) list.add(h);
        }

        ViewHolder take(int viewType) {
            ArrayList<ViewHolder> list = scrap.get(viewType);
            if (list == null || list.isEmpty()) return null;
            ViewHolder h = list.remove(list.size() - 1);
            if (h.itemView.getParent() instanceof ViewGroup) ((ViewGroup) h.itemView.getParent()).removeView(h.itemView);
            return h;
        }

        public void clear() {
            scrap.clear();
        }
    }
}
