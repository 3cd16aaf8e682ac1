/*
 * Resolves a property name to reflective getter and setter methods once, in the constructor. After
 * that, every write converts the double value to the setter's own numeric type. Tween reads the
 * start value through get() and writes each step through set() or setObject(). A missing setter
 * fails construction, while a missing getter only makes get() return NaN.
 */
package rs.lib.tween;

import java.lang.reflect.Method;

/**
 * Reads and writes a named numeric property of an object through its getter and setter
 * ("x" through getX()/setX(float)); the setter may take a float, double, long or int.
 */
public final class PropertyAccess {
	private final Object myTarget;
	private final String myProperty;
	private Method myGetter;
	private Method mySetter;
	private Class<?> myType;

	public PropertyAccess(Object target, String property) {
		myTarget = target;
		myProperty = property;
		// Capitalises the first letter, so "alpha" looks for setAlpha, getAlpha and isAlpha; an
		// empty name throws here.
		String cap = Character.toUpperCase(property.charAt(0)) + property.substring(1);
		for (Method m : target.getClass().getMethods()) {
			String n = m.getName();
			// Scans public methods, inherited ones included. The first one-argument numeric setter
			// found wins, and myType records its parameter type for the conversion in set().
			if (mySetter == null && n.equals("set" + cap) && m.getParameterTypes().length == 1 && isNumeric(m.getParameterTypes()[0])) {
				mySetter = m;
				myType = m.getParameterTypes()[0];
			} else if (myGetter == null && (n.equals("get" + cap) || n.equals("is" + cap)) && m.getParameterTypes().length == 0 && isNumeric(m.getReturnType())) {
				myGetter = m;
			}
		}
		if (mySetter == null) throw new IllegalArgumentException("no setter for property " + property + " on " + target.getClass().getName());
	}

	private static boolean isNumeric(Class<?> c) {
		return c == float.class || c == double.class || c == long.class || c == int.class
			|| c == Float.class || c == Double.class || c == Long.class || c == Integer.class;
	}

	public Object getTarget() {
		return myTarget;
	}

	public String getProperty() {
		return myProperty;
	}

	public double get() {
		// NaN stands for "no getter"; Tween then treats the end value as the start.
		if (myGetter == null) return Double.NaN;
		try {
			return ((Number) myGetter.invoke(myTarget)).doubleValue();
		} catch (Exception e) {
			throw new RuntimeException("can't read " + myProperty, e);
		}
	}

	public void set(double value) {
		try {
			Object arg;
			// Float values are narrowed, and long and int values are rounded to the nearest, so
			// 2.5 writes 3 to an int setter. Boxed types convert the same way, and double passes
			// through unchanged.
			if (myType == float.class || myType == Float.class) arg = (float) value;
			else if (myType == long.class || myType == Long.class) arg = Math.round(value);
			else if (myType == int.class || myType == Integer.class) arg = (int) Math.round(value);
			else arg = value;
			mySetter.invoke(myTarget, arg);
		} catch (Exception e) {
			throw new RuntimeException("can't write " + myProperty, e);
		}
	}

	/**
	 * Writes a value given as an object (an Integer colour from an evaluator).
	 */
	public void setObject(Object value) {
		if (value instanceof Number) set(((Number) value).doubleValue());
		else throw new IllegalArgumentException("not a number, value=" + value);
	}
}
