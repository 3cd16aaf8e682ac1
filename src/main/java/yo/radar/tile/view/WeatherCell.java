/*
 * One weather cell's icon resource; a zero resource marks the cell as empty.
 */
package yo.radar.tile.view;

public class WeatherCell {
    public int iconRes;
    public boolean enabled;

    public boolean isEmpty() {
        return iconRes == 0;
    }
}
