/*
 * Holds the most recently built ClassicInspector for the wallpaper model. getInspector() returns
 * null until createInspector() has run.
 */
package yo.wallpaper.view2;

import yo.host.startup.AppConfig;
import yo.lib.gl.ui.inspector.classic.ClassicInspector;
import yo.wallpaper.model.WallpaperModel;

public class ClassicInspectorHolder {
	private ClassicInspector myInspector;
	private WallpaperModel myOwner;
	
	public ClassicInspectorHolder(WallpaperModel owner) {
		myOwner = owner;
	}
	
	/**
	 * Each call builds a new inspector over the moment model and replaces the stored one. The
	 * inspector takes no input, and its clipping follows AppConfig.
	 */
	public ClassicInspector createInspector() {
		myInspector = new ClassicInspector(myOwner.getMomentModel());
		myInspector.name = "background";
		myInspector.allowClip = AppConfig.allowClip;
		myInspector.setInteractive(false);
		return myInspector;
	}
	
	public ClassicInspector getInspector() {
		return myInspector;
	}
	
}
