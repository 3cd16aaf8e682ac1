/*
 * Turns pointer events on an attached container into a one-axis scroll offset held in
 * scrollPosition. While the finger is down the offset follows the drag; after release a 60 Hz
 * timer animates it. attach registers the motion listener, and down, move and up events are routed
 * to onDragStart, onDragMove and onDragEnd. The release starts the ticker, whose frames run
 * onFrame until the position settles on a page bound or on the target set by flingTo. Every
 * position change goes through setScrollPosition, which fires onPosition, and settling fires
 * onStop. Offsets are negative in left-to-right layouts and positive when the mirrored
 * right-to-left layout is active, so most methods multiply by a sign factor.
 */
package rs.lib.gl.control;

import rs.lib.gl.GlThreadControllerImpl;
import rs.lib.AppLog;
import rs.lib.DisplayConfig;
import rs.lib.defer.ControllerRegistry;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.texture.PointerEvent;
import rs.lib.locale.LocaleManager;
import rs.lib.event.EventDispatcher;
import rs.lib.touch.VelocityTracker;
import rs.lib.util.ObjectUtils;

public class CellScroller {
    /**
     * Each tick advances the animation by one step and then asks the current GL thread controller
     * for a redraw, so the new position is drawn.
     */
    private Listener<Event> frameListener = event -> {
        onFrame();
        ((GlThreadControllerImpl) ControllerRegistry.instance.currentController()).requestRender();
    };

    private Listener<Object> motionListener = new Listener<Object>() {
        @Override
        public void onEvent(Object event) {
            handleMotion((Event)event);
        }

        // Events are dropped while the target is hidden. Otherwise the scroller's consumed flag is
        // copied onto the event before it is routed by its phase.
        public void handleMotion(Event e) {
            if (!target.isVisible()) return;
            PointerEvent pv = (PointerEvent)e;
            pv.consumed = consumed;
            if (pv.isDown()) {
                onDragStart(pv);
            } else if (pv.isMove()) {
                onDragMove(pv);
            } else if (pv.isUp()) {
                onDragEnd(pv);
            }
        }
    };

    /**
     * Fired when a drag starts scrolling or when flingTo starts an animation. The SwipeEvent's
     * enabled flag is true for drags, and for flings only when a target cell is pending.
     */
    public EventDispatcher onScroll = new EventDispatcher<>();

    public EventDispatcher onPosition = new EventDispatcher<>();
    public EventDispatcher onSelectionChanged = new EventDispatcher<>();
    public EventDispatcher onTap = new EventDispatcher<>();

    public EventDispatcher onStop = new EventDispatcher<>();
    public boolean consumed = false;
    public boolean flingEnabled = true;
    public boolean rightToLeft = false;
    private Point2 dragOrigin;
    private long lastFrameTime;
    private Point2 scrollOrigin;
    private DisplayObjectContainer target;
    private String direction = "horizontal";
    private boolean horizontal = true;

    /**
     * Offset along the scroll axis; zero puts the first cell at the start edge.
     */
    private float scrollPosition = 0;

    /**
     * Stays -1 until setCellCount is called.
     */
    private int cellCount = -1;

    private float cellSize = 0;

    private int visibleCount = 0;

    /**
     * When zero, getViewportSize uses one cellSize as the viewport length.
     */
    private float viewportOverride = 0;

    private float endPadding = 0;

    private float cellGap = 0;

    /**
     * Scale of the elastic overscroll; a drag past either end moves the content less than this
     * distance beyond the bound.
     */
    private float overscrollDistance = 40;

    private float endOffset = 0;

    private int selectedIndex = 0;

    /**
     * Cell under the start edge when a fresh drag began; lastIndex and firstIndex lie one page on
     * either side of it, and onFrame snaps to them.
     */
    private int targetIndex = -1;

    private int lastIndex = -1;

    private int firstIndex = -1;

    private boolean dragging = false;

