/*
 * Animates one shooting star: a tapered white quad fading toward its tail flies along a random
 * straight route across its box. The constructor adds it to the box and picks the route, start
 * drives it from a 33 ms timer, and finish stops the timer and detaches it once the phase passes
 * 1.
 */
package yo.lib.gl.stage.sky.star;

import rs.lib.FloatRange;
import rs.lib.color.ColorUtils;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.geometry.LineSegment;
import rs.lib.texture.ColorRect;
import rs.lib.util.RandomUtil;

public class ShootingStar extends ColorRect {
	
	private Listener tick = new Listener<Event>() { public void onEvent(Event e) {
			// Position comes from total elapsed time, not per-tick steps: at 33 ms and speed 2000
			// each tick adds about 66 units.
			float distance = myTimer.getFiredCount() * myTimer.getDelay() / 1000f * mySpeed;
			myPhase = distance / myRouteSegment.getLength();
			setX(myRouteSegment.start.getX() + myRouteSegment.getDx() * myPhase);
			setY(myRouteSegment.start.getY() + myRouteSegment.getDy() * myPhase);
			if(myPhase > 1){
				finish();
			}
	} };
	
	public ShootingStar(ShootingStarBox box) {
		float width = .8f;
		float length = myLength;
		setVertexPosition(0, -width/2, -length/2);
		setVertexPosition(1, width/2, -length/2);
		setVertexPosition(2, -1/2f, length/2);
		setVertexPosition(3, 1/2f, length/2);
		// Head vertices are half-transparent white and tail vertices fully transparent, giving the
		// fading trail.
		int c0 = ColorUtils.withAlpha(0xffffff, .5f);
		int c1 = ColorUtils.withAlpha(0xffffff, 0);
		setVertexColor24(0, c0);
		setVertexColor24(1, c0);
		setVertexColor24(2, c1);
		setVertexColor24(3, c1);
		myBox = box;
		myTimer = new RsTimer(33);
		myRouteSegment = randomiseRouteSegment();
		// Adding 90 degrees lines the quad's long vertical axis up with the route.
		setRotation((float)((myRouteSegment.getAngle() + 90) / 180 * Math.PI));
		myBox.addChild(this);
		myBox.starAdded(this);
	}
	
	public void start() {
		tick.onEvent(null);
		myTimer.getTickSignal().add(tick);
		myTimer.start();
	}
	
	public void finish() {
		myTimer.stop();
		myTimer.getTickSignal().remove(tick);
		myBox.removeChild(this);
		myBox.starRemoved(this);
	}
	
	private LineSegment randomiseRouteSegment() {
		// The slope is 20 to 70 degrees from the top edge; a start in the right half mirrors it
		// (30 becomes 150) and heads left to x 0.
		float slopeAngle = RandomUtil.random(new FloatRange(20, 70));
		float startX = (float)(Math.random() * myBox.getWidth());
		float endX = myBox.getWidth();
		if(startX > myBox.getWidth() / 2) {
			slopeAngle += (90 - slopeAngle) * 2;
			endX = 0;
		}
		float k = (float)Math.tan(slopeAngle * Math.PI / 180);
		float startY = 0;
		float endY = myBox.getHeight();
		float dy = Math.abs((endX - startX) * k);
		// If the drop by the side edge reaches the box height, the route ends on the bottom edge
		// instead; width 1000, height 500, start 200 at 45 degrees ends at (700, 500).
		if(k != 0 && !(dy < myBox.getHeight())) {
			endX = startX + (endY - startY) * (1 / k);
		} else {
			endY = startY + (endX - startX) * k;
		}
		return new LineSegment(startX, startY, endX, endY);
	}

	private float myLength = 150;
	private float mySpeed = 2000;
	private float myPhase = 0;	
	private ShootingStarBox myBox;
	private RsTimer myTimer;
	private LineSegment myRouteSegment;
}
