/*
 * Holds the most recently built PhoneInspector for the wallpaper model. getInspector() returns
 * null until createInspector() has run.
 */
package yo.wallpaper.view2;

import yo.host.startup.AppConfig;
import yo.lib.gl.ui.inspector.phone.PhoneInspector;
import yo.wallpaper.model.WallpaperModel;

public class PhoneInspectorHolder {
	private PhoneInspector myInspector;
	private WallpaperModel myOwner;
	
	public PhoneInspectorHolder(WallpaperModel owner) {
		myOwner = owner;
	}
	
	/**
	 * Each call builds a new inspector that takes no input and hides its crumb bar; clipping
	 * follows AppConfig. It replaces any stored inspector.
	 */
	public PhoneInspector createInspector() {
		myInspector = new PhoneInspector(myOwner.getMomentModel());
		myInspector.name = "background";
		myInspector.allowClip = AppConfig.allowClip;
		myInspector.setInteractive(false);
		myInspector.setCrumbBarVisible(false);
		return myInspector;
	}
	
	public PhoneInspector getInspector() {
		return myInspector;
	}
	
}
