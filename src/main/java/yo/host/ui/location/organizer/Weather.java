/*
 * Holds a temperature string and an icon resource id, with equality, hash and text form built from
 * both fields in the manner of a Kotlin data class.
 */
package yo.host.ui.location.organizer;

import kotlin.jvm.internal.Intrinsics;

public final class Weather {

	private String temperature;
	private int iconResId;

	public Weather(String temperature, int iconResId) {
		// A null temperature is rejected at construction, so it is never null afterwards.
		Intrinsics.checkParameterIsNotNull(temperature, "temperature");
		this.temperature = temperature;
		this.iconResId = iconResId;
	}

	public final String getTemperature() {
		return temperature;
	}

	public final int getIconResId() {
		return iconResId;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof Weather)) return false;

		Weather weather = (Weather) other;
		if (!Intrinsics.areEqual(temperature, weather.temperature)) return false;
		if (iconResId != weather.iconResId) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Combines the two fields with the usual multiplier of 31, so equal objects give equal
		// hashes.
		int result = temperature != null ? temperature.hashCode() : 0;
		result = 31 * result + iconResId;
		return result;
	}

	@Override
	public String toString() {
		return "Weather(temperature=" + temperature + ", iconResId=" + iconResId + ")";
	}
}
