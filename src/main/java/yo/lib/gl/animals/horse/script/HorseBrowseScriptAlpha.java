/*
 * Endless wandering behaviour: each finished sub-script picks the next one at random from grazing,
 * walking and turning, so the cycle never ends by itself. At every control point of the horse it
 * checks the optional edges and starts a turn when the horse is past one and still heading
 * outward. Edges left as NaN switch that check off.
 */
package yo.lib.gl.animals.horse.script;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.script.Script;
import rs.lib.script.ScriptGroup;
import rs.lib.util.RandomUtil;

import yo.lib.gl.animals.horse.Horse;

public class HorseBrowseScriptAlpha extends HorseScript {
	public float leftEdge = Float.NaN;
	public float rightEdge = Float.NaN;
	
	public HorseBrowseScriptAlpha(Horse horse) {
		super(horse);
	}
	
	@Override
	protected void doStart() {
		graze();
		// The listener is added only after grazing starts and is removed again in doFinish.
		getHorse().onControlPoint.add(onControlPoint);
	}

	@Override
	protected void doFinish() {
		getHorse().onControlPoint.remove(onControlPoint);
	}
	
	private Listener<Event> onControlPoint = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			if (needTurn()) {
				turn();
			}
		}
	};
	
	private Script.FinishListener onGrazeFinish = new Script.FinishListener() {
		@Override
		public void onFinish(Script script) {
			// After grazing, 90% of walks go with the head down and 10% with it raised.
			go(!(Math.random() < 0.1f));
		}
	};
	
	private Script.FinishListener onGoFinish = new Script.FinishListener() {
		@Override
		public void onFinish(Script script) {
			Horse horse = getHorse();
			// A turn has a 2.5% chance; otherwise there is a 5% chance of a head-up walk, and
			// grazing in all other cases.
			if (Math.random() < 0.025f) {
				turn();
			}
			else if (Math.random() < 0.05f) {
				go(false);
			}
			else {
				graze();
			}
		}
	};
	
	private Script.FinishListener onTurnFinish = new Script.FinishListener() {
		@Override
		public void onFinish(Script script) {
			if (Math.random() < 0.5) {
				graze();
			}
			else {
				go(false);
			}
		}
	};
	
	private void graze() {
		HorseGrazeScript script = new HorseGrazeScript(getHorse());
		// The 2–5 s life is cut to whole seconds by the cast, and a 2.5% chance replaces it with
		// 20–30 s.
		script.setLifeDelaySec((long) RandomUtil.random(2f, 5f));
		if (Math.random() < 0.025f) {
			script.setLifeDelaySec((long) RandomUtil.random(20f, 30f));
		}
		runSubScript(script, onGrazeFinish);
	}
	
	private void go(boolean headDown) {
		// Head-down walks take 1–7 steps and head-up walks take 2–20.
		int stepCount = headDown ? RandomUtil.randomInt(1, 7) : RandomUtil.randomInt(2, 20);
		
		ScriptGroup script = new ScriptGroup();
		
		Horse horse = getHorse();
		
		HorseHeadScript headScript = new HorseHeadScript(horse);
		headScript.direction = headDown ? 4 : 3;
		script.add(headScript);
		
		HorseWalkScript walkScript = new HorseWalkScript(horse);
		walkScript.setStepCount(stepCount);
		script.add(walkScript);
		runSubScript(script, onGoFinish);
	}
	
	private boolean needTurn() {
		Horse horse = getHorse();
		// Direction 1 is the one for which HorseStartScript shifts x negatively, so this turns a
		// horse left of leftEdge still heading left, or right of rightEdge heading direction 2.
		return !Float.isNaN(leftEdge) && horse.getWorldX() < leftEdge && horse.getDirection() == 1 || !Float.isNaN(rightEdge) && horse.getWorldX() > rightEdge && horse.getDirection() == 2;
	}
	
	private void turn() {
		runSubScript(new HorseTurnScript(getHorse()), onTurnFinish);
	}
}
