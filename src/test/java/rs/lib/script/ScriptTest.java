/*
 * Drives scripts by hand with tick calls carrying elapsed milliseconds, so timing is exact and no
 * looper is involved. Finish callbacks write to a log whose order the assertions compare.
 */
package rs.lib.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import rs.lib.Engine;
import rs.lib.tween.Tween;

/**
 * Scripts as the landscape's actors run them: ticked by their owner, in groups and queues, with
 * sub-scripts; and a property tween.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScriptTest {
	@Before
	public void setUp() {
		Engine.init(RuntimeEnvironment.getApplication());
	}

	@Test
	public void queueRunsOneAfterAnotherAndGroupWaitsForAll() {
		ArrayList<String> log = new ArrayList<>();
		ScriptQueue queue = new ScriptQueue();
		DelayScript first = new DelayScript(100);
		first.onFinishCallback = s -> log.add("first");
		ScriptGroup group = new ScriptGroup();
		DelayScript a = new DelayScript(50);
		DelayScript b = new DelayScript(150);
		group.add(a);
		group.add(b);
		group.onFinishCallback = s -> log.add("group");
		queue.add(first);
		queue.add(group);
		queue.onFinishCallback = s -> log.add("queue");
		queue.start();

		// Trace: first needs 100 ms; after 60 it is still running and the group has not started;
		// after 120 it finishes, logs first, and the group starts a and b.
		queue.tick(60);
		assertTrue(first.isRunning());
		assertFalse(a.isRunning());
		queue.tick(60);
		assertEquals("[first]", log.toString());
		assertTrue(a.isRunning() && b.isRunning());
		// a needed 50 ms and is done while b has 100 of its 150, so the group still runs; the last
		// 100 finishes b, then the group and the queue, in that order.
		queue.tick(100);
		assertTrue(a.isFinished());
		assertTrue(group.isRunning());
		queue.tick(100);
		assertEquals("[first, group, queue]", log.toString());
		assertFalse(queue.isRunning());
	}

	/**
	 * A child that finishes as it starts does not end the group: the others start and the group
	 * waits for them.
	 */
	@Test
	public void groupStartsAllChildrenWhenTheFirstFinishesAtOnce() {
		ArrayList<String> log = new ArrayList<>();
		ScriptGroup group = new ScriptGroup();
		group.add(new RunnableScript(() -> log.add("run")));
		DelayScript delay = new DelayScript(100);
		group.add(delay);
		group.onFinishCallback = s -> log.add("group");
		// The runnable child finishes during start, yet delay is still started and the group keeps
		// running until delay's 100 ms pass.
		group.start();
		assertTrue(delay.isRunning());
		assertTrue(group.isRunning());
		group.tick(100);
		assertEquals("[run, group]", log.toString());
	}

	@Test
	public void pausedScriptsDoNotAdvanceAndCancelReachesChildren() {
		Script parent = new Script();
		DelayScript child = new DelayScript(100);
		boolean[] childListenerCalled = new boolean[1];
		parent.start();
		parent.runSubScript(child, s -> childListenerCalled[0] = true);
		// Pausing the parent reaches the running sub-script: after 500 ms the 100 ms child is
		// still running and reports isPlay false.
		parent.setPlay(false);
		parent.tick(500);
		assertTrue(child.isRunning());
		assertFalse(child.isPlay());

		parent.cancel();
		assertTrue(parent.isCancelled());
		assertTrue(child.isCancelled());
		// a cancelled sub-script does not call its finish listener
		assertFalse(childListenerCalled[0]);
	}

	/**
	 * A finished script hears no play changes (the horse's finished start script paused a timer it
	 * had dropped); one paused before its start starts paused.
	 */
	@Test
	public void onlyARunningScriptHearsPlayChanges() {
		ArrayList<Boolean> heard = new ArrayList<>();
		Script script = new Script() {
			@Override
			protected void doPlay(boolean value) {
				heard.add(value);
			}
		};
		ScriptGroup group = new ScriptGroup();
		group.add(script);
		group.add(new DelayScript(100));
		group.start();
		// The script finishes while the group still runs its delay, so the group's pause and
		// resume that follow must not reach it.
		script.finish();
		group.setPlay(false);
		group.setPlay(true);
		assertEquals("[]", heard.toString());

		script.setPlay(false);
		// Starting a script that was paused keeps it paused without calling doPlay; only the later
		// setPlay(true) is heard, so the list holds just true.
		script.start();
		assertFalse(script.isPlay());
		script.setPlay(true);
		assertEquals("[true]", heard.toString());
	}

	@Test
	public void finishSignalSeesTheFinishedScript() {
		DelayScript script = new DelayScript(10);
		Script[] finished = new Script[1];
		// The signal's event carries the script that finished; it stays null until the two 5 ms
		// ticks add up to the 10 ms duration.
		script.onFinishSignal.add(e -> finished[0] = ((Script.ScriptEvent) e).script);
		script.start();
		script.tick(5);
		assertEquals(null, finished[0]);
		script.tick(5);
		assertEquals(script, finished[0]);
		assertFalse(script.isCancelled());
	}

	public static class Box {
		private float x;

		public float getX() {
			return x;
		}

		public void setX(float value) {
			x = value;
		}
	}

	@Test
	public void tweenMovesThePropertyToItsEndValue() {
		Box box = new Box();
		box.setX(10);
		// The tween is given Box and the property name x; the assertions read the result back
		// through getX.
		Tween tween = Tween.create(box, "x");
		tween.setDuration(200);
		tween.setTo(110);
		tween.start();
		tween.tick(100);
		// half way in time is half way in value with ease in and out
		assertEquals(60, box.getX(), 0.01);
		// Trace: 10 to 110 over 200 ms gives 60 at 100 ms; another 150 ms overshoots the duration,
		// yet the value ends exactly on 110 and the tween stops without counting as cancelled.
		tween.tick(150);
		assertEquals(110, box.getX(), 0.001);
		assertFalse(tween.isRunning());
		assertFalse(tween.isCancelled());
	}
}
