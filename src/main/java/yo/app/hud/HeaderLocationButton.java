/*
 * Lays out a location label inside a skinned control, mirrored when LocaleManager.mirrorLayout is
 * set. An optional geolocation icon and the text sit at the leading side, and an optional search
 * icon sits at the trailing side. The text fields are built from the stage's fonts the first time
 * the control reaches a stage, so layout and applyColors depend on that having happened. The three
 * setters choose what is shown, and each one invalidates only when its value changes. When both
 * primary and secondary strings are set, each is cut with an ellipsis to maxTextWidth.
 */
package yo.app.hud;

import rs.lib.AppLog;
import rs.lib.l.c.host.SignalSlots;
import rs.lib.l.c.host.ViewController;
import rs.lib.gl.control.SkinControl;
import rs.lib.locale.LocaleManager;
import rs.lib.texture.TextureSprite2;
import rs.lib.texture.text.TextField;
import rs.lib.util.ObjectUtils;

/**
 * Header location control. Shows a primary and an optional secondary line of text,
 * or a single line when the tertiary text is set.
 */
public class HeaderLocationButton extends SkinControl {

	public TextureSprite2 searchIcon;
	public TextureSprite2 geoLocationIcon;
	private TextField primaryText;
	private TextField secondaryText;
	private final ButtonBar ownerBar;
	private String primaryString;
	private String secondaryString;
	private String tertiaryString;
	public float maxTextWidth = Float.NaN;

	public HeaderLocationButton(ButtonBar ownerBar) {
		super(null);
		this.ownerBar = ownerBar;
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		// The null check keeps the fields from being created again when the control is re-added to
		// a stage.
		if (primaryText == null) {
			SignalSlots skin = getStage().getViewController().getStageHolder();
			primaryText = new TextField(skin.getPrimaryFont());
			addChild(primaryText);
			secondaryText = new TextField(skin.getSecondaryFont());
			addChild(secondaryText);
			secondaryText.setVisible(false);
		}
	}

	@Override
	protected void doContentLayout() {
		// A zero width means the control has not been sized, and the computed text width would be
		// negative.
		if (this.getWidth() == 0) {
			return;
		}

		TextField primaryText = this.primaryText;

		boolean isRtl = LocaleManager.mirrorLayout;
		float density = getStage().getViewController().getScale();
		float interval = 8 *  density;

		float iconWidth = 0;
		float textWidth = getWidth() - this.paddingLeft;

		float gap = 12 * density;
		if (this.searchIcon != null) {
			iconWidth += gap * 2;
			iconWidth  += this.searchIcon.getWidth();
		}
		// Text width is the width minus left padding, minus the search icon with a gap on each
		// side, minus the geo icon and its interval when shown; width 300, padding 16, density 2
		// and a 48-wide search icon with the geo icon hidden give 284 - 96 = 188.
		float maxWidth = textWidth - iconWidth;

		if (geoLocationIcon.isVisible()) {
			maxWidth -= geoLocationIcon.getWidth() + interval;
		}

		// Stored so that the two-line branch below truncates against the same limit.
		this.maxTextWidth = maxWidth; 

		if (maxWidth < 10) {
			AppLog.logAnalyticsAssert(
				"HeaderLocationButton.maxWidth is small",
				"maxWidth=" + maxWidth + ", getIconWidth()=" + getWidth() + ", gap=" + interval +
					", searchIcon=" + (searchIcon != null ? searchIcon.getWidth() : "null") +
					", geoLocationIcon=" + (geoLocationIcon != null ? geoLocationIcon.getWidth() : "null" + ", paddingLeft=" + paddingLeft)
			);
		}

		float x0 = this.paddingLeft;
		// In mirrored layouts positions are negative offsets running leftward, so the padding is
		// negated and each element's width is subtracted before it is placed.
		if (isRtl) {
			x0 = -this.paddingLeft;
		}
		float centerY =  getHeight() / 2f;

		TextureSprite2 geoIcon = geoLocationIcon;
		if (geoIcon.isVisible()) {
			if (isRtl) {
				x0 -= geoIcon.getWidth();
			}
			geoIcon.setX(x0);
			if (isRtl) {
				x0 -= interval;
			} else {
				x0 += interval + geoIcon.getWidth();
			}
		}

		// Fields given a max width may wrap to two lines; the two-line path clears the max width
		// and truncates to one line instead.
		primaryText.setMaxLines(2);

		if (tertiaryString != null) {
			primaryText.setMaxWidth(maxWidth);
			primaryText.setText(this.tertiaryString);
			secondaryText.setVisible(false);
		} else {
			boolean hasTwoLines = this.secondaryString != null;
			secondaryText.setVisible(hasTwoLines);
			if (hasTwoLines) {
				wrapTextToField(primaryText, primaryString, maxTextWidth);
				wrapTextToField(secondaryText, secondaryString, maxTextWidth);
			} else {
				primaryText.setMaxWidth(maxWidth);
				primaryText.setText(primaryString);
			}
		}

		if (isRtl) {
			// Mirrored text is right-aligned to the cursor by stepping back its measured width.
			x0 -= primaryText.getTextWidth();
		}
		primaryText.setX(x0);
		if (secondaryText.isVisible()) {
			float yPrimary = 8 * density;
			primaryText.setY(yPrimary);
			secondaryText.setY(yPrimary + primaryText.getTextHeight() + 4 * density);
			secondaryText.setX(x0);
			TextureSprite2 geoLocationIcon = this.geoLocationIcon;
			if (geoLocationIcon.isVisible()) {
				geoLocationIcon.setY(primaryText.getY() + primaryText.getTextHeight() / 2 - geoLocationIcon.getHeight() / 2);
			}
		} else {
			primaryText.setY(centerY -  primaryText.getTextHeight() / 2);
		}

		if (geoLocationIcon != null) {
			int lineHeight = primaryText.getFontStyle().getLineHeight();
			// This runs after the two-line branch and replaces its icon y, centring the icon on
			// the font's line height rather than the measured text height.
			geoLocationIcon.setY(lineHeight / 2 + primaryText.getY() - geoLocationIcon.getHeight() / 2);
		}

		if (this.searchIcon != null) {
			TextureSprite2 theSearchIcon = this.searchIcon;
			float x = getWidth() - this.searchIcon.getWidth() - gap;
			// The search icon sits one gap inside the trailing edge: width - iconWidth - gap
			// normally, or -width + gap when mirrored.
			theSearchIcon.setX(isRtl ? -getWidth() + gap : x);
			theSearchIcon.setY(centerY - searchIcon.getHeight() / 2);
		}
	}


