/*
 * Builds a windy mountain valley landscape. On init it creates one wind model bound to the stage
 * model, then a view holding a sky part and a land part. The land part holds a seasonal book of
 * mountains, pines, a house and smoke. The wind model follows the landscape's play state and is
 * disposed with it, and parts reach it through getWind.
 */
package yo.lib.gl.landscapes.windy;

import yo.lib.gl.a.c.house.HousePart;
import yo.lib.gl.a.c.pine.PinePart;
import yo.lib.gl.a.c.scenery.MountainsPart;
import yo.lib.gl.a.c.scenery.SmokePart;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.sky.ClassicSkyPart;
import yo.lib.gl.stage.util.DynamicWindModel;

/**
 * A mountain valley where the wind is felt: mountains, pines swaying, a house whose lanterns swing
 * and whose chimney smokes. The gusting wind of the stage weather is shared by its parts.
 */
public class WindyLandscape extends Landscape {
	private DynamicWindModel myWind;

	@Override
	protected void doInit() {
		// The wind model is made before any part is added, so parts that ask for getWind during
		// their own setup already find it.
		myWind = new DynamicWindModel();
		myWind.setStageModel(getStageModel());
		// Copies the current play state so the wind does not start running while the landscape is
		// paused.
		myWind.setPlay(isPlay());

		LandscapeView view = new LandscapeView(this);
		view.setParallaxFocalLength(1);
		view.setParallaxDistanceToLand(500);
		setView(view);
		view.addSkyPart(new ClassicSkyPart("sky"));
		LandPart land = new LandPart("land");
		view.addLandPart(land);
		SpriteTreeSeasonBook seasons = new SpriteTreeSeasonBook("seasonBook");
		land.add(seasons);
		seasons.add(new MountainsPart());
		seasons.add(new PinePart());
		seasons.add(new HousePart());
		seasons.add(new SmokePart());
	}

	@Override
	protected void doDispose() {
		// The null guard lets dispose run even if doInit never ran, and lets it run twice.
		if (myWind != null) {
			myWind.dispose();
			myWind = null;
		}
		super.doDispose();
	}

	@Override
	protected void doContentPlay(boolean isPlay) {
		super.doContentPlay(isPlay);
		// The wind may be null here before init or after dispose.
		if (myWind != null) myWind.setPlay(isPlay);
	}

	/**
	 * Returns null before doInit and after doDispose.
	 */
	public DynamicWindModel getWind() {
		return myWind;
	}
}
