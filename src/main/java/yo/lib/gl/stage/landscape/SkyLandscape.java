/*
 * Builds a sky-only landscape that makes its own info and manifest and initialises itself in the
 * constructor, so it can be shown at once. Its init only installs a SkyLandscapeView.
 */
package yo.lib.gl.stage.landscape;

import yo.lib.gl.stage.YoStage;

/**
 * The landscape of sky only (with balloons over an empty land): the stage's stub while no other
 * landscape is shown or loaded. It is built and initialised at once, with no preload.
 */
public class SkyLandscape extends Landscape {
	public static final String ID = "sky";

	public SkyLandscape(YoStage stage) {
		super();
		// The info is built here rather than looked up, so this landscape never depends on the
		// landscape collection.
		LandscapeInfo info = new LandscapeInfo(ID);
		LandscapeManifest manifest = new LandscapeManifest();
		manifest.setName("Sky");
		info.setManifest(manifest);
		// Init runs inside the constructor, so doInit below has already run when the constructor
		// returns.
		init(stage, info);
	}

	@Override
	protected void doInit() {
		setView(new SkyLandscapeView(this));
	}
}
