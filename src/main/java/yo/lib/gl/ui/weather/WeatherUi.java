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
		// These compare string contents, so they match any string with the same characters,
		// including parsed or runtime-built ones.
		if ("notProvided".equals(errorCode)) {
			text += ":" + LINE_SPACE + "?";
		}
		return text;
	}
	
	public boolean skip(String errorCode) {
		return "notProvided".equals(errorCode) && !showNotProvidedParams;
	}
	
	public void apply() {
		onChange.dispatch(null);
	}
}