    private boolean moved = false;

    private float velocity = 0;

    private float acceleration = 0;

    /**
     * Absolute target set by flingTo. NaN means onFrame springs to the nearer page bound instead.
     */
    private float pendingTarget = Float.NaN;

    /**
     * Cell requested through scrollToCell, or -1 when none; it is cleared when the animation
     * stops.
     */
    private int pendingCell = -1;

    private boolean tapEnabled = false;

    private VelocityTracker velocityTracker = new VelocityTracker();

    private RsTimer ticker;

    public CellScroller() {
        // Period is 1000/60 truncated to 16 ms.
        ticker = new RsTimer((long)(1000f / 60));
        ticker.getTickSignal().add((Listener)frameListener);
    }

    /**
     * Unhooks the frame listener, halts the timer and detaches from the target, so no further
     * animation or input reaches this scroller.
     */
    public void stop() {
        ticker.getTickSignal().remove((Listener)frameListener);
        ticker.stop();
        detach();
    }

    /**
     * Only one target is remembered, and detach removes the listener from the most recently
     * attached one.
     */
    public void attach(DisplayObjectContainer target) {
        this.target = target;
        target.getOnMotion().add((Listener)motionListener);
    }

    public void detach() {
        if (this.target != null) {
            this.target.getOnMotion().remove((Listener)motionListener);
        }
    }

    private void onDragStart(PointerEvent pv) {
        boolean rtl = this.rightToLeft && LocaleManager.mirrorLayout;
        float mf = rtl ? 1f : -1f;
        this.moved = false;
        // dragging is true only when the press interrupts a running animation. In that case the
        // grab keeps scrolling at once, without waiting for touch slop.
        this.dragging = ticker.isRunning();
        ticker.stop();
        // Coordinates are stored as (along-axis, cross-axis) so the vertical direction can reuse
        // the horizontal arithmetic.
        dragOrigin = new Point2(horizontal ? pv.getX() : pv.getY(), horizontal ? pv.getY() : pv.getX());
        scrollOrigin = new Point2(scrollPosition, 0);
        velocityTracker.onDown(pv.getMotionEvent());
        if (!dragging) {
            // Adding 0.99 before floor rounds up non-whole positions. Example: cellSize 100, gap
            // 0, left-to-right, scrollPosition -250 gives 2.5 + 0.99 → 3. With visibleCount 3 and
            // cellCount 10, that yields lastIndex 6 and firstIndex 0.
            targetIndex = (int)Math.floor(mf * scrollPosition / (cellSize + cellGap) + 0.99f);
            lastIndex = Math.min(visibleCount + targetIndex, cellCount - 1);
            firstIndex = Math.max(targetIndex - visibleCount, 0);
            if (rtl) {
                tmpIndex = firstIndex;
                firstIndex = lastIndex;
                lastIndex = tmpIndex;
            }
        }
    }

