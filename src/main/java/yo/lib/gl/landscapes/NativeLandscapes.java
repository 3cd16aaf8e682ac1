/*
 * Describes each native landscape as an Item: id, display name, drawing class, and land size.
 * create turns an Item into a LandscapeInfo. The manifest it builds carries the name, the "class"
 * type and the size as the default view. The info also gets the landscape class and a local asset
 * path. find looks an Item up by id.
 */
package yo.lib.gl.landscapes;

import yo.lib.gl.landscape.NewYearLandscape;
import yo.lib.gl.landscape2.MainLandscape;
import yo.lib.gl.holiday.HolidayLandscape;
import yo.lib.gl.mediterranean.MediterraneanLandscape;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeManifest;

/**
 * The native landscapes: id, name and the class that draws each, and the LandscapeInfo that
 * registers one in LandscapeInfoCollection.
 */
public final class NativeLandscapes {
	/**
	 * Manifest type marking a landscape as drawn by a class.
	 */
	public static final String TYPE_CLASS = "class";

	public static final class Item {
		public final String id;
		public final String name;
		public final Class<? extends Landscape> landscapeClass;
		/** The land's size in vector units, as a manifest's default view gives it (LandPart reads it). */
		public final int width;
		public final int height;

		public Item(String id, String name, Class<? extends Landscape> landscapeClass, int width, int height) {
			this.id = id;
			this.name = name;
			this.landscapeClass = landscapeClass;
			this.width = width;
			this.height = height;
		}
	}

	/*
	 * Sizes as the classes place things: the village's horses walk from x 0 to 960 and its ground
	 * lies at 855..930; the town's cars start at the edges, x 0 and 1540, its snowman stands at 1160.
	 */
	public static final Item[] natives = new Item[] {
			new Item(NativeLandscapeIds.VILLAGE, "Village", MainLandscape.class, 960, 1000),
			new Item(NativeLandscapeIds.TOWN, "Town", NewYearLandscape.class, 1540, 1200),
			new Item(NativeLandscapeIds.AMERICANA, "Americana", HolidayLandscape.class, 1540, 1200),
			new Item(NativeLandscapeIds.SEASIDE, "Seaside", MediterraneanLandscape.class, 960, 1000)
	};

	private NativeLandscapes() {
	}

	public static Item find(String id) {
		for (Item item : natives) {
			// A null id never equals an item's id, so it falls through and returns null, as an
			// unknown id does.
			if (item.id.equals(id)) return item;
		}
		return null;
	}

	/**
	 * Builds the info of a native landscape; its files (atlases, sounds) are read from
	 * dir/<last part of the id> under the assets.
	 */
	@SuppressWarnings("unchecked")
	public static LandscapeInfo create(String dir, Item item) {
		// A null item gives a null info, so create(dir, find(id)) returns null for an unknown id.
		if (item == null) return null;
		LandscapeInfo info = new LandscapeInfo(item.id);
		LandscapeManifest manifest = new LandscapeManifest();
		manifest.setName(item.name);
		manifest.setType(TYPE_CLASS);
		manifest.getDefaultView().setWidth(item.width);
		manifest.getDefaultView().setHeight(item.height);
		info.setManifest(manifest);
		// The cast is unchecked because the setter takes Class<Landscape> while the item holds a
		// subclass type.
		info.setLandscapeClass((Class<Landscape>) item.landscapeClass);
		// Takes the text after the last dot. Example: dir "landscapes" and an id ending ".town"
		// give "landscapes/town". An id with no dot keeps the whole id.
		info.setLocalPath(dir + "/" + item.id.substring(item.id.lastIndexOf('.') + 1));
		return info;
	}
}
