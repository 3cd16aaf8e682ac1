/*
 * A single sheep actor that walks in straight steps to random points inside its flock's moving
 * pivot rectangle. Each tick advances it along its velocity until the step's distance is covered,
 * then a new target and speed are chosen. Its tint comes from its own colour and lightness
 * combined with the flock's light transform.
 */
package yo.lib.gl.effects.sheep;

import rs.lib.core.color.ColorTransform;
import rs.lib.display.DisplayObject;
import rs.lib.display.Point2;
import rs.lib.display.Rectangle;
import rs.lib.texture.ColorTransformer;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.landscape.LandscapeView;

public class Sheep extends LandscapeActor {
	public int color = 0xcccccc;
	private SheepFlock myFlock;

	private Point2 myTargetPoint = new Point2();
	private float mySpeed = 0;
	private float myStepLength = Float.NaN;
	/**
	 * Distance covered in the current step, compared against myStepLength in tick.
	 */
	private float myStepProgress = 0;
	private float[] colorTransform = ColorTransform.instance.identity();
	
	public Sheep(SheepFlock flock, LandscapeView landscapeView, DisplayObject dob) {
		super(landscapeView, dob);
		myFlock = flock;
	}

	@Override
	protected void doDispose() {
		super.doDispose();
	}

	@Override
	public void tick (float dt) {
		super.tick(dt);
		// Zero speed means start() has not been called yet, so the sheep stays put.
		if (mySpeed == 0) return;
		myStepProgress += mySpeed * dt;
		// The tick that finishes a step does not move the sheep; the next step starts from its
		// current position.
		if (myStepProgress > myStepLength) {
			onStepFinish();
		}
		else {
			setWorldX(getWorldX() + xSpeed * dt);
			setWorldZ(getWorldZ() + zSpeed * dt);
		}
	}
	
	private void onStepFinish () {
		myStepProgress = 0;
		myStepLength = 0;
		startNextStep();
	}
	
	/**
	 * The flock calls this for all sheep with one shared transform; the sheep's own colour and
	 * lightness are set first and then concatenated with it.
	 */
	public void updateLight (float[] lightTransform, float lightness) {
		ColorTransform.instance.setColor(colorTransform, color, lightness);
		ColorTransform.concat(colorTransform, lightTransform);
		ColorTransformer.applyColorTransform(getContent(), colorTransform);	
	}
	
	public void start () {
		startNextStep();
	}

	private void startNextStep () {
		Rectangle rect = myFlock.getPivotRect();
		Point2 point = myFlock.randomisePointInsideArea(rect);
		myTargetPoint.setX(point.getX());
		// The flock's rectangle is in screen y, so y is converted to world z here.
		myTargetPoint.setY(getProjector().screenYToWorldZ(point.getY()));
		if (mySpeed == 0) {
			mySpeed = 0.001f;
		}
		else {
			// A fast sheep is more likely to keep running fast
			float threshold = mySpeed > 0.001f ? 0.7f : 0.2f;
			if (Math.random() < threshold) {
				// Gives a speed of 0.002 to 0.007 before scaling by vectorScale.
				mySpeed = (float)((2 + 5 * Math.random()) / 1000);
			}
			else {
				mySpeed = 0.001f;
			}
		}
		mySpeed *= myFlock.vectorScale;
		float dx = myTargetPoint.getX() - getWorldX();
		float dz = myTargetPoint.getY() - getWorldZ();
		myStepLength = (float)Math.sqrt(dx * dx + dz * dz);
		myStepProgress = 0f;
		// The velocity has magnitude mySpeed: dx 30 and dz 40 give a length of 50, so at speed
		// 0.001 xSpeed is 0.0006 and zSpeed 0.0008.
		xSpeed = dx * mySpeed / myStepLength;
		zSpeed = dz * mySpeed / myStepLength;
	}
}
