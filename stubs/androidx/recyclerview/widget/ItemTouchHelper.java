// Stand-in for androidx.recyclerview (an AAR, not served as a jar): ItemTouchHelper; a sideways drag of
// a row past half its width swipes it out (Callback.onSwiped), a drag started by startDrag moves it
// over its neighbours (Callback.onMove).
package androidx.recyclerview.widget;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class ItemTouchHelper {
    public static final int UP = 1;
    public static final int DOWN = 2;
    public static final int LEFT = 4;
    public static final int RIGHT = 8;
    public static final int START = 16;
    public static final int END = 32;
    public static final int ACTION_STATE_IDLE = 0;
    public static final int ACTION_STATE_SWIPE = 1;
    public static final int ACTION_STATE_DRAG = 2;

    public abstract static class Callback {
        public static int makeMovementFlags(int dragFlags, int swipeFlags) {
            return makeFlag(ACTION_STATE_IDLE, swipeFlags | dragFlags) | makeFlag(ACTION_STATE_SWIPE, swipeFlags)
                    | makeFlag(ACTION_STATE_DRAG, dragFlags);
        }

        public static int makeFlag(int actionState, int directions) {
            return directions << (actionState * 8);
        }

        public abstract int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);

        public abstract boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target);

        public abstract void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);

        /**
         * This is returned but never read here: no long press starts a drag, unlike the library,
         * so only startDrag does.
         */
        public boolean isLongPressDragEnabled() {
            return true;
        }

        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            viewHolder.itemView.setTranslationX(0);
            viewHolder.itemView.setTranslationY(0);
        }

        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        }

        public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
            return .5f;
        }
    }

    public abstract static class SimpleCallback extends Callback {
        private final int dragDirs;
        private final int swipeDirs;

        public SimpleCallback(int dragDirs, int swipeDirs) {
            this.dragDirs = dragDirs;
            this.swipeDirs = swipeDirs;
        }

        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return swipeDirs;
        }

        public int getDragDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return dragDirs;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return makeMovementFlags(getDragDirs(recyclerView, viewHolder), getSwipeDirs(recyclerView, viewHolder));
        }
    }

    private final Callback callback;
    private RecyclerView recyclerView;
    private RecyclerView.ViewHolder selected;
    private int actionState = ACTION_STATE_IDLE;
    private float downX, downY;
    private RecyclerView.ViewHolder candidate;

    private final RecyclerView.OnItemTouchListener listener = new RecyclerView.OnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = e.getX();
                    downY = e.getY();
                    View child = rv.findChildViewUnder(e.getX(), e.getY());
                    candidate = child == null ? null : rv.getChildViewHolder(child);
                    return actionState == ACTION_STATE_DRAG;
                case MotionEvent.ACTION_MOVE:
                    if (actionState != ACTION_STATE_IDLE) return true;
                    if (candidate == null || !callback.isItemViewSwipeEnabled()) return false;
                    float dx = e.getX() - downX, dy = e.getY() - downY;
                    int slop = ViewConfiguration.get(rv.getContext()).getScaledTouchSlop();
                    if (Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy)) {
                        int swipe = (callback.getMovementFlags(rv, candidate) >> 8) & 0xff;
                        // Only the LEFT and RIGHT bits count here, so START, END, UP and DOWN
                        // swipe flags never start a swipe, where the library maps START and END by
                        // layout direction and also swipes vertically.
                        if ((swipe & (dx < 0 ? LEFT : RIGHT)) != 0) {
                            select(candidate, ACTION_STATE_SWIPE);
                            return true;
                        }
                    }
                    return false;
                default:
                    return false;
            }
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            if (selected == null) return;
            View v = selected.itemView;
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    if (actionState == ACTION_STATE_SWIPE) {
                        v.setTranslationX(e.getX() - downX);
                    } else if (actionState == ACTION_STATE_DRAG) {
                        // A drag follows only the vertical axis here, where the library moves the
                        // row on both axes.
                        v.setTranslationY(e.getY() - downY);
                        moveIfOver(rv, e.getY() + rv.getScrollY());
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    RecyclerView.ViewHolder h = selected;
                    int state = actionState;
                    float tx = v.getTranslationX();
                    select(null, ACTION_STATE_IDLE);
                    callback.clearView(rv, h);
                    // The row snaps back and onSwiped fires at once, where the library first
                    // animates the row out and also accepts a fast fling short of the threshold.
                    if (state == ACTION_STATE_SWIPE && e.getActionMasked() == MotionEvent.ACTION_UP
                            && Math.abs(tx) >= v.getWidth() * callback.getSwipeThreshold(h)) {
                        callback.onSwiped(h, tx < 0 ? LEFT : RIGHT);
                    }
                    break;
            }
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    };

    public ItemTouchHelper(Callback callback) {
        this.callback = callback;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        if (this.recyclerView == recyclerView) return;
        if (this.recyclerView != null) this.recyclerView.removeOnItemTouchListener(listener);
        this.recyclerView = recyclerView;
        if (recyclerView != null) recyclerView.addOnItemTouchListener(listener);
    }

    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        int drag = (callback.getMovementFlags(recyclerView, viewHolder) >> 16) & 0xff;
        if (drag == 0) return;
        select(viewHolder, ACTION_STATE_DRAG);
    }

    public void startSwipe(RecyclerView.ViewHolder viewHolder) {
        // There is no swipe-flag check here, unlike the library, which ignores this call when the
        // row cannot swipe.
        select(viewHolder, ACTION_STATE_SWIPE);
    }

    private void select(RecyclerView.ViewHolder h, int state) {
        selected = h;
        actionState = state;
        callback.onSelectedChanged(h, state);
    }

    private void moveIfOver(RecyclerView rv, float y) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            View c = rv.getChildAt(i);
            if (c == selected.itemView) continue;
            if (y >= c.getTop() && y <= c.getBottom()) {
                RecyclerView.ViewHolder target = rv.getChildViewHolder(c);
                if (target != null && callback.onMove(rv, selected, target)) {
                    downY += (c.getTop() - selected.itemView.getTop());
                }
                return;
            }
        }
    }
}
