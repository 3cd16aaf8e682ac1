/*
 * A radar tile tagged with an integer state that touch handling reads; MapTouchInterceptor treats
 * state 3 as a tile showing a button.
 */
package yo.radar.tile;

import java.util.Locale;

public class StatefulRadarTile extends RadarTile {
    private int state = 0;

    public StatefulRadarTile(RadarTile tile, int state) {
        // Only coords, period and layer are passed on, so highRes stays false whatever the source
        // tile had.
        super(tile.getCoords(), tile.getPeriod(), tile.getLayer());
        this.state = state;
    }

    public int getState() {
        return state;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "x=%d, y=%d, state=%d, period=%s", getX(), getY(),
                getState(), getPeriod().getTimeLabel());
    }
}