    private void onDragMove(PointerEvent pv) {
        boolean rtl = this.rightToLeft && LocaleManager.mirrorLayout;
        // Once dragging, the event's consumed flag is cleared whatever the scroller's consumed
        // setting is.
        if (this.dragging) pv.consumed = false;
        // A move without a preceding down, or after the up, is ignored.
        if (dragOrigin == null) return;
        velocityTracker.onMove(pv.getMotionEvent());
        float x = horizontal ? pv.getX() : pv.getY();
        float y = horizontal ? pv.getY() : pv.getX();
        float dx = x - dragOrigin.getX();
        float dy = y - dragOrigin.getY();
        // Both offsets are tested against touch slop. Cross-axis movement beyond slop sets moved,
        // and while flingEnabled is on this keeps a new drag from starting.
        boolean horizontalMove = Math.abs(dx) > DisplayConfig.touchSlop;
        boolean verticalMove = Math.abs(dy) > DisplayConfig.touchSlop;
        if (verticalMove) moved = true;
        boolean letsDrag = flingEnabled && moved;
        if (!letsDrag) {
            if (horizontalMove && !dragging) {
                dragging = true;
                target.dragged();
                SwipeEvent swipeEvent = new SwipeEvent();
                swipeEvent.enabled = true;
                onScroll.dispatch(swipeEvent);
            }
        }

        if (dragging) {
            float v = scrollOrigin.getX() + dx;
            float u = overscrollDistance;
            // Example: 10 cells of 100 with no gap and a 300 viewport give maxScroll -700, so the
            // left-to-right range is [-700, 0]; the mirrored case below uses [0, 700].
            float maxScroll = -(cellCount * (cellSize + cellGap) - getViewportSize());
            float minScroll = 0;
            if (rtl) {
                edgeOffset = maxScroll;
                minScroll = -edgeOffset;
                maxScroll = 0;
            }

            // Elastic resistance when dragged past either end
            if (v > minScroll) {
                // Example: with u 40, a drag 40 past the bound leaves the content about 40·(1 −
                // e⁻¹) ≈ 25.3 beyond it.
                float ov = v - minScroll;
                v = minScroll;
                if (overscrollDistance != 0) {
                    v += (float) ((1f - Math.exp(-ov / u)) * u);
                }
            }
            if (v < maxScroll) {
                float ov = maxScroll - v;
                v = maxScroll;
                if (overscrollDistance != 0) {
                    v -= (float) ((1f - Math.exp(-ov / u)) * u);
                }
            }
            setScrollPosition(v);
        }
    }
    private float edgeOffset;
    private int tmpIndex;

    private float getViewportSize() {
        return viewportOverride == 0 ? cellSize : viewportOverride;
    }

    private void onDragEnd(PointerEvent pv) {
        velocityTracker.onUp(pv.getMotionEvent());
        dragOrigin = null;
        // A release without a drag is a tap, and onTap is dispatched only if tapEnabled is set.
        if (!dragging) {
            if (tapEnabled) onTap.dispatch(null);
        }
        else {
            dragging = false;
            moved = false;
            // Resetting the frame clock makes the first dt in onFrame measure from the release.
            lastFrameTime = System.currentTimeMillis();
            velocity = velocityTracker.getVelocity();
            float minVelocity = 2.5f * (visibleCount * (cellSize + cellGap) / 2f) / 322f / DisplayConfig.dpi;
            float vx = Math.abs(velocity);
            // A slow but non-zero release speed is raised to a minimum that scales with the page
            // length and screen density, keeping its sign.
            if (vx < minVelocity && vx > 0.001) velocity = minVelocity * (velocity > 0 ? 1 : -1);
            ticker.start();
        }
    }

