/*
 * Builds a non-interactive row with a label and a value showing the precipitation chance for the
 * current moment's weather. updateChance runs at construction, on each moment change and through
 * onWeatherChanged. It shows the row only when a probability exists, profiling is off, the view
 * controller is not disabled and the host layout state is 0. getContainer exposes the row for the
 * host to place, and dispose removes the moment listener.
 */
package yo.app.hud;

import rs.lib.AppLog;
import rs.lib.core.event.Listener;
import rs.lib.l.c.host.ViewController;
import rs.lib.gl.control.Control;
import rs.lib.gl.control.LayoutControl;
import rs.lib.gl.control.SkinControl;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.gl.scroll.layout.HorizontalLayout;
import rs.lib.locale.LocaleManager;
import rs.lib.util.ObjectUtils;
import app.AppController;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;

public class PrecipitationChanceWidget {

	private LandscapeHud host;
	private final Listener weatherListener = (event)->{
		updateChance();
	};
	private SkinnedButton chanceLabel;
	private SkinnedButton chanceValue;
	private SkinControl container;

	public PrecipitationChanceWidget(LandscapeHud host) {
		this.host = host;
		ViewController cv = host.getStage().getViewController();
		LayoutControl background;
		{
			HorizontalLayout layout = new HorizontalLayout();
			layout.rightToLeft = true;
			LayoutControl ct = new LayoutControl(layout);
			background = ct;
		}
		{
			SkinnedButton b = new SkinnedButton();
			b.name = "yo-transparent-button";
			b.supportsRtl = true;
			chanceLabel = b;
			b.init();
			// The label's end padding and the value's start padding are both zero, so the two
			// pieces sit together as one phrase.
			b.setPaddingEnd(0);
			b.ensureTextField().setFontStyle(cv.getStageHolder().getFont());
			background.addChild(chanceLabel);
		}
		{
			SkinnedButton b = new SkinnedButton();
			b.supportsRtl = true;
			b.name = "yo-transparent-button";
			chanceValue = b;
			b.init();
			b.setPaddingStart(0);
			b.ensureTextField().setFontStyle(cv.getStageHolder().getFont());
			background.addChild(chanceValue);
		}
		container = new SkinControl(background);
		container.name = "precipitationChance";
		container.supportsRtl = true;
		container.setInteractive(false);
		container.setVisible(false);
		host.getApp().getModel().getMoment().onChange.add(weatherListener);
		container.setVisible(false);
		updateChance();
	}
	
	public void dispose() {
		host.getApp().getModel().getMoment().onChange.remove(weatherListener);
	}
	
	public void onWeatherChanged() {
		updateChance();
	}
	
	private void updateChance() {
		AppController app = host.getApp();
		MomentWeather snapshot = app.getModel().getMoment().weather;
		float chance = Float.NaN;
		Precipitation precipitation = snapshot.sky.precipitation;
		// chance stays NaN when no precipitation is reported, and that hides the row.
		if (precipitation.have()) chance = precipitation.probability;
		
		boolean newVisibility = !Float.isNaN(chance) && !AppLog.profiling && !app.getViewController().isDisabled() && host.getLayoutState() == 0;
		// The host is invalidated only when visibility changes, so its layout is redone only when
		// the row appears or disappears.
		if (container.isVisible() != newVisibility) {
			container.setVisible(newVisibility);
			host.invalidate();
		}
		
		if (newVisibility) {
			// The mode picks the label: rain, snow, or a generic text for any other mode.
			String label = ObjectUtils.equal(precipitation.mode, "rain") 
					? LocaleManager.translate("Rain chance") 
							: ObjectUtils.equal(precipitation.mode, "snow")
							? LocaleManager.translate("Snow chance") 
									: LocaleManager.translate("Precipitation chance");
			label += " ";
			this.chanceLabel.setText(label);
			
			// The probability is a fraction, so 0.346 gives 34.6, which rounds to 35%.
			String text = (Math.round(chance * 100)) + "%";
			this.chanceValue.setText(text);
		}
	}
	
	public Control getContainer() {
		return this.container;
	}
}
