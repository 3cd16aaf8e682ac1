/*
 * Ties one Egg to a landscape view. The constructor builds the egg sprite from the shared
 * landscape tree, makes the actor tappable, and subscribes to the egg model's change and enabled
 * events and to the stage model's changes. Model events re-evaluate visibility, and stage changes
 * that touch everything or the light recompute the colour transform for the actor's distance.
 * doDispose removes every subscription, so the shared models stop calling a disposed actor.
 */
package yo.lib.gl.effects.eggHunt;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.DataEvent;
import rs.lib.gl.display.TapListener;
import rs.lib.gl.sprite.SpriteTree;
import rs.lib.texture.PointerEvent;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * An egg hidden in a landscape: visible while the hunt is on and the egg is missing; a tap
 * collects it.
 */
public class EggActor extends LandscapeActor {
	private final Egg myEgg;
	private final TapListener myTapListener = new TapListener();
	private float[] myColorTransform = new float[8];

	private TapListener.Handler2 onTap = new TapListener.Handler2() {
		@Override
		public void handle(PointerEvent event) {
			myEgg.collect();
		}
	};

	private Listener<Event> onEggChange = e -> update();

	private Listener<Event> onStageModelChange = e -> {
		// Ignored once the actor is disposed.
		if (isDisposed()) return;
		YoStageModelDelta delta = (YoStageModelDelta) ((DataEvent) e).data;
		if (delta.all || delta.light) updateLight();
	};

	public EggActor(Egg egg, LandscapeView view) {
		super(view, new DisplayObjectContainer());
		myEgg = egg;
		name = "egg";
		SpriteTree tree = view.getYoStage().getTextureController().landscapeShareTask.getTree();
		// One of five sprite variants is chosen by index, e.g. index 7 gives "Egg3". If that
		// symbol is missing the plain "Egg" is tried, and if neither exists the container stays
		// empty.
		DisplayObject body = tree.buildDisplayObject("Egg" + (egg.index % 5 + 1));
		if (body == null) body = tree.buildDisplayObject("Egg");
		if (body != null) getContainer().addChild(body);
		setInteractive(true);
		myTapListener.attach(this, onTap);
		// egg.model must already be set; both events share one handler, because either change only
		// needs a visibility update.
		egg.model.onChange.add(onEggChange);
		egg.model.onEnabledChange.add(onEggChange);
		view.getStageModel().onChange.add(onStageModelChange);
		update();
		updateLight();
	}

	@Override
	public void doDispose() {
		myTapListener.detach();
		myEgg.model.onChange.remove(onEggChange);
		myEgg.model.onEnabledChange.remove(onEggChange);
		if (myLandscapeView != null) myLandscapeView.getStageModel().onChange.remove(onStageModelChange);
		super.doDispose();
	}

	public Egg getEgg() {
		return myEgg;
	}

	private void update() {
		setVisible(myEgg.model.isEnabled() && !myEgg.found);
	}

	private void updateLight() {
		if (myLandscapeView == null) return;
		// A NaN distance is looked up as 0.
		myLandscapeView.getStageModel().findColorTransform(myColorTransform, Float.isNaN(distance) ? 0 : distance);
		setColorTransform(myColorTransform);
	}
}
