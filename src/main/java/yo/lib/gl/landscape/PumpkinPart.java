/*
 * Swaps a tree sprite for a pumpkin. doAttach finds the body, pot and snow sprites inside the
 * part's display object, then visibility and color are refreshed on attach and again on
 * stage-model day and light changes. A pumpkin shows only when pumpkinAllowed is set, a pot sprite
 * exists, the day reports notable date 1 and the season is not winter. While shown, the pumpkin is
 * a child of the container and the body sprite is hidden; pumpkinShown keeps showPumpkin and
 * hidePumpkin strictly alternating.
 */
package yo.lib.gl.landscape;

import rs.lib.core.color.ColorTransform;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.util.ObjectUtils;

import yo.lib.gl.effects.halloween.Pumpkin;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.location.climate.SeasonMap;

public class PumpkinPart extends LandscapePart {
	private DisplayObjectContainer container;
	private DisplayObject snowSprite;
	private DisplayObject bodySprite;
	private DisplayObject potSprite;
	private Pumpkin pumpkin;
	/**
	 * Mirrors whether a pumpkin is currently attached; hidePumpkin must only run while this is
	 * true, because it removes and disposes the pumpkin.
	 */
	private boolean pumpkinShown;
	private float[] colorTransform = ColorTransform.instance.identity();
	public boolean pumpkinAllowed = false;

	public PumpkinPart(String name) {
		super(name);
		this.pumpkinShown = false;
	}

	/**
	 * Example: a dob holding "snow" and "body", where "body" holds "body" and "pot", gives
	 * container = outer body, bodySprite = inner body and potSprite = pot. If the dob is not a
	 * container, container and potSprite stay null, so no pumpkin is ever shown or hidden.
	 */
	protected void doAttach() {
		bodySprite = this.getDob();
		if (bodySprite instanceof DisplayObjectContainer) {
			container = (DisplayObjectContainer)bodySprite;
			snowSprite = container.getChildByName("snow");
			if (snowSprite != null) {
				bodySprite = container.getChildByName("body");
			}
			if (bodySprite instanceof DisplayObjectContainer) {
				container = (DisplayObjectContainer)bodySprite;
				bodySprite = container.getChildByName("body");
				potSprite = container.getChildByName("pot");
			}
			// With no "body" child found, the container itself is tinted and hidden.
			if (bodySprite == null) {
				bodySprite = container;
			}
		}
		this.updatePumpkinVisibility();
		this.applyColorTransform();
	}

	protected void doDetach() {
		if (this.pumpkinShown) {
			this.hidePumpkin();
		}

		this.pumpkinShown = false;
	}

	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.day) {
			this.updatePumpkinVisibility();
		}

		if (delta.all || delta.light) {
			this.applyColorTransform();
		}

	}

	private void applyColorTransform() {
		float distance = 225;
		// The distance 225 matches the pumpkin's distance, and the same array is refilled on each
		// call.
		stageModel.findColorTransform(colorTransform, distance);
		bodySprite.setColorTransform(colorTransform);
		if (potSprite != null) {
			potSprite.setColorTransform(colorTransform);
		}
		if (snowSprite != null) {
			this.setDistanceColorTransform(snowSprite, distance, "snow");
		}
	}

	private void updatePumpkinVisibility() {
		YoStageModel model = this.getStageModel();
		String seasonId = model.getDay().getSeasonId();
		boolean shown = this.pumpkinAllowed && potSprite != null && model.getDay().isNotableDate(1) && !ObjectUtils.equal(seasonId, SeasonMap.SEASON_WINTER);
		if (this.pumpkinShown != shown) {
			this.pumpkinShown = shown;
			if (shown) {
				this.showPumpkin();
			}
			else {
				this.hidePumpkin();
			}
		}

	}

	private void showPumpkin() {
		float scale = this.getVectorScale();
		this.pumpkin = new Pumpkin(this.getLandscapeView());
		// Math.random lies in [0,1), so the factor is in [0.9, 1.1) and the scale in [0.405,
		// 0.495).
		this.pumpkin.setScale((float)(0.44999999999999996 * (1.0D + 0.1D * (Math.random() - 0.5D) * 2.0D)));
		this.pumpkin.setWorldX(0.0F);
		this.pumpkin.setWorldY(-18.0F * scale);
		// This gives a tilt within ±10 degrees in radians; for example, a random 0.75 gives 5
		// degrees, about 0.0873.
		this.pumpkin.setRotation((float)((Math.random() - 0.5D) * 10.0D * 2.0D * Math.PI / 180.0D));
		this.pumpkin.distance = 225.0F;
		this.container.addChild(this.pumpkin);
		this.bodySprite.setVisible(false);
	}

	private void hidePumpkin() {
		this.container.removeChild(this.pumpkin);
		this.pumpkin.dispose();
		this.pumpkin = null;
		this.bodySprite.setVisible(true);
	}
}
