/*
 * Plays one landing in three phases. The plane flies in horizontally to startX (or to endX when
 * moving left), then descends with ySpeed to groundY, then taxis with decaying speed until it
 * passes the far end and the tween finishes. Each tick steps by real elapsed time, tilts the
 * sprite and pans and fades a looping landing sound, which exists only when a sound manager does.
 */
package yo.lib.gl.airport;

import rs.lib.AppLog;
import rs.lib.core.event.Event;
import rs.lib.gl.actor.Actor;
import rs.lib.sound.DebugLabel;
import rs.lib.sound.DebugFactory;
import rs.lib.sound.SoundLoop;
import rs.lib.util.FloatFormatter;

public class PlaneMotion extends PlaneTween {
	public float startX = 0;
	public float endX = 100;
	public float groundY = 0;
	private float lastWorldX = Float.NaN;
	private String phase = "flyIn"; // flyIn | landing | taxi
	private float slideDistance;
	private float screenWidth = 0;
	private SoundLoop landingSound;
	
	public PlaneMotion(PlanePart plane) {
		super(plane);
		
		screenWidth = getPlane().getLandscapeView().getLand().getWidth();
	}
	
	@Override
	protected void doStart() {
		startTime = System.currentTimeMillis();
		
		// start far enough outside so the plane flies in before landing
		slideDistance = 4000 * Math.abs(getSprite().xSpeed) / 1000;
		getSprite().setWorldX(getSprite().getWorldX() + (getSprite().xSpeed > 0 ? -slideDistance : slideDistance));
		
		DebugFactory sf = this.plane.getSoundManager();
		if (sf != null) {
			SoundLoop sc = new SoundLoop(sf, "yolib/landing_full");
			this.landingSound = sc;
			sc.setVolume(0);
			sc.setPlay(isPlay());
			sc.loopCount = -1;
		}
	}
	
	@Override
	protected void doFinish() {
		if (this.landingSound != null) {
			this.landingSound.dispose();
			this.landingSound = null;
		}
	}
	
	@Override
	protected void doPlay(boolean value) {
		super.doPlay(value);
		if (value) {
			// Resetting the clock on resume keeps the paused interval out of the next tick's step.
			startTime = System.currentTimeMillis();
		}
		if (this.landingSound != null) {
			this.landingSound.setPlay(value);
		}
	}

	@Override
	protected void onTick(Event e) {
		float vectorScale = plane.getVectorScale();
		Actor sprite = getSprite();
		
		float angle = 0;
		
		long wallClockTime = System.currentTimeMillis();
		// Elapsed wall-clock milliseconds since the previous tick, scaled by AppLog.logScale;
		// moving startTime forward makes each tick measure only its own interval.
		float deltaTime = (float)(wallClockTime - startTime) / AppLog.logScale;
		startTime = wallClockTime;
		
		float xOffset = deltaTime * sprite.xSpeed / 1000;
		float yOffset = 0;
		sprite.setWorldX(sprite.getWorldX() + xOffset);
		
		float volume = 1.0f;
		
		if (phase == "flyIn") {
			float slideLeft = sprite.xSpeed > 0 ? (startX - getSprite().getWorldX()) : (getSprite().getWorldX() - endX);
			// Fades in over the approach. With slideDistance 400 and 100 left, volume is 1 -
			// 100/400 = 0.75.
			volume = slideLeft < slideDistance ? 1.0f - slideLeft / slideDistance : 1.0f;
			if (slideLeft < 0) {
				phase = "landing";
			}
		} else if (phase == "landing") {
			yOffset = deltaTime * sprite.ySpeed / 1000;
			sprite.setWorldY(sprite.getWorldY() + yOffset);
			volume = 1.0f;
			angle = FloatFormatter.mapRange(groundY - sprite.getWorldY(), 0,  vectorScale * 400, 2, 10);
			if (sprite.ySpeed < vectorScale * 20) {
				angle = 0;
			}
			if (sprite.ySpeed > 0) {
				if (sprite.getWorldY() >= groundY) {
					sprite.setWorldY(groundY);
					phase = "taxi";
					playTireScreech();
				}
			}
		} else if (phase == "taxi") {
			float slideLeft = sprite.xSpeed > 0 ? (endX - getSprite().getWorldX()) : (getSprite().getWorldX() - startX);
			// Fades out over the last 200 * vectorScale units before the end.
			volume = slideLeft < 200 * vectorScale ? slideLeft / (200 * vectorScale) : 1.0f;
			if (slideLeft < 0) {
				finish();
				return;
			} else {
				if (Float.isNaN(lastWorldX)) {
					angle = 2;
					lastWorldX = sprite.getWorldX();
				} else {
					float stopDistance = vectorScale * 200;
					float traveled = Math.abs(sprite.getWorldX() - lastWorldX);
					// Tilt is mapped from the distance rolled since touchdown, 0..stopDistance,
					// onto 2..0 degrees.
					angle = FloatFormatter.mapRange(traveled, 0, stopDistance, 2, 0);
				}
				if (Math.abs(sprite.xSpeed) > vectorScale * 150) {
					// Braking is applied per tick, so at 0.991 the speed halves after about 77
					// ticks, and braking stops at 150 * vectorScale.
					sprite.xSpeed *= 0.991f;
				}
			}

		}
		// The angle's sign follows the direction of motion, and setRotation takes radians.
		angle = xOffset > 0 ? -angle : angle;
		sprite.setRotation((float)(angle * Math.PI / 180));
		
		if (this.landingSound != null) {
			// Maps screen x 0..screenWidth onto pan -1..1, so a plane a quarter of the way across
			// gives -0.5.
			this.landingSound.setPan(sprite.getScreenX() / screenWidth * 2 - 1);
			this.landingSound.setVolume((float)(volume * 0.12));
		}
	}
	
	private void playTireScreech() {
		DebugLabel deferredAudioManager = this.plane.getParentNode().getPlanesSound();
		if (deferredAudioManager != null) {
			DebugLabel.Sound e = deferredAudioManager.loadSound("yolib/tire_screech_1");
			e.volume = 0.2f;
			e.play();
		}
	}

}
