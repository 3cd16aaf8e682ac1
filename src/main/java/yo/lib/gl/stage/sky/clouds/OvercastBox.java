/*
 * Creates a DoubleBitmapCloudSheet from the ClassicSky overcast texture the first time the
 * overcast phase is above zero. After that it shows or hides the sheet by that phase. Each layout
 * sizes the sheet to the box, sets the drift speeds of its two layers from the screen wind, and
 * colours it from the overcast sheet light, using the darker pair during a thunderstorm. Play
 * state passes to the sheet in doContentPlay and when the sheet is created.
 */
package yo.lib.gl.stage.sky.clouds;

import rs.lib.event.DataEvent;
import rs.lib.color.ColorUtils;
import rs.lib.texture.Texture;

import yo.lib.gl.stage.sky.ClassicSky;
import yo.lib.gl.stage.sky.Sky;
import yo.lib.gl.stage.sky.SkyPartBox;
import yo.lib.gl.stage.sky.model.SkyModel;
import yo.lib.gl.stage.sky.model.SkyModelDelta;

/**
 * The overcast sheet: two layers of the overcast texture drifting with the wind, coloured by the
 * overcast sheet light, and as opaque as the sky is overcast (its overcast transition phase).
 */
public class OvercastBox extends SkyPartBox {
	private DoubleBitmapCloudSheet mySheet;

	public OvercastBox(Sky sky) {
		super(sky);
		name = "overcast";
	}

	@Override
	protected void doDispose() {
		// Only drops the reference; removing the sheet as a child is left to super.doDispose.
		mySheet = null;
		super.doDispose();
	}

	@Override
	protected void doContentVisible(boolean value) {
		if (value) invalidate();
	}

	@Override
	protected void doContentPlay(boolean value) {
		// Before the sheet exists, play is only kept in myIsContentPlay and applied when the sheet
		// is created.
		if (mySheet != null) mySheet.setPlay(value);
	}

	@Override
	protected void doSkyChange(DataEvent e) {
		SkyModelDelta delta = (SkyModelDelta) e.data;
		// Thunder changes also trigger a layout, unlike the horizon band, since the sheet light
		// can change with a flash.
		if (delta.all || delta.size || delta.stageDelta != null && (delta.stageDelta.all || delta.stageDelta.weather || delta.stageDelta.light || delta.stageDelta.thunder)) {
			invalidate();
		}
	}

	/**
	 * Foreground (the cloud texture) and background colours of the sheet under the given overcast
	 * sheet light.
	 */
	public static int[] computeColors(int sheetLightColor, boolean thunderstorm) {
		int fg = thunderstorm ? SkyModel.DARK_OVERCAST_FOREGROUND : SkyModel.OVERCAST_FOREGROUND;
		int bg = thunderstorm ? SkyModel.DARK_OVERCAST_BACKGROUND : SkyModel.OVERCAST_BACKGROUND;
		// Element 0 is the foreground and element 1 the background, both multiplied by the sheet
		// light.
		return new int[] {ColorUtils.multiply(fg, sheetLightColor), ColorUtils.multiply(bg, sheetLightColor)};
	}

	@Override
	protected void doLayout() {
		float phase = getStageModel().momentModel.weather.sky.getOvercastTransitionPhase();
		// A phase of zero or less hides the sheet and disables it.
		boolean visible = phase > 0;
		if (visible && mySheet == null) {
			Texture texture = mySky instanceof ClassicSky ? ((ClassicSky) mySky).getOvercastTexture() : null;
			// Without a texture the sheet is not created and layout stops. A later layout tries
			// again.
			if (texture == null) return;
			mySheet = new DoubleBitmapCloudSheet();
			mySheet.setTexture(texture);
			// Play may have been set before the sheet existed, so it is copied here.
			mySheet.setPlay(myIsContentPlay);
			addChild(mySheet);
		}
		if (mySheet == null) return;
		mySheet.setVisible(visible);
		mySheet.setEnabled(visible);
		if (!visible) return;
		// Rounded up, so the sheet covers fractional box sizes.
		mySheet.setSize((int) Math.ceil(myWidth), (int) Math.ceil(myHeight));
		float wind = getStageModel().getWindSpeed2d();
		// Layer 0 drifts at 7.5 plus the wind, and layer 1 at -45 plus three times the wind. A
		// wind of 5 gives 12.5 and -30.
		mySheet.setLayerPixelPerSecond(0, 7.5f + wind, 0.8870979f);
		mySheet.setLayerPixelPerSecond(1, -45 + wind * 3, -1.7741958f);
		boolean storm = getStageModel().momentModel.weather.sky.thunderstorm.have();
		int[] colors = computeColors(getStageModel().light.getOvercastSheetLightColor(), storm);
		// Both colours take the overcast phase as their second argument.
		mySheet.setForeground(colors[0], phase);
		mySheet.setBackground(colors[1], phase);
	}
}
