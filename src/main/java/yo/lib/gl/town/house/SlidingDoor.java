/*
 * Animates a flat display object as a swinging door by squashing and mirroring it horizontally
 * about its left or right edge. An angle from myMinAngle (closed) to myMaxAngle (open) maps to an
 * x scale. open and close set a target angle, and a 33 ms timer steps toward it, while the instant
 * methods jump straight there. The object's position and size are recorded when it is selected and
 * restored when it is replaced.
 */
package yo.lib.gl.town.house;

import rs.lib.display.DisplayObject;
import rs.lib.display.MathUtils;
import rs.lib.display.Point2;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.texture.MatrixUtils;
import rs.lib.gl.display.DisplayUtil;

public class SlidingDoor {

	public static final int RIGHT = 2;

	public static final int LEFT = 1;

	private RsTimer myTimer;
	private DisplayObject myDob;
	private Point2 myLocation;
	private int myPivotAxis;
	private float myAngle;
	private float myTargetAngle;
	private float myMinAngle; // fully closed
	private float myMaxAngle; // fully open
	private Point2 mySize;
	private float mySpeedAnglePerSecond;
	/**
	 * Each tick moves the angle toward the target by delay × speed / 1000 degrees. At 33 ms and
	 * 540 deg/s that is 17.82, so 0 to 180 takes 11 ticks; any overshoot is clamped and stops the
	 * timer.
	 */
	private Listener<Event> tick = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			float delta =  myTimer.getDelay() * mySpeedAnglePerSecond / 1000;
			if (myTargetAngle > myAngle) {
				myAngle += delta;
				if (myAngle > myTargetAngle) {
					myTimer.stop();
					myAngle = myTargetAngle;
				}
			}
			else if (myTargetAngle < myAngle) {
				myAngle -= delta;
				if (myAngle < myTargetAngle) {
					myTimer.stop();
					myAngle = myTargetAngle;
				}
			}
			else {
				myTimer.stop();
			}
			update();
		}
	};

	public SlidingDoor() {
		this(null);
	}
	
	public SlidingDoor(DisplayObject dob) {
		myPivotAxis = LEFT;
		myAngle = 0;
		myTargetAngle = 0;
		myMinAngle = 0;
		myMaxAngle = 180;
		mySpeedAnglePerSecond = 540;
		mySize = new Point2();
		
		selectDob(dob);
		myTimer = new RsTimer(33L);
		myTimer.getTickSignal().add(tick);
	}

	public void dispose() {
		myTimer.getTickSignal().remove(tick);
		myTimer.stop();
	}

	public void setPivotAxis(int value) {
		if (myPivotAxis != value) {
			myPivotAxis = value;
			if (myDob != null) {
				update();
			}
		}
	}

	public void setDob(DisplayObject value) {
		if (myDob != value)
		{
			selectDob(value);
			update();
		}
	}

	private void selectDob(DisplayObject dob) {
		if (myDob == dob) return;

		// Puts the outgoing object back at its recorded place and size before switching.
		if (myDob != null)
		{
			myDob.setX(myLocation.getX());
			myDob.setY(myLocation.getY());
			DisplayUtil.INSTANCE.setWidth2(myDob, mySize.getX());
			DisplayUtil.INSTANCE.setHeight2(myDob, mySize.getY());
		}

		myDob = dob;

		if (myDob != null) {
			// The recorded location and size are the reference for every later transform built in
			// update.
			myDob.setCustomTransform(MathUtils.instance.createMatrix());
			myLocation = new Point2(myDob.getX(), myDob.getY());
			DisplayUtil.INSTANCE.measureSize(myDob, mySize);
		}

	}

	public void setPlay(boolean value) {
		// Pausing stops the angle steps, but open and close call start on the timer directly.
		myTimer.setRunning(value);
	}

	public void setMinAngle(float value) {
		if (myMinAngle != value) {
			myMinAngle = value;
			update();
		}
	}

	public void setMaxAngle(float value) {
		if (myMaxAngle != value)  {
			myMaxAngle = value;
			update();
		}
	}

	public void setSpeedAnglePerSecond(float value) {
		if (mySpeedAnglePerSecond != value) {
			mySpeedAnglePerSecond = value;
		}
	}

	public void open() {
		if (myAngle >= myMaxAngle) return;

		myTargetAngle = myMaxAngle;
		myTimer.start();
	}

	public void close() {
		if (myAngle <= myMinAngle) return;

		myTargetAngle = myMinAngle;
		myTimer.start();
	}

	public void instantOpen() {
		if (myAngle != myMaxAngle) {
			myAngle = myMaxAngle;
			update();
		}
	}

	public void instantClose() {
		if (myAngle != myMinAngle) {
			myAngle = myMinAngle;
			update();
		}
	}

	public boolean isOpen() {
		// Any angle above the closed angle counts as open, including mid-swing.
		if (myAngle > myMinAngle) {
			return true;
		}
		return false;
	}

	private void update(){
		if (myDob == null) return;
		float[] m;
		m = myDob.getCustomTransform();
		if (myPivotAxis == LEFT) {
			MatrixUtils.setIdentity(m);
			MatrixUtils.translate(m, 0,0);
			// Scale x is -(angle - 90) / 90, so 0 gives 1 (flat), 90 gives 0 (edge-on) and 180
			// gives -1 (mirrored). The last translate places the object at its recorded location,
			// offset by its pivot.
			MatrixUtils.scale(m,-((myAngle - 90) / 90),1);
			MatrixUtils.translate(m,myLocation.getX() - myDob.getPivotX(),myLocation.getY() - myDob.getPivotY());
		}
		else if (myPivotAxis == RIGHT) {
			MatrixUtils.setIdentity(m);
			// Shifting by -width first puts the right edge at the origin, so scaling keeps that
			// edge fixed. The final translate adds the width back.
			MatrixUtils.translate(m,-mySize.getX(),0);
			MatrixUtils.scale(m,-((myAngle - 90) / 90),1);
			MatrixUtils.translate(m,myLocation.getX() + mySize.getX() - myDob.getPivotX(),myLocation.getY() - myDob.getPivotY());
		}
		// The matrix was edited in place, so the object is told its custom transform changed.
		myDob.customTransformUpdated();
	}

}