    /**
     * Integrates a spring: acceleration is proportional to the distance to the target, velocity
     * builds up over the elapsed milliseconds, and the step is velocity·dpi·dt. The target is
     * pendingTarget if set, otherwise the nearer of the two page bounds.
     */
    private void onFrame() {
        boolean rtl = this.rightToLeft && LocaleManager.mirrorLayout;
        float mf = rtl ? 1 : -1;
        long t = System.currentTimeMillis();
        long dt = t - lastFrameTime;
        lastFrameTime = t;
        float x = scrollPosition;
        float pending = pendingTarget;
        float late = pendingTarget;
        float elasticMax = 0;
        float elasticMin = 0;

        // Without a pending target, spring towards the nearest page bound
        if (Float.isNaN(pendingTarget)) {
            // Left-to-right example: size 100, lastIndex 6, firstIndex 0, 10 cells, viewport 300
            // give elasticMin -600 and elasticMax 0. At x = -250 the spring heads for 0, which is
            // 250 away versus 350.
            elasticMin = -Math.min(lastIndex * (cellSize + cellGap), cellCount * (cellSize + cellGap) - getViewportSize());
            elasticMax = -Math.max(firstIndex * (cellSize + cellGap), 0);
            if (rtl) {
                elasticMin = lastIndex * (cellSize + cellGap);
                elasticMax = Math.min(firstIndex * (cellSize + cellGap), cellCount * (cellSize + cellGap) - getViewportSize());
            }
            if (Float.isNaN(elasticMin) || Math.abs(x - elasticMax) < Math.abs(x - elasticMin)) {
                late = elasticMax;
            }
            else {
                late = elasticMin;
            }
        }

        float a = 0.00004f * (late - x) / DisplayConfig.dpi;
        acceleration = a;
        a = acceleration;
        velocity += a * dt;
        float dx = velocity * DisplayConfig.dpi * dt;
        boolean stopping = velocity == 0 && a == 0;

        // Without a pending target, the stop test uses the bound that velocity is heading toward.
        // With zero velocity, late stays NaN, every comparison below is false, and only the
        // velocity/acceleration test can stop the animation.
        if (Float.isNaN(pending)) {
            late = Float.NaN;
            if (!Float.isNaN(elasticMin) && velocity < 0) late = elasticMin;
            if (!Float.isNaN(elasticMax) && velocity > 0) late = elasticMax;
        }

        // A step that would reach or pass the target ends the animation, with the position placed
        // exactly on the target.
        if (dx >= 0) {
            if (x + dx >= late) {
                stopping = true;
                x = late;
            }
        }
        else {
            if (x + dx <= late) {
                stopping = true;
                x = late;
            }
        }

        if (stopping) {
            ticker.stop();
            setScrollPosition(x);
            acceleration = 0;
            velocity = 0;
            // The selection is updated after a settle without a pending target, or after
            // scrollToCell when a page shows one cell. It is rounded the same way as in
            // onDragStart.
            if (visibleCount == 1 && pendingCell != -1 || Float.isNaN(pendingTarget)) {
                int index = (int)Math.floor(mf * x / (cellSize + cellGap) + 0.99);
                // setSelectedIndex calls scrollToSelected, which jumps straight to that index's
                // aligned position.
                if (selectedIndex != index) setSelectedIndex(index);
            }
            pendingCell = -1;
            pendingTarget = Float.NaN;
            onStop.dispatch(null);
        }
        else {
            setScrollPosition(scrollPosition + dx);
        }
    }

    /**
     * Starts the spring toward an absolute position from rest, timing frames from now.
     */
    public void flingTo(float value) {
        pendingTarget = value;
        velocity = 0;
        lastFrameTime = System.currentTimeMillis();
        ticker.start();
        SwipeEvent swipeEvent = new SwipeEvent();
        swipeEvent.enabled = pendingCell != -1;
        onScroll.dispatch(swipeEvent);
    }

    public void scrollToPage(int page) {
        scrollToCell(visibleCount * page);
    }

    /**
     * Scrolls only as far as needed to show the cell with half a cell of margin; the first and
     * last cells get no margin. Example: size 100, viewport 300, position 0, cell 4 → offset 400,
     * and 400 + 100 + 50 exceeds 300 by 250, so the target is -250. A cell that is already visible
     * gives a shift of 0.
     */
    public void scrollToCell(int cellIndex) {
        boolean rtl = this.rightToLeft && LocaleManager.mirrorLayout;
        float boxMargin = getViewportSize();
        float pageMargin = cellSize / 2;
        if (cellIndex == 0 || cellIndex == cellCount - 1) {
            pageMargin = 0;
        }
        float cellOffsetAtStart = scrollPosition + cellIndex * (cellSize + cellGap);
        float shift = 0;
        if (rtl) {
            cellOffsetAtStart = scrollPosition + boxMargin - (cellIndex + 1) * (cellSize + cellGap);
        }
        if (cellOffsetAtStart + cellSize + pageMargin > boxMargin) {
            shift = cellOffsetAtStart + cellSize + pageMargin - boxMargin;
        }
        else if (cellOffsetAtStart - pageMargin < 0) {
            shift = cellOffsetAtStart - pageMargin;
        }
        pendingCell = cellIndex;
        flingTo(scrollPosition - shift);
    }

