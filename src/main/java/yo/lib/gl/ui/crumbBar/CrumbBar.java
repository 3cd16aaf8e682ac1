/*
 * Shows page dots in a row, one per page, with the selected one in its own texture. Every change
 * of count, selection or texture rebuilds all the sprites, and layout places them left to right
 * with gap between them. Nothing is shown until the plain crumb texture is set.
 */
package yo.lib.gl.ui.crumbBar;

import java.util.ArrayList;

import rs.lib.gl.control.Control;
import rs.lib.texture.TextureRegion;
import rs.lib.texture.TextureSprite2;

/**
 * A row of page dots ("crumbs"): one per page, the selected page's dot drawn with its own texture.
 * The skin sets both textures.
 */
public class CrumbBar extends Control {
	public float gap = 4;

	private TextureRegion myCrumbTexture;
	private TextureRegion mySelectedCrumbTexture;
	private final ArrayList<TextureSprite2> myCrumbs = new ArrayList<TextureSprite2>();
	private int myCount = 0;
	private int mySelectedIndex = 0;

	public CrumbBar() {
		name = "crumbBar";
	}

	public void setCrumbTexture(TextureRegion region) {
		myCrumbTexture = region;
		rebuild();
	}

	public void setSelectedCrumbTexture(TextureRegion region) {
		mySelectedCrumbTexture = region;
		rebuild();
	}

	public void setCount(int value) {
		if (myCount == value) return;
		myCount = value;
		// Pulls the selection back into range: count 5 with selection 4, changed to count 3,
		// selects 2; count 0 selects 0.
		if (mySelectedIndex >= value) mySelectedIndex = Math.max(0, value - 1);
		rebuild();
	}

	public int getCount() {
		return myCount;
	}

	public void setSelectedIndex(int value) {
		// Only the lower bound is clamped; an index at or past the count leaves every crumb on the
		// plain texture.
		if (value < 0) value = 0;
		if (mySelectedIndex == value) return;
		mySelectedIndex = value;
		rebuild();
	}

	public int getSelectedIndex() {
		return mySelectedIndex;
	}

	private void rebuild() {
		// All crumbs are thrown away and made anew, even when only the selection changed.
		for (TextureSprite2 crumb : myCrumbs) removeChild(crumb);
		myCrumbs.clear();
		if (myCrumbTexture == null) {
			invalidate();
			return;
		}
		for (int i = 0; i < myCount; i++) {
			// Without a selected texture, the selected crumb falls back to the plain one.
			TextureRegion region = i == mySelectedIndex && mySelectedCrumbTexture != null ? mySelectedCrumbTexture : myCrumbTexture;
			TextureSprite2 crumb = new TextureSprite2(region);
			addChild(crumb);
			myCrumbs.add(crumb);
		}
		invalidate();
	}

	@Override
	protected void doLayout() {
		// Three crumbs 10 wide with gap 4 sit at x 0, 14 and 28; removing the trailing gap gives
		// width 38, and the height is the tallest crumb.
		float x = 0;
		float h = 0;
		for (TextureSprite2 crumb : myCrumbs) {
			crumb.setX(x);
			crumb.setY(0);
			x += crumb.getWidth() + gap;
			h = Math.max(h, crumb.getHeight());
		}
		if (!myCrumbs.isEmpty()) x -= gap;
		setSizeInternal(x, h, false);
	}
}
