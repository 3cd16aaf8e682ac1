/*
 * Wraps one texture and a map from frame names to rectangles within it, and hands out regions or
 * sprites either for one name or for every name that starts with a prefix. Prefix lookups go
 * through listNames, which filters and sorts the keys, then call getRegion once per name. dispose
 * releases the texture and drops both references, so no lookup may follow it.
 */
package rs.lib.gl.sprite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import rs.lib.core.BuildFlags;
import rs.lib.display.Rectangle;
import rs.lib.texture.Texture;
import rs.lib.texture.TextureRegion;
import rs.lib.texture.TextureSprite2;

public class SpriteAtlas {

	private Texture texture;
	private Map<String, Rectangle> frames;

	public SpriteAtlas(Texture texture, Map<String, Rectangle> frames) {
		this.texture = texture;
		this.frames = frames;
	}

	public void dispose () {
		texture.dispose();
		texture = null;
		frames = null;
	}

	public TextureSprite2 getFrame (String name) {
		TextureRegion region = getRegion(name);
		TextureSprite2 frame = null;
		if (region == null) return frame;
		frame = new TextureSprite2(region);
		frame.name = name;
		return frame;
	}

	public TextureRegion getRegion(String name) {
		// A missing name yields null, except in profiling builds, where it throws instead.
		Rectangle rect = frames.get(name);
		TextureRegion r = null;
		if (rect != null)
			r = new TextureRegion(texture, rect);
		else if (BuildFlags.profilingEnabled)
			throw new RuntimeException("BETA, region not found, name=" + name);
		return r;
	}

	public TextureRegion[] getRegions(String nameMask) {
		return collectRegions(nameMask, null);
	}

	/**
	 * When output is given, the new regions are appended after its existing items and the returned
	 * array holds all of them; for example, two items already there plus three matches give five.
	 */
	public TextureRegion[] collectRegions(String nameMask, ArrayList<TextureRegion> output) {
		if (output == null) {
			output = new ArrayList<>();
		}
		ArrayList<String> names = listNames(nameMask);
		for (String name : names) {
			TextureRegion region = getRegion(name);
			output.add(region);
		}
		return output.toArray(new TextureRegion[0]);
	}

	// Names starting with the mask, sorted case-insensitively
	public ArrayList<String> listNames (String mask) {
		ArrayList<String> all = new ArrayList<>();
		for (String name : frames.keySet()) {
			if (name.indexOf(mask) == 0)
				all.add(name);
		}


		Collections.sort(all, (String a, String b) -> {
			if (a == null && b == null) return 0;
			if (a == null) return -1;
			if (b == null) return 1;
			return a.compareToIgnoreCase(b);
		});

		return all;
	}

	public Texture getTexture() {
		return texture;
	}

	public Rectangle getRegionData (String name) {
		return frames.get(name);
	}
}
