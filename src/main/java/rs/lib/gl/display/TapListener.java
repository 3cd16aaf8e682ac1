/*
 * Turns a container's motion events into taps. A tap reaches the handler only if, between down and
 * up, the pointer never moved more than DisplayConfig.touchSlop on either axis. attach must come
 * before detach, and detach throws if there is no target.
 */
package rs.lib.gl.display;

import android.view.MotionEvent;

import rs.lib.AppLog;
import rs.lib.DisplayConfig;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.texture.PointerEvent;

/**
 * Passes tap events of the target to a handler, ignoring drags
 */
public class TapListener {
	private DisplayObjectContainer target;
	private Handler2 handler;
	private Point2 dragStart;
	private boolean dragged;
	public boolean consumeTap = true;

	private Listener<Event> listener;
	
	public TapListener() {
		this.listener = (event)->{
			onMotion((PointerEvent)event);
		};
	}
	
	public interface Handler2 {
		public void handle(PointerEvent e);
	}
	
	public void attach(DisplayObjectContainer target, Handler2 handler) {
		this.target = target;
		// attach does not remove the listener from an earlier target.
		this.target.getOnMotion().add(listener);
		this.handler = handler;
	}
	
	public void detach() {
		if (target == null) {
			throw new RuntimeException("TapListener is not added yet");
		}
		target.getOnMotion().remove(listener);
		this.handler = null;
		this.target = null;
	}
	
	private void onMotion(PointerEvent e) {
		// Every motion event is marked consumed. Only a tap with consumeTap cleared is released back
		// to unconsumed before dispatch.
		e.consumed = true;
		switch(e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Each down starts a new gesture from this point and clears any earlier drag.
			dragStart = new Point2(e.getX(), e.getY());
			dragged = false;
			break;
		case MotionEvent.ACTION_UP:
			dragStart = null;
			if (!dragged) {
				if (!consumeTap) {
					e.consumed = false;
				}
				dispatch(e);
			}
			break;
			
		case MotionEvent.ACTION_MOVE:
			// A move without a recorded down is reported and ignored.
			if (dragStart == null) {
				AppLog.assertFailed("ACTION_MOVE, myDragStartPoint is null");
				break;
			}
			// For example, with a slop of 8, a 10-pixel horizontal move marks a drag, and the
			// following up is not dispatched.
			if (Math.abs(dragStart.getX() - e.getX()) > DisplayConfig.touchSlop || Math.abs(dragStart.getY() - e.getY()) > DisplayConfig.touchSlop) {
				dragged = true;
			}
			break;
		}
	}
	
	private void dispatch(PointerEvent e) {
		handler.handle(e);
	}

}
