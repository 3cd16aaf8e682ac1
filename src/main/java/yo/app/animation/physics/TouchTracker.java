/*
 * Tracks a touch point for the game. Each added point moves the foot sprite, is timestamped, and
 * triggers a velocity estimate from recent samples; the ball physics reads that velocity along
 * with the last position.
 */
package yo.app.animation.physics;

import java.util.ArrayList;

import rs.lib.display.Point2;
import rs.lib.texture.TextureSprite2;

public class TouchTracker {
	public float speed;
	public boolean enabled = true;
	private float lastX = 0;
	private float lastY = 0;
	private Point2 velocity = new Point2();
	private ArrayList<TimedPoint> samples = new ArrayList<TimedPoint>();
	private TextureSprite2 view;
	private FootballScreen stage;
	
	public TouchTracker (FootballScreen stage, TextureSprite2 view) {
		this.view = view;
		this.stage = stage;
	}
	
	public void addPoint (float x, float y) {
		this.lastX = x;
		this.lastY = y;
		long time = System.currentTimeMillis();
		
		TimedPoint point = new TimedPoint(time, new Point2(x, y));
		this.samples.add(point);
		this.view.setX(x);
		this.view.setY(y);
		this.updateVelocity();
	}
	
	public void updateVelocity () {
		// Only samples newer than 150 ms count. The velocity is the summed displacement divided by
		// the summed time between samples, in pixels per millisecond.
		int sampleDisplayTime = 150;
		
		long currTime = System.currentTimeMillis();
		float vx, vy;
		
		while (this.samples.size() != 0 && currTime - this.samples.get(0).time >= sampleDisplayTime) {
			this.samples.remove(0);
		}
		if (this.samples.size() != 0) {
			long timeDif = 0;
			float sumDifX, sumDifY;
			sumDifX = sumDifY = 0;
			TimedPoint prevPoint = null;
			for (int i = 0; i < this.samples.size(); i++) {
				TimedPoint point = samples.get(i);
				if (prevPoint != null) {
				  sumDifX += point.point.getX() - prevPoint.point.getX();
				  sumDifY += point.point.getY() - prevPoint.point.getY();
				  timeDif += point.time - prevPoint.time;
				}
				prevPoint = point;
			}
			
			// Less than 20 ms of history, including a single sample, gives zero velocity.
			if (timeDif < 20) {
				this.velocity.setX(0);
				this.velocity.setY(0);
				return;
			}
			vx = sumDifX / timeDif;
			vy = sumDifY / timeDif;
		} else {
			vx = vy = 0;
		}
		// Converts pixels per millisecond into the ball's units per second. At scale 1 the factor
		// is 5, so 0.4 px/ms becomes 2.
		float speedFactor = 1000 / (200 * this.stage.scale);
		this.velocity.setX(vx * speedFactor);
		this.velocity.setY(vy * speedFactor);
	}
	
	public float getLastX () {
		return this.lastX;
	}
	
	public float getLastY () {
		return this.lastY
			;
	}
	
	public Point2 getVelocity () {
		return this.velocity;
	}
	
	public TextureSprite2 getView () {
		return this.view;
	}
}
