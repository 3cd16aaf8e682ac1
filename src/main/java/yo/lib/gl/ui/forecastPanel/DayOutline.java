/*
 * Draws a four-bar frame around the tile that the host ForecastPanel reports as selected; each bar
 * is a ColorRect child. Nothing here listens for changes, so update must be called again whenever
 * the selection or the tile layout changes. The bars are placed in the outline's coordinates by
 * adding the tile container's offset to the tile's own position.
 */
package yo.lib.gl.ui.forecastPanel;

import rs.lib.gl.control.Control;
import rs.lib.texture.ColorRect;

/**
 * A frame drawn around the selected day tile while the forecast panel has the keyboard focus (TV
 * and special devices).
 */
public class DayOutline extends Control {
	public float thickness = 3;
	private final ForecastPanel myHost;
	private final ColorRect[] myEdges = new ColorRect[4];
	private int myColor = 0xffffff;

	public DayOutline(ForecastPanel host) {
		myHost = host;
		name = "dayOutline";
		for (int i = 0; i < 4; i++) {
			myEdges[i] = new ColorRect();
			addChild(myEdges[i]);
		}
		// Pushes the starting color to the four new bars so they begin in myColor.
		setColor(myColor);
	}

	public void setColor(int color) {
		myColor = color;
		for (ColorRect edge : myEdges) edge.setColor(color);
	}

	public int getColor() {
		return myColor;
	}

	/**
	 * Moves the frame onto the selected tile; hidden when nothing is selected.
	 */
	public void update() {
		DayTile tile = myHost.getSelectedTile();
		if (tile == null) {
			setVisible(false);
			return;
		}
		setVisible(true);
		Control container = myHost.getTileContainer();
		float x = container.getX() + tile.getX();
		float y = container.getY() + tile.getY();
		float w = tile.getWidth();
		float h = tile.getHeight();
		float t = thickness;
		// The bars are top, bottom, left and right, in that order, and the side bars span the full
		// height, so the corners overlap. Example: a container at x 10, a tile at x 50, width 100
		// and thickness 3 put the right bar at x 157, 3 wide.
		place(myEdges[0], x, y, w, t);
		place(myEdges[1], x, y + h - t, w, t);
		place(myEdges[2], x, y, t, h);
		place(myEdges[3], x + w - t, y, t, h);
	}

	private static void place(ColorRect r, float x, float y, float w, float h) {
		r.setX(x);
		r.setY(y);
		r.setWidth(w);
		r.setHeight(h);
	}
}
