/*
 * Keeps an index into its list. Each child's finish starts the next one, and moving past the end
 * finishes the queue.
 */
package rs.lib.script;

import java.util.ArrayList;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;

/**
 * Runs its scripts one after another and finishes after the last one. A cancelled script
 * cancels the queue.
 */
public class ScriptQueue extends Script {
	private final ArrayList<Script> myScripts = new ArrayList<>();
	/**
	 * Starts at -1 before the first start and equals the size once every script has finished.
	 */
	private int myIndex = -1;

	private final Listener<Event> onChildFinish = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			Script child = ((ScriptEvent) event).script;
			child.onFinishSignal.remove(this);
			if (!myIsRunning) return;
			// A cancelled child cancels the whole queue instead of moving on to the next script.
			if (child.isCancelled()) {
				cancel();
				return;
			}
			startNext();
		}
	};

	/**
	 * A script added while the queue is running is still reached, provided the queue has not
	 * passed the end.
	 */
	public void add(Script script) {
		myScripts.add(script);
	}

	public int size() {
		return myScripts.size();
	}

	public Script getCurrent() {
		// Returns null before start and after the last script.
		return myIndex >= 0 && myIndex < myScripts.size() ? myScripts.get(myIndex) : null;
	}

	private void startNext() {
		myIndex++;
		if (myIndex >= myScripts.size()) {
			// An empty queue finishes during start.
			finish();
			return;
		}
		Script s = myScripts.get(myIndex);
		s.onFinishSignal.add(onChildFinish);
		s.setPlay(myIsPlay);
		s.start();
	}

	@Override
	protected void doStart() {
		myIndex = -1;
		startNext();
	}

	@Override
	protected void doTick(float deltaTime) {
		Script s = getCurrent();
		if (s != null) s.tick(deltaTime);
	}

	@Override
	protected void doPlay(boolean value) {
		Script s = getCurrent();
		if (s != null) s.setPlay(value);
	}

	@Override
	protected void doCancel() {
		Script s = getCurrent();
		if (s != null && s.isRunning()) {
			s.onFinishSignal.remove(onChildFinish);
			s.cancel();
		}
	}
}