    /**
     * Returns -1 when the cell starts before the viewport, 1 when it runs past the end, and 0 when
     * it lies fully inside. An index of -1 raises an assertion and returns 0.
     */
    public float getCellVisibility(float cellIndex) {
        boolean rtl = this.rightToLeft && LocaleManager.mirrorLayout;
        float boxMargin = getViewportSize();
        if (cellIndex == -1) {
            AppLog.assertFailed("isCellInsideView(), cellIndex is -1");
            return 0;
        }

        float cellOffsetAtStart = scrollPosition + cellIndex * (cellSize + cellGap);
        if (rtl) {
            cellOffsetAtStart = scrollPosition + boxMargin - (cellIndex + 1) * (cellSize + cellGap);
        }
        if (cellOffsetAtStart < 0) {
            return -1;
        }
        else if (cellOffsetAtStart + cellSize > boxMargin) {
            return 1;
        }
        else {
            return 0;
        }
    }

    public float getScrollPosition() {
        return scrollPosition;
    }

    /**
     * Only an actual change fires onPosition.
     */
    public void setScrollPosition(float value) {
        if (scrollPosition != value) {
            scrollPosition = value;
            onPosition.dispatch(null);
        }
    }

    /**
     * These setters only store metrics; none moves the current position, so apply them before
     * scrolling or selecting.
     */
    public void setCellCount(int value) {
        if (cellCount != value) {
            cellCount = value;
        }
    }

    public void setCellSize(float value) {
        if (cellSize != value) {
            cellSize = value;
        }
    }

    public float getCellSize() {
        return cellSize;
    }

    public void setVisibleCount(int value) {
        if (visibleCount != value) {
            visibleCount = value;
        }
    }

    public void setEndPadding(float value) {
        if (endPadding != value) {
            endPadding = value;
        }
    }

    public void setViewportLength(float value) {
        if (viewportOverride != value) {
            viewportOverride = value;
        }
    }

    public void setCellGap(float value) {
        if (cellGap != value) {
            cellGap = value;
        }
    }

    public void setOverscrollDistance(float value) {
        if (overscrollDistance != value) {
            overscrollDistance = value;
        }
    }

    /**
     * When cellSize is known the position jumps without animation, and onSelectionChanged fires
     * after that.
     */
    public void setSelectedIndex(int index) {
        if (selectedIndex != index) {
            selectedIndex = index;
            if (cellSize != 0) scrollToSelected();
            onSelectionChanged.dispatch(null);
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Clamps the index to [0, cellCount − visibleCount], and the last page adds endPadding.
     * Example: 10 cells, 3 visible, size 100, selected 8 → index 7 → -700 + endPadding
     * left-to-right.
     */
    public void scrollToSelected() {
        boolean rtl = rightToLeft && LocaleManager.mirrorLayout;
        float mf = rtl ? 1 : -1;
        float index = selectedIndex;
        if (index <= 0) {
            index = 0;
            endOffset = 0;
        }
        else if (index >= cellCount - visibleCount) {
            index = cellCount - visibleCount;
            endOffset = endPadding;
        }
        else {
            endOffset = 0;
        }
        float x = Math.max(0, index * (cellSize + cellGap));
        float v = mf * x + endOffset;
        setScrollPosition(v);
    }

    public float getVelocity() {
        return velocity;
    }

    /**
     * Any value other than "vertical" selects the horizontal axis, and the velocity tracker gets
     * the same direction.
     */
    public void setDirection(String value) {
        if (!ObjectUtils.equal(direction, value)) {
            direction = value;
            horizontal = !ObjectUtils.equal(direction, "vertical");
            velocityTracker.setDirection(direction);
        }
    }
}
