/*
 * Shows wind as a text, a direction arrow and a compass-direction text laid out in one row.
 * doAttach builds the row once. update decides what is shown from the weather's wind data, using
 * the same error handling as the pressure line. updateColor, shared with onSchemeChange, keeps the
 * arrow white and tints both texts with the host colours.
 */
package yo.lib.gl.ui.inspector.classic;

import java.util.Locale;

import rs.lib.display.DisplayObject;
import rs.lib.gl.control.LayoutControl;
import rs.lib.gl.scroll.layout.HorizontalLayout;
import rs.lib.locale.LocaleManager;
import rs.lib.texture.text.TextField;
import rs.lib.texture.GameStage;
import rs.lib.texture.TextureSprite2;
import rs.lib.unit.StringUtils;
import rs.lib.unit.UnitFormatter;

import yo.lib.gl.GlResources;
import yo.lib.gl.ui.ArrowControl;
import yo.lib.gl.ui.weather.WeatherUi;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Wind;

public class WindLine extends TabletInspectorLine {
	private ArrowControl myArrow;
	private LayoutControl myContainer;
	private TextField myTxt;
	private TextField myStateTxt;

	public WindLine(){

	}

	/**
	 * Built once. The row is offset by 7.5 × density, and the arrow starts at π/6 until update
	 * sets a real direction.
	 */
	public void doAttach() {
		if (this.myContainer == null) {
			float density =  GameStage.Companion.getCurrentStage().getViewController().getScale();
			HorizontalLayout layout = new HorizontalLayout();
			layout.setStartOffset(7.5f * density);
			layout.setCrossAlignment(2);
			this.myContainer = new LayoutControl(layout);

			this.myTxt = new TextField(this.myHost.fontStyle);
			this.myTxt.alignment = 0;
			this.myContainer.addChild(this.myTxt);

			TextureSprite2 texture = GlResources.getInstance().uiAtlas.getFrame("arrow1");
			texture.setFiltering(1);
			this.myArrow = new ArrowControl(texture);
			this.myArrow.setDirection((float)Math.PI / 6);
			this.myContainer.addChild(this.myArrow);

			this.myStateTxt = new TextField(this.myHost.fontStyle);
			this.myStateTxt.alignment = 0;
			this.myContainer.addChild(this.myStateTxt);
		}

	}

	public void doDetach() {

	}

	public void onSchemeChange() {
		this.updateColor();
	}

	public void update() {
		WeatherUi formatter = GlResources.getInstance().weatherUi;
		String windTitle = LocaleManager.translate("Wind");
		String windSpecification = "";

		MomentWeather weather = this.myHost.getMomentModel().weather;
		Wind wind = weather.wind;
		float windSpeedValue = wind.speed.getValue();

		// The arrow is shown by default only when weather exists. Errors and the calm or variable
		// cases clear it later.
		boolean ok = weather.have;
		boolean arrow = ok;

		String error = null;
		if (ok) {
			error = wind.error;
			if (error != null) {
				arrow = false;
				if (formatter.skip(error)) {
					arrow = false;
					ok = false;
				} else {
					windSpecification = formatter.formatErrorText(windTitle, error);
				}
			}
		}

		this.myContainer.setVisible(ok);
		if (ok) {
			// The direction text is hidden first and shown again only in the steady-direction
			// branch.
			this.myStateTxt.setVisible(false);
			if (error == null) {
				if (wind.speed.calm) {
					windSpecification = windTitle + ":  " + LocaleManager.translate("Calm");
					arrow = false;
				} else {
					// Speeds are formatted as absolute values. When gusts differ from the speed by
					// more than 0.01, a range is built. For example, speed 5 and gusts 8 give
					// "5-8", while 5 and 5.005 give just "5".
					String speedSpecification =  UnitFormatter.getInstance().formatValue("wind_speed", Math.abs(windSpeedValue), false);
					float gustsSpeed = wind.gustsSpeed.getValue();
					if (!Float.isNaN(gustsSpeed) && Math.abs(Math.abs(windSpeedValue) - Math.abs(gustsSpeed)) > 0.01d) {
						speedSpecification = speedSpecification + "-" +  UnitFormatter.getInstance().formatValue("wind_speed", Math.abs(gustsSpeed), false);
					}

					String speedUnit =  UnitFormatter.getInstance().getUnitSystem().getUnitId("wind_speed");
					windSpecification = windTitle + "  " + speedSpecification + " " + StringUtils.getUnitName(speedUnit);
					// Variable wind appends a lower-cased "variable" and hides the arrow.
					if (wind.direction.variable) {
						windSpecification = windSpecification + " " + LocaleManager.translate("Variable").toLowerCase(Locale.getDefault());
						arrow = false;
					} else {
						this.myStateTxt.setVisible(true);
						float direction = wind.direction.getValue();
						if (arrow) {
							// Converts compass degrees to radians. For example, 90° becomes π/2.
							this.myArrow.setDirection((float)(Math.PI * direction / 180));
						}

						// Drops the title here, because the direction text and arrow follow in the
						// row.
						windSpecification = speedSpecification + " " + StringUtils.getUnitName(speedUnit);
						this.myStateTxt.setText(WeatherUtil.formatWindDirection(direction, true, false));
					}
				}
			}

			this.myTxt.setText(windSpecification);
			this.myContainer.invalidate();
			this.myArrow.setVisible(arrow);
			this.updateColor();
		}
	}

	private void updateColor() {
		int color = this.myHost.getTextColor();
		float alpha = this.myHost.getTextAlpha();
		// Only alpha follows the host. The arrow colour stays white whatever the scheme.
		this.myArrow.getImage().setColor(0xffffff);
		this.myArrow.getImage().setAlpha(alpha);
		this.myTxt.setColor(color);
		this.myTxt.setAlpha(alpha);
		this.myStateTxt.setColor(color);
		this.myStateTxt.setAlpha(alpha);
	}

	public DisplayObject getView() {
		return this.myContainer;
	}
}
