package yo.lib.gl.ui.weather;

import rs.lib.event.EventDispatcher;

/**
 * Contains facilities for displaying weather parameters taking into account
 * specifics of such measurements.
 */
public class WeatherUi {
	public EventDispatcher onChange = new EventDispatcher();
	public boolean showNotProvidedParams = true;
	public boolean highlightPwsParams = true;
	public static final String LINE_SPACE = "  ";
	
	public void dispose() {
		
	}
	
	/**
	 * Returns null when there is no error code. Otherwise "notProvided" appends a colon,
	 * LINE_SPACE and "?" to the text.
	 */
	public String formatErrorText(String text, String errorCode) {
		if (errorCode == null) return null;
		// These are reference comparisons, so they only match the same string instance, such as an
		// interned literal.
		if (errorCode == "notProvided") {
			text += ":" + LINE_SPACE + "?";
		}
		return text;
	}
	
	public boolean skip(String errorCode) {
		return errorCode == "notProvided" && !showNotProvidedParams;
	}
	
	public void apply() {
		onChange.dispatch(null);
	}
}
