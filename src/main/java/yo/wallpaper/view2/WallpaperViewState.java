/*
 * Bundles the wallpaper's view, its surface, whose stage is the landscape stage, its renderer and
 * its wait screen.
 */
package yo.wallpaper.view2;

import rs.lib.display.Stage;
import rs.lib.gl.ActorFactory;
import rs.lib.gl.RenderTools;
import yo.lib.gl.ui.screen.wait.WaitScreen;

public class WallpaperViewState {
	public BaseWallpaperView view;
	public ActorFactory surface;
	public RenderTools.Renderer soleRenderer;
	public WaitScreen waitScreen;
	
	public Stage getLandscapeModel() {
		return surface.stage;
	}

	/**
	 * Disposes the view first, then the surface; surface must be non-null here, because it is
	 * dereferenced without a check.
	 */
	public void dispose() {
		if (view != null) {
			view.dispose();
			view = null;
		}
		surface.dispose();
		surface = null;
		waitScreen = null;
	}
}
