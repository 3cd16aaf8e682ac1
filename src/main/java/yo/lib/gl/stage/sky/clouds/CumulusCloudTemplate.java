/*
 * Holds two values fixed in the constructor; nothing here computes or checks them.
 */
package yo.lib.gl.stage.sky.clouds;

/**
 * How a clouds mode looks as a cumulus field: the gap kept clear above the horizon (pixels) and
 * the density of clouds.
 */
public class CumulusCloudTemplate {
	public final float horizonGap;
	public final float density;

	public CumulusCloudTemplate(float horizonGap, float density) {
		this.horizonGap = horizonGap;
		this.density = density;
	}
}
