/*
 * Builds the Mediterranean landscape. doInit sets the climate and creates the parallax view with
 * sky and land. It fills a season book with mountains, boats, lighthouse, coast, sea, birds,
 * airplanes, balloons, a Halloween pumpkin and, when egg hunting is enabled, an egg. A sound
 * manager is created only when the stage model has one, and it follows the landscape's play state
 * through doContentPlay. For screenshots, two fixed lightning bolts are added to the sky, after
 * preloading their textures if needed; doDispose removes them together with the sound manager.
 */
package yo.lib.gl.mediterranean;

import rs.lib.DisplayConfig;
import rs.lib.FloatRange;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.task.Task2;

import yo.lib.gl.landscapes.mediterranean.coast.CoastPart;
import yo.lib.gl.mediterranean.parts.SeaPart;
import yo.lib.gl.effects.halloween.HalloweenPumpkinPart;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.parts.BirdsPart;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.gl.stage.sky.ClassicSky;
import yo.lib.gl.stage.sky.ClassicSkyPart;
import yo.lib.gl.stage.sky.lightening.Lightening;
import yo.lib.gl.stage.sky.lightening.LighteningBox;
import yo.lib.model.location.climate.ClimateUtil;

public class MediterraneanLandscape extends Landscape {
	public SeaPart seaPart;
	private LandscapeSoundManager soundController;
	private boolean lightningAdded = false;

	protected void doInit() {
		setClimateId(ClimateUtil.MEDITERRANIAN);
		LandscapeView view = new LandscapeView(this);
		view.setParallaxFocalLength(1);
		view.setParallaxDistanceToLand(200);
		setView(view);

		ClassicSkyPart sky = new ClassicSkyPart("sky");
		view.addSkyPart(sky);

		LandPart land = new LandPart("land");
		view.addLandPart(land);

		SpriteTreeSeasonBook seasonBook = new SpriteTreeSeasonBook("seasonBook");
		seasonBook.setServerResidenceForNativeLandscape(this, 0);
		land.add(seasonBook);

		MountainsPart mountains = new MountainsPart();
		seasonBook.add(mountains);

		BoatsPart boats = new BoatsPart();
		seasonBook.add(boats);
		
		LighthousePart beacon = new LighthousePart();
		beacon.setParallaxDistance(300.0f);
		seasonBook.add(beacon);
		
		CoastPart b = new CoastPart();
		b.setParallaxDistance(500);
		seasonBook.add(b);

		SeaPart sea = new SeaPart();
		seasonBook.add(sea);
		seaPart = sea;
		
		BirdsPart birdsPart = new BirdsPart(300, "birds", "sea_mc");
		birdsPart.birdType = "seagull";
		seasonBook.add(birdsPart);
		birdsPart.setVectorHeight(20);
		
		AirplanesPart airplanes = new AirplanesPart();
		airplanes.yRange = new FloatRange(400, 750);
		airplanes.distanceRange = new FloatRange(1000, 2500);
		airplanes.identityDistance = 1000;
		airplanes.identityScale = .2f;
		airplanes.color = 0xffffff;
		seasonBook.add(airplanes);
		
		BalloonsPart balloons = new BalloonsPart("balloons", "backLand_mc");
		// Balloon ground level is 855 in vector units, converted to view units; at vector scale 2
		// it is 1710.
		float groundLevel = 855 * getView().getVectorScale();
		balloons.setGroundLevel(groundLevel);
		seasonBook.add(balloons);
		
		HalloweenPumpkinPart halloweenPumpkinPart = new HalloweenPumpkinPart(200);
		halloweenPumpkinPart.x = 677;
		halloweenPumpkinPart.y = 943;
		halloweenPumpkinPart.scaleRadiusPercent = 0.1f;
		halloweenPumpkinPart.identityScale = 0.75f;
		seasonBook.add(halloweenPumpkinPart);
		
		// The egg part is only created if the egg hunt is enabled at init time; enabling it later
		// does not add it here.
		if (getStageModel().eggHuntModel.isEnabled())
		{
			EggHuntPart eggHuntPart = new EggHuntPart();
			seasonBook.add(eggHuntPart);
		}
		
		// Sound is optional: without a sound manager soundController stays null, and both
		// doDispose and doContentPlay check for that.
		if (getStageModel().soundManager != null) {
			soundController = new LandscapeSoundManager(getStageModel());
			// Play state is applied before start, so the first sound refresh inside start already
			// runs with the landscape's current play flag.
			soundController.setPlay(isPlay());
			soundController.start();
		}

	}
	
