/*
 * An immutable latitude/longitude pair with value equality and a readable toString.
 */
package rs.lib.geo;

/**
 * A place on the earth, latitude and longitude in degrees (north and east positive).
 */
public class GeoPoint {
	private final double myLatitude;
	private final double myLongitude;

	public GeoPoint(double latitude, double longitude) {
		myLatitude = latitude;
		myLongitude = longitude;
	}

	public double getLatitude() {
		return myLatitude;
	}

	public double getLongitude() {
		return myLongitude;
	}

	/**
	 * The north-south axis of the point: the latitude, negative in the southern hemisphere.
	 */
	public double getX() {
		return myLatitude;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof GeoPoint)) return false;
		GeoPoint p = (GeoPoint) o;
		// Compares both coordinates exactly, with no tolerance.
		return p.myLatitude == myLatitude && p.myLongitude == myLongitude;
	}

	@Override
	public int hashCode() {
		// Mixes the two coordinate hashes with the multiplier 31, so points with the same
		// coordinates hash alike.
		return Double.hashCode(myLatitude) * 31 + Double.hashCode(myLongitude);
	}

	@Override
	public String toString() {
		return "lat=" + myLatitude + ", lon=" + myLongitude;
	}
}
