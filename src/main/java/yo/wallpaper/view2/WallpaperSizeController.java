/*
 * Keeps the wallpaper view sized to the landscape stage. start() looks up the view state, runs
 * view.init(), subscribes to the stage's resize signal and applies the size once. stop()
 * unsubscribes and disposes any wait-screen controller handed in through setSurfaceHolder.
 */
package yo.wallpaper.view2;

import rs.lib.display.Stage;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import yo.host.skin.WaitScreenController;
import yo.wallpaper.WallpaperController;

public class WallpaperSizeController {
	private Stage model;
	private WallpaperController wallpaper;
	private WaitScreenController surfaceHolder;
	private Listener updateListener = (Listener<Event>) event -> applySize();

    public WallpaperSizeController(WallpaperController wallpaper) {
		this.wallpaper = wallpaper;
	}

	/**
	 * If start() never ran, model is null and nothing happens, so a stored surfaceHolder is not
	 * disposed.
	 */
	public void stop() {
		if (model != null) {
			model.getOnResize().remove(updateListener);
			if (surfaceHolder != null) {
				surfaceHolder.dispose();
				surfaceHolder = null;
			}
		}
	}

	public void start() {
		WallpaperViewState context = wallpaper.getContext().getViewHolder();
		model = context.getLandscapeModel();
		BaseWallpaperView view2 = context.view;
		view2.init();

		model.getOnResize().add(updateListener);
		applySize();
	}
	
	/**
	 * The view is read from the context on each call. setSize is followed by apply() so the new
	 * size is laid out at once.
	 */
	private void applySize() {
		BaseWallpaperView view2 = wallpaper.getContext().getViewHolder().view;
		view2.setSize(model.getWidth(), model.getHeight());
		view2.apply();
	}

	public void setSurfaceHolder(WaitScreenController surfaceHolder) {
		this.surfaceHolder = surfaceHolder;
	}

	public WaitScreenController getSurfaceHolder() {
		return surfaceHolder;
	}
}
