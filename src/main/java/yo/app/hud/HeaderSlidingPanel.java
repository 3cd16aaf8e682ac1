/*
 * Slides vertically under a two-cell CellScroller attached to itself: scroll positions set its y
 * and report an open fraction to the parent hud, drags report the fraction and direction, and
 * stops end the transition, save whether the hud is visible and dispatch onClosed. Cell 0 is the
 * open state, cell 1 the closed one. The cell size is the maximum offset, set through
 * setMaxOffset, and hit tests accept only points above it. setExpanded shows or hides the panel
 * with one animation at a time.
 */
package yo.app.hud;

import rs.lib.Engine;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.event.EventDispatcher;
import rs.lib.gl.control.CellScroller;
import rs.lib.gl.control.Control;
import rs.lib.gl.control.SwipeEvent;

import yo.host.Host;
import yo.host.settings.GmtCorrectionStore;
import yo.host.settings.UiSettings;

public class HeaderSlidingPanel extends Control {
	public EventDispatcher onPositionChanged = new EventDispatcher();
	public EventDispatcher onClosed = new EventDispatcher();
	private final LandscapeHud parent;
	private final Listener dragStateListener = new Listener() {
		public void onEvent(Object e) {
			handle((Event)e);
		}
		public void handle(Event e) {
			SwipeEvent event = (SwipeEvent)e;
			HeaderSlidingPanel.this.dragging = true;
			float fraction = computeFraction(getY());
			// The reported direction is the current state, flipped when the swipe event is
			// enabled.
			boolean opening = HeaderSlidingPanel.this.isOpen();
			if (event.enabled) {
				opening = !HeaderSlidingPanel.this.isOpen();
			}
			HeaderSlidingPanel.this.parent.setPanelOpen(fraction, opening);
			HeaderSlidingPanel.this.onPositionChanged.dispatch(null);
		}
	};
	private Listener scrollListener = new Listener() {
		public void onEvent(Object e) {
			handle((Event) e);
		}
		public void handle(Event e) {
			float position = flicker.getScrollPosition();
			HeaderSlidingPanel.this.applyOffset(position);
		}
	};
	private Listener settleListener = new Listener() {
		public void onEvent(Object e) {
			handle((Event)e);
		}
		
		public void handle(Event e) {
			HeaderSlidingPanel.this.parent.endPanelTransition();
			
			// The hud counts as visible when the scroller settled on cell 0; the setting is
			// written only when it changes, on the main thread, while the parent is invalidated
			// right away.
			boolean hudVisible = HeaderSlidingPanel.this.flicker.getSelectedIndex() == 0;
			if (UiSettings.isHudVisible() != hudVisible) {
				final boolean hudVisible_f = hudVisible;
				Engine.getInstance().mainThreadController.callSoon(()->{
					UiSettings.setHudVisible(hudVisible_f);
					if (hudVisible_f) {
						GmtCorrectionStore.onHudShown();
						Host.getInstance().eventsLogger.logEvent("fb_mobile_tutorial_completion");
					} else {
						GmtCorrectionStore.onHudHidden();
					}
					return null;
				});

				HeaderSlidingPanel.this.parent.invalidate();
			}
			
			// Dragging clears and onClosed fires after every stop, even when visibility did not
			// change.
			HeaderSlidingPanel.this.dragging = false;
			HeaderSlidingPanel.this.onClosed.dispatch(null);
		}
	};
	protected CellScroller flicker;
	private boolean dragging = false;
	private boolean animating = false;
	private float lastOffset = 0.0F;
	
	public HeaderSlidingPanel (LandscapeHud parent) {
		this.parent = parent;

		setInteractive(true);

		flicker = new CellScroller();
		flicker.setDirection("vertical");
		flicker.onScroll.add(dragStateListener);
		flicker.onPosition.add(scrollListener);
		flicker.onStop.add(settleListener);
		flicker.setVisibleCount(1);
		flicker.setCellCount(2);
		// Placeholder size until setMaxOffset supplies the real maximum offset.
		flicker.setCellSize(400.0F);
		flicker.setEndPadding(0.0F);
		flicker.setOverscrollDistance(0.0F);
		// Without fling the panel always settles on one of the two pages.
		flicker.flingEnabled = false;
		flicker.attach(this);
	}

	@Override
	protected void doDispose() {
		flicker.onScroll.remove(dragStateListener);
		flicker.onPosition.remove(scrollListener);
		flicker.onStop.remove(settleListener);
		flicker.detach();
	}

	@Override
	public boolean hitTest(float x, float y) {
		// Only points above the maximum offset hit the panel.
		return super.hitTest(x, y) && y < getMaxOffset();
	}

	public void setMaxOffset(float value) {
		// Re-scrolling after a size change keeps the panel aligned with the selected page.
		if (this.flicker.getCellSize() != value) {
			this.flicker.setCellSize(value);
			this.flicker.scrollToSelected();
		}
	}

	private float getMaxOffset() {
		return flicker.getCellSize();
	}

	private void applyOffset(float offset) {
		// y is floored to whole pixels, while the fraction uses the unrounded offset.
		super.setY((float)Math.floor(offset));
		this.lastOffset = computeFraction(offset);
		this.parent.updatePanelProgress(this.lastOffset);
	}

	public void collapse() {
		// Page 1 is the closed position.
		flicker.scrollToPage(1);
	}

	public void setExpanded(boolean v) {
		float scale = getStage().getViewController().getScale();

		// Calls made during an animation are dropped, not queued.
		if (this.animating) return;

		this.animating = true;
		
		// When the scroll stops, visibility is set to v, so hiding ends invisible after the fling
		// completes.
		flicker.onStop.addOnce((e)->{
			HeaderSlidingPanel.this.animating = false;
			setVisible(v);
		});
		if (v) {
			setVisible(true);
			flicker.scrollToPage(flicker.getSelectedIndex());
		} else {
			// Hides by flinging up, e.g. to -680 at scale 2.
			flicker.flingTo(-340.0F * scale);
		}
	}



	public CellScroller getFlicker() {
		return this.flicker;
	}

	private float computeFraction(float y) {
		// Maps y to an open fraction clamped to 0..1: y 0 gives 1, y -cellSize gives 0, and with
		// cell size 400 y -100 gives 0.75.
		return 1.0F - Math.min(1.0F, Math.max(0.0F, -y / flicker.getCellSize()));
	}

	public boolean isDragging() {
		return dragging;
	}

	public boolean isOpen() {
		return flicker.getSelectedIndex() == 0;
	}
}