	public void setPrimaryText(String value) {
		if (!ObjectUtils.equal(primaryString, value)) {
			primaryString = value;
			// A non-null primary string leaves tertiary mode; a null one leaves the tertiary
			// string as it is.
			if (value != null) tertiaryString = null;
			invalidate();
		}
	}

	public void setSecondaryText(String value) {
		if (!ObjectUtils.equal(secondaryString, value)) {
			secondaryString = value;
			invalidate();
		}
	}

	public void setTertiaryText(String value) {
		if (!ObjectUtils.equal(tertiaryString, value)) {
			tertiaryString = value;
			if (value != null) {
				// A non-null tertiary string clears the other two, so layout shows them again only
				// after they are set anew.
				primaryString = null;
				secondaryString = null;
			}
			invalidate();
		}
	}

	/**
	 * Shortens text by dropping its last character and appending "..." until the measured width
	 * fits, for at most 200 rounds; text that already fits or is null is shown unchanged.
	 */
	private void wrapTextToField(TextField label, String text, float maxTextWidth) {
		if (Float.isNaN(maxTextWidth)) {
			AppLog.analyticsAssertAction("HeaderLocationButton.wrapTextToField(), maxWidth is not NaN.");
			return;
		}
		// Clearing the max width lets the label measure the full text on one line instead of
		// wrapping it.
		label.setMaxWidth(Float.NaN);
		label.setText(text);
		if (text == null) {
			AppLog.analyticsAssertAction("text is null");
			return;
		} else if (label.getTextWidth() <= maxTextWidth) {
			return;
		}
		int i = 0;
		while (i < 200) {
			if (text.length() == 0) break;
			text = text.substring(0, text.length() - 1);
			label.setText(text + "...");
			if (label.getTextWidth() <= maxTextWidth) break;
			i++;
		}
		// A count of 200 means the cap ended the loop, and the last shortened text stays shown.
		if (i == 200) {
			AppLog.analyticsAssertAction("HeaderLocationButton.wrapTextToField(), too many iterations.");
		}
	}

	public void applyColors() {
		// Colour and alpha come from the stage's view controller and go to both lines, so the text
		// fields must already exist.
		ViewController skin = this.getStage().getViewController();
		int color = skin.getIntValue("color");
		float alpha = skin.getFloatValue("alpha");
		this.primaryText.setColor(color);
		this.primaryText.setAlpha(alpha);
		this.secondaryText.setColor(color);
		this.secondaryText.setAlpha(alpha);
	}

}