	@Override
	protected void doDispose() {
		if (soundController != null) {
			soundController.dispose();
			soundController = null;
		}
		
		// Lightnings exist only after setupScreenshot has added them, so removal is limited to
		// that case.
		if (lightningAdded) {
			removeLightnings();
		}

		super.doDispose();
	}
	
	protected void doContentPlay(boolean isPlay) {
		// here we control sound start/stop
		super.doContentPlay(isPlay);
		if (soundController != null) soundController.setPlay(isPlay);
	}

	@Override
	public void setupScreenshot(String id) {
		LandscapeView view = getView();
		ClassicSkyPart skyPart = view.getSkyPart();
		ClassicSky sky = skyPart.getView();
		LighteningBox boxOfLightenings = sky.lightening;
		// If the lightning textures are ready, the bolts are added at once. Otherwise they are
		// added when the preload task finishes, and the listener removes itself so it runs only
		// once.
		if (boxOfLightenings.isPreloaded()) {
			addLightnings();
			return;
		}
		final Task2 preloadTask = boxOfLightenings.preload();
		preloadTask.getOnFinishSignal().add(new Listener() {
			@Override
			public void onEvent(Object event) {
				onPreloadFinish((Event)event);
			}
			
			public void onPreloadFinish(Event event) {
				preloadTask.getOnFinishSignal().remove(this);
				addLightnings();
			}});
	}

	private void addLightnings() {
		// Guarded by lightningAdded, so repeated screenshot setups add the two bolts only once.
		if (lightningAdded) return;
		LandscapeView view = getView();
		ClassicSkyPart skyPart = view.getSkyPart();
		ClassicSky sky = skyPart.getView();
		LighteningBox boxOfLightenings = sky.lightening;
		Lightening lightening = boxOfLightenings.createLightening(5);
		boxOfLightenings.addChild(lightening);
		float vectorScale = getView().getVectorScale();
		// The bolt is centred on the sky and then shifted left by 180 vector units; e.g. at vector
		// scale 1 with sky width 1000 and body width 100, x = -180 + 500 - 50 = 270.
		lightening.setX(-180 * vectorScale + 1 * sky.getWidth() / 2 - lightening.getBody().getWidth() / 2);
		float y = -40 * vectorScale;
		// Device flags lift the bolt further: at vector scale 1, y is -40 normally, -220 on
		// tablets and -290 on special devices; the special device branch wins when both flags are
		// set.
		if (DisplayConfig.isSpecialDevice) {
			y -= 250 * vectorScale;
		} else if (DisplayConfig.isTablet) {
			y -= 180 * vectorScale;
		}
		lightening.setY(y);
		
		// The second bolt uses argument 2 instead of 5 and sits 120 units left of centre. It
		// starts at y = 40 instead of -40, with the same device lifts, e.g. -140 on a tablet at
		// vector scale 1.
		Lightening lightening2 = boxOfLightenings.createLightening(2);
		boxOfLightenings.addChild(lightening2);
		lightening2.setX(-120 * vectorScale + 1 * sky.getWidth() / 2 - lightening2.getBody().getWidth() / 2);
		float y2 = 40 * vectorScale;
		if (DisplayConfig.isSpecialDevice) {
			y2 -= 250 * vectorScale;
		} else if (DisplayConfig.isTablet) {
			y2 -= 180 * vectorScale;
		}
		lightening2.setY(y2);
		
		lightningAdded = true;
	}

	private void removeLightnings() {
		LandscapeView view = getView();
		ClassicSkyPart skyPart = view.getSkyPart();
		ClassicSky sky = skyPart.getView();
		// Clears every child of the lightning box, not only the two bolts added here.
		sky.lightening.removeChildren();
	}

}
