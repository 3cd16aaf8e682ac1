/*
 * Supplies the YoStage that the wallpaper draws. The stage is built on the landscape stage's
 * SceneRenderer and shares the wallpaper's moment model and sound controller. Parallax is first
 * turned off on special devices; onStageInit then applies the user setting. Once the stage is
 * ready, the current wallpaper x offset is applied as the landscape pan through setPan.
 */
package yo.wallpaper.view2;

import rs.lib.DisplayConfig;
import rs.lib.display.Stage;
import rs.lib.texture.SceneRenderer;
import yo.host.skin.YoStageController;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.wallpaper.Wallpaper;
import yo.wallpaper.model.settings.WallpaperSettings;

public class WallpaperStageProvider extends YoStageController {

	private Wallpaper.WallpaperEngine wallpaper;

	public WallpaperStageProvider(Wallpaper.WallpaperEngine wallpaper) {
        this.wallpaper = wallpaper;
    }
	
		
	@Override
	protected YoStage createStage() {
		Stage landscapeStage = this.wallpaper.getViewHolder().getLandscapeModel();
		SceneRenderer renderer = (SceneRenderer)landscapeStage.getRenderer();
		YoStage stage = new YoStage(wallpaper.getModel().getMomentModel(), renderer, wallpaper.getSoundController());
		stage.name = "YoStage Wallpaper";
		stage.getModel().name = "YoStage Wallpaper";
		stage.getModel().clipDir = "clip";
		stage.getStageModel().appRole = 4;
		stage.setParallaxEnabled(!DisplayConfig.isSpecialDevice);// turn off for some special devices
		// The wait controller is the wallpaper controller's parallax controller, set each time a
		// stage is created.
		setWaitController(wallpaper.getWallpaperController().getParallaxController());
		this.stage = stage;
		return stage;
	}

	@Override
	protected void onStageReady() {
		setPan(wallpaper.getOffsetX());
	}

	@Override
	protected void onStageInit() {
		stage.setParallaxEnabled(WallpaperSettings.isParallaxEnabled());
	}
		
	
	/**
	 * Does nothing without a stage or landscape, and the centred setting forces a ratio of 0.5.
	 * The ratio is applied only to an initialised landscape, but updateWallpaper() runs either
	 * way.
	 */
	public void setPan(float v) {
		YoStage stage = this.stage;
		if (stage == null) return;
		Landscape landscape = stage.getLandscape();
		if (landscape == null) return;
		if (WallpaperSettings.isCentered()) v = 0.5f;
		if (landscape.isInitialised()) {
			landscape.getView().setXPanRatio(v);
		}
		wallpaper.updateWallpaper();
	}

}
