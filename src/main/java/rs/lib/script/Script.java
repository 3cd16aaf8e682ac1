/*
 * Keeps flags for running, playing, cancelled, finished and disposed, and uses them to gate tick
 * and the ticker subscription; subclasses add behaviour through the do* methods. start must come
 * before tick or finish, and finish shuts down the sub-script before it calls doFinish and tells
 * listeners. The ticker subscription is worked out again whenever running, play or the ticker
 * changes, so the script listens to frames only when it would act on them.
 */
package rs.lib.script;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.core.event.Signal;
import rs.lib.time.FrameClock;

/**
 * A piece of behaviour that runs over frames: start() begins it, tick() advances it while it runs
 * and plays, finish() ends it (cancel() ends it as cancelled). When it ends, onFinishCallback is
 * called and onFinishSignal dispatches a {@link ScriptEvent}.
 * <p>
 * A script is ticked by its owner (tick(deltaMs)) or, given a ticker, by the ticker's frames. A
 * script may run one sub-script at a time (runSubScript), which it ticks, plays and cancels with
 * itself.
 */
public class Script {

	public interface FinishListener {
		void onFinish(Script script);
	}

	public static class ScriptEvent extends Event {
		public final Script script;

		public ScriptEvent(Script script) {
			super("finish");
			this.script = script;
		}
	}

	public final Signal<Event> onFinishSignal = new Signal<>();
	public FinishListener onFinishCallback;

	public String name;

	protected boolean myIsRunning = false;
	protected boolean myIsPlay = true;
	protected boolean myIsCancelled = false;
	protected boolean myIsFinished = false;
	protected boolean myIsDisposed = false;

	private FrameClock myTicker;
	private Script mySubScript;
	private FinishListener mySubScriptFinishListener;

	private final Listener<Event> onTickerTick = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			if (myTicker != null) tick(myTicker.deltaTime);
		}
	};

	private final Listener<Event> onSubScriptFinish = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			Script script = ((ScriptEvent) event).script;
			script.onFinishSignal.remove(this);
			// A signal from a script that has already been replaced or dropped is ignored; the
			// listener is removed above either way.
			if (script != mySubScript) return;
			mySubScript = null;
			FinishListener listener = mySubScriptFinishListener;
			mySubScriptFinishListener = null;
			// The finish listener is not called for a cancelled sub-script, nor after this script
			// has stopped running.
			if (listener != null && !script.isCancelled() && myIsRunning) listener.onFinish(script);
		}
	};

	public void start() {
		// A script must finish or be cancelled before it can start again; a disposed script can
		// never start.
		if (myIsRunning) throw new IllegalStateException("Script is already running, name=" + name);
		if (myIsDisposed) throw new IllegalStateException("Script is disposed, name=" + name);
		myIsRunning = true;
		myIsCancelled = false;
		myIsFinished = false;
		// The subscription is made before doStart, so a subclass that finishes inside doStart
		// leaves it cleared again.
		updateTickerSubscription();
		doStart();
	}

	public final void tick(float deltaTime) {
		if (!myIsRunning || !myIsPlay) return;
		// The sub-script ticks first; if its finish makes this script finish, the check below
		// stops doTick from running.
		if (mySubScript != null) mySubScript.tick(deltaTime);
		if (!myIsRunning) return;
		doTick(deltaTime);
	}

	public void finish() {
		if (!myIsRunning) return;
		myIsRunning = false;
		myIsFinished = true;
		// State is set first, so any re-entrant call from a listener sees the script as stopped
		// and returns.
		updateTickerSubscription();
		if (mySubScript != null) {
			Script sub = mySubScript;
			mySubScript = null;
			mySubScriptFinishListener = null;
			// The listener is removed before the cancel, so the sub-script's finish never reaches
			// onSubScriptFinish.
			sub.onFinishSignal.remove(onSubScriptFinish);
			if (sub.isRunning()) sub.cancel();
		}
		doFinish();
		// The callback runs before the signal; both see isFinished as true, and isCancelled as
		// true when cancel led here.
		if (onFinishCallback != null) onFinishCallback.onFinish(this);
		onFinishSignal.dispatch(new ScriptEvent(this));
	}

	public void cancel() {
		if (!myIsRunning) return;
		myIsCancelled = true;
		// doCancel runs while the script still counts as running.
		doCancel();
		finish();
	}

	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		// a script that is not running keeps the flag for its next start, and hears nothing
		if (!myIsRunning) return;
		updateTickerSubscription();
		if (mySubScript != null) mySubScript.setPlay(value);
		doPlay(value);
	}

	public boolean isPlay() {
		return myIsPlay;
	}

	public boolean isRunning() {
		return myIsRunning;
	}

	public boolean isCancelled() {
		return myIsCancelled;
	}

	public boolean isFinished() {
		return myIsFinished;
	}

	public boolean isDisposed() {
		return myIsDisposed;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * A clock whose frames tick this script while it runs and plays.
	 */
	public void setTicker(FrameClock ticker) {
		if (myTicker == ticker) return;
		// Only drops the subscription on the old clock; updateTickerSubscription then subscribes
		// to the new one if needed.
		if (myTicker != null && mySubscribed) {
			myTicker.tickEvent.remove(onTickerTick);
			mySubscribed = false;
		}
		myTicker = ticker;
		updateTickerSubscription();
	}

	public FrameClock getTicker() {
		return myTicker;
	}

	private boolean mySubscribed = false;

	private void updateTickerSubscription() {
		// For example, a running, playing script with a ticker subscribes; setPlay(false)
		// unsubscribes it and setPlay(true) subscribes it again.
		boolean want = myTicker != null && myIsRunning && myIsPlay;
		if (want == mySubscribed) return;
		mySubscribed = want;
		if (want) myTicker.tickEvent.add(onTickerTick);
		else myTicker.tickEvent.remove(onTickerTick);
	}

	public void runSubScript(Script script) {
		runSubScript(script, null);
	}

	/**
	 * Starts the script as this one's sub-script, replacing (cancelling) a running one. The
	 * listener is called when it finishes, unless it was cancelled.
	 */
	public void runSubScript(Script script, FinishListener listener) {
		if (mySubScript != null) {
			Script old = mySubScript;
			mySubScript = null;
			old.onFinishSignal.remove(onSubScriptFinish);
			if (old.isRunning()) old.cancel();
		}
		mySubScript = script;
		mySubScriptFinishListener = listener;
		script.onFinishSignal.add(onSubScriptFinish);
		// The sub-script takes this script's play state before it starts, so a paused parent
		// starts a paused child.
		script.setPlay(myIsPlay);
		script.start();
	}

	public Script getSubScript() {
		return mySubScript;
	}

	public void dispose() {
		if (myIsDisposed) return;
		// Cancelling first lets listeners hear the cancel before disposal; clearing the ticker
		// removes the frame subscription.
		if (myIsRunning) cancel();
		setTicker(null);
		myIsDisposed = true;
		doDispose();
	}

	protected void doStart() {
	}

	protected void doTick(float deltaTime) {
	}

	protected void doFinish() {
	}

	protected void doCancel() {
	}

	protected void doPlay(boolean value) {
	}

	protected void doDispose() {
	}
}
