/*
 * Looks up a value at x from key frames whose x values must be ascending. Outside their range it
 * clamps to the first or last y. Within a segment it passes the fraction to doInterpolate, which
 * subclasses override; here it returns null. myIndex keeps the last segment so that nearby lookups
 * walk few steps.
 */
package rs.lib;

import java.util.ArrayList;
import java.util.Collections;

import rs.lib.util.ObjectUtils;

public class Interpolator2 {
	protected ArrayList<Float> myXVector;
	protected ArrayList<Object> myYVector;
	protected int myIndex;
	
	public Interpolator2 (KeyFrame[] input) {
		if (input!=null) setInput(input);
	}
	
	public final void setInput(KeyFrame[] input) {
		myXVector = new ArrayList<Float>();
		myYVector = new ArrayList<Object>();
		for (int i = 0; i < input.length; i++) {
			KeyFrame f = input[i];
			myXVector.add(f.x);
			myYVector.add(f.y);
		}
		myIndex = myXVector.size() / 2;
	}

	/**
	 * E.g. with x values 0, 10 and 20 and x = 15, the walk ends at index 2 and the y values at 1
	 * and 2 are blended with factor 0.5; empty input throws.
	 */
	public final Object get(float x) {
		int index = myIndex;
		float vectX = myXVector.get(index);
		while (x < vectX) {
			if (index == 0) return myYVector.get(index);
			vectX = myXVector.get(--index);
			myIndex = index;
		}
		int count = myXVector.size();
		while (x >= vectX) {
			if (++index == count) return myYVector.get(count - 1);
			vectX = myXVector.get(index);
			myIndex = index - 1;
		}
		float vectX0 = myXVector.get(index - 1);
		return doInterpolate((x - vectX0) / (vectX - vectX0), myYVector.get(index - 1), myYVector.get(index));
	}

	protected Object doInterpolate(float aFactor, Object yValue0, Object yValue1) {
		return null;
	}

	public final ArrayList<Float> getXVector() {
		return myXVector;
	}

	public final ArrayList<Object> getYVector() {
		return myYVector;
	}

	/**
	 * Sorts in place; setInput does not sort, so frames must be ordered first.
	 */
	public static void sort(ArrayList<Float> f) {
		Collections.sort(f, (lhs, rhs) -> Float.compare(lhs, rhs));
	}
}
