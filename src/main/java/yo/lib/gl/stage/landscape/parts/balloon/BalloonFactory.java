/*
 * Paints a freshly built balloon symbol with a random design. The symbol's "body_mc" child holds
 * cells named "p<row>_<col>" (1-based, 5 rows by 9 columns). Each fill helper walks that grid and
 * colours every cell it finds, skipping missing ones. randomiseBalloon is the only public entry:
 * it toggles the "sign_mc" logo, then chooses rainbow, flag or plain patterns. The stage model is
 * read only when picking a flag.
 */
package yo.lib.gl.stage.landscape.parts.balloon;

import rs.lib.AppLog;
import rs.lib.color.ColorUtils;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.locale.LocaleManager;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.model.YoStageModel;

public class BalloonFactory {
	/**
	 * Read only by paintRandomFlag, which checks the location info, so it must have a location
	 * whenever flag index 5 is rolled.
	 */
	private final YoStageModel myStageModel;
	
	public BalloonFactory(YoStageModel model) {
		myStageModel = model;
	}

	private static final int PASTEL_BLUE = 0x1d89d5;
    private static final int PASTEL_BLACK = 0x3F3F3F;
	private static final int PASTEL_ORANGE = 0xfeaa42;
	private static final int PASTEL_GREEN = 0x69B24C;
	private static final int PASTEL_PURPLE = 0x8B75A5;
	private static final int PASTEL_YELLOW = 0xF6EA38;
	private static final int PASTEL_RED = 0xdc6569;
	private static final int WHITE = 0xFFFFFF;
	
	/**
	 * paintSolid picks one entry, so a solid balloon gets a single colour on every cell.
	 */
	private static int[] SOLID_COLORS = new int[] {PASTEL_BLUE, PASTEL_RED, PASTEL_GREEN, WHITE, PASTEL_PURPLE, PASTEL_ORANGE};
	/**
	 * Each entry is a two-colour int[] cast back in paintStripes; three pairs combine a colour
	 * with its own brightness-adjusted (+0.2) variant.
	 */
	private static Object[] PAIR_PATTERNS = new Object[] {new int[] {PASTEL_ORANGE, WHITE}, new int[] {PASTEL_GREEN, ColorUtils.adjustBrightness(PASTEL_GREEN, .2f)}, new int[] {PASTEL_BLUE, ColorUtils.adjustBrightness(PASTEL_BLUE, .2f)}, new int[] {PASTEL_RED, ColorUtils.adjustBrightness(PASTEL_RED, .2f)}, new int[] {PASTEL_BLUE, PASTEL_RED}, new int[] {PASTEL_RED, WHITE}};
	
	/**
	 * CROSS marks columns 3-4 and row 2 with 1, so fillMatrix paints a cross in color1 on a color2
	 * field.
	 */
	private static final int INDEX_RUSSIA = 5; private static final int[][] CROSS = new int[][] {{ 0,0,0,1,1,0,0,0,0 }, { 0,0,0,1,1,0,0,0,0 }, { 1,1,1,1,1,1,1,1,1 }, { 0,0,0,1,1,0,0,0,0 }, { 0,0,0,1,1,0,0,0,0 }};

	/**
	 * Rows 0-1 are all 0x0263b4; in rows 2-4 even columns are white and odd columns red, e.g. row
	 * 3 col 0 is white and col 1 is red.
	 */
	private static void fillUsa(DisplayObjectContainer instance) {
		DisplayObjectContainer body = (DisplayObjectContainer)instance.getChildByName("body_mc");
		int rows = 5;
		int cols = 9;
		for(int row = 0; row<rows; row++) {
			for(int col = 0; col<cols; col++) {
				DisplayObject p = body.getChildByName("p" + (row + 1) + "_" + (col+1));
				if(p == null) continue;
				int color = 0x0263b4;
				if(row>1) {
					color = 0xdd2853;
					if(col%2 == 0) color = WHITE;
				}
				p.setColor(color);
			}
		}
	}
	
	/**
	 * The matrix needs at least 5 rows of at least 9 entries; any value other than 1 takes color2.
	 */
	private static void fillMatrix(DisplayObjectContainer instance, int[][] matrix, int color1, int color2) {
		DisplayObjectContainer body = (DisplayObjectContainer)instance.getChildByName("body_mc");
		int rows = 5;
		for(int row = 0; row<rows; row++) {
			int color;
			int[] matrixRow = matrix[row];
			int cols = 9;
			for(int col = 0; col<cols; col++) {
				DisplayObject p = body.getChildByName("p" + (row + 1) + "_" + (col+1));
				if(p == null) continue;
				int v = matrixRow[col];
				color = v == 1 ? color1 : color2;
				p.setColor(color);
			}
		}
	}
	
	private static void fillStripes(DisplayObjectContainer instance, int[] colors, boolean rows) {
		fillStripes(instance, colors, rows, false);
	}
	
	/**
	 * Colour is chosen by row (rows true) or column index plus an offset, wrapped by the array
	 * length. Example: a 2-colour pair with offset 1 gives col 0 -> colors[1], col 1 -> colors[0].
	 * A 5-colour array on rows or 9-colour array on columns maps one colour per stripe.
	 */
	private static void fillStripes(DisplayObjectContainer instance, int[] colors, boolean rows, boolean random) {
		int offset = 0;
		// offset lies in 0..length-1, so a random start only rotates the pattern and never shifts
		// past the array.
		if(random) offset = (int)Math.floor(Math.random() * colors.length);
		DisplayObjectContainer body = (DisplayObjectContainer)instance.getChildByName("body_mc");
		int rowCount = 5;
		int cols = 9;
		for(int row = 0; row<rowCount; row++) {
			for(int col = 0; col<cols; col++) {
				DisplayObject p = body.getChildByName("p" + (row + 1) + "_" + (col+1));
				if(p == null) continue;
				int index = rows ? row : col;
				int color = colors[(index + offset) % colors.length];
				p.setColor(color);
			}
		}
	}
	
