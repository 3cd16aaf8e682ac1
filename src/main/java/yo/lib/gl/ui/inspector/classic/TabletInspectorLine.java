/*
 * Base class for one row of the classic inspector. attach stores the host, lets the subclass build
 * its view, adds that view to the container and refreshes it. detach reverses these steps and
 * clears the host. Subclasses build their views in doAttach and read everything from myHost, so
 * they must not touch the host before attach.
 */
package yo.lib.gl.ui.inspector.classic;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

import yo.lib.gl.GlResources;
import yo.lib.gl.ui.weather.WeatherUi;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.yodata.YoDataEntity;

public abstract class TabletInspectorLine {
	protected ClassicInspector myHost;

	public TabletInspectorLine(){

	}

	/**
	 * The order matters: the host is set before doAttach, which reads its font styles, and update
	 * runs last so the view shows data as soon as it is added.
	 */
	public void attach(ClassicInspector host, DisplayObjectContainer container) {
		this.myHost = host;
		this.doAttach();
		container.addChild(this.getView());
		this.update();
	}

	public void detach() {
		this.doDetach();
		DisplayObject view = this.getView();
		// Assumes the view is still inside a parent, as attach left it.
		view.parent.removeChild(view);
		this.myHost = null;
	}

	public boolean isAttached() {
		return myHost != null;
	}

	public abstract void doAttach();

	public abstract void doDetach();

	public abstract void update();

	public void onSchemeChange() {
	}

	public abstract DisplayObject getView();

	protected int getParamColor(YoDataEntity entity) {
		return this.getParamColor(entity, -1);
	}

	/**
	 * A defaultColor of -1 means white. An error other than "notProvided" turns the colour red.
	 * Without an error, a "pws" source shows its highlight colour only when the formatter's
	 * highlightPwsParams flag is on.
	 */
	protected int getParamColor(YoDataEntity entity, int defaultColor) {
		int color = defaultColor != -1 ? defaultColor : 0xffffff;
		if (entity.error != null) {
			if (!"notProvided".equals(entity.error)) {
				color = 0xe21d1d;
			}
		} else {
			MomentWeather weather = this.myHost.getMomentModel().weather;
			if (weather.isExpired()) {
			}
			WeatherUi formatter = GlResources.getInstance().weatherUi;
			if ("pws".equals(entity.source) && formatter.highlightPwsParams) {
				color = 0x2643;
			}
		}
		return color;
	}

	/**
	 * Expired weather wins over a "pws" source. Returns NaN when neither applies. The colour is
	 * returned as a float.
	 */
	protected float getParamHighlightColor(YoDataEntity entity) {
		MomentWeather weather = this.myHost.getMomentModel().weather;
		float highlightColor;
		if (weather.isExpired()) {
			highlightColor = 0x813d01;
		} else if ("pws".equals(entity.source)) {
			highlightColor = 0x2643;
		} else {
			highlightColor = Float.NaN;
		}

		return highlightColor;
	}
}
