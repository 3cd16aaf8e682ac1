/*
 * Base page for the wait screen: it holds the owning screen, an attached flag maintained by the
 * final attach and detach wrappers around the doAttach and doDetach hooks, and a completion flag
 * whose changes are dispatched to listeners.
 */
package yo.lib.gl.ui.screen.wait;

import rs.lib.task.Task2;
import rs.lib.event.EventDispatcher;
import rs.lib.gl.display.Box;

public class WaitScreenPage extends Box {
	/**
	 * Starts as complete, so a page that never changes it does not hold back the screen's
	 * completion.
	 */
	private boolean myIsComplete = true;
	protected boolean myIsAttached = false;
	protected WaitScreen myScreen;
	public EventDispatcher onCompleteChange;

	public WaitScreenPage(WaitScreen screen) {
		myScreen = screen;
		onCompleteChange = new EventDispatcher();
	}
	
	public final void attach() {
		doAttach();
		myIsAttached = true;
	}
	
	protected void doAttach () {}
	
	public final void detach() {
		// A detach while not attached is ignored, and the flag is cleared before the hook runs;
		// attach sets the flag only after doAttach returns.
		if (!myIsAttached) return;
		myIsAttached = false;
		doDetach();
	}
	
	protected void doDetach () {}

	public void onTaskChange(Task2 task, Task2 oldTask) {
		doTaskChange(task, oldTask);
	}
	
	protected void doTaskChange(Task2 task, Task2 oldTask) {
		
	}
	
	public boolean isAttached() {
		return myIsAttached;
	}
	
	public void setBackground(int color) {
		// override
	}

	public void setComplete(boolean value) {
		if (myIsComplete == value) return;
		myIsComplete = value;
		onCompleteChange.dispatch(null);
	}
	
	public boolean isComplete() {
		return myIsComplete;
	}
	
}
