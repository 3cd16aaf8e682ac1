/*
 * Wallpaper landscape panel that starts hidden unless the build is in debug mode.
 */
package yo.wallpaper.view2;

import rs.lib.core.BuildFlags;
import yo.app.hud.LandscapePanel;
import yo.lib.gl.stage.YoStage;

public class WallpaperLayer extends LandscapePanel {
	public WallpaperLayer(YoStage stage) {
		super(stage);
		if (!BuildFlags.debugMode) hidden = true;
	}
}
