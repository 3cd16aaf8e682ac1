/*
 * Holds library settings in one eagerly created instance; storeUrl stays null until the app
 * assigns it.
 */
package yo.lib;

/**
 * Settings the app gives the library at startup.
 */
public class LibraryConfig {
	private static final LibraryConfig ourInstance = new LibraryConfig();

	/**
	 * The app's page in the store, for the "open the store" dialogs.
	 */
	public String storeUrl;

	public static LibraryConfig getInstance() {
		return ourInstance;
	}
}
