/*
 * Small helpers for location ids of the form "prefix:value". Bare ids get the "gn:" prefix.
 */
package yo.lib.model.location;

public class LocationUtil {

	public static String normalizeId(String id){
		if (id != null) {
			if ("".equals(id)) {
				id = null;
			} else if (id.indexOf("#") != 0 && id.indexOf(":") == -1) {
				id = "gn:" + id;
			}
		}
		
		return id;
	}
	
	public static String stripGn(String id){
		String result = null;
		if (id != null) {
			int i = id.indexOf(":");
			result = i == -1 ? id : id.substring(i + 1);
		}
		
		return result;
	}

	/**
	 * Returns -1 for null. "gn:42" gives 42. Text that is not a number after the colon makes
	 * Long.valueOf throw NumberFormatException.
	 */
	public static long getLong(String id) {
		long result = -1;
		if (id != null) {
			int i = id.indexOf(":");
			if (i != -1) id = id.substring(i + 1);
			result = Long.valueOf(id);
		}
		
		return result;
	}
}
