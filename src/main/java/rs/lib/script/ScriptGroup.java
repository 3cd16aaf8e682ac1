/*
 * Starts every child at once and counts how many are still running; each child's finish lowers the
 * count, and the last one finishes the group.
 */
package rs.lib.script;

import java.util.ArrayList;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;

/**
 * Runs its scripts side by side and finishes when all of them have finished. Cancelling the
 * group cancels the scripts still running.
 */
public class ScriptGroup extends Script {
	protected final ArrayList<Script> myChildren = new ArrayList<>();
	/**
	 * Children that have started and not yet finished; doStart adds one extra while it is starting
	 * them.
	 */
	private int myRunningCount;

	private final Listener<Event> onChildFinish = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			Script child = ((ScriptEvent) event).script;
			child.onFinishSignal.remove(this);
			myRunningCount--;
			if (myIsRunning && myRunningCount == 0) finish();
		}
	};

	public void add(Script script) {
		myChildren.add(script);
		// A script added while the group is running starts at once and joins the count.
		if (myIsRunning) startChild(script);
	}

	public int size() {
		return myChildren.size();
	}

	public Script get(int i) {
		return myChildren.get(i);
	}

	private void startChild(Script script) {
		myRunningCount++;
		script.onFinishSignal.add(onChildFinish);
		script.setPlay(myIsPlay);
		script.start();
	}

	@Override
	protected void doStart() {
		if (myChildren.size() == 0) {
			finish();
			return;
		}
		// The list is copied so that a child added during the loop, which add starts at once, is
		// not started a second time.
		ArrayList<Script> children = new ArrayList<>(myChildren);
		// The extra count stops a child that finishes inside its own start from finishing the
		// group before the others have started.
		myRunningCount++;
		for (Script s : children) {
			if (!myIsRunning) return;
			startChild(s);
		}
		myRunningCount--;
		if (myIsRunning && myRunningCount == 0) finish();
	}

	@Override
	protected void doTick(float deltaTime) {
		ArrayList<Script> children = new ArrayList<>(myChildren);
		for (Script s : children) {
			if (!myIsRunning) return;
			s.tick(deltaTime);
		}
	}

	@Override
	protected void doPlay(boolean value) {
		for (Script s : myChildren) s.setPlay(value);
	}

	@Override
	protected void doCancel() {
		for (Script s : new ArrayList<>(myChildren)) {
			if (s.isRunning()) {
				s.onFinishSignal.remove(onChildFinish);
				s.cancel();
			}
		}
		// Cancelled children had their listener removed first, so the count is cleared here
		// instead of through onChildFinish.
		myRunningCount = 0;
	}
}
