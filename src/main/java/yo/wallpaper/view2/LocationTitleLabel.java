/*
 * Shows the current location title in a vertical layout, above the wallpaper. Each location change
 * that alters the title shows the text, recolours it and restarts a 2000 ms timer; the timer's
 * tick hides the label. Every change also invalidates the owning view so its doLayout re-centres
 * the label. The constructor subscribes to the location and the timer, and doDispose unsubscribes
 * and stops the timer.
 */
package yo.wallpaper.view2;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.l.c.host.ViewController;
import rs.lib.gl.control.LayoutControl;
import rs.lib.gl.scroll.layout.LayoutAlgorithm;
import rs.lib.gl.scroll.layout.VerticalLayout;
import rs.lib.texture.text.TextField;
import rs.lib.util.ObjectUtils;
import yo.lib.model.location.Location;
import yo.wallpaper.Wallpaper;

public class LocationTitleLabel extends LayoutControl {
	private BaseWallpaperView view;
	public TextField label;
	private RsTimer fadeAnimation;
	private Listener locationListener = new Listener() {
		public void onEvent (Object event) {
			onLocationChanged((Event)event);
		}
		// Returns if the renderer has been disposed, and throws if the location has no info. An
		// unchanged title skips the update, but the parent view is still invalidated.
		public void onLocationChanged(Event e) {
			Location location = view.getWallpaper().getModel().getLocation();
			String newId = location.getId();
			if (getStage().getRenderer().isDisposed()) return;
			if (location.getInfo() == null) {
				throw new RuntimeException("locataion.getInfo() is null, id=" + location.getId() + ", resolvedId=" + location.getResolvedId());
			}
				
			String newTitle = location.getInfo().formatTitle();
			if (!ObjectUtils.equal((Object)label.getText(), (Object)newTitle)) {
				label.setText(newTitle);
				label.setVisible(true);
				updateLabelColor();
				invalidate();
				// Stopping and then starting resets the count, so the label stays up for 2000 ms
				// after the latest title change.
				fadeAnimation.stop();
				fadeAnimation.start();
			}
			
			view.invalidate();
		}
	};
	
	private Listener hideListener = new Listener() {
		public void onEvent (Object event) {
			onHide((Event)event);
		}
		public void onHide(Event e) {
			label.setVisible(false);
		}
	};

	
	private static LayoutAlgorithm createBackground() {
		return new VerticalLayout();
	}
	
	public LocationTitleLabel(BaseWallpaperView view) {
		super(createBackground());
		this.view = view;
        TextField label2 = new TextField(view.getStage().getFontManager().getDefaultFontStyle());
		this.label = label2;
		label2.setText("");
		this.addChild(label2);
		// The tick is wired to hideListener, which only hides the label; the next title change
		// shows it again.
		fadeAnimation = new RsTimer(2000L, 1);
		fadeAnimation.getTickSignal().add(hideListener);
		Wallpaper.WallpaperEngine wallpaper = view.getWallpaper();
		Location location = wallpaper.getModel().getLocation();
		location.onChange.add(locationListener);
	}
	
	@Override
	protected void doDispose() {
		Wallpaper.WallpaperEngine wallpaper = view.getWallpaper();
		Location location = wallpaper.getModel().getLocation();
		location.onChange.remove(locationListener);
		fadeAnimation.getTickSignal().remove(hideListener);
		fadeAnimation.stop();
		fadeAnimation = null;
	}
	
	/**
	 * Colour and alpha come from the stage's view controller values "color" and "alpha". This does
	 * nothing while the label is not on a stage.
	 */
	private void updateLabelColor() {
		if (getStage() == null) {
			return;
		}
        ViewController screenController = getStage().getViewController();
        int color = screenController.getIntValue("color");
        float alpha = screenController.getFloatValue("alpha");
        label.setColor(color);
        label.setAlpha(alpha);		
	}

}
