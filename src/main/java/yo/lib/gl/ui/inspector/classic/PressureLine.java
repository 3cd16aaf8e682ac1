/*
 * Shows the current air pressure as a text line followed by an arrow whose tilt and tint reflect
 * the pressure trend. doAttach builds the layout once, and update then fills in the text, arrow
 * angle, visibility and colours from the host's moment weather. Both update and onSchemeChange go
 * through updateColor, which reads the arrow colour and alpha that update stores in fields. update
 * assumes doAttach has already run, which the base attach guarantees.
 */
package yo.lib.gl.ui.inspector.classic;

import rs.lib.AppLog;
import rs.lib.display.DisplayObject;
import rs.lib.gl.control.LayoutControl;
import rs.lib.gl.scroll.layout.HorizontalLayout;
import rs.lib.texture.text.TextField;
import rs.lib.texture.GameStage;
import rs.lib.texture.TextureSprite2;
import rs.lib.locale.LocaleManager;

import yo.lib.gl.GlResources;
import yo.lib.gl.ui.ArrowControl;
import yo.lib.gl.ui.weather.WeatherUi;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Pressure;

public class PressureLine extends TabletInspectorLine {
	/**
	 * Trend thresholds in absolute value. RISING_RAPIDLY works out to 2.5 / 60 * 16 ≈ 0.667, so a
	 * trend of 0.5 counts as rising and 0.8 as rising rapidly.
	 */
	private static float RISING = 0.23333333f;
	private static float RISING_RAPIDLY = 2.5f / 60 * 16;
	private static float ANGLE_RISING = 25f;
	private static float ANGLE_RISING_RAPIDLY = 70f;
	private LayoutControl myContainer;
	private ArrowControl myArrow;
	/**
	 * Arrow tint and alpha chosen by update and applied later by updateColor.
	 */
	private int myArrowColor = 0xffffff;
	private float myArrowAlpha = 1;
	private TextField myTxt;

	public PressureLine() {

	}

	/**
	 * Builds the view tree only on the first attach and keeps it for later re-attaches. Sizes
	 * scale with the stage density.
	 */
	public void doAttach() {
		if (myContainer == null) {
			float density =  GameStage.Companion.getCurrentStage().getViewController().getScale();
			HorizontalLayout layout = new HorizontalLayout();
			layout.setStartOffset(7.5f * density);
			myContainer = new LayoutControl(layout);

			myTxt = new TextField(myHost.fontStyle);
			myTxt.alignment = 0;
			myTxt.setMaxWidth(200 * density);
			myContainer.addChild(myTxt);

			TextureSprite2 texture = GlResources.getInstance().uiAtlas.getFrame("arrow1");
			texture.setFiltering(1);
			myArrow = new ArrowControl(texture);
			myArrow.setDirection((float)Math.PI / 6);
			myContainer.addChild(myArrow);
		}

	}

	public void doDetach() {

	}

	/**
	 * An error that formatter.skip accepts hides the whole line. Any other error shows the
	 * formatted error text without the arrow. Without weather the container is hidden and the text
	 * and colours are left as they were.
	 */
	public void update() {
		WeatherUi formatter = GlResources.getInstance().weatherUi;
		MomentWeather weather = this.myHost.getMomentModel().weather;
		Pressure pressure = weather.pressure;
		String localizedTitle = LocaleManager.translate("Pressure");
		String text = "";
		boolean ok = weather.have;
		boolean arrow = ok;

		myArrowColor = this.myHost.getTextColor();
		myArrowAlpha = this.myHost.getTextAlpha();
		String error = null;
		if (ok) {
			error = pressure.error;
			if (error != null) {
				arrow = false;
				if (formatter.skip(error)) {
					arrow = false;
					ok = false;
				} else {
					text = formatter.formatErrorText(localizedTitle, error);
				}
			}
		}

		this.myContainer.setVisible(ok);
		if (ok) {
			if (error == null) {
				text = localizedTitle + " " + WeatherUtil.formatPressureValue(weather);
				// Resets alpha so a strong-trend alpha from an earlier call does not carry over.
				this.myArrowAlpha = 1;
				float trend = pressure.trend;
				// A NaN trend hides the arrow, so findArrowAngle is never reached with NaN from
				// this path.
				if (Float.isNaN(trend)) {
					arrow = false;
				} else {
					int arrowColor = this.findArrowColor(trend);
					if (arrowColor != -1) {
						this.myArrowColor = arrowColor;
						this.myArrowAlpha = 0.7f;
					}

					this.myArrow.setDirection((float) Math.toRadians(findArrowAngle(trend)));
				}
			}

			this.myTxt.setText(text);
			this.myContainer.invalidate();
			this.myArrow.setVisible(arrow);
			this.updateColor();
		}
	}

	/**
	 * Returns a warning red only when |trend| exceeds RISING_RAPIDLY. -1 means keep the host text
	 * colour that update already stored.
	 */
	private int findArrowColor(float trend) {
		return (Math.abs(trend) > RISING_RAPIDLY) ? 0xfc5052 : -1;
	}

	public void onSchemeChange() {
		this.updateColor();
	}

	/**
	 * The arrow alpha is the trend alpha times the host alpha. For example, 0.7 × 0.8 gives 0.56
	 * for a rapid trend.
	 */
	private void updateColor() {
		this.myTxt.setColor(this.myHost.getTextColor());
		this.myTxt.setAlpha(this.myHost.getTextAlpha());
		this.myArrow.getImage().setColor(this.myArrowColor);
		this.myArrow.getImage().setAlpha(this.myArrowAlpha * this.myHost.getTextAlpha());
	}

	public DisplayObject getView() {
		return this.myContainer;
	}

	/**
	 * Returns degrees: 0, 25 or 70 off vertical, tilted by the trend's sign, then shifted by -90.
	 * For trend 0.5 it gives -25 - 90 = -115. For -1 it gives 70 - 90 = -20. For 0 it gives -90.
	 * NaN is logged and returned unchanged.
	 */
	public static float findArrowAngle(float trend) {
		float angle;
		if (Float.isNaN(trend)) {
			AppLog.logSevere("PressureArrow, trend is Float.NaN, trend=" + trend);
			angle = Float.NaN;
		} else {
			float d = Math.abs(trend);
			float angleAbs = 0.0f;
			if (d > RISING_RAPIDLY) {
				angleAbs = ANGLE_RISING_RAPIDLY;
			} else if (d > RISING) {
				angleAbs = ANGLE_RISING;
			}

			angle =  (trend > 0.0f ? -angleAbs : angleAbs) - 90.0f;
		}

		return angle;
	}
}
