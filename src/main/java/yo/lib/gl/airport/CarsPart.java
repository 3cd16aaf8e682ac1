/*
 * Keeps a small, changing set of runaway cars driving across the landscape. On attach it places
 * one or two cars at random positions along the land. A timer with a random 10 to 20 second delay
 * then spawns one car at a land edge on each tick and rearms itself with a fresh delay. Pausing
 * stops the timer, resuming rearms it, and detaching stops it and removes every child car.
 */
package yo.lib.gl.airport;

import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.gl.actor.Actor;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class CarsPart extends LandscapePart {
	private RsTimer timer = new RsTimer(1000, 1);
	/**
	 * Each tick adds one edge car and then picks a new random delay, so the spacing between cars
	 * varies.
	 */
	private Listener tickListener = (e) -> {
		if (!myIsAttached) {
			throw new RuntimeException("CarsPart is not attached");
		}
		
		spawnCarFromEdge();
		
		restartTimer();
	};
	
	public CarsPart(String name, String symbolId) {
		super(name, symbolId);
	}

	@Override
	protected void doAttach() {
		spawnInitialCars();
		restartTimer();
		
		timer.getTickSignal().add(tickListener);
	}

	@Override
	protected void doDetach() {
		timer.stop();
		timer.getTickSignal().remove(tickListener);
		removeAll();
	}

	@Override
	protected void doPlay(boolean play) {
		if (!play) {
			timer.stop();
		} else {
			// Resuming starts a full new random delay rather than continuing the paused one.
			restartTimer();
		}
	}
	
	@Override
	protected void doStageModelChange(YoStageModelDelta d) {
		if (d.all) {
			refreshAll();
		} else if (d.light) {
			refreshLights();
		}
	}
	
	private void refreshAll() {
		refreshLights();
	}
	
	private void refreshLights() {
	}
	
	private void spawnInitialCars() {
		// Math.random() * 2 lies in [0, 2), so its floor is 0 or 1 and count is 1 or 2.
		double count = 1 + Math.floor(Math.random() * 2);
		for(int i = 0; i < count; i++) {
			spawnCar();
		}
	}
	
	private RunawayCarPart spawnCar() {
		float vectorScale = getVectorScale();
		RunawayCarPart part = new RunawayCarPart();
		add(part);
		Actor carSprite = part.getCarSprite();
		if (carSprite == null) {
			remove(part);
			part = null;
		} else {
			carSprite.xSpeed = randomSpeed() * vectorScale;
			// Spreads cars from -width/2 up to just under landWidth + width/2. For example, land
			// 800 and car 40 give positions -20 to 819, so a car may start partly off screen.
			carSprite.setWorldX((float)(-carSprite.getWidth() / 2 + Math.floor(Math.random() * (getLandscapeView().getLand().getWidth() + carSprite.getWidth()))));
			carSprite.setWorldY(vectorScale * 5);
			if (Math.random() < 0.5) {
				carSprite.xSpeed = -carSprite.xSpeed;
				carSprite.setFlipX(true);
			}
			part.startDrive();
		}
		
		return part;
	}
	
	/**
	 * Like spawnCar, a failed car symbol makes getCarSprite return null; the part is then
	 * removed and null is returned.
	 */
	private RunawayCarPart spawnCarFromEdge() {
		float vectorScale = getVectorScale();
		RunawayCarPart part = new RunawayCarPart();
		add(part);
		Actor carSprite = part.getCarSprite();
		if (carSprite == null) {
			remove(part);
			return null;
		}
		carSprite.xSpeed = randomSpeed() * vectorScale;
		// Starts half off the left edge moving right, or half off the right edge moving left when
		// flipped below.
		carSprite.setWorldX(- carSprite.getWidth() / 2);
		carSprite.setWorldY(vectorScale * 5);
		if (Math.random() < 0.5) {
			carSprite.setWorldX(getLandscapeView().getLand().getWidth() + carSprite.getWidth() / 2);
			carSprite.xSpeed = -carSprite.xSpeed;
			carSprite.setFlipX(true);
		}
		part.startDrive();
		
		return part;
	}
	
	void disposeCar(RunawayCarPart part) {
		part.dispose();
	}
	
	private float randomSpeed() {
		return (float)(20 + 50 * Math.random());
	}
	
	private void restartTimer() {
		long delay = (long)RandomUtil.random(10000, 20000);
		timer.setDelay(delay);
		timer.stop();
		timer.start();
	}
	
}
