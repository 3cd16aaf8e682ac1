/*
 * Caps how many particles stay visible in a landscape and tints their containers by distance. add
 * records each particle, and the first time it sees a parent container it tracks and lights that
 * container; once the live count passes maxParticleCount, the oldest particle moves to a
 * dissolving list. While that list is non-empty, a ticker listener lowers each dissolving
 * particle's alpha, detaches it at zero together with any emptied particle container, and then
 * unsubscribes itself. Light changes in the stage model re-tint every tracked container. dispose
 * must be the last call, since it nulls the lists.
 */
package yo.lib.gl.stage.landscape;

import java.util.ArrayList;

import rs.lib.AppLog;
import rs.lib.core.color.ColorTransform;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.event.DataEvent;

import yo.lib.gl.stage.model.YoStageModelDelta;

public class ParticleManager {
	public static final String PARTICLE_CONTAINER_NAME = "particleContainer";
    private final Listener<Event> onStageModelChange = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            YoStageModelDelta delta = (YoStageModelDelta) ((DataEvent) event).data;
            if (delta.all || delta.light) updateLight();
        }
    };
	/**
	 * Alpha lost per unit of ticker delta time; at 0.001 a fully opaque particle fades out over
	 * 1000 units.
	 */
	public float alphaSpeed = 0.001f;
	/**
	 * Live particles beyond this count start dissolving, oldest first.
	 */
	public int maxParticleCount = 50;
	private LandscapeView myLandscapeView;
	/**
	 * Scratch buffer that findColorTransform fills for each container just before it is applied.
	 */
	private float[] colorTransform;
	/**
	 * True while tick is subscribed, so add and dispose never subscribe or unsubscribe it twice.
	 */
	private boolean myTicking;
	private ArrayList<DisplayObjectContainer> myContainers;
	private ArrayList<DisplayObject> myParticles;
	private ArrayList<DisplayObject> myDissolvingParticles;
	private Listener<Event> tick;

	public ParticleManager(LandscapeView landscapeView) {
        // fades out dissolving particles and removes them, together with emptied particle containers
        tick = new Listener<Event>(){
            @Override
            public void onEvent(Event event) {
                // With alpha 0.5 and dt 16, a particle loses 0.016 of alpha on this tick.
                float dt = myLandscapeView.getStageModel().ticker.deltaTime;
                int l = myDissolvingParticles.size();
                for (int i = 0; i < l; i++) {
                    DisplayObject p = myDissolvingParticles.get(i);
                    float alpha = p.getAlpha() - alphaSpeed * dt;
                    if (alpha <= 0) {
                        // Removing at i shifts the later items down, so i and l are decremented to
                        // visit the shifted item next and keep the bound correct.
                        myDissolvingParticles.remove(i);
                        DisplayObjectContainer parent = p.parent;
                        if (parent != null) {
                            parent.removeChild(p);
                            // Only containers named PARTICLE_CONTAINER_NAME are removed once
                            // empty; other parents stay even with no children.
                            if (parent.getChildren().size() == 0 && parent.name == PARTICLE_CONTAINER_NAME) {
                                int j = myContainers.indexOf(parent);
                                if (j == -1) {
                                    AppLog.logSevere("container not found");
                                }
                                // The emptied container is detached from its own parent even when
                                // it was not tracked, a case that is only logged.
                                parent.parent.removeChild(parent);
                                if (j != -1) myContainers.remove(j);
                            }
                        }
                        i--;
                        l--;
                        // The detached particle is left at alpha 0.
                        alpha = 0;
                    }
                    p.setAlpha(alpha);
                }
                // With nothing left to fade, the listener unsubscribes, and add subscribes it
                // again when another particle starts dissolving.
                if (myDissolvingParticles.size() == 0) {
                    myLandscapeView.getStageModel().ticker.tickEvent.remove(tick);
                    myTicking = false;
                }
            }
        };
		colorTransform = ColorTransform.instance.identity();
		this.myTicking = false;
		this.myContainers = new ArrayList<DisplayObjectContainer>();
		this.myParticles = new ArrayList<DisplayObject>();
		this.myDissolvingParticles = new ArrayList<DisplayObject>();
		myLandscapeView = landscapeView;
        myLandscapeView.getStageModel().onChange.add(onStageModelChange);
	}

	public void dispose() {
        // Both listeners are unsubscribed before clean runs and the lists are nulled, so no
        // callback sees null lists.
        myLandscapeView.getStageModel().onChange.remove(onStageModelChange);
		if (myTicking) {
            myLandscapeView.getStageModel().ticker.tickEvent.remove(tick);
			myTicking = false;
		}
		myLandscapeView = null;
		// clean must run here, while the particle lists still exist.
		clean();
		myParticles = null;
		myDissolvingParticles = null;
		myContainers = null;
	}

	public void add(DisplayObject p) {
		myParticles.add(p);

		DisplayObjectContainer parent = p.parent;
		// A container is tracked and lit once, on its first particle; the particle must already
		// have a parent, because that parent is what gets tracked.
		if (myContainers.indexOf(parent) == -1) {
			myContainers.add(parent);
			updateContainerLight(parent);
		}
		if (myParticles.size() > maxParticleCount) {
			// With the cap at 50, the 51st add moves the first-added particle to the dissolving
			// list.
			DisplayObject i = myParticles.remove(0);
			myDissolvingParticles.add(i);
			if (!myTicking) {
                myLandscapeView.getStageModel().ticker.tickEvent.add(tick);
				myTicking = true;
			}
		}
	}

	/**
	 * Detaches every live and dissolving particle at once without fading and empties both lists;
	 * tracked containers and any tick subscription are kept.
	 */
	public void clean() {
		int l = myParticles.size();
		for (int i = 0; i < l; i++) {
			DisplayObject p = myParticles.get(i);
			if (p.parent != null) {
				p.parent.removeChild(p);
				AppLog.logSevere( "particle, removed, p=" + p.name);
			}
			else AppLog.logSevere ("particle, no parent, p=" + p.name );
		}
		
		myParticles.clear();
		
		l = myDissolvingParticles.size();
		for (int i = 0; i < l; i++) {
			DisplayObject p = myDissolvingParticles.get(i);
			if (p.parent != null) {
				p.parent.removeChild(p);
			}
		}
		myDissolvingParticles.clear();
	}

	private void updateLight() {
		int l = myContainers.size();
		for (int i = 0; i < l; i++) {
			DisplayObjectContainer intC = myContainers.get(i);
			updateContainerLight(intC);
		}
	}

	private void updateContainerLight(DisplayObject c) {
		// Turns the container's pseudo depth into meters with the view's pixel density (pseudoZ
		// 600 at 20 pixels per meter gives 30) and tints the container by that distance.
		float dist = c.pseudoZ / myLandscapeView.getPixelsPerMeter();
		myLandscapeView.getStageModel().findColorTransform(colorTransform, dist);
		c.setColorTransform(colorTransform);
	}
}
