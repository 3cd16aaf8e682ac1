/*
 * One timeline stop: its label text, a major flag used to find the day label, its GMT time and its
 * axis fraction.
 */
package yo.radar.tile.view;

public class TimePoint {
    public String label;
    public boolean major;
    public final long time;
    public final float fraction;

    public TimePoint(String label, boolean major, long time, float fraction) {
        this.label = label;
        this.major = major;
        this.time = time;
        this.fraction = fraction;
    }
}
