/*
 * Lays out the wind display: speed text, direction arrow, a state text, and a units text below the
 * state. WindPart writes the public fields and toggles their visibility, and doLayout positions
 * only what is visible.
 */
package yo.lib.gl.ui.inspector.phone;

import rs.lib.gl.control.Control;
import rs.lib.texture.TextureSprite2;
import rs.lib.texture.text.TextField;

import yo.lib.gl.GlResources;
import yo.lib.gl.ui.ArrowControl;

public class WindView extends Control {
	public TextField speedTxt;
	public TextField stateTxt;
	public TextField unitsTxt;
	public ArrowControl arrow;
	private PhoneInspector myHost;
	
	public WindView(PhoneInspector host) {
		myHost = host;

		speedTxt = new TextField(myHost.windFontStyle);
		addChild(speedTxt);
		stateTxt = new TextField(myHost.smallFontStyle);
		// The state and units texts use alignment 0, unlike the speed text, which keeps its
		// default.
		stateTxt.alignment = 0;
		addChild(stateTxt);
		unitsTxt = new TextField(myHost.smallFontStyle);
		unitsTxt.alignment = 0;
		addChild(unitsTxt);
		TextureSprite2 arrowImage = GlResources.getInstance().uiAtlas.getFrame("arrow1");
		arrowImage.setFiltering(1);
		arrow = new ArrowControl(arrowImage);
		// Initial arrow direction of π/6 radians, until WindPart sets the real direction.
		arrow.setDirection((float)(Math.PI / 6));
		addChild(arrow);
	}
    
	/**
	 * Right-aligns the row: the speed width, a gap m and the wider of the state and units columns
	 * are subtracted from the control width. With density 1, width 100, speed 20, state text 30
	 * plus arrow 10, and units 15, the state column is 30+3+10 = 43 and x = 100-(20+3+43) = 34.
	 */
	@Override
	protected void doLayout() {
		float density = getStage().getViewController().getScale();
		
		float m = 3 * density;
		float w = speedTxt.isVisible() ? speedTxt.getTextWidth() : 0;
		float x = 0;
		float sw = 0;
		if (stateTxt.isVisible()) {
			// The state column is at least 24 density units wide.
			sw = Math.max(stateTxt.getTextWidth(), 24 * density);
			if(arrow.isVisible()) sw += m + arrow.getWidth();
		}
		float uw = unitsTxt.isVisible() ? unitsTxt.getTextWidth() : 0;
		x = getWidth() - (w + m + Math.max(sw, uw));
		TextField tf = speedTxt;
		if (tf.isVisible()) {
			tf.setX((float) Math.floor(x));
			tf.setY((float) Math.floor(density));
			x += tf.getTextWidth() + 2 * density;
		}
		if (arrow.isVisible()) {
			x += density;
			arrow.setX((float) Math.floor(x));
			x += arrow.getWidth() + density + density;
			arrow.setY((float)Math.floor(density));
		}
		float y = density;
		tf = stateTxt;
		if (tf.isVisible()) {
			tf.setX( (float)Math.floor(x));
			tf.setY( (float)Math.floor(y));
			// Units go below the state text when it is visible; otherwise they start at y =
			// density.
			y = tf.getTextHeight() + density;
		}
		// When the speed is shown, the units start just after the speed text rather than after the
		// arrow.
		if(speedTxt.isVisible()) x = speedTxt.getX() + speedTxt.getTextWidth() + m;
		tf = unitsTxt;
		if (tf.isVisible()) {
			tf.setX( (float)Math.floor(x));
			tf.setY( (float)Math.floor(y));
			y += tf.getTextHeight();
		}
		// The height is fixed at 24 density units, whatever the content.
		setHeight(24 * density);
	}
}