	private static void fillRandomCells(DisplayObjectContainer instance, int[] colors) {
		DisplayObjectContainer body = (DisplayObjectContainer)instance.getChildByName("body_mc");
		int rowCount = 5;
		int cols = 9;
		for(int row = 0; row<rowCount; row++) {
			for(int col = 0; col<cols; col++) {
				DisplayObject p = body.getChildByName("p" + (row + 1) + "_" + (col+1));
				if(p == null) continue;
				// Each cell draws its own colour, so neighbouring cells may repeat.
				int index = (int)Math.floor(Math.random() * colors.length);
				int color = colors[index];
				p.setColor(color);
			}
		}
	}

    private void paintRandomFlag(DisplayObjectContainer instance) {
        // Uniform over 0..8, one value per case below.
        int index = (int)Math.floor(Math.random() * 9);
        // Ukrainian locations and locales get flag 4 instead of flag 5
        if(index == INDEX_RUSSIA && (myStageModel.getLocation().getInfo().isUkraine() || LocaleManager.getLocale().toLowerCase().indexOf("uk") != -1)) {
            index = 4;
        }
        switch(index) {
        case 0:
            fillStripes(instance, new int[] {PASTEL_RED, PASTEL_RED, WHITE, PASTEL_RED, PASTEL_RED}, true);
            break;
        case 1:
            fillStripes(instance, new int[] {PASTEL_RED, PASTEL_RED, PASTEL_RED, WHITE, WHITE, WHITE, PASTEL_BLUE, PASTEL_BLUE, PASTEL_BLUE}, false);
            break;
        case 2:
            fillStripes(instance, new int[] {PASTEL_BLACK, PASTEL_BLACK, PASTEL_RED, PASTEL_YELLOW, PASTEL_YELLOW}, true);
            break;
        case 3:
            fillStripes(instance, new int[] {PASTEL_GREEN, PASTEL_GREEN, PASTEL_GREEN, WHITE, WHITE, WHITE, PASTEL_RED, PASTEL_RED, PASTEL_RED}, false);
            break;
        case 4:
            fillStripes(instance, new int[] {PASTEL_RED, PASTEL_RED, WHITE, PASTEL_BLUE, PASTEL_BLUE}, true);
            break;
        case INDEX_RUSSIA:
            fillStripes(instance, new int[] {WHITE, WHITE, PASTEL_BLUE, PASTEL_RED, PASTEL_RED}, true);
            break;
        case 6:
            fillMatrix(instance, CROSS, PASTEL_YELLOW, PASTEL_BLUE);
            break;
        case 7:
            fillMatrix(instance, CROSS, PASTEL_BLUE, PASTEL_RED);
            break;
        case 8:
            fillUsa(instance);
            break;
        default:
            AppLog.logSevere("Unexpected balloon flag");
        }
    }
	
	/**
	 * Logo shows 20% of the time. A second draw sends 20% to rainbow (half squares, half stripes),
	 * 50% to a flag and 30% to plain patterns.
	 */
	public void randomiseBalloon(DisplayObjectContainer instance) {
		double r = Math.random();
		boolean hasLogo = r < .2;

        // "sign_mc" must exist in the symbol; its result is used without a null check.
        DisplayObject logo = instance.getChildByName("sign_mc");
        logo.setVisible(hasLogo);
		
		r = (float)Math.random();
		if(r < .2) {
			if(Math.random() < .5) {
				paintRainbowSquares(instance);
			}
			else {
				paintRainbowStripes(instance);
			}
		}
        else if(r < 0.7) {
            paintRandomFlag(instance);
		}
		else {
            // With no logo c is 1, so i is always 0 and the balloon gets stripes; with a logo i is
            // 0 or 1, so solid colours appear only on logo balloons.
            float c = hasLogo ? 2 : 1;
			int i = (int)Math.floor(Math.random() * c);
			switch(i) {
			case 0:
				paintStripes(instance);
				break;
			case 1:
				paintSolid(instance);
				break;
			}
		}
	}

	private static void paintSolid(DisplayObjectContainer instance) {
		int[] pale_colors = SOLID_COLORS;
		int pale_color = RandomUtil.pick(pale_colors);
		int[] colors = new int[] {pale_color};
		fillStripes(instance, colors, false);
	}

	private static void paintStripes(DisplayObjectContainer instance) {
		boolean rows = Math.random() < .5;
		// Stripes use a random offset, so either colour of the pair may come first.
		int[] pair_patterns = (int[])RandomUtil.pick(PAIR_PATTERNS);
		fillStripes(instance, pair_patterns, rows, true);
	}

	private static void paintRainbowStripes(DisplayObjectContainer instance) {
		boolean rows = Math.random() < .5;
		int[] colors = new int[] {PASTEL_RED, PASTEL_ORANGE, PASTEL_YELLOW, PASTEL_GREEN, PASTEL_BLUE, PASTEL_PURPLE};
		fillStripes(instance, colors, rows, true);
	}

	private static void paintRainbowSquares(DisplayObjectContainer instance) {
		int[] colors = new int[] {PASTEL_RED, PASTEL_ORANGE, PASTEL_YELLOW, PASTEL_GREEN, PASTEL_BLUE, PASTEL_PURPLE};
		fillRandomCells(instance, colors);
	}
}
