/*
 * Draws an icon centered over a background sprite and tints both from values on the stage's view
 * controller. The caller must assign background and icon before init runs, because doInit sizes
 * and pivots the control from the background and centers the icon on it. Colors are read when the
 * control joins a stage and again on every change event of that controller until it leaves the
 * stage.
 */
package yo.app.hud;

import rs.lib.core.event.Listener;
import rs.lib.l.c.host.ViewController;
import rs.lib.gl.control.Control;
import rs.lib.texture.TextureSprite2;

/**
 * An icon centered on a background image, both colored from the current color scheme.
 */
public class ImagePairWidget extends Control {
	public TextureSprite2 background;
	public TextureSprite2 icon;
	
	private Listener backgroundColorListener = (event)->{
		updateColors();
	};

	public ImagePairWidget() {
	}
	
	@Override
	protected void doInit() {
		background.setFiltering(1);
		addChild(background);
		setSize(background.getWidth(), background.getHeight());
		// The pivot sits at the background's center, so a 64 by 48 background gets pivot (32, 24).
		setPivotX(background.getWidth()/2);
		setPivotY(background.getHeight()/2);

		icon.setFiltering(1);
		addChild(icon);
		// Centering offset: a 64 wide background and a 24 wide icon put the icon at x = 32 - 12 =
		// 20.
		icon.setX(background.getWidth()/2 - icon.getWidth()/2);
		icon.setY(background.getHeight()/2 - icon.getHeight()/2);
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		ViewController c = getStage().getViewController();
		c.getChanged().add(backgroundColorListener);
		updateColors();
	}
	
	@Override
	protected void doStageRemoved() {
		super.doStageRemoved();
		ViewController c = getStage().getViewController();
		c.getChanged().remove(backgroundColorListener);
	}

	private void updateColors() {
		ViewController c = getStage().getViewController();
		int backgroundColor = c.getIntValue("backgroundColor");
		float backgroundAlpha = c.getFloatValue("backgroundAlpha");
		
		background.setColor(backgroundColor);
		background.setAlpha(backgroundAlpha);
		
		int color = c.getIntValue("color");
		float alpha = c.getFloatValue("alpha");
		icon.setColor(color);
		icon.setAlpha(alpha);
	}
}
