package yo.widget.forecast.color;

import android.graphics.Color;

import yo.widget.forecast.cell.CellSettings;

/**
 * Computes a fill color and alpha for a forecast cell. The ColorState and HSV buffer are static
 * and reused, so every call overwrites the previous result and concurrent calls would interfere.
 */
public class ColorAdjuster {
	private static ColorState state = new ColorState();
	private static float[] hsvBuffer = new float[3];

	public static ColorState adjust(CellSettings cell, boolean background) {
		state.color = cell.backgroundColor;
		boolean light = cell.lightTheme;
		// For theme 2, a dark color (HSV value below 0.5) always takes the light branch, whatever
		// cell.lightTheme says.
		if(cell.theme == 2) {
			int col = cell.backgroundColor;
			Color.colorToHSV(col, hsvBuffer);
			if(hsvBuffer[2] < 0.5f) {
				light = true;
			}
		}
		float MIN_RATIO = 0.8f;
		float low = 1 - MIN_RATIO; // 0.2f
		float diffLow = low;
		float diffHigh = 1 - MIN_RATIO; // 0.2f
		float MAX_CHANGE = 0.15f;
		boolean bright = cell.backgroundAlpha >= MIN_RATIO;
		if(light) {
			// Light cells: foreground alpha is backgroundAlpha + 0.2 capped at 1, e.g. 0.9 gives 1.0.
			// Background uses the raw backgroundAlpha.
			state.alpha = Math.min(diffLow + cell.backgroundAlpha, 1);
			if(background) {
				state.alpha = cell.backgroundAlpha;
			}
		} else {
			boolean useLow = false;
			// Dark cells: foreground alpha is backgroundAlpha, raised to 0.2 when backgroundAlpha <= 0.2. Background
			// is backgroundAlpha - 0.2 floored at 0, e.g. 0.5 gives 0.3.
			state.alpha = Math.max(cell.backgroundAlpha - diffLow, 0);
			useLow = cell.backgroundAlpha <= low;
			if(!background) {
				state.alpha = useLow ? low : cell.backgroundAlpha;
			}
		}

		if(bright && light && background) {
			int col = cell.backgroundColor;
			Color.colorToHSV(col, hsvBuffer);
			// pos runs from 0 at backgroundAlpha 0.8 to 1 at backgroundAlpha 1.0, e.g. backgroundAlpha 0.9 gives 0.5, and then
			// value is raised and saturation lowered by 0.075.
			float pos = (diffHigh - (1 - cell.backgroundAlpha)) / diffHigh;
			float change = MAX_CHANGE * pos;
			hsvBuffer[2] += change;
			hsvBuffer[1] = Math.max(0, hsvBuffer[1] - change);
			hsvBuffer[2] = Math.min(1, hsvBuffer[2]);
			col = Color.HSVToColor(hsvBuffer);
			state.color = col;
		}

		if(bright && !light && background) {
			int col = cell.backgroundColor;
			Color.colorToHSV(col, hsvBuffer);
			float pos = (diffHigh - (1 - cell.backgroundAlpha)) / diffHigh;
			// Saturation drops by up to a third and value moves toward 1 by the fraction pos. At
			// backgroundAlpha 1.0 the value becomes exactly 1.
			hsvBuffer[1] = hsvBuffer[1] - (hsvBuffer[1] / 3) * pos;
			float change = pos * (1 - hsvBuffer[2]);
			hsvBuffer[2] += change;
			col = Color.HSVToColor(hsvBuffer);
			state.color = col;
		}

		return state;
	}

	public static class ColorState {
		public int color;

		public float alpha = 1;

		@Override
		public String toString() {
			return String.format("col=%d,alpha=%f", color, alpha);
		}
	}
}
