/*
 * Wraps a non-interactive skinned button used as a static "Weather forecast" caption; styling
 * waits until doAdded because the default font comes from the stage, which is only available once
 * the control is added.
 */
package yo.app.hud;

import rs.lib.core.display.font.FontStyle;
import rs.lib.gl.control.SkinControl;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.locale.LocaleManager;

public class ForecastPanel2 extends SkinControl {

	public ForecastPanel2() {
		super(createContent());
	}
	
	private static SkinnedButton createContent() {
		return new SkinnedButton();
	}

	@Override
	protected void doAdded() {
		FontStyle font = getStage().getFontManager().getDefaultFontStyle();
		SkinnedButton content = (SkinnedButton)getContent();
		content.font = font;
		content.ensureTextField().setText(LocaleManager.translate("Weather forecast"));
		content.setInteractive(false);
		content.apply();
	}

}
