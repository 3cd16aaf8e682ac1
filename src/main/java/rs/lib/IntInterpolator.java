/*
 * Blends two Integer key values linearly, truncating toward zero, e.g. factor 0.5 between 1 and 4
 * gives 2.
 */
package rs.lib;

public class IntInterpolator extends Interpolator2 {
	public IntInterpolator(KeyFrame[] input) {
		super(input);
	}
	
	@Override
	protected Object doInterpolate(float aFactor, Object aValue0, Object aValue1) {
		int v0 = (Integer)aValue0;
		int v1 = (Integer)aValue1;
		return Integer.valueOf((int)(v0 + (v1 - v0) * aFactor));
	}

}
