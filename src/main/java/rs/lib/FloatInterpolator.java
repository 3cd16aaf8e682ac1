/*
 * Blends two Float key values linearly, e.g. factor 0.25 between 2 and 6 gives 3.
 */
package rs.lib;

public class FloatInterpolator extends Interpolator2 {
	public FloatInterpolator(KeyFrame[] input) {
		super(input);
	}
	
	@Override
	protected Object doInterpolate(float aFactor, Object aValue0, Object aValue1) {
		float v0 = (Float)aValue0;
		float v1 = (Float)aValue1;
		return Float.valueOf(v0 + (v1 - v0) * aFactor);
	}

}
