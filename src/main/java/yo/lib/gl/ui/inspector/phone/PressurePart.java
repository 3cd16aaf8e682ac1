/*
 * Shows a "Pressure" line with the formatted pressure value and an arrow whose tilt and tint
 * follow the pressure trend. doAttach builds a horizontal container holding the text field and the
 * arrow, and does so only once. update reads the host's moment weather, sets the text, works out
 * the arrow's angle and visibility, and then applies colours. The arrow colour and alpha chosen in
 * update are kept in fields, so onSchemeChange can reapply them through updateColor without
 * recomputing the trend.
 */
package yo.lib.gl.ui.inspector.phone;

import rs.lib.AppLog;
import rs.lib.display.DisplayObject;
import rs.lib.gl.control.LayoutControl;
import rs.lib.gl.scroll.layout.HorizontalLayout;
import rs.lib.locale.LocaleManager;
import rs.lib.texture.GameStage;
import rs.lib.texture.TextureSprite2;
import rs.lib.texture.text.TextField;

import yo.lib.gl.GlResources;
import yo.lib.gl.ui.ArrowControl;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Pressure;

public class PressurePart extends PhoneInspectorPart {
	/**
	 * Thresholds are compared with the absolute trend: RISING is about 0.233 and RISING_RAPIDLY is
	 * about 0.667. The two angles are in degrees and are used by findArrowAngle.
	 */
	public static float RISING = 0.7f/3;
	public static float RISING_RAPIDLY = 2f/3;
	public static float ANGLE_RISING = 25;
	public static float ANGLE_RISING_RAPIDLY = 70;
	private LayoutControl myContainer;
	private TextField myTxt;
	private ArrowControl myArrow;
	/**
	 * Last arrow tint and alpha chosen by update; updateColor multiplies the alpha by the host
	 * text alpha.
	 */
	private int myArrowColor = 0xffffff;
	private float myArrowAlpha = 1;
	
	public PressurePart() {
	}
	
	@Override
	public void doAttach() {
        // Built once, so later attaches reuse the same container, text field and arrow.
        if (myContainer == null) {
			float density = GameStage.Companion.getCurrentStage().getViewController().getScale();
			HorizontalLayout hl = new HorizontalLayout();
	        hl.setCrossAlignment(2);
			myContainer = new LayoutControl(hl);
			myContainer.name ="pressure";
			TextureSprite2 arrowImage = GlResources.getInstance().uiAtlas.getFrame("arrow1");
			arrowImage.setFiltering(1);
	        myTxt = myHost.createSimpleTextField("[pressure]");
	        myContainer.addChild(myTxt);
            myArrow = new ArrowControl(arrowImage);
            // Pivot offsets scale with the stage density, so the arrow turns about the same point
            // on every screen.
            myArrow.setPivotX(-2.5f * density);
            myArrow.setPivotY(-2.5f * density);
            myContainer.addChild(myArrow);
        }
	}
	
	@Override
	public void doDetach() {
	}

	@Override
	public void update() {
        boolean arrowVisible = false;
		MomentWeather weather = myHost.getMomentModel().weather;
		Pressure pressure = weather.pressure;
		String label = LocaleManager.translate("Pressure") + " ";
        String value;
        // Start from the host text colour and alpha; a rapid trend overrides both below.
        myArrowColor = myHost.getTextColor();
        myArrowAlpha = myHost.getTextAlpha();
		if (pressure.error == null && weather.have) {
			value = WeatherUtil.formatPressureValue(weather);
            // Set to 1 because updateColor multiplies this value by the host text alpha again.
            myArrowAlpha = 1;
            float trend = pressure.trend;
            if (!Float.isNaN(trend)) {
                float t1 = Math.abs(trend);
                // A rapid change in either direction gives a red tint at 0.7 alpha.
                if (t1 > RISING_RAPIDLY) {
                    myArrowColor = 0xFC5052;
                    myArrowAlpha = 0.7f;
                }
                float angle = findArrowAngle(trend);
                // findArrowAngle works in degrees, but setDirection is given radians.
                angle = (float) (angle * Math.PI / 180);
                myArrow.setDirection(angle);
                arrowVisible = true;
            }
        } else {
			// When pressure has an error or there is no weather, "?" is shown and the arrow stays
			// hidden.
			value = "?";
		}
		myTxt.setText(label + value);   
        myArrow.setVisible(arrowVisible);
		updateColor();
		// The text width may have changed, so the container is marked for a new layout.
		myContainer.invalidate();
	}

    @Override
    public void onSchemeChange () {
        updateColor();
    }

    private void updateColor() {
        myTxt.setColor(myHost.getTextColor());
        myTxt.setAlpha(myHost.getTextAlpha());
        myArrow.getImage().setColor(myArrowColor);
        myArrow.getImage().setAlpha(myArrowAlpha * myHost.getTextAlpha());
    }

    /**
     * Maps a trend to an arrow angle in degrees. The magnitude picks 0, 25 or 70, a positive trend
     * negates it, and -90 is added. For example, 0.5 gives 25, then -25, then -115. A trend of -1
     * gives 70, then -20. A trend of 0.1 gives -90. A NaN trend is logged and returns NaN, which
     * update avoids by checking for NaN first.
     */
    public static float findArrowAngle(float trend) {
        float angle = Float.NaN;
        if (Float.isNaN(trend)) {
            AppLog.logSevere("PressureArrow, trend is Float.NaN, trend=" + trend);
        }
        else {
            float t1 = Math.abs(trend);
            angle = 0;
            if (t1 > RISING_RAPIDLY) {
                angle = ANGLE_RISING_RAPIDLY;
            }
            else if (t1 > RISING) {
                angle = ANGLE_RISING;
            }
            if (trend > 0) {
                angle = -angle;
            }
            angle += -90;
        }
        return angle;
    }

    @Override
	public DisplayObject getView() {
		return myContainer;
	}

}
