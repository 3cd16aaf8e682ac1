/*
 * Moves a plane each tick by its x speed and speeds it up inside the zone. Once it passes
 * flyStartDistance beyond the land's middle, it switches from running to flying. While flying it
 * climbs, tilts and ends the tween flyDistance past the exit edge. An optional looping jet sound
 * follows the sprite's pan and volume, pauses with doPlay and is released in doFinish.
 */
package yo.lib.gl.airport;

import rs.lib.AppLog;
import rs.lib.core.event.Event;
import rs.lib.gl.actor.Actor;
import rs.lib.sound.DebugFactory;
import rs.lib.sound.SoundLoop;
import rs.lib.util.FloatFormatter;
import rs.lib.util.RandomUtil;

public class PlaneTakeOff extends PlaneTween {
	public float zoneStart = 0;
	public float zoneEnd = 100;
	public float altitudeRange = 100;
	private float flyStartDistance = Float.NaN;
	private float flyDistance;
	private float landWidth;
	private SoundLoop jetSound;
	private String state = "running";

	public PlaneTakeOff(PlanePart plane) {
		super(plane);
		landWidth = plane.getLandscapeView().getLand().getWidth();
	}
	
	@Override
	protected void doStart() {
		startTime = System.currentTimeMillis();
		// offset from the middle of the land; negative values start the lift-off before the middle
		if (Float.isNaN(this.flyStartDistance)) this.flyStartDistance = RandomUtil.random(-400, 100);
		// This is the distance covered in 3 s at the current speed, e.g. xSpeed 595 gives
		// 1500*2*595/1000 = 1785, and the plane starts this far outside the entry edge.
		this.flyDistance = 1500 * 2 * Math.abs(getSprite().xSpeed) / 1000;
		getSprite().setWorldX(getSprite().xSpeed>0 ? -this.flyDistance : (landWidth + this.flyDistance));

		DebugFactory s = this.plane.getSoundManager();
		if (s != null) {
			this.jetSound = new SoundLoop(s, "yolib/jet1_loop.ogg");
			this.jetSound.loopCount = 1;
			this.jetSound.setPlay(isPlay());
			this.jetSound.loopCount = -1;
		}
	}

	@Override
	protected void doFinish() {
		if (this.jetSound != null) {
			this.jetSound.dispose();
			this.jetSound = null;
		}
	}
	
	@Override
	protected void doPlay(boolean isPlay) {
		super.doPlay(isPlay);
		if (isPlay) this.startTime = System.currentTimeMillis();
		if (this.jetSound != null) this.jetSound.setPlay(isPlay);
	}

	@Override
	protected void onTick(Event event) {
		float t;
		float vectorScale = this.plane.getVectorScale();
		Actor sprite = getSprite();
		long currentTime = System.currentTimeMillis();
		float deltaTime = (currentTime - this.startTime) / AppLog.logScale;
		this.startTime = currentTime;
		float dx = deltaTime * sprite.xSpeed / 1000;
		float currentX = sprite.getWorldX() + dx;
		sprite.setWorldX(currentX);

		float midX = this.landWidth / 2;
		float absX = sprite.getWorldX() - midX;
		// absX is the signed distance past the middle in the direction of travel, e.g. on land
		// 1000 wide, moving left at x 300 gives absX 200.
		if (dx < 0) absX = -absX;
		float xDelta = Math.abs(absX);
		float maxDelta = midX;


		boolean inZone = currentX>this.zoneStart && currentX<this.zoneEnd;
		if (inZone) {
			// Inside the zone the speed rises by 30.625*1.5 = 45.9375 units per second, times the
			// vector scale, in the direction of travel.
			float acc = 30.625f * 1.5f * deltaTime/1000 * vectorScale;
			if (dx < 0) acc = -acc;
			sprite.xSpeed += acc;
		}
		if (this.state == "running") {
			if (absX > this.flyStartDistance) {
				this.state = "flying";
			}
		} else if (this.state == "flying") {
			// The tween ends once the plane is as far beyond the exit edge as it started before
			// the entry edge.
			if (absX > this.flyDistance + maxDelta) {
				finish();
				return;
			}
			// move up with given speed
			sprite.setWorldY(sprite.getWorldY() + deltaTime * sprite.ySpeed/1000 * 0.7f * vectorScale);
			float acc = (-10f * 30) * deltaTime/1000 * vectorScale;
			sprite.ySpeed += acc;
			t = absX - this.flyStartDistance; // distance travelled since lift-off
			float flyAngle = FloatFormatter.mapRange(t,-5 * vectorScale,850 * vectorScale,0,5.25f); // angle in degrees
			sprite.setRotation((float)(((dx>0 ? -flyAngle : flyAngle) * Math.PI) / 180.0));
		}
		if (this.jetSound != null) {
			// Pan maps x from 0..landWidth onto -1..1.
			float pan = 2 * sprite.getWorldX() / this.landWidth - 1;
			float volume = 0.8f;
			if (xDelta > maxDelta) { // near the end
			    float restDistance = xDelta - maxDelta;
			    // Volume fades linearly from 0.8 at the exit edge to 0 at flyDistance beyond it,
			    // e.g. halfway out gives 0.4.
			    volume *= (1 - (restDistance / this.flyDistance));
			}
			
			this.jetSound.setPan(pan);
			this.jetSound.setVolume(volume);
		}
	}

	public void setFlyStartDistance(float value) {
		this.flyStartDistance = value;
	}

}
