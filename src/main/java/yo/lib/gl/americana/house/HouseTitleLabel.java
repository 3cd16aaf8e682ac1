/*
 * Draws a cinema house's title in upper case, centred on a sign 160 by 20 vector units, and
 * switches the sign between its day and night backgrounds. init must run before updateColors,
 * because init looks up the two background children and creates the label that updateColors
 * recolours.
 */
package yo.lib.gl.americana.house;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.core.color.ColorTransform;
import rs.lib.core.display.font.FontStyle;
import rs.lib.texture.text.TextField;

public class HouseTitleLabel {
	private TextField label;
	private DisplayObjectContainer container;
	private DisplayObject background;
	private DisplayObject backgroundNight;
	private CinemaHouse host;
	
	public HouseTitleLabel(CinemaHouse host) {
		this.host = host;
	}
	
	public void init(DisplayObjectContainer container, TitleInfo titleInfo) {
		this.container = container;
		background = container.getChildByName("background");
		backgroundNight = container.getChildByName("background_night");
		FontStyle fs = host.getYoStage().mediumFontStyle;
		label = new TextField(fs);
		float lineHeight = fs.getLineHeight();
		float scale = host.getVectorScale();
		// Scales the font so one text line is 12 vector units tall: a vector scale of 2 and a line
		// height of 24 give f = 1.
		float f = 12 * scale / lineHeight;
		label.setAlignment(1);
		label.setScaleX(f);
		label.setScaleY(f);
		label.setColor(0x555555);
		// Divided by f so that the outline is 2.5 vector units wide after the label's own scaling.
		label.setOutlineWidth(2.5f  * scale / f);
		container.addChild(label);
		String text = titleInfo.title.toUpperCase();
		label.setText(text);
		// Centres the scaled text on the sign: with scale 1, f 1 and a text width of 100, x = 80 -
		// 50 = 30.
		label.setX(160 * scale / 2 - label.getTextWidth() * f  / 2);
		label.setY(20 * scale / 2 - label.getTextHeight() * f / 2);

	}

	public void updateColors(float[] nightTransform, float[] dayTransform, boolean isNight) {
		background.setVisible(!isNight);
		backgroundNight.setVisible(isNight);
		if (isNight) {
			backgroundNight.setColorTransform(dayTransform);
		} else {
			background.setColorTransform(nightTransform);
		}
		
		// The colour is reset to 0x555555 before concatenating, so repeated calls do not compound
		// the transform.
		float[] cf = label.requestColorTransform();
		ColorTransform.setColor(cf, 0x555555);
		ColorTransform.concat(cf, nightTransform);
		label.setColorTransform(cf);
	}
}
