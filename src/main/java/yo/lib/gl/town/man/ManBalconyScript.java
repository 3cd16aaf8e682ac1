/*
 * Plays a man stepping out onto a balcony. He walks in profile to endX, waits a random time, walks
 * back to startX, and then the script finishes. myState records the phase, so the shared
 * onWalkFinish listener can tell the outbound walk (start the wait) from the return walk (finish).
 * Each listener detaches itself from the sub-script that fired it.
 */
package yo.lib.gl.town.man;

import rs.lib.script.Script;
import rs.lib.script.DelayScript;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;

import yo.lib.gl.town.creature.ProfileWalkScript;

public class ManBalconyScript extends ManScript {
	private static final int ENTERING = 1;
	private static final int WATCHING = 2;
	private static final int EXITING = 3;
	private Listener<Event> onWalkFinish = new Listener<Event>() {

		@Override
		public void onEvent(Event e) {
			Script manScript = ((Script.ScriptEvent) e).script;
			manScript.onFinishSignal.remove(onWalkFinish);
			// The listener was removed first, so a cancelled walk leaves nothing attached and the
			// sequence simply stops here.
			if (manScript.isCancelled()) return;
			if (myState == ENTERING) {
				myState = WATCHING;
				// The wait is 1000 to 11000; one time in a hundred it is redrawn as 10000 to
				// 110000.
				long delay = (long) (1000 + Math.random() * 10 * 1000);
				if(Math.random() < 0.01)delay = (long) (10000 + Math.random() * 100 * 1000);
				myWaitScript = new DelayScript(delay);
				myWaitScript.onFinishSignal.add(onWaitFinish);
				runSubScript(myWaitScript);
			} else if (myState == EXITING) {
				finish();
			}
		}
	};
	private Listener<Event> onWaitFinish = new Listener<Event>() {

		@Override
		public void onEvent(Event e) {
			Script script = ((Script.ScriptEvent) e).script;
			if (script.isCancelled()) return;
			myState = EXITING;
			myWaitScript.onFinishSignal.remove(onWaitFinish);
			myWaitScript = null;
			ProfileWalkScript profileWalkScript = new ProfileWalkScript(myMan);
			profileWalkScript.setTargetX(startX);
			profileWalkScript.checkTargetOnTick = true;
			profileWalkScript.onFinishSignal.add(onWalkFinish);
			runSubScript(profileWalkScript);
		}
	};
	public int startX = 0;
	public int endX = 0;
	private int myState = ENTERING;
	private DelayScript myWaitScript;

	public ManBalconyScript(Man man) {
		super(man);
	}

	@Override
	protected void doStart() {
		myMan.getBody().selectArmature("Profile");
		myMan.setDirection(1);
		myState = ENTERING;
		ProfileWalkScript profileWalkScript = new ProfileWalkScript(myMan);
		profileWalkScript.setTargetX(endX);
		profileWalkScript.checkTargetOnTick = true;
		profileWalkScript.onFinishSignal.add(onWalkFinish);
		runSubScript(profileWalkScript);
	}

	@Override
	protected void doFinish() {
		// man.exited() is reported only when the script ends normally, not after a cancel.
		if (!myIsCancelled) {
			myMan.exited();
		}
	}
}
